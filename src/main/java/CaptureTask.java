/**
 * Takes the camera snapshot off the UI thread.
 */
final class CaptureTask implements Runnable {
    private final CameraForm camera;

    CaptureTask(CameraForm camera) {
        this.camera = camera;
    }

    /**
     * Runs on the thread this task is handed to, keeping the UI responsive.
     */
    public final void run() {
        CameraForm.takeSnapshot(camera);
    }
}
