import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Class which tries loading the image in its own thread. */
final class ImageLoadTask implements Runnable {
   /** The DemoImageForm owner of this Runnable. */
   private final DemoImageForm owner;

   /**
    * Creates new ImageLoadTask which is related to form.
    * @param form The DemoImageForm for which this Runnable
    * is relevant.
    */
   ImageLoadTask(DemoImageForm form) {
      owner = form;
   }

   /** Try loading image (in its own thread). */
   public final void run() {
      // Runs on its own thread; any failure is reported on the owner's info form.
      try {
         // Load image
         DemoImageForm.setImage(owner,
            Image.createImage(DemoImageForm.getSelectedPath(owner)));

         // Load imagedata (without decoding)
         InputStream is = DemoImageForm.getMidlet(owner).getClass()
                          .getResourceAsStream(DemoImageForm.getSelectedPath(owner));
         // Reads until the end of the stream; the buffer doubles when it is full.
         byte[] buffer = new byte[2048];
         int bytesRead, totalBytesRead = 0;
         try {
            while ((bytesRead = is.read(buffer, totalBytesRead, buffer.length - totalBytesRead)) != -1) {
               totalBytesRead += bytesRead;
               if (totalBytesRead == buffer.length) {
                  byte[] larger = new byte[buffer.length * 2];
                  System.arraycopy(buffer, 0, larger, 0, totalBytesRead);
                  buffer = larger;
               }
            }
         }
         finally {
            is.close();
         }
         byte[] result = new byte[totalBytesRead];

         for (int i = 0; i < totalBytesRead; i++)
            result[i] = buffer[i];

         // Display image
         DemoImageForm.setLoader(owner, new PreviewCanvas(2, result,
                                           ".png", DemoImageForm.getDemoList(owner),
                                           null));

         // The decoded image is shown, while the raw bytes are kept for later use by
         // PreviewCanvas.
         DemoImageForm.getLoader(owner).showImage(DemoImageForm.getImage(owner), null);
         DemoImageForm.getDisplay(owner).setCurrent(DemoImageForm.getLoader(owner));
      }
      catch (Exception e) {
         DemoImageForm.getInfoForm(owner).deleteAll();
         DemoImageForm.getInfoForm(owner).append("Error - Exception:\n" +
            e.toString());
         DemoImageForm.getDisplay(owner).setCurrent(DemoImageForm.getInfoForm(owner));
      }
   }
}; // ImageLoadTask
