/*
 * Writes the owning form's image bytes to a new file at the given file URL on a worker thread,
 * then reports success, an existing file or a failure on the owner's info form and makes that form
 * current.
 */
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class FileSaveTask implements Runnable {
	private final SaveImageForm owner;
	private final String fileUrl;

	FileSaveTask(SaveImageForm form, String fileUrl) {
		owner = form;
		this.fileUrl = fileUrl;
	}

	public final void run() {
		FileConnection fileConnection = null;
		OutputStream stream = null;
		try {
			// exists() and create() both need READ_WRITE.
			fileConnection = (FileConnection) Connector.open(fileUrl, Connector.READ_WRITE);
			
			// An existing file is never overwritten: the task reports it and returns, and the
			// finally block closes the connection.
			if( fileConnection.exists() == true ) {
				SaveImageForm.getInfoForm(owner).deleteAll();
				SaveImageForm.getInfoForm(owner).append("File already exists.\nPlease provide a different file name.");
				J2MEDataMatrixMidlet.display.setCurrent(SaveImageForm.getInfoForm(owner));
				return;
			}
			
			fileConnection.create();
			stream = fileConnection.openOutputStream();
			
			// The bytes go out one write call per byte; an empty array still creates an empty
			// file.
			for( int i = 0; i < SaveImageForm.getImageData(owner).length; i++){
				stream.write( SaveImageForm.getImageData(owner)[i] );
			}
			
			fileConnection.close();
			stream.close();
			
			SaveImageForm.getInfoForm(owner).deleteAll();
			SaveImageForm.getInfoForm(owner).append("Image be saved on:\n" + fileUrl );
			J2MEDataMatrixMidlet.display.setCurrent(SaveImageForm.getInfoForm(owner));
		} catch (Exception e) {
			// Any failure, including a missing directory, replaces the form text with the
			// exception.
			SaveImageForm.getInfoForm(owner).deleteAll();
			SaveImageForm.getInfoForm(owner).append("Error:\n" + e.toString() + "\nDir not exists?");
			J2MEDataMatrixMidlet.display.setCurrent(SaveImageForm.getInfoForm(owner));
		} finally {
			// Closes what is still open when the file exists or a step throws; a second close does
			// nothing.
			try {
				if (stream != null) {
					stream.close();
				}
				if (fileConnection != null) {
					fileConnection.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
