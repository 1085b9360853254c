import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

/**
 * Form titled for MMS receipt; the status screen shown while waiting is infoForm, and received
 * messages open in a PreviewCanvas.
 */
public final class MmsReceiveScreen extends Form implements CommandListener, MessageListener {
	private MessageConnection connection;
	private String[] registeredApps;
	private Form infoForm;
	private Displayable previous;

	private Command backCommand = new Command("Back", Command.BACK, 1);

	public MmsReceiveScreen(Displayable previous) {
		super("MMS ReceiveDataMatrix - ");
		this.previous = previous;
		this.infoForm = new Form("MMS ReceiveDataMatrix");
		this.infoForm.addCommand(this.backCommand);
		this.infoForm.setCommandListener(this);
		// Opening the connection happens off the UI thread, since Connector.open may block or
		// prompt the user.
		new Thread(new ReceiveStartTask(this)).start();
	}

	/*
	 * The MessageListener.notifyIncomingMessage method. Called when an incoming
	 * message arrives. Retrieve the message in another thread and process it.
	 */
	public final void notifyIncomingMessage(MessageConnection connection) {
		// Retrieval runs on its own thread so the listener callback returns at once; receive() may
		// block.
		new Thread(new ReceiveTask(this)).start();
	}

	/* Retrieve the received message */
	public final void receiveMessage() {
		try {
			// A local, so that two receive threads never share one message.
			Message message = connection.receive();
			if (message != null) {
				/* Get the sender info */
				String senderAddress = message.getAddress();
				// Assumes the address begins with "mmsto:"; a shorter address makes substring
				// throw.
				String sender = senderAddress.substring("mmsto:".length());

				/* Remove the port from the sender address if the port exists */
				int index = sender.indexOf(":");
				if (index != -1) {
					sender = sender.substring(0, index);
				}

				MessagePart[] msgParts;

				if (message instanceof MultipartMessage) {
					/* Multipart message */
					MultipartMessage mmsMessage = (MultipartMessage) message;

					/* retrieve the subject of the message */
					String subject = mmsMessage.getSubject();

					String timeStamp = mmsMessage.getTimestamp().toString();

					/* retrieve the message parts from the message */
					msgParts = mmsMessage.getMessageParts();
					// Only messages with exactly one part are shown; anything else is dropped
					// without notice.
					if (msgParts == null || msgParts.length != 1) {
						return;
					}

					/* Take the single message part */
					MessagePart part = msgParts[0];

					/* retrieve the types of this part */
					String type = part.getMIMEType();

					/* retrieved the content location of this part */
					String contentLocation = part.getContentLocation();

					/*
					 * retrieve the content of this part as a byte array for
					 * display
					 */
					byte[] content = part.getContent();

					Image img;
					// An ".rgb" content location marks a raw 29x29 module grid, one byte per
					// module, where 1 means dark.
					if (contentLocation.equals(".rgb")) {
						boolean[][] modules;

						int col;
						// 841 is 29 * 29; any other length is rejected as corrupted.
						if (841 != content.length) {
							throw new IOException("Data Corrupted.");
						} else {
							modules = new boolean[29][29];

							for (col = 0; col < 29; ++col) {
								for (int row = 0; row < 29; ++row) {
									modules[col][row] = false;
									// The bytes run row by row: byte col + row * 29, so byte 30
									// is column 1, row 1.
									if (content[col + row * 29] == 1) {
										modules[col][row] = true;
									}
								}
							}
						}
						img = matrixToImage(modules);
					} else {
						// Any other part is handed to the platform image decoder, which throws if
						// the format is unsupported.
						img = Image.createImage(content, 0, content.length);
					}

					String title = "From: " + sender + " Sub: " + subject;
					PreviewCanvas loader = new PreviewCanvas(2,
							content, contentLocation, previous, null);
					loader.showImage(img, title);
					J2MEDataMatrixMidlet.display.setCurrent(loader);
					return;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			infoForm.deleteAll();
			infoForm.append("Error - Exception:\n" + e.toString());
			J2MEDataMatrixMidlet.display.setCurrent(infoForm);
		}
	}

	/**
	 * Draws each module as a 4x4 black square with a 4-module white border; a 29-module grid gives
	 * (29 + 8) * 4 = 148 pixels per side.
	 */
	private static Image matrixToImage(boolean[][] bitMatrix) {
		int moduleSize = 4;
		int width = moduleSize * (bitMatrix.length + 8);
		int height = moduleSize * (bitMatrix.length + 8);
		int[] rgbData = new int[width * height];
		for (int index = 0; index < width * height; ++index) {
			// -1 is opaque white in ARGB.
			rgbData[index] = -1;
		}
		for (int posY = 0; posY < bitMatrix.length; ++posY) {
			for (int posX = 0; posX < bitMatrix.length; ++posX) {
				if (bitMatrix[posX][posY]) {
					for (int y1 = 0; y1 < moduleSize; ++y1) {
						for (int x1 = 0; x1 < moduleSize; ++x1) {
							// The first matrix index is used as the pixel column and the second as
							// the row.
							rgbData[(moduleSize*(posX+4)+x1) + (moduleSize*(posY+4)+y1) * width] = 0;
						}
					}
				}
			}
		}
		return Image.createRGBImage(rgbData, width, height, false);
	}

	/* CommandListener.commandAction() */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			try {
				// Closing the connection also stops listener callbacks; a close failure, or a
				// connection that never opened, is ignored so Back still works.
				if (this.connection != null) {
					this.connection.close();
				}
			} catch (IOException e) {
			}
			J2MEDataMatrixMidlet.display.setCurrent(this.previous);
		}
	}

	/**
	 * Opens the MMS connection once, keyed by the application id, and shows the waiting screen.
	 */
	static void refreshStatus(MmsReceiveScreen instance) {
		String urlAddr = "mms://:" + J2MEDataMatrixMidlet.appId;

		if (instance.connection == null) {
			try {
				instance.connection = (MessageConnection) Connector.open(urlAddr);
				instance.connection.setMessageListener(instance);
			} catch (IOException e) {
				// No message can arrive without the connection: the error is shown instead of
				// the wait text.
				e.printStackTrace();
				instance.infoForm.deleteAll();
				instance.infoForm.append("Error - Exception:\n" + e.toString());
				J2MEDataMatrixMidlet.display.setCurrent(instance.infoForm);
				return;
			}
		}

		// Only the wait text depends on this list; infoForm is shown either way.
		instance.registeredApps = PushRegistry.listConnections(true);

		if (instance.registeredApps == null || instance.registeredApps.length == 0) {
			StringBuffer infoBuffer = new StringBuffer();
			infoBuffer.append("Waiting for MMS-ApplicationID - "
					+ "\n" + J2MEDataMatrixMidlet.appId);

			instance.infoForm.deleteAll();
			instance.infoForm.append(infoBuffer.toString());
		}
		J2MEDataMatrixMidlet.display.setCurrent(instance.infoForm);
	}
}
