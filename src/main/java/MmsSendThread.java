import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Form;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

/**
 * Sends one MmsMessage on its own thread, so the network call does not block the UI, and shows
 * the outcome on the sender's info form.
 */
public final class MmsSendThread extends Thread {
	private MmsMessage message;
	private String port;
	private Form infoForm;

	public MmsSendThread(MmsMessage message, String port, Form infoForm) {
		this.message = message;
		this.port = port;
		this.infoForm = infoForm;
	}

	public final void run() {
		// Address and port are joined with ":"; the same string serves as the connection URL and
		// the message address.
		String addr = this.message.getAddress() + ":" + this.port;
		MessageConnection connection = null;
		try {
			/* Open the connection */
			connection = (MessageConnection) Connector.open(addr);

			/* Initialize a multipart message container here. */
			MultipartMessage msg = (MultipartMessage) connection.newMessage("multipart");

			msg.setAddress(addr);

			/* Get the parts of this MMS message */
			MessagePart[] parts = this.message.getParts();

			/*
			 * Enumerate all the parts and add them to the multipart message
			 * container.
			 */
			for (int index = 0; index < parts.length; ++index) {
				// Parts are added in the order the message returns them.
				msg.addMessagePart(parts[index]);
			}

			msg.setSubject(this.message.getSubject());

			/* Send this message */
			connection.send(msg);

			infoForm.deleteAll();
			infoForm.append("Image sent successly to " + this.message.getAddress());
			J2MEDataMatrixMidlet.display.setCurrent(infoForm);
		} catch (Exception e) {
			e.printStackTrace();
			infoForm.deleteAll();
			infoForm.append("Error - Exception:\n" + e.toString());
			J2MEDataMatrixMidlet.display.setCurrent(infoForm);
		}

		// Reached on success and on failure, so the connection is closed in both cases.
		if (connection != null)
			try {
				connection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
}
