/**
 * Ray data: origin and direction vectors, an index, and distance bounds.
 */
public final class Ray {
	public Vector2 origin;
	public Vector2 direction;
	public int index = 0;
	public double tMin = 0.0D;
	public double tMax = 0.0D;

	Ray() {}
}
