/**
 * Plain holder of points B and C, a corner point and an area.
 */
public final class Triangle {
	Vector2 pointB;
	Vector2 pointC;
	Vector2 corner;
	double area;
}
