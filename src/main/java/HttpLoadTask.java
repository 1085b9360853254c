/*
 * Downloads the owner form's url on this task's thread, decodes the bytes into an image and shows
 * it in a PreviewCanvas that is given the owner's own form, storing the bytes, image and preview
 * back on the form through its static accessors. A network failure or any other failure is written
 * to the form's info form, which is then shown.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class HttpLoadTask implements Runnable {
	private final HttpImageForm owner;

	HttpLoadTask(HttpImageForm form) {
		owner = form;
	}

	public final void run() {
		try {
			HttpImageForm.setImageData(owner, HttpImageForm.download(owner, owner.url));
			HttpImageForm.setImage(owner, Image.createImage(HttpImageForm.getImageData(owner), 0, HttpImageForm.getImageData(owner).length));
			HttpImageForm.setLoader(owner, new PreviewCanvas(2, HttpImageForm.getImageData(owner), HttpImageForm.getFileExtension(owner), HttpImageForm.getSelfForm(owner), null));
			HttpImageForm.getLoader(owner).showImage(HttpImageForm.getImage(owner), null);
			J2MEDataMatrixMidlet.display.setCurrent(HttpImageForm.getLoader(owner));
		} catch (IOException e) {
			HttpImageForm.getInfoForm(owner).deleteAll();
			HttpImageForm.getInfoForm(owner).append("Error - IOException:\n"+ e.toString());
			J2MEDataMatrixMidlet.display.setCurrent(HttpImageForm.getInfoForm(owner));
		} catch (Exception e) {
			HttpImageForm.getInfoForm(owner).deleteAll();
			HttpImageForm.getInfoForm(owner).append("Error - Exception:\n"+ e.toString());
			J2MEDataMatrixMidlet.display.setCurrent(HttpImageForm.getInfoForm(owner));
		}
	}
}
