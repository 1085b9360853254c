import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/** Form to take pictures using the camera available on the device.
 */
public final class CameraForm extends Form
   implements CommandListener {

   private Player player;
   /** The VideoControl showing the images from the camera. */
   private VideoControl videoControl;
   /** Screen showing the captured image. */
   private PreviewCanvas resultForm;
   /** The displayable to return to after user quits. */
   private Displayable previous;
   /** Form with info/error messages. */
   private Form infoForm;
   /** The captured image. */
   private Image snapshot;
   /** The captured image (jpg/png). */
   private byte[] snapshotData;
   /** Form to show after the player is started. */
   private Form returnForm;
   /** Image snapshot encoding selection. */
   private List encodingList;
   /** Selected snapshot encoding. */
   private String encoding;

   /** Stop command (for stop capturing images, user after capture). */
   private Command stopCommand = new Command("Stop", Command.BACK, 1);
   /** Capture a image from the camera. */
   private Command captureCommand = new Command("Capture", Command.BACK, 2);
   /** OK command. */
   private Command okCommand = new Command("Ok", Command.OK, 3);
   /** Back command. */
   private Command backCommand = new Command("Back", Command.BACK, 1);
   /** Push go. */
   private Command goCommand = new Command("Go", Command.BACK, 2);

   /**
    * Create the camera form and show the encoding selection list.
    * @param previous Displayable to return to after Stop is pressed.
    */
   public CameraForm(Displayable previous) {
      super("Camera - ");
      // Create an info form to show status messsages:
      this.previous = previous;
      infoForm = new Form("INFO");
      infoForm.addCommand(okCommand);
      infoForm.setCommandListener(this);

      // Get encodings to snapshot images to:
      encodingList = new List("select encoding", List.IMPLICIT);

      // The platform property lists encodings separated by spaces; each becomes an entry in the
      // list.
      int i = 0, j = 0;
      String encodings;
      encodings = System.getProperty("video.snapshot.encodings");

      if (encodings != null) {
         while ((j = encodings.indexOf(" ", i)) != -1) {
            encodingList.append(encodings.substring(i, j), null);
            i = j + 1;
         }
         // The text after the last space is the final entry; a property with no spaces yields a
         // single entry.
         encodingList.append(encodings.substring(i), null);
      } else
         encodingList.append("default", null);

      returnForm = this;

      encodingList.addCommand(goCommand);
      encodingList.addCommand(backCommand);
      encodingList.setCommandListener(this);
      // The encoding list is shown first; this form only appears after Go or Select.
      J2MEDataMatrixMidlet.display.setCurrent(encodingList);

      addCommand(captureCommand);
      addCommand(stopCommand);
      setCommandListener(this);
   }

   /** Perform command. */
   public final void commandAction(Command command, Displayable displayable) {

      // Stop this form and return to previous screen:
      if (command == stopCommand) {
         try {
            // player stays null until an encoding is chosen, so Stop before that throws, and the
            // error form is shown.
            player.close();
            J2MEDataMatrixMidlet.display.setCurrent(previous);
         }
         catch (Exception e) {
            infoForm.deleteAll();
            infoForm.append("Error - Exception:\n" + e.toString());
            J2MEDataMatrixMidlet.display.setCurrent(infoForm);
         }
      }
      // Perform capture:
      else if (command == captureCommand) {
         infoForm.deleteAll();
         infoForm.append("Capturing, please wait... \n");
         J2MEDataMatrixMidlet.display.setCurrent(infoForm);

         // Capture driven by other thread:
         Thread t = new Thread(new CaptureTask(this));
         t.start();
      }
      // Continue to next form:
      else if (command == okCommand) {
         J2MEDataMatrixMidlet.display.setCurrent(previous);
      }
      // switch to this form, which contains the video control:
      else if (command == List.SELECT_COMMAND || command == goCommand) {
         // Choosing an encoding creates a new player and appends another video item each time.
         encoding = encodingList.getString(encodingList.getSelectedIndex());
         setTitle(encoding);

         try {
            try {
               player = Manager.createPlayer("capture://image");
            }
            catch (Exception e) {
               player = Manager.createPlayer("capture://video");
            }

            player.realize();
            videoControl = (VideoControl)player.getControl("VideoControl");

            if (videoControl != null) {
               // USE_GUI_PRIMITIVE returns an Item for a Form; it must be appended before its size
               // is set.
               Item item = (Item)videoControl.initDisplayMode(
                              VideoControl.USE_GUI_PRIMITIVE,
                              null);
               append(item);
               videoControl.setDisplaySize(getWidth(), getHeight());
               videoControl.setVisible(true);
            }

            player.start();
         }
         catch (MediaException me) {
            infoForm.deleteAll();
            infoForm.append("Error - MediaException:\n" + me.toString());
            J2MEDataMatrixMidlet.display.setCurrent(infoForm);
            return;
         }
         catch (Exception e) {
            infoForm.deleteAll();
            infoForm.append("Error - Exception:\n" + e.toString());
            J2MEDataMatrixMidlet.display.setCurrent(infoForm);
            return;
         }

         // Everything went ok: show the camera form.
         J2MEDataMatrixMidlet.display.setCurrent(returnForm);
      }
      // Return to previous form:
      else if (command == backCommand) {
         J2MEDataMatrixMidlet.display.setCurrent(previous);
      }
   }

   /**
    * When the "capture" command is issued, use the VideoControl to
    * get a "snapshot" from the camera in the selected encoding.
    */
   static void takeSnapshot(CameraForm cam) {
      try {
         String imageType = ".jpg";

         // The file extension comes from the encoding name: png if it contains "png" in any case,
         // jpg otherwise.
         if (cam.encoding.toLowerCase().indexOf("png") != -1)
            imageType = ".png";

         // A null encoding asks getSnapshot for the platform default format.
         if ("default".equals(cam.encoding))
            cam.snapshotData = cam.videoControl.getSnapshot(null);
         else
            cam.snapshotData = cam.videoControl.getSnapshot(cam.encoding);

         cam.snapshot = Image.createImage(cam.snapshotData, 0,
                                          cam.snapshotData.length);

         // The player is stopped, not closed, and is passed on so the preview can use it again.
         cam.player.stop();
         // Create screen for showing the captured image and assign
         // it buttons:
         cam.resultForm = new PreviewCanvas(2,
                                            cam.snapshotData,
         			                       imageType,
         			                       cam, cam.player);

         cam.resultForm.showImage(cam.snapshot, null);
         J2MEDataMatrixMidlet.display.setCurrent(cam.resultForm);
      }
      catch (Exception e) {
         cam.infoForm.deleteAll();
         cam.infoForm.append("Error - Exception:\n" + e.toString());
         J2MEDataMatrixMidlet.display.setCurrent(cam.infoForm);
      }
   }

} // CameraForm
