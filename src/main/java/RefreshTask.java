import java.util.TimerTask;

/**
 * Reschedules itself after each run, so ad fetches repeat with the delay counted from the end of
 * each run.
 */
final class RefreshTask extends TimerTask {
   private final J2MEDataMatrixMidlet midlet;

   RefreshTask(J2MEDataMatrixMidlet midlet) {
      this.midlet = midlet;
   }

   public final void run() {
      // Fetch the current ad info
      J2MEDataMatrixMidlet.activationInfo = AdLoader.getAd();

      // Schedule the next run
      J2MEDataMatrixMidlet.getTimer(midlet).schedule(new RefreshTask(midlet),
         J2MEDataMatrixMidlet.getDelayMs(midlet));
   }
}
