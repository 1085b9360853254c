import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class HttpImageForm extends Form
  implements CommandListener
{
  private Displayable previousDisplayable;
  private Command backCommand;
  private Command loadCommand;
  private Command okCommand;
  private Form infoForm;
  private TextField urlField;
  private PreviewCanvas loader;
  private Image image;
  private byte[] imageData;
  private String fileExtension;
  /**
   * Set from the text field on each Load, before the worker thread starts.
   */
  String url;
  /**
   * Always refers to this form; it is handed out through getSelfForm.
   */
  private Form selfForm;

  public HttpImageForm(Displayable previousDisplayable)
  {
    super("Load Image From HTTP - ");
    this.backCommand = new Command("Back", Command.BACK, 1);

    this.loadCommand = new Command("Load", Command.BACK, 2);

    this.okCommand = new Command("Ok", Command.OK, 3);

    this.previousDisplayable = previousDisplayable;
    // The field holds at most 50 characters and uses the URL input constraint.
    this.urlField = new TextField("Load image from: ", "http://www.dmcode.example/DataMatrix/sample.png", 50, TextField.URL);

    this.infoForm = new Form("INFO");
    this.infoForm.addCommand(this.okCommand);
    this.infoForm.setCommandListener(this);

    this.selfForm = this;

    addCommand(this.backCommand);
    addCommand(this.loadCommand);
    append(this.urlField);
    setCommandListener(this);
  }

  public final void commandAction(Command cmd, Displayable disp)
  {
    if (cmd == this.loadCommand) {
      this.url = this.urlField.getString();
      if (this.url.toLowerCase().startsWith("http://")) {
        this.infoForm.deleteAll();
        this.infoForm.append("Loading, please wait... \n");
        J2MEDataMatrixMidlet.display.setCurrent(this.infoForm);
        // Network I/O runs on a separate thread so the UI callback is not blocked while the
        // connection is open.
        Thread t = new Thread(new HttpLoadTask(this));
        t.start();
      } else {
        this.infoForm.deleteAll();
        this.infoForm.append("Missing http:// ?");
        J2MEDataMatrixMidlet.display.setCurrent(this.infoForm);
      }
    }
    else if (cmd == this.backCommand) {
      J2MEDataMatrixMidlet.display.setCurrent(this.previousDisplayable);
    } else if (cmd == this.okCommand) {
      // Ok on the info form returns to this URL entry form.
      J2MEDataMatrixMidlet.display.setCurrent(this);
    }
  }

  /**
   * Returns the whole response body, or throws IOException when the status is not 200, the type is
   * not exactly image/png or image/jpeg, the length is unknown or not positive, or the length
   * exceeds free heap.
   */
  private byte[] download(String url)
    throws IOException
  {
    DataInputStream dis = null;

    HttpConnection c = null;
    try {
      c = (HttpConnection)Connector.open(url);
      // Asking for the response code sends the request and waits for the reply headers.
      int status = c.getResponseCode();

      if (status != HttpConnection.HTTP_OK) {
        throw new IOException(
          new StringBuffer().append("HTTP Response Code = ").append(status).
          toString());
      }

      long contentLength = c.getLength();
      String type = c.getType();
      // The type must match exactly, so a value with extra parameters such as "image/png;
      // charset=x" is rejected.
      if (type.equals("image/png"))
      {
        this.fileExtension = ".png";
      }
      else if (type.equals("image/jpeg"))
      {
        this.fileExtension = ".jpg";
      }
      else {
        throw new IOException(
          new StringBuffer().append("Expecting image, received ").append(type).
          toString());
      }
      // getLength returns -1 when the server sends no length, so such responses are refused here.
      if (contentLength <= 0) {
        throw new IOException("Content length is missing.");
      }
      // Compared with the heap free at this moment; a 200000-byte body with 150000 bytes free is
      // refused before any allocation.
      if (contentLength > Runtime.getRuntime().freeMemory()) {
        throw new IOException(
          new StringBuffer().append("Content length exceeds available memory: ").append(contentLength).
          toString());
      }
      int length = (int)contentLength;

      dis = c.openDataInputStream();
      byte[] data = new byte[length];
      // readFully blocks until exactly length bytes arrive, or throws EOFException if the stream
      // ends first.
      dis.readFully(data);

      return data;
    } finally {
      if (dis != null) {
        dis.close();
      }
      if (c != null)
        c.close();
    }
  }

  static byte[] setImageData(HttpImageForm form, byte[] imageData)
  {
    return form.imageData = imageData;
  }

  /**
   * Static wrapper that lets the worker thread call the private download.
   */
  static byte[] download(HttpImageForm form, String url)
    throws IOException
  {
    return form.download(url);
  }

  static Image setImage(HttpImageForm form, Image image) {
    return form.image = image;
  }

  static byte[] getImageData(HttpImageForm form) {
    return form.imageData;
  }

  static PreviewCanvas setLoader(HttpImageForm form, PreviewCanvas loader) {
    return form.loader = loader;
  }

  static String getFileExtension(HttpImageForm form) {
    return form.fileExtension;
  }

  static Form getSelfForm(HttpImageForm form) {
    return form.selfForm;
  }

  static Image getImage(HttpImageForm form) {
    return form.image;
  }

  static PreviewCanvas getLoader(HttpImageForm form) {
    return form.loader;
  }

  static Form getInfoForm(HttpImageForm form) {
    return form.infoForm;
  }
}
