/**
 * Pixel blocks stored in a flat array, width per row.
 */
public final class MatrixLayout {
    int width;
    int height;
    Rgb[] blocks;

    /**
     * Flat index into blocks. With width 10, x 2 and y 3: normally 10*3+2 = 32, transposed 10*2+3
     * = 23.
     */
    public final int computeIndex(int orientation, int x, int y) {
        // orientation bits 0x2 and 0x8 make x the row index
        if ((orientation & 0xa) != 0)
            return this.width * x + y;
        else
            return this.width * y + x;
    }
}
