/** Decodes a symbol's data codewords into State.data. (Skeleton: being written.) */
public final class Decoder {
    Decoder() {
    }
}
