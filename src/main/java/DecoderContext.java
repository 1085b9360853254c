/** Finds and reads a DataMatrix symbol along a scan line of a MatrixLayout. (Skeleton: being written.) */
public final class DecoderContext {
    MatrixLayout layout;
    DecodeContext finder;

    DecoderContext() {
    }

    boolean scan(int direction, int line) {
        return false;
    }
}
