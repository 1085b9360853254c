/** The Matrix  builder. 
    <br /> utility to convert placement (0,1 matrix) to a  matrix.
 * @see State
*/
    public final class MatrixBuilder {

    /**
     * This field, not the buildMatrix argument, supplies the region sizes and modules.
     */
    State symbol = new State();

    public int  matrix[][];

    MatrixBuilder() {
    }

    /** Computes the Reed-Solomon error correction codewords and stores
        them after the data codewords. */
    public static void placeCodewords(State symbol){

        int dataLen = symbol.dataLength;
        int eccLen=symbol.eccLength;
        int totLen = dataLen+eccLen;

        int[] poly = new int[eccLen+1];
        int i, j;
		int feedback;
        int[] c = new int[eccLen];
		
		// Builds the generator polynomial as the product of (x + alpha^i) for i = 1..eccLen over
		// GF(256).
		for (i = 0; i <= eccLen; i++) poly[i] = 1;
		for (i = 1; i <= eccLen; i++) {
			for (j = i - 1; j >= 0; j--) {
				poly[j] = (GaloisField.multiplyByAlphaPower(poly[j], i));
				if (j > 0) poly[j] = (GaloisField.add(poly[j], poly[j-1]));
			}
		}
		
		// A linear feedback shift register divides the data by the generator; the remainder c is
		// written after the data in reverse order.
		for (i = 0; i < totLen; i++) {
			if (i < dataLen) {
				feedback = (GaloisField.add(c[eccLen-1], symbol.codewords[i]));
				for (j = eccLen-1; j > 0; j--) c[j] = (GaloisField.add(c[j-1], (GaloisField.multiply(poly[j], feedback))));
				c[0] = GaloisField.multiply(poly[0], feedback);
			} else {
				// The codewords array must have room for dataLen + eccLen entries.
				symbol.codewords[i] =  (char)c[totLen-i-1];
			}
		}
        
    }

   public void buildMatrix(State symbol){
    	/* initialize matrix and draw the border patterns of each region*/
    	int i,n;
  	this.matrix = new int[symbol.symbolWidth][symbol.symbolHeight];

		int regionsPerSide;    	
    	// Regions form a 2x2 grid for 4 regions, a 4x4 grid for 16, and a single region otherwise.
    	if(symbol.regionCount ==4) regionsPerSide=2;
    	else if(symbol.regionCount==16) regionsPerSide=4;
    	else  regionsPerSide=1;

    	for(i=0;i<regionsPerSide;i++){
    		for(n=0; n<regionsPerSide; ++n) {
			int o = 0;
			for (int j=0; j < this.symbol.regionWidth+2;j++) {
				if (j % 2 ==0) o=1;
				else o=0;
				// Each region has a solid border on one side and an alternating border on the
				// other, in both directions, each border adding 2 to the region size.
				this.matrix[i*(this.symbol.regionWidth+2)+j][n*(this.symbol.regionHeight+2) + (this.symbol.regionHeight+2) -1] =1;
				this.matrix[i*(this.symbol.regionWidth+2)+j][n*(this.symbol.regionHeight+2)] = o;
			} 
			for (int j=0; j < this.symbol.regionHeight+2;j++) {
				if ( (j+1) % 2 ==0) o=1;
				else o=0;
				this.matrix[i*(this.symbol.regionWidth+2)][n*(this.symbol.regionHeight+2) + j] =1;
				this.matrix[i*(this.symbol.regionWidth+2)+ (this.symbol.regionWidth+2) -1][n*(this.symbol.regionHeight+2) + j] =o;
			}
    	}
	}
     int rowOffset,colOffset;
     rowOffset=1;
     for (int j=0; j <symbol.dataHeight; ++j) {
	colOffset=1;
	for (int k=0; k < symbol.dataWidth; ++k) {
      // colOffset and rowOffset skip the two border modules between regions: after every
      // regionWidth data columns the output column moves on by 2.
      this.matrix[(k)+ colOffset][j+rowOffset] = (this.symbol.modules[k + j * symbol.dataWidth] & 1) != 0 ? 1 : 0;
	// k = 0 is skipped for the step check, so the region size must be at least 2.
	if(k <=0) continue;
	if ((k+1) % this.symbol.regionWidth==0) colOffset+=2;
	}
     if(j <=0) continue;
     if ((j+1) % this.symbol.regionHeight==0) rowOffset+=2;
     }
  }
 }
