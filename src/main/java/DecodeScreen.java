import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

/** User interface for the DataMatrix code decoder. */
public final class DecodeScreen extends Form
   implements javax.microedition.lcdui.CommandListener,
   javax.microedition.lcdui.ItemCommandListener {

   /** Command for leaving info form. */
   private Command doneCommand = new Command("Done", Command.BACK, 1);
   /** Link command (open the url). */
   final Command linkCommand = new Command("Link", Command.ITEM, 2);
   /** AdLink command (open the adLink url). */
   final Command adLinkCommand = new Command("AdLink", Command.ITEM, 1);
   /** Image to decode. */
   private Image image;
   /** Screen to return to. */
   private Displayable returnScreen;
   /** Display. */
   private Display display;
   /** Info/error form. */
   private Form infoForm;
   /** Image width. */
   private int width;
   /** Image height. */
   private int height;
   /** Item listener for decoded text. */
   private ItemCommandListener itemListener;

   /**
    * Create DecodeScreen to handle decoding.
    * @param image The image to decode.
    * @param returnScreen The screen to return to.
    */
   public DecodeScreen(Image image, Displayable returnScreen) {
      // The title ends with a separator so that a caller can append a status after it.
      super("Decoding DataMatrix - ");
      this.image = image;
      this.returnScreen = returnScreen;
      // Kept as a field so the helper accessors can hand this form out as the listener for decoded
      // text items.
      this.itemListener = this;

      // Create decoding message form:
      infoForm = new Form("INFO");
      infoForm.addCommand(doneCommand);
      infoForm.setCommandListener(this);
      display = J2MEDataMatrixMidlet.display;
      infoForm.deleteAll();
      infoForm.append("Decoding, please wait... \n");
      // The info form is shown before the thread starts, so the user sees the wait message while
      // decoding runs.
      display.setCurrent(infoForm);

      // Start decoding thread:
      Thread t = new Thread(new DecodeTask(this));
      // Decoding runs off the UI thread; DecodeTask reaches this form's state through the static
      // accessors below.
      t.start();
   }

   /**
    * Perform command.
    * @param command The command.
    * @param displayable The current displayable.
    */
   public final void commandAction(Command command, Displayable displayable) {
      // Done command.
      if (command == doneCommand)
         display.setCurrent(returnScreen);
      else if (command == adLinkCommand) {
         try {
            // Reset trials and launch the browser
            AdLoader.resetTrial();
            J2MEDataMatrixMidlet.midlet.platformRequest(J2MEDataMatrixMidlet.activationInfo.url);
         }
         catch (Exception e) {
            // Ignore
         }
         // The midlet is destroyed even if the browser request throws, so AdLink always ends the
         // application.
         J2MEDataMatrixMidlet.midlet.notifyDestroyed();
      }
   }

   /**
    * Perform command on item.
    * @param command The command.
    * @param item The item the command was performed on.
    */
   public final void commandAction(Command command, Item item) {
      // This cast assumes every item carrying these commands is a StringItem; any other item type
      // throws ClassCastException.
      StringItem textItem = (StringItem)item;
      String text = textItem.getText();
      System.out.println(text);

      if (command == linkCommand) {
         try {
            // The decoded text itself is used as the URL, so a non-URL result reaches the platform
            // as is.
            J2MEDataMatrixMidlet.midlet.platformRequest(text);

            text = null;
         }
         catch (Exception e) {
            infoForm.deleteAll();
            infoForm.append(e.toString());
            display.setCurrent(infoForm);
         }
      }
   }

   /**
    * Decodes Image.
    * @param image The image to decode.
    * @return The decoded text, or an empty string if nothing was found.
    */
   public final String decode(Image image) {
      DecoderContext decoderContext;
      String result = "";

      MatrixLayout layout = new MatrixLayout();

      // Create Matrix layout from image:

      width = image.getWidth();
      height = image.getHeight();
      int rgb[] = new int[width * height];
      int mat[][] = null;

      // Extract RGB sequence:
      image.getRGB(rgb, 0, width, 0, 0, width, height);

      // Fill 2D matrix with proper RGB values:
      mat = new int[width][height];

      for (int x = 0; x < width; x++) {
         for (int y = 0; y < height; y++) {
            // The y axis is flipped, so row 0 of the matrix is the bottom image row; for height
            // 100, image row 0 lands in column 99.
            mat[x][height - y - 1] = rgb[y * width + x];
         }
      }

      // blocks is laid out row-major with the bottom row first: index = row * width + col, where
      // row runs over flipped y.
      Rgb[] blocks = new Rgb[width * height];

      for (int row = 0; row < height; row++) {
         for (int col = 0; col < width; col++) {
            Rgb rgb_value = new Rgb();
            rgb_value.red = ((mat[col][row] >> 16) & 0xff);
            rgb_value.green = ((mat[col][row] >> 8) & 0xff);
            rgb_value.blue = (mat[col][row] & 0xff);
            // Each Rgb keeps only the low 24 bits of the ARGB pixel; alpha is dropped.
            blocks[row * width + col] = rgb_value;
         }
      }

      layout.blocks = blocks;
      layout.width = width;
      layout.height = height;

      decoderContext = new DecoderContext();
      decoderContext.layout = layout;

      // Center coordinates of image:
      int imageCenterX = (decoderContext.layout.width / 2);
      int imageCenterY = (decoderContext.layout.height / 2);

      // Coordinate steps.
      // The coordinates are created in a order in which the centermost
      // coordinates occur the oftenst.
      int x0 = (imageCenterX / 3);
      // A third of the half-size, so five scan lines span the middle two thirds; for width 300, x0
      // = 50 and the lines fall at 150, 200, 100, 250, 50.
      int y0 = (imageCenterY / 3);

      // Allocation order for coordinates.
      int offsets[] = new int[] {
            0, 1, -1, 2, -2
         };
      // The offsets go centre first, then alternate outward, so the likeliest lines are tried
      // first.
      boolean found = false;

      // Scan rows:
      for (int y = 0; y < offsets.length; y++) {
         // Mode 1 scans at an x coordinate; the first success stops the search and takes the
         // grid's data as the result.
         if ((found =  decoderContext.scan(1, (imageCenterX + (x0 * offsets[y])))
              )) {
            result = new String(decoderContext.finder.grid.data);
            break;
         }
      }
      // Columns are tried only when no row scan succeeded; mode 8 scans at a y coordinate.
      if (!found) {
         // Scan columns:
         for (int x = 0; x < offsets.length; x++) {
            if ((found = decoderContext.scan(8, (imageCenterY + (y0 * offsets[x])))
                )) {
               result = new String(decoderContext.finder.grid.data);
               return result;
            }
         }
      }

      // An empty string means no scan line found a symbol.
      return result;
   }

   /**
    * Package-level static accessors give the decoding task access to private state.
    */
   static Image getImage(DecodeScreen screen) {
      return screen.image;
   }

   static Form getInfoForm(DecodeScreen screen) {
      return screen.infoForm;
   }

   static ItemCommandListener getItemListener(DecodeScreen screen) {
      return screen.itemListener;
   }

   static Display getDisplay(DecodeScreen screen) {
      return screen.display;
   }

} // DecodeScreen
