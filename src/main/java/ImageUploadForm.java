/*
 * Shows the upload address for an image and, on Upload, starts an UploadTask thread with this
 * form; upload() posts the bytes as image/png and shows the server's reply or the error on the
 * info form. Back, and Ok on that info form, both return to the screen passed in, and the form
 * makes itself current as soon as it is built.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ImageUploadForm extends Form implements CommandListener {
	private Displayable previous;
	private TextField urlField;
	private byte[] imageData;
	private Form infoForm;

	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command uploadCommand = new Command("Upload", Command.BACK, 2);
	private Command okCommand = new Command("Ok", Command.OK, 3);

	/**
	 * Package-visible and replaced with the text field's content on each Upload.
	 */
	String url;

	public ImageUploadForm(byte[] imageData, String extension, Displayable previous, String serverDecode) {
		super("Upload Image To Server - ");

		this.previous = previous;
		this.imageData = imageData;

		// The extension and serverDecode value are added to the query string without URL encoding.
		url = new StringBuffer()
		.append("http://upload.example/DataMatrix/handleUploadImagePost.php?ext=")
		.append(extension).append("&d=").append(serverDecode).toString();

		// The field is read-only, so the built address is the one used; in MIDP the constructor
		// throws if that text exceeds the 80-character maximum.
		urlField = new TextField("Upoad image to: ", url, 80, TextField.URL | TextField.UNEDITABLE);
		infoForm = new Form("INFO");

		this.infoForm.addCommand(this.okCommand);
		this.infoForm.setCommandListener(this);

		addCommand(backCommand);
		addCommand(uploadCommand);

		if( serverDecode == "Y" ){
			append(new StringItem("Sorry:", "Your mobile phone doesn't support CLDC1.1, upload image to server to decode, ok? Or download the version for CLDC1.0."));
		}
		append(urlField);
		setCommandListener(this);
		J2MEDataMatrixMidlet.display.setCurrent(this);
	}

	/* CommandListener.commandAction() */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == uploadCommand) {
			/* fetch the entered url */
			url = urlField.getString();

			/* do the upload */
			if( url.toLowerCase().startsWith("http://")  ) {
				// The task runs on its own thread while the previous screen is shown at once.
				new Thread( new UploadTask(this)).start();
				J2MEDataMatrixMidlet.display.setCurrent(previous);
			}else{
				infoForm.deleteAll();
				infoForm.append("Missing http:// ?");
				J2MEDataMatrixMidlet.display.setCurrent(infoForm);
			}
		} else if (command == backCommand) {
			J2MEDataMatrixMidlet.display.setCurrent(previous);
		} else if (command == okCommand) {
			J2MEDataMatrixMidlet.display.setCurrent(previous);
		}
	}

	/* Upload the image */
	public final void upload(byte[] imageData, String targetUrl) {
		try {
			HttpConnection connection = null;

			connection = (HttpConnection) Connector.open(targetUrl,Connector.READ_WRITE);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("User-Agent","Profile/MIDP-2.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Content-Type", "image/png");
			// Content-Length is the whole array, which a single write call sends below.
			connection.setRequestProperty("Content-Length", String.valueOf(imageData.length));

			OutputStream out = connection.openOutputStream();
			out.write(imageData);

			int responseCode = connection.getResponseCode();

			// Only 200 and 100 count as success; any other code becomes an IOException and is
			// shown as an error.
			if (responseCode != HttpConnection.HTTP_OK && responseCode != 100)
				throw new IOException("HTTP response code: " + responseCode);

			/* Get the response from the server */
			DataInputStream result = connection.openDataInputStream();
			int ch;

			StringBuffer resultBuf = new StringBuffer();
			// Each byte becomes one char, so the reply is read as single-byte text until the end
			// of the stream.
			while ((ch = result.read()) != -1)
				resultBuf.append((char) ch);

			infoForm.deleteAll();
			infoForm.append(resultBuf.toString());
			J2MEDataMatrixMidlet.display.setCurrent(infoForm);
			connection.close();
		} catch (IOException e) {
			infoForm.deleteAll();
			infoForm.append("Error - Exception:\n" + e.toString());
			J2MEDataMatrixMidlet.display.setCurrent(infoForm);
		}
	}

	/**
	 * These static accessors give other classes in the package this form's info form and image
	 * bytes.
	 */
	static Form getInfoForm(ImageUploadForm instance) {
		return instance.infoForm;
	}

	static byte[] getImageData(ImageUploadForm instance) {
		return instance.imageData;
	}

}
