/**
 * Treats an RGB colour as a mutable vector of three doubles, for sampling a MatrixLayout grid and
 * for geometric tests between colours. Grid cells are read by row-major index, and interpolate
 * blends four neighbours bilinearly. dotProduct and crossLength measure a probe colour against a
 * line given by a start colour and a direction. scale changes the receiver, while the other
 * operations return new vectors.
 */
public final class ColorVector {
    public double red;
    public double green;
    public double blue;

    /**
     * Cells at or past width or height read as (0, 0, 30) instead of throwing, so interpolate can
     * sample one past the last row or column. The index is row * width + col: column 2, row 3 on a
     * width-5 grid gives 17.
     */
    public ColorVector(MatrixLayout matrix, int col, int row) {
        if (col < matrix.width && row < matrix.height) {
            int index = row * matrix.width + col;
            red = matrix.blocks[index].red;
            green = matrix.blocks[index].green;
            blue = matrix.blocks[index].blue;
        } else {
            red = 0.0;
            green = 0.0;
            blue = 30.0;
        }
    }

    /**
     * The integer part of the point picks the top-left cell. For (2.25, 3.5), dx is 0.25 and dy is
     * 0.5, so c00, c10, c01 and c11 get weights 0.375, 0.125, 0.375 and 0.125, which sum to 1.
     */
    public static ColorVector interpolate(MatrixLayout matrix, Vector2 point) {
        int x = (int) point.x;
        int y = (int) point.y;
        double dx = point.x - x;
        double dy = point.y - y;

        ColorVector c00 = new ColorVector(matrix, x, y);
        ColorVector c10 = new ColorVector(matrix, x + 1, y);
        ColorVector c01 = new ColorVector(matrix, x, y + 1);
        ColorVector c11 = new ColorVector(matrix, x + 1, y + 1);
        c00.scale((1.0 - dx) * (1.0 - dy));
        c10.scale(dx * (1.0 - dy));
        c01.scale((1.0 - dx) * dy);
        c11.scale(dx * dy);
        // Starts white, but every component is overwritten below.
        ColorVector result = new ColorVector();
        result.red = c00.red + c10.red + c01.red + c11.red;
        result.green = c00.green + c10.green + c01.green + c11.green;
        result.blue = c00.blue + c10.blue + c01.blue + c11.blue;
        return result;
    }

    public ColorVector() {
        red = 255.0;
        green = 255.0;
        blue = 255.0;
    }

    public ColorVector(ColorVector other) {
        red = other.red;
        green = other.green;
        blue = other.blue;
    }

    public static double distance(ColorVector a, ColorVector b) {
        double dr = a.red - b.red;
        double dg = a.green - b.green;
        double db = a.blue - b.blue;
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    public ColorVector(Rgb matrixColor) {
        red = matrixColor.red;
        green = matrixColor.green;
        blue = matrixColor.blue;
    }

    private static ColorVector subtract(ColorVector a, ColorVector b) {
        ColorVector result = new ColorVector();
        result.red = a.red - b.red;
        result.green = a.green - b.green;
        result.blue = a.blue - b.blue;
        return result;
    }

    public final void scale(double amount) {
        red *= amount;
        green *= amount;
        blue *= amount;
    }

    public static ColorVector addScaled(ColorVector a, ColorVector b, double amount) {
        ColorVector result = new ColorVector();
        result.red = a.red + b.red * amount;
        result.green = a.green + b.green * amount;
        result.blue = a.blue + b.blue * amount;
        return result;
    }

    /**
     * Computes (probe − a)·b; when b is a unit direction, this is how far probe lies along the
     * line from a.
     */
    public static double dotProduct(ColorVector a, ColorVector b, ColorVector probe) {
        ColorVector ap = subtract(probe, a);
        return ap.red * b.red + ap.green * b.green + ap.blue * b.blue;
    }

    /**
     * Length of the cross product of (probe − a) and b, truncated to int; divided by |b|, it is
     * the probe's distance from the line through a along b.
     */
    public static double crossLength(ColorVector a, ColorVector b, ColorVector probe) {
        ColorVector ab = subtract(probe, a);
        ColorVector product = new ColorVector();
        product.red = b.green * ab.blue - ab.green * b.blue;
        product.green = ab.red * b.blue - b.red * ab.blue;
        product.blue = b.red * ab.green - ab.red * b.green;
        return product.magnitude();
    }

    /**
     * Truncates toward zero, so a length of 4.9 returns 4.
     */
    public final int magnitude() {
        return (int) Math.sqrt(red * red + green * green + blue * blue);
    }
}
