import javax.microedition.lcdui.Image;

/**
 * Pairs an image with a display name.
 */
public final class LabeledImage {
	public String name;
	public Image image;
	public LabeledImage(String string, Image image) {
		this.name = string;
		this.image = image;
	}
}
