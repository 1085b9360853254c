/**
 * Plain data holder for a corner, two points and an area.
 */
public final class Triangle {
	Point2 pointB;
	Point2 pointC;
	Corner corner;
	double area;
}
