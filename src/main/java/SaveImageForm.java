/*
 * Lets the user pick a directory and file name for an image and previews it at half size. Save
 * shows a wait message, builds the file URL and hands it with this form to a FileSaveTask thread,
 * which reads the image bytes and info form through the static accessors. Ok on the info form
 * returns here, and Back returns to the previous screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SaveImageForm extends Form implements CommandListener {
	private Displayable previous;
	private ImageItem preview;
	private TextField fileNameField;
	private TextField directoryField;
	private String extension;
	private byte[] imageData;
	private Form infoForm;

	private Command okCommand = new Command("Ok", Command.OK, 3);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command saveCommand = new Command("Save", Command.BACK, 2);

	public SaveImageForm(Image image, byte[] data, String ext,
			Displayable previous) {
		super("Save Image - ");

		imageData = data;
		extension = ext;
		this.previous = previous;

		System.getProperty("microedition.io.file.FileConnection.version");

		preview = new ImageItem(null, halveImage(image, 1, 2),
				ImageItem.LAYOUT_NEWLINE_AFTER, "image");
		preview.setLayout(ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER);

		fileNameField = new TextField("Save image as: ", "test", 20, TextField.ANY);
		directoryField = new TextField("In directory: ", "file:///e:/", 20,
				TextField.ANY);

		infoForm = new Form("INFO");

		this.infoForm.addCommand(this.okCommand);
		this.infoForm.setCommandListener(this);

		addCommand(backCommand);
		addCommand(saveCommand);
		setCommandListener(this);

		append(preview);
		append(new StringItem(null, "================="));
		fileNameField.setLayout(TextField.LAYOUT_LEFT);
		append(fileNameField);
		append(directoryField);
		J2MEDataMatrixMidlet.display.setCurrent(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == saveCommand) {
			infoForm.deleteAll();
			infoForm.append("Saving, please wait... \n");
			J2MEDataMatrixMidlet.display.setCurrent(infoForm);

			String url = directoryField.getString();

			if (!url.endsWith("/")) {
				url += "/";
			}

			url += fileNameField.getString();
			url += extension;

			if ( url != "" ) {
				new Thread(new FileSaveTask(this, url)).start();
			}
		} else if (command == backCommand) {
			J2MEDataMatrixMidlet.display.setCurrent(previous);
		} else if (command == okCommand) {
			J2MEDataMatrixMidlet.display.setCurrent(this);
		}
	}

	/**
	 * The size arguments are replaced by half the source size, rounded down. Each target pixel is
	 * drawn by clipping to that one pixel and offsetting the source so that source pixel
	 * (xd*oldWidth/newWidth, yd*oldHeight/newHeight) lands there: for example 100x80 becomes
	 * 50x40, and target (3,5) shows source (6,10).
	 */
	private static Image halveImage(Image image, int newWidth, int newHeight) {
		int oldWidth = image.getWidth();
		int oldHeight = image.getHeight();

		newWidth = oldWidth / 2;
		newHeight = oldHeight / 2;

		Image halved = Image.createImage(newWidth, newHeight);
		Graphics graphics = halved.getGraphics();

		for (int yd = 0; yd < newHeight; yd++) {
			for (int xd = 0; xd < newWidth; xd++) {
				int xs = xd * oldWidth / newWidth;
				int ys = yd * oldHeight / newHeight;

				graphics.setClip(xd, yd, 1, 1);
				graphics.drawImage(image, xd - xs, yd - ys, Graphics.LEFT
						| Graphics.TOP);
			}
		}
		// Image.createImage(Image) yields an immutable copy of the mutable image drawn above.
		halved = Image.createImage(halved);
		return halved;
	}

	static Form getInfoForm(SaveImageForm instance) {
		return instance.infoForm;
	}

	static byte[] getImageData(SaveImageForm instance) {
		return instance.imageData;
	}

}
