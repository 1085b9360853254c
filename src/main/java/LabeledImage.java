import javax.microedition.lcdui.Image;

/**
 * Pairs an image with the address it links to.
 */
public final class LabeledImage {
	public String url;
	public Image image;
	public LabeledImage(String url, Image image) {
		this.url = url;
		this.image = image;
	}
}
