/**
 * ECC200 encoder: ASCII encodation, the square sizes 10x10 to 48x48 (a single Reed-Solomon block
 * each), and the standard module placement, which also reads a symbol's codewords back.
 */
public final class Encoder {
    /** Square sizes: symbol size, data codewords, error correction codewords, data region size. */
    private static final int[][] SIZES = {
        {10, 3, 5, 8}, {12, 5, 7, 10}, {14, 8, 10, 12}, {16, 12, 12, 14}, {18, 18, 14, 16},
        {20, 22, 18, 18}, {22, 30, 20, 20}, {24, 36, 24, 22}, {26, 44, 28, 24},
        {32, 62, 36, 14}, {36, 86, 42, 16}, {40, 114, 48, 18}, {44, 144, 56, 20}, {48, 174, 68, 22}
    };

    /** The symbol being placed or read. */
    private State symbol;
    /** True when the modules are read into the codewords. */
    private boolean reading;
    /** Modules already placed. */
    private boolean[] placed;

    Encoder() {
    }

    /**
     * Turns text into data codewords in ASCII encodation, picks the smallest size that holds them
     * and pads the rest. Returns false when the text fits no size.
     */
    boolean encode(String text, State state) {
        // Each character takes at most two codewords (upper shift), so twice the length always
        // holds them.
        char[] buffer = new char[text.length() * 2];
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Two digits in a row share one codeword: "47" becomes 130 + 47 = 177.
            if (isDigit(c) && i + 1 < text.length() && isDigit(text.charAt(i + 1))) {
                buffer[count++] = (char) (130 + (c - '0') * 10 + (text.charAt(++i) - '0'));
            } else if (c > 255) {
                return false;
            } else if (c > 127) {
                // Upper shift: the next codeword is the byte less 128, plus one.
                buffer[count++] = 235;
                // For example, character 233 becomes 235 followed by 106.
                buffer[count++] = (char) (c - 127);
            } else {
                // ASCII c is stored as c + 1; 'A' (65) becomes 66.
                buffer[count++] = (char) (c + 1);
            }
        }
        int size = 0;
        // Takes the first size with enough data codewords. If none fits, size stays 0, which
        // setSize() rejects.
        for (int i = 0; i < SIZES.length && size == 0; i++) {
            if (SIZES[i][1] >= count) {
                size = SIZES[i][0];
            }
        }
        if (!setSize(state, size)) {
            return false;
        }
        System.arraycopy(buffer, 0, state.codewords, 0, count);
        for (int p = count; p < state.dataLength; p++) {
            if (p == count) {
                // The first pad is always the plain 129.
                state.codewords[p] = 129;
            } else {
                // The randomised pad: 129 plus a pseudo random number from the 1-based position.
                int pad = 129 + ((149 * (p + 1)) % 253) + 1;
                state.codewords[p] = (char) (pad > 254 ? pad - 254 : pad);
            }
        }
        return true;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Sets the attributes of a square symbol of size modules, with room for its codewords and
     * modules. Returns false when size is not one of the supported sizes.
     */
    static boolean setSize(State state, int size) {
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i][0] == size) {
                // From 32 up the data is split into 2x2 regions. For 32, that gives 2 * 14 = 28
                // data modules a side, plus 4 border modules.
                int regionsPerSide = size >= 32 ? 2 : 1;
                state.symbolWidth = size;
                state.symbolHeight = size;
                state.regionWidth = SIZES[i][3];
                state.regionHeight = SIZES[i][3];
                state.regionCount = regionsPerSide * regionsPerSide;
                state.dataWidth = SIZES[i][3] * regionsPerSide;
                state.dataHeight = state.dataWidth;
                state.dataLength = SIZES[i][1];
                state.eccLength = SIZES[i][2];
                // Data codewords first, then the error correction codewords.
                state.codewords = new char[state.dataLength + state.eccLength];
                // Holds only the data area, without the finder and timing borders.
                state.modules = new byte[state.dataWidth * state.dataHeight];
                return true;
            }
        }
        return false;
    }

    /**
     * The standard module placement: places the codewords into the modules, or with read set,
     * reads the codewords from the modules.
     */
    void placeModules(State state, boolean read) {
        int nrow = state.dataHeight;
        int ncol = state.dataWidth;
        symbol = state;
        reading = read;
        placed = new boolean[nrow * ncol];
        if (read) {
            for (int i = 0; i < state.codewords.length; i++) {
                // Reading ORs bits in, so every codeword starts at 0.
                state.codewords[i] = 0;
            }
        }
        int chr = 0;
        // Placement starts at row 4, column 0 of the data area.
        int row = 4;
        int col = 0;
        do {
            // The four corner cases, each at most once.
            if (row == nrow && col == 0) {
                corner(chr++, new int[] {nrow - 1, 0, nrow - 1, 1, nrow - 1, 2, 0, ncol - 2,
                    0, ncol - 1, 1, ncol - 1, 2, ncol - 1, 3, ncol - 1});
            }
            if (row == nrow - 2 && col == 0 && ncol % 4 != 0) {
                corner(chr++, new int[] {nrow - 3, 0, nrow - 2, 0, nrow - 1, 0, 0, ncol - 4,
                    0, ncol - 3, 0, ncol - 2, 0, ncol - 1, 1, ncol - 1});
            }
            if (row == nrow - 2 && col == 0 && ncol % 8 == 4) {
                corner(chr++, new int[] {nrow - 3, 0, nrow - 2, 0, nrow - 1, 0, 0, ncol - 2,
                    0, ncol - 1, 1, ncol - 1, 2, ncol - 1, 3, ncol - 1});
            }
            if (row == nrow + 4 && col == 2 && ncol % 8 == 0) {
                corner(chr++, new int[] {nrow - 1, 0, nrow - 1, ncol - 1, 0, ncol - 3, 0, ncol - 2,
                    0, ncol - 1, 1, ncol - 3, 1, ncol - 2, 1, ncol - 1});
            }
            // Sweep up and to the right.
            do {
                // Positions outside the area, or already taken by a corner case, are skipped; chr
                // only counts codewords actually placed.
                if (row < nrow && col >= 0 && !placed[row * ncol + col]) {
                    utah(row, col, chr++);
                }
                row -= 2;
                col += 2;
            } while (row >= 0 && col < ncol);
            // Steps to the start of the next diagonal.
            row += 1;
            col += 3;
            // Sweep down and to the left.
            do {
                if (row >= 0 && col < ncol && !placed[row * ncol + col]) {
                    utah(row, col, chr++);
                }
                row += 2;
                col -= 2;
            } while (row < nrow && col >= 0);
            row += 3;
            col += 1;
        } while (row < nrow || col < ncol);
        // Some sizes leave the bottom right 2x2 square unused: its fixed pattern is dark, light, light, dark.
        if (!read && !placed[nrow * ncol - 1]) {
            state.modules[nrow * ncol - 1] = 1;
            // This index is one row up and one column left of the last module.
            state.modules[nrow * ncol - ncol - 2] = 1;
        }
    }

    /** The utah shape: the eight bits of one codeword around (row, col). */
    private void utah(int row, int col, int chr) {
        module(row - 2, col - 2, chr, 0);
        module(row - 2, col - 1, chr, 1);
        module(row - 1, col - 2, chr, 2);
        module(row - 1, col - 1, chr, 3);
        module(row - 1, col, chr, 4);
        module(row, col - 2, chr, 5);
        module(row, col - 1, chr, 6);
        module(row, col, chr, 7);
    }

    /** A corner case: the eight (row, col) pairs of one codeword, most significant bit first. */
    private void corner(int chr, int[] positions) {
        for (int bit = 0; bit < 8; bit++) {
            module(positions[2 * bit], positions[2 * bit + 1], chr, bit);
        }
    }

    /** One bit of a codeword, bit 0 the most significant; positions outside wrap around. */
    private void module(int row, int col, int chr, int bit) {
        int nrow = symbol.dataHeight;
        int ncol = symbol.dataWidth;
        // Wraps above the top to the bottom and shifts the column by 4 - ((nrow + 4) % 8): 0 for
        // nrow 8, -2 for nrow 10.
        if (row < 0) {
            row += nrow;
            col += 4 - ((nrow + 4) % 8);
        }
        if (col < 0) {
            col += ncol;
            row += 4 - ((ncol + 4) % 8);
        }
        int index = row * ncol + col;
        int mask = 0x80 >> bit;
        // Marked in both directions, so reading and placing follow the same path.
        placed[index] = true;
        if (reading) {
            // Only bit 0 of a module counts as dark.
            if ((symbol.modules[index] & 1) != 0) {
                symbol.codewords[chr] |= mask;
            }
        } else {
            symbol.modules[index] = (byte) ((symbol.codewords[chr] & mask) != 0 ? 1 : 0);
        }
    }
}
