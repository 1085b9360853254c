/**
 * Mutable 2D vector of doubles with static helpers that return new vectors or scalars: subtract
 * gives source minus target; unitDirection gives that difference scaled to length 1, so source
 * (3,4) and target (0,0) give (0.6,0.8), and equal points give (0,0); dotOfDifference gives (v2 -
 * v1) dot direction; and cross gives x1*y2 - y1*x2, so the cross of (1,0) and (0,1) is 1.
 * normalize and scale change the vector in place, and below length 1e-6 normalize prints a message
 * but still divides, so a zero vector becomes NaN.
 */
public final class Vector2 {
	public double x;
	public double y;

	public Vector2() {
		this.x = 0.0D;
		this.y = 0.0D;
	}

	public Vector2(Vector2 vector) {
		this.x = vector.x;
		this.y = vector.y;
	}

	/**
	 * Returns origin + direction * distance; the distance along the ray is measured in direction
	 * lengths.
	 */
	public static Vector2 pointOnRay(Ray source, double distance) {
		Vector2 vector = new Vector2();
		vector.x = source.origin.x + source.direction.x * distance;
		vector.y = source.origin.y + source.direction.y * distance;
		return vector;
	}

	public final double length() {
		return Math.sqrt(this.x * this.x + this.y * this.y);
	}

	public final void normalize() {
		double d = this.length();

		if (d < 1.0E-6D) {
			System.out.println("magnitude of zero");
		}

		this.x /= d;
		this.y /= d;
	}

	public final void scale(double s) {
		this.x *= s;
		this.y *= s;
	}

	/**
	 * Dot product of (v2 - v1) with direction.
	 */
	public static double dotOfDifference(Vector2 v1, Vector2 direction, Vector2 v2) {
		Vector2 difference = subtract(v2, v1);
		return dot(difference, direction);
	}

	public static Vector2 subtract(Vector2 source, Vector2 target) {
		Vector2 result = new Vector2();
		result.x = source.x - target.x;
		result.y = source.y - target.y;
		return result;
	}

	public static Vector2 unitDirection(Vector2 source, Vector2 target) {
		Vector2 result = new Vector2();
		result.x = source.x - target.x;
		result.y = source.y - target.y;
		double magnitude = Math.sqrt(result.x * result.x + result.y * result.y);

		if (magnitude != 0.0D) {
			result.scale(1.0D / magnitude);
		}

		return result;
	}

	public static double dot(Vector2 v1, Vector2 v2) {
		return v1.x * v2.x + v1.y * v2.y;
	}

	public static double cross(Vector2 v1, Vector2 v2) {
		return v1.x * v2.y - v1.y * v2.x;
	}
}
