/**
 * Finds and reads a DataMatrix symbol crossed by a scan line of a MatrixLayout. From each edge on
 * the line it follows the straight edge; where that edge and a perpendicular one of the same
 * length meet, it has the solid L of the finder. The dashed timing edges opposite give the module
 * count; each module is sampled against the dark and light colours found at the edge.
 */
public final class DecoderContext {
    /** Distance between the samples along a ray, in pixels. */
    private static final double STEP = 0.25;

    /** The picture, bottom row first. */
    MatrixLayout layout;
    /** The symbol found by the last successful scan. */
    DecodeContext finder;
    /** The L being looked at: light (startEdge) and dark (endEdge) colours, and its two legs. */
    private ScaleRegion region;
    /** Dark less light colour, and its squared length. */
    private ColorVector contrast;
    private double contrastSquare;

    DecoderContext() {
    }

    /**
     * Looks for a symbol at each edge along a line: the column line going up (direction 1) or the
     * row line going right (direction 8). Returns true when a symbol was found and read into
     * finder.
     */
    boolean scan(int direction, int line) {
        // 0xa picks the row directions: 8 has the bit set, 1 does not.
        boolean rows = (direction & 0xa) != 0;
        int length = rows ? layout.width : layout.height;
        if (line < 0 || line >= (rows ? layout.height : layout.width)) {
            return false;
        }
        int[] gray = new int[length];
        int min = 765;
        int max = 0;
        for (int t = 0; t < length; t++) {
            Rgb c = layout.blocks[layout.computeIndex(direction, line, t)];
            gray[t] = c.red + c.green + c.blue;
            min = Math.min(min, gray[t]);
            max = Math.max(max, gray[t]);
        }
        // A line whose darkest and lightest sums are less than 90 apart is too flat to cross a
        // symbol.
        if (max - min < 90) {
            return false;
        }
        // The threshold lies halfway, so min 60 and max 600 give 330.
        int middle = (min + max) / 2;
        for (int t = 1; t < length; t++) {
            boolean darkAhead = gray[t] < middle;
            if (darkAhead == gray[t - 1] < middle) {
                continue;
            }
            // The darkest and lightest pixels near the edge, on its two sides.
            int side = darkAhead ? 1 : -1;
            int dark = darkAhead ? t : t - 1;
            int light = darkAhead ? t - 1 : t;
            // Searches up to seven more pixels on each side, clamped to the line, for the extreme
            // colours. These become the light and dark references.
            for (int i = 0, first = dark, last = light; i < 8; i++) {
                int darker = Math.max(0, Math.min(length - 1, first + side * i));
                int lighter = Math.max(0, Math.min(length - 1, last - side * i));
                dark = gray[darker] < gray[dark] ? darker : dark;
                light = gray[lighter] > gray[light] ? lighter : light;
            }
            region = new ScaleRegion();
            region.startEdge = new ColorVector(layout.blocks[layout.computeIndex(direction, line, light)]);
            region.endEdge = new ColorVector(layout.blocks[layout.computeIndex(direction, line, dark)]);
            contrast = ColorVector.addScaled(region.endEdge, region.startEdge, -1.0);
            // Dividing by this makes darkness() exactly 1 at the dark reference colour.
            contrastSquare = ColorVector.dotProduct(region.startEdge, contrast, region.endEdge);
            // Sub-pixel position by linear interpolation. Gray 400 then 200, with middle 330,
            // gives t - 1 + 70 / 200 = t - 0.65. The divisor is never 0, since the two pixels lie
            // on opposite sides of middle.
            double at = t - 1 + (double) (gray[t - 1] - middle) / (gray[t - 1] - gray[t]);
            Vector2 edge = new Vector2();
            Vector2 toLight = new Vector2();
            edge.x = rows ? at : line;
            edge.y = rows ? line : at;
            // The light side lies back along the scan when the dark is ahead.
            toLight.x = rows ? -side : 0;
            toLight.y = rows ? 0 : -side;
            // Edges whose squared contrast is 60 * 60 or less are passed over, and the scan goes
            // on to the next edge.
            if (contrastSquare > 60 * 60 && find(edge, toLight)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows the edge through point, with light towards toLight, and looks for the other leg of
     * an L at either end of it.
     */
    private boolean find(Vector2 point, Vector2 toLight) {
        // The edge normal, towards the light side, from the darkness gradient.
        Vector2 normal = new Vector2();
        normal.x = darkness(offset(point, -1, 0)) - darkness(offset(point, 1, 0));
        normal.y = darkness(offset(point, 0, -1)) - darkness(offset(point, 0, 1));
        // A weak gradient, or one that disagrees with the scan's light side, means no usable edge
        // here.
        if (normal.length() < 0.1 || Vector2.dot(normal, toLight) <= 0) {
            return false;
        }
        normal.normalize();
        Ray first = walk(point, normal);
        // Edges shorter than 16 pixels are too short to be a finder leg.
        if (first == null || first.tMax - first.tMin < 16) {
            return false;
        }
        double size = first.tMax - first.tMin;
        Vector2 outward = normal(first);
        for (int end = 0; end < 2; end++) {
            Vector2 corner = Vector2.pointOnRay(first, end == 0 ? first.tMin : first.tMax);
            Vector2 other = Vector2.pointOnRay(first, end == 0 ? first.tMax : first.tMin);
            // If corner is the L's corner, the middle of the other leg is half the size in, and
            // its edge is the first dark coming from outside.
            Vector2 across = Vector2.unitDirection(corner, other);
            // For size 80 the margin is 3 + 10 = 13 pixels.
            double margin = 3 + size / 8;
            Ray in = new Ray();
            // Starts a margin past the corner and half the size towards the dark side, then looks
            // back over 2 * margin for the first dark. That is the outer edge of the other leg.
            in.origin = offset(corner, across.x * margin - outward.x * size / 2, across.y * margin - outward.y * size / 2);
            in.direction = new Vector2(across);
            in.direction.scale(-1);
            in.tMax = 2 * margin;
            double t = cross(in, true);
            if (Double.isNaN(t)) {
                continue;
            }
            Ray second = walk(Vector2.pointOnRay(in, t), across);
            // The legs must match in length to within a fifth: for size 80 the other leg must be
            // between 64 and 96, exclusive.
            if (second != null && Math.abs(second.tMax - second.tMin - size) < size / 5) {
                region.startPoint = first;
                region.endPoint = second;
                // When the read fails, the other end of the first leg is tried as the corner.
                if (read()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the symbol of the L in region: its corner and far ends, the module size, the module
     * count from the timing edges; then the modules, in both mirror images, until the error
     * correction codewords agree.
     */
    private boolean read() {
        Ray first = region.startPoint;
        Ray second = region.endPoint;
        Vector2 firstNormal = normal(first);
        Vector2 secondNormal = normal(second);
        // The corner: where the two outer edges meet.
        double along = Vector2.cross(Vector2.subtract(second.origin, first.origin), second.direction)
            / Vector2.cross(first.direction, second.direction);
        Vector2 corner = Vector2.pointOnRay(first, along);
        double size = first.tMax - first.tMin;
        // The thinnest dark across both legs, never more than size. For size 80, a module from
        // 1.25 to 10 pixels is accepted.
        double module = thickness(second, thickness(first, size));
        if (module < size / 64 || module > size / 8) {
            return false;
        }
        Triangle l = new Triangle();
        l.corner = corner;
        l.pointB = end(first, corner, firstNormal, module);
        l.pointC = end(second, corner, secondNormal, module);
        if (l.pointB == null || l.pointC == null) {
            return false;
        }
        l.area = Vector2.cross(Vector2.subtract(l.pointB, corner), Vector2.subtract(l.pointC, corner)) / 2;
        // The sign of the area tells which way the L turns from pointB to pointC.
        if (l.area < 0) {
            // pointB ends the bottom leg: the L turns left from it, as it does in the picture.
            Vector2 swap = l.pointB;
            l.pointB = l.pointC;
            l.pointC = swap;
        }
        finder = new DecodeContext();
        finder.reader = new Decoder();
        finder.encoder = new Encoder();
        State symbol = finder.grid;
        // The second pass swaps the legs, so a mirrored picture still reads.
        for (int mirror = 0; mirror < 2; mirror++) {
            finder.outputTable = unitToPicture(corner, mirror == 0 ? l.pointB : l.pointC, mirror == 0 ? l.pointC : l.pointB);
            // Half a module in unit square coordinates, along each leg.
            double halfX = module / 2 / Vector2.subtract(mirror == 0 ? l.pointB : l.pointC, corner).length();
            double halfY = module / 2 / Vector2.subtract(mirror == 0 ? l.pointC : l.pointB, corner).length();
            // The top and right edges alternate dark and light, dark first from the corners next
            // to the L: as many dark modules as half the size.
            int count = runs(halfX, 1 - halfY, 1, 1 - halfY);
            // Both timing edges must agree and 2 * count must be a supported size; otherwise
            // read() returns false at once.
            if (count != runs(1 - halfX, halfY, 1 - halfX, 1) || !Encoder.setSize(symbol, 2 * count)) {
                return false;
            }
            int n = symbol.symbolWidth;
            for (int j = 0; j < symbol.dataHeight; j++) {
                for (int k = 0; k < symbol.dataWidth; k++) {
                    // Each region has its finder and timing borders around it.
                    int col = k + 1 + 2 * (k / symbol.regionWidth);
                    int row = j + 1 + 2 * (j / symbol.regionHeight);
                    // Samples the module's centre. v counts up from the bottom while row counts
                    // down from the top, hence n - row - 0.5.
                    symbol.modules[k + j * symbol.dataWidth] = (byte) (darkness(unit((col + 0.5) / n, (n - row - 0.5) / n)) > 0.5 ? 1 : 0);
                }
            }
            // Fills symbol.codewords, data and error correction, from the sampled modules.
            finder.encoder.placeModules(symbol, true);
            // Rebuilds the codewords from the data read, then compares all of them; a single
            // differing codeword rejects this mirror.
            State check = new State();
            Encoder.setSize(check, n);
            System.arraycopy(symbol.codewords, 0, check.codewords, 0, symbol.dataLength);
            MatrixBuilder.placeCodewords(check);
            if (new String(check.codewords).equals(new String(symbol.codewords))) {
                return finder.reader.decode(symbol);
            }
        }
        return false;
    }

    /**
     * Follows a straight edge through start, with light along normal, both ways: each step
     * finds the edge again across it. Returns the least squares line of the edge points, with the
     * range of the points on it, directed so that its normal() points to the light; null when no
     * edge is at start.
     */
    private Ray walk(Vector2 start, Vector2 normal) {
        Ray probe = new Ray();
        probe.origin = start;
        probe.direction = normal;
        // The edge must lie within 1.5 pixels of start along normal.
        probe.tMin = -1.5;
        probe.tMax = 1.5;
        double t = cross(probe, false);
        if (Double.isNaN(t)) {
            return null;
        }
        start = Vector2.pointOnRay(probe, t);
        double[] sums = new double[6];
        Vector2[] ends = new Vector2[2];
        for (int side = 0; side < 2; side++) {
            // The direction comes from the points so far: from start, then from the end of the
            // first side, so that the second side follows the whole first one.
            Vector2 from = side == 0 ? start : ends[0];
            Vector2 point = start;
            Vector2 across = normal;
            boolean straight = false;
            double sign = side == 0 ? -1 : 1;
            // Each side takes at most 2 * (width + height) steps.
            for (int i = 0; i < 2 * (layout.width + layout.height); i++) {
                // Start is summed once, on the first side only.
                if (i > 0 || side == 0) {
                    sums[0] += 1;
                    sums[1] += point.x;
                    sums[2] += point.y;
                    sums[3] += point.x * point.x;
                    sums[4] += point.x * point.y;
                    sums[5] += point.y * point.y;
                }
                ends[side] = point;
                // The tangent is only trusted once the points lie 4 pixels from `from`; before
                // that, the first normal is kept.
                if (Vector2.subtract(point, from).length() >= 4) {
                    Vector2 tangent = Vector2.unitDirection(point, from);
                    across = new Vector2();
                    across.x = tangent.y * sign;
                    across.y = -tangent.x * sign;
                    straight = true;
                }
                // The offset works out to one pixel along the tangent, away from `from`; before
                // the tangent is known, sign sends the two sides opposite ways.
                probe.origin = offset(point, -across.y * sign, across.x * sign);
                probe.direction = across;
                t = cross(probe, false);
                // Once the direction is known, the edge ends where it bends away from it.
                if (Double.isNaN(t) || straight && Math.abs(t) > 1.2) {
                    break;
                }
                point = Vector2.pointOnRay(probe, t);
            }
        }
        Ray line = new Ray();
        line.origin = new Vector2();
        // sums[0] is at least 1, since start is always summed.
        line.origin.x = sums[1] / sums[0];
        line.origin.y = sums[2] / sums[0];
        double xx = sums[3] / sums[0] - line.origin.x * line.origin.x;
        double xy = sums[4] / sums[0] - line.origin.x * line.origin.y;
        double yy = sums[5] / sums[0] - line.origin.y * line.origin.y;
        // The direction of the larger principal axis.
        double largest = (xx + yy) / 2 + Math.sqrt((xx - yy) * (xx - yy) / 4 + xy * xy);
        line.direction = new Vector2();
        if (largest - yy > largest - xx) {
            line.direction.x = largest - yy;
            line.direction.y = xy;
        } else {
            line.direction.x = xy;
            line.direction.y = largest - xx;
        }
        // All points at one place give no direction.
        if (line.direction.length() == 0) {
            return null;
        }
        line.direction.normalize();
        // Orients the line so that normal() agrees with the light side given.
        if (Vector2.dot(normal(line), normal) < 0) {
            line.direction.scale(-1);
        }
        // The two end points, projected onto the line, give its range.
        line.tMin = Vector2.dotOfDifference(line.origin, line.direction, ends[0]);
        line.tMax = Vector2.dotOfDifference(line.origin, line.direction, ends[1]);
        if (line.tMin > line.tMax) {
            t = line.tMin;
            line.tMin = line.tMax;
            line.tMax = t;
        }
        return line;
    }

    /** The normal of an edge line from walk(), pointing to its light side. */
    private static Vector2 normal(Ray line) {
        Vector2 normal = new Vector2();
        normal.x = line.direction.y;
        normal.y = -line.direction.x;
        return normal;
    }

    /**
     * The least of least and the thickness of the dark inside an outer edge at fifteen points
     * along it. Where the module inside next to a leg is light, that is one module.
     */
    private double thickness(Ray edge, double least) {
        Ray in = new Ray();
        in.direction = normal(edge);
        in.direction.scale(-1);
        // Looks at most a quarter of the edge length inward.
        in.tMax = (edge.tMax - edge.tMin) / 4;
        for (int i = 1; i < 16; i++) {
            in.origin = Vector2.pointOnRay(edge, edge.tMin + (edge.tMax - edge.tMin) * i / 16);
            // A NaN from cross() never compares less, so a point with no light inside leaves least
            // as it is.
            double t = cross(in, false);
            if (t < least) {
                least = t;
            }
        }
        return least;
    }

    /**
     * The far end of a leg from the corner, on its outer edge: where the middle of the leg, half a
     * module inside, turns light. Null when it does not.
     */
    private Vector2 end(Ray edge, Vector2 corner, Vector2 normal, double module) {
        double near = Vector2.subtract(Vector2.pointOnRay(edge, edge.tMin), corner).length();
        double far = Vector2.subtract(Vector2.pointOnRay(edge, edge.tMax), corner).length();
        Ray leg = new Ray();
        leg.origin = offset(corner, -normal.x * module / 2, -normal.y * module / 2);
        leg.direction = new Vector2(edge.direction);
        // The leg runs away from the corner, towards the farther end of the edge.
        if (near > far) {
            leg.direction.scale(-1);
        }
        double length = Math.max(near, far);
        // Looks two modules either side of the walked end for the turn to light.
        leg.tMin = length - 2 * module;
        leg.tMax = length + 2 * module;
        double t = cross(leg, false);
        // Measured again from the corner, so the point lies on the outer edge rather than half a
        // module in.
        leg.origin = corner;
        return Double.isNaN(t) ? null : Vector2.pointOnRay(leg, t);
    }

    /**
     * The affine map, as a Matrix3x3 for row vectors, that takes the unit square's (0,0), (1,0)
     * and (0,1) to origin, x and y: a skew, a scaling and a skew, then the translation to origin.
     * The first skew divides by the horizontal part of x, so that must be the larger of the two;
     * when it is not, x and y trade places, and the unit square's coordinates are swapped first.
     */
    private static Matrix3x3 unitToPicture(Vector2 origin, Vector2 x, Vector2 y) {
        Vector2 a = Vector2.subtract(x, origin);
        Vector2 b = Vector2.subtract(y, origin);
        Matrix3x3 swap = Matrix3x3.scaling(1, 1);
        // Keeps a.x the larger of the two in size, since it is the divisor below.
        if (Math.abs(a.x) < Math.abs(b.x)) {
            // (u, v) to (v, u): a quarter turn made of three skews, then a mirror.
            swap = Matrix3x3.multiply(Matrix3x3.multiply(Matrix3x3.multiply(Matrix3x3.scaling(1, -1),
                Matrix3x3.skew(0, 1)), Matrix3x3.skew(-1, 0)), Matrix3x3.skew(0, 1));
            a = b;
            b = Vector2.subtract(x, origin);
        }
        double determinant = Vector2.cross(a, b);
        Matrix3x3 linear = Matrix3x3.multiply(Matrix3x3.multiply(Matrix3x3.skew(b.x / a.x, 0),
            Matrix3x3.scaling(a.x, determinant / a.x)), Matrix3x3.skew(0, a.y / a.x));
        return Matrix3x3.multiply(Matrix3x3.multiply(swap, linear), Matrix3x3.translation(origin.x, origin.y));
    }

    /** The picture point of unit square point (u, v) of the symbol found. */
    private Vector2 unit(double u, double v) {
        Vector2 point = new Vector2();
        point.x = u;
        point.y = v;
        return Matrix3x3.transformPoint(point, finder.outputTable);
    }

    /** The dark runs on the line between two unit square points, every half pixel. */
    private int runs(double u0, double v0, double u1, double v1) {
        Ray line = new Ray();
        line.origin = unit(u0, v0);
        Vector2 to = unit(u1, v1);
        line.direction = Vector2.unitDirection(to, line.origin);
        double length = Vector2.subtract(to, line.origin).length();
        int count = 0;
        boolean dark = false;
        // Samples every half pixel of picture distance.
        for (double t = 0; t <= length; t += 0.5) {
            double value = darkness(Vector2.pointOnRay(line, t));
            // Hysteresis: a run starts above 0.6 and ends below 0.4, so values near 0.5 do not
            // split one run into two.
            if (!dark && value > 0.6) {
                count++;
                dark = true;
            } else if (dark && value < 0.4) {
                dark = false;
            }
        }
        return count;
    }

    /**
     * Where the picture turns dark (toDark) or light along ray, from its tMin to its tMax, as the
     * ray parameter; NaN when it does not.
     */
    private double cross(Ray ray, boolean toDark) {
        double previous = darkness(Vector2.pointOnRay(ray, ray.tMin));
        // tMin is sampled first; the last sample is the last step that is not past tMax.
        for (double t = ray.tMin + STEP; t <= ray.tMax; t += STEP) {
            double value = darkness(Vector2.pointOnRay(ray, t));
            if (toDark ? previous < 0.5 && value >= 0.5 : previous >= 0.5 && value < 0.5) {
                // Previous 0.2 and value 0.8 give t - 0.25 + 0.25 * 0.5 = t - 0.125.
                return t - STEP + STEP * (0.5 - previous) / (value - previous);
            }
            previous = value;
        }
        return Double.NaN;
    }

    /**
     * How dark the picture is at point: 0 for the light colour, 1 for the dark one; outside the
     * picture it is light.
     */
    private double darkness(Vector2 point) {
        // Treating outside as light lets an edge that reaches the border still end.
        if (point.x < 0 || point.y < 0 || point.x > layout.width - 1 || point.y > layout.height - 1) {
            return 0;
        }
        // A projection onto the light-to-dark axis; colours beyond the two references give values
        // below 0 or above 1.
        return ColorVector.dotProduct(region.startEdge, contrast, ColorVector.interpolate(layout, point)) / contrastSquare;
    }

    /** A copy of point moved by (x, y). */
    private static Vector2 offset(Vector2 point, double x, double y) {
        Vector2 moved = new Vector2(point);
        moved.x += x;
        moved.y += y;
        return moved;
    }
}
