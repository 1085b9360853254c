/**
 * Plain holder for red, green and blue integer components, without range checks.
 */
public final class Rgb {
	public int red;
	public int green;
	public int blue;
}
