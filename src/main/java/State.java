/**
 * A DataMatrix symbol's attributes and contents, shared by the encoder and the decoder.
 */
public final class State {
    /** Symbol size in modules, borders included. */
    int symbolWidth;
    int symbolHeight;
    /** The whole mapping area, without the finder and timing borders. */
    int dataWidth;
    /**
     * The mapping area is dataHeight rows of dataWidth modules, which is how modules is indexed.
     */
    int dataHeight;
    /** Size of one data region, and how many regions there are. */
    int regionWidth;
    int regionHeight;
    int regionCount;
    /** Data and error correction codeword counts. */
    int dataLength;
    /**
     * The error correction codewords start at codewords[dataLength].
     */
    int eccLength;
    /** Data codewords followed by the error correction codewords. */
    char[] codewords;
    /** One entry per module of the mapping area, index k + j * dataWidth, row j from the top; bit 0 set for dark. */
    byte[] modules;
    /** The decoded bytes. */
    byte[] data;

    /**
     * All fields start as zero or null until Encoder.encode fills them.
     */
    State() {}
}
