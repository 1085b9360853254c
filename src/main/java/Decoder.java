import java.io.ByteArrayOutputStream;

/**
 * Decodes a symbol's data codewords into State.data: ASCII encodation (digit pairs, upper shift,
 * pad end), C40, Text and Base256.
 */
public final class Decoder {
    /** The symbol being decoded. */
    private State symbol;
    /** Position of the next data codeword. */
    private int position;
    /** The bytes decoded so far. */
    private ByteArrayOutputStream out;
    /** Set by an upper shift: the next character gets 128 added. */
    private boolean upperShift;

    Decoder() {
    }

    /**
     * Decodes the data codewords of state into state.data. Returns false on a codeword this
     * decoder does not read.
     */
    boolean decode(State state) {
        // Every field is reset here, so one Decoder can decode any number of symbols in turn.
        symbol = state;
        position = 0;
        out = new ByteArrayOutputStream();
        upperShift = false;
        while (position < state.dataLength) {
            int c = state.codewords[position++];
            if (c == 129) {
                // Pad: the data ends here.
                break;
            } else if (c >= 1 && c <= 128) {
                // Codeword c is the ASCII value c - 1: 66 decodes to 'A'.
                put(c - 1);
            } else if (c >= 130 && c <= 229) {
                // Codeword 130 + n holds the digit pair n: 177 gives 47, written as '4' then '7'.
                put('0' + (c - 130) / 10);
                put('0' + (c - 130) % 10);
            } else if (c == 235) {
                upperShift = true;
            } else if (c == 230 || c == 239) {
                // 230 latches C40 and 239 Text; both share the triplet reader.
                if (!readTriplets(c == 239)) {
                    return false;
                }
            } else if (c == 231) {
                if (!readBase256()) {
                    return false;
                }
            } else {
                return false;
            }
        }
        // A pad as the first codeword gives an empty array.
        state.data = out.toByteArray();
        return true;
    }

    /** Writes one character, 128 more after an upper shift. */
    private void put(int c) {
        // The shift covers one character only; a shift with nothing after it adds nothing.
        out.write(upperShift ? c + 128 : c);
        upperShift = false;
    }

    /**
     * C40 (or Text, the case of the letters swapped): each codeword pair holds three values of
     * 0..39; values 0..2 shift to the next value's set. Ends at the unlatch codeword 254, or where
     * less than a pair is left, which is read in ASCII.
     */
    private boolean readTriplets(boolean text) {
        int shift = 0;
        while (position < symbol.dataLength) {
            if (symbol.codewords[position] == 254) {
                position++;
                return true;
            }
            // A single codeword left over goes back to decode() and is read in ASCII.
            if (position + 1 == symbol.dataLength) {
                return true;
            }
            // pair = 1600 * v1 + 40 * v2 + v3 + 1. For example, codewords 91, 11 give 23306 = 14 *
            // 1600 + 22 * 40 + 26, so the values are 14, 22, 26, which is "AIM" in C40.
            int pair = symbol.codewords[position] * 256 + symbol.codewords[position + 1] - 1;
            position += 2;
            for (int i = 0; i < 3; i++) {
                int value = (i == 0 ? pair / 1600 : i == 1 ? pair / 40 : pair) % 40;
                if (shift == 0) {
                    if (value < 3) {
                        // Values 0..2 pick sets 1..3 for the next value only. The shift outlives
                        // the pair, so it may apply in the next one.
                        shift = value + 1;
                    } else if (value == 3) {
                        put(' ');
                    } else if (value < 14) {
                        // Values 4..13 are the digits 0..9.
                        put('0' + value - 4);
                    } else {
                        put((text ? 'a' : 'A') + value - 14);
                    }
                    continue;
                }
                if (shift == 1) {
                    // Shift 1: the control characters 0..31.
                    put(value);
                } else if (shift == 2) {
                    // Shift 2: the punctuation, and the upper shift.
                    if (value < 15) {
                        put('!' + value);
                    } else if (value < 22) {
                        put(':' + value - 15);
                    } else if (value < 27) {
                        put('[' + value - 22);
                    } else if (value == 30) {
                        // Applies to the next put(), which may come from a later pair.
                        upperShift = true;
                    } else {
                        // Other shift 2 values are not read, and the whole decode fails.
                        return false;
                    }
                } else if (!text) {
                    // C40 shift 3: the lower case letters and the rest up to 127.
                    put('`' + value);
                } else if (value == 0) {
                    put('`');
                } else if (value < 27) {
                    put('A' + value - 1);
                } else {
                    put('{' + value - 27);
                }
                // Every shifted value returns to the basic set.
                shift = 0;
            }
        }
        return true;
    }

    /**
     * Base256: a length field (0 for up to the end), then that many bytes, all of them in the
     * 255-state randomisation.
     */
    private boolean readBase256() {
        // The length field is randomised like the bytes it counts.
        int length = unrandomize();
        if (length == 0) {
            length = symbol.dataLength - position;
        } else if (length >= 250) {
            // A field of 250 or more takes a second byte: 251 followed by 10 gives 250 * 2 + 10 =
            // 510.
            length = 250 * (length - 249) + unrandomize();
        }
        // Reading is kept within the data codewords; the error correction codewords follow them in
        // the array.
        if (length > symbol.dataLength - position) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            out.write(unrandomize());
        }
        return true;
    }

    /** The next codeword without the 255-state randomisation of its 1-based position. */
    private int unrandomize() {
        // The subtracted value is (149 * position mod 255) + 1. At index 0 this is 150, so
        // codeword 160 gives 10 and codeword 100 gives -50, wrapped to 206.
        int value = symbol.codewords[position] - ((149 * (position + 1)) % 255 + 1);
        position++;
        return value >= 0 ? value : value + 256;
    }
}
