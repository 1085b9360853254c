import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessagePart;

/** Form to send image as a multimedia message.
 */
public final class SendImageForm extends Form
   implements CommandListener {

   /** OK command. */
   private Command okCommand = new Command("Ok", Command.OK, 3);
   /** Back command (same as OK). */
   private Command backCommand = new Command("Back", Command.BACK, 1);
   /** Send command. */
   private Command sendCommand = new Command("Send", Command.BACK, 2);
   /** Image item (shows the image to be sent). */
   private ImageItem imageItem;
   /** Textfield to store phone number to send the image to. */
   private TextField toField;
   /** Textfield to store subject. */
   private TextField subjectField;
   /** Displayable to return to after Ok/Back. */
   private Displayable returnScreen;
   /** The picture to be sent. */
   private byte[] imageData;
   /** The picture file name. */
   private String fileName;
   /** The MMS message. */
   private MmsMessage message;
   /** Info message form. */
   private Form infoForm;

   /**
    * Create the send image form.
    * @param image The image to display.
    * @param imageData The imagedata (in the original encoding).
    * @param fileName The fileName of the image.
    * @param returnScreen Displayable to return to.
    */
   public SendImageForm(Image image, byte[] imageData, String fileName,
                        Displayable returnScreen) {
      // The title ends with a separator so that a caller can append a status after it.
      super("Send Image - ");

      this.imageData = imageData;
      this.fileName = fileName;
      this.returnScreen = returnScreen;

      message = new MmsMessage();

      // 50% size:
      imageItem = new ImageItem(null, halveImage(image, 1, 2),
                                ImageItem.LAYOUT_NEWLINE_AFTER,
                                "image");

      imageItem.setLayout(Item.LAYOUT_CENTER |
                          Item.LAYOUT_NEWLINE_AFTER);

      // Create textfields:
      toField = new TextField("To : ", "mms://+5550001",
                              20, TextField.ANY);
      // The text fields hold at most 20 characters, which also limits the address.
      subjectField = new TextField("Subject: ", "My DataMatrix",
                                   20, TextField.ANY);

      // Create info/error message form:
      infoForm = new Form("INFO");
      infoForm.addCommand(okCommand);
      infoForm.setCommandListener(this);

      // Add the commands and the item to this form:
      this.addCommand(backCommand);
      this.addCommand(sendCommand);
      this.setCommandListener(this);
      this.append(imageItem);
      this.append(new StringItem(null, "================="));
      toField.setLayout(Item.LAYOUT_LEFT);
      this.append(toField);
      this.append(subjectField);

      // Show the form:
      J2MEDataMatrixMidlet.display.setCurrent(this);
   }

   /**
    * Perform command.
    * @param command The command.
    * @param displayable The current displayable.
    */
   public final void commandAction(javax.microedition.lcdui.Command command,
                                   Displayable displayable) {

      // Send command:
      if (command == sendCommand) {
         String to;

         try {
            // Get destination phone number:
            to = toField.getString();

            // Set message subject:
            message.setSubject(subjectField.getString());

            // Set message recipient (mms address):
            message.setAddress(to);

            // Create mms part containing image:
            // JPEG bytes (a ".jpg" snapshot or file) are labelled as such; anything else as PNG.
            String type = ".jpg".equals(fileName) ? "image/jpeg" : "image/png";
            MessagePart part = new MessagePart(imageData, 0,
                                               imageData.length,
                                               type, "id0", fileName, null);
            // Add image to message:
            message.addPart(part);

            // Send mms from new thread:
            infoForm.deleteAll();
            infoForm.append("Sending image to " + to + "...");
            J2MEDataMatrixMidlet.display.setCurrent(infoForm);

            // The thread shows the outcome on infoForm once the send has finished.
            MmsSendThread sendThread = new MmsSendThread(message,
               J2MEDataMatrixMidlet.appId, infoForm);
            sendThread.start();
         }
         catch (IllegalArgumentException iae) {
            infoForm.deleteAll();
            // A null message from the exception is appended as is.
            infoForm.append(iae.getMessage());
            J2MEDataMatrixMidlet.display.setCurrent(infoForm);
         }
         catch (Exception e) {
            infoForm.deleteAll();
            infoForm.append(e.toString());
            J2MEDataMatrixMidlet.display.setCurrent(infoForm);
         }
      }
      // Go back to previous screen:
      else if (command == backCommand) {
         J2MEDataMatrixMidlet.display.setCurrent(returnScreen);
      }
      // Go back to previous screen:
      else if (command == okCommand) {
         // Back and Ok both return to the same screen.
         J2MEDataMatrixMidlet.display.setCurrent(returnScreen);
      }
   }

   /**
    * Make the image 50% smaller.
    * @param imgToScale The image to scale.
    * @param sx The horizontal scale (unused).
    * @param sy The vertical scale (unused).
    * @return the scaled image.
    */
   private static Image halveImage(Image imgToScale, int sx, int sy) {
      // linear image-scaling algorithm
      // original image
      int imgW = imgToScale.getWidth();
      int imgH = imgToScale.getHeight();
      // new scaled image
      int newWidth = imgW / 2;
      // Integer halving: a 101x51 image becomes 50x25. An image under 2 pixels on a side gives a
      // zero size, and createImage throws.
      int newHeight = imgH / 2;
      Image halved = Image.createImage(newWidth, newHeight);

      // create graphics context for the image
      Graphics g = halved.getGraphics();
      // step through the source width
      // using integer math
      for (int y = 0; y < newHeight; y++) {
         for (int x = 0; x < newWidth; x++) {
            // clip draw area to a single pixel
            g.setClip(x, y, 1, 1);
            // for every pixel draw the entire image
            int dx = x - (x * imgW / newWidth);
            // The whole image is drawn at an offset, clipped to one pixel, so that target pixel
            // (x, y) shows source pixel (x*imgW/newWidth, y*imgH/newHeight); for imgW=100 and
            // x=10, dx = 10 - 20 = -10.
            int dy = y - (y * imgH / newHeight);
            g.drawImage(imgToScale, dx, dy, Graphics.TOP |
                        Graphics.LEFT);
         }
      }
      // create immutable image
      return Image.createImage(halved);
   }

} // SendImageForm
