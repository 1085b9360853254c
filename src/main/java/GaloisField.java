/**
 * GF(256) with the field polynomial 301 (x^8 + x^5 + x^3 + x^2 + 1) that ECC200 uses.
 */
public final class GaloisField {
    private static final int[] log = new int[256];
    private static final int[] alog = new int[255];

    static {
        // alog[i] is alpha to the power i, built by doubling and reducing with 301 once the value
        // reaches 8 bits. The 255 powers hit every nonzero element exactly once, so log[0] is
        // never set.
        int value = 1;
        for (int i = 0; i < 255; i++) {
            alog[i] = value;
            log[value] = i;
            value <<= 1;
            if (value >= 256) {
                value ^= 301;
            }
        }
    }

    private GaloisField() {}

    public static int add(int a, int b) {
        return a ^ b;
    }

    public static int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        // Exponents wrap at 255 because alpha to the 255th power is 1. A log sum of at most 508
        // stays in range after % 255.
        return alog[(log[a] + log[b]) % 255];
    }

    /** Multiplies value by alpha raised to power. */
    public static int multiplyByAlphaPower(int value, int power) {
        if (value == 0) {
            return 0;
        }
        // power must not be negative, or the index can be negative.
        return alog[(log[value] + power) % 255];
    }
}
