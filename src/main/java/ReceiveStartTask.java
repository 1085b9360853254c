/**
 * Runnable that calls MmsReceiveScreen.refreshStatus on the screen it holds, so the status refresh
 * can run on another thread.
 */
final class ReceiveStartTask
    implements Runnable
{
    private final MmsReceiveScreen receiver;

    ReceiveStartTask(MmsReceiveScreen receiver) {
        this.receiver = receiver;
    }

    public final void run() {
        MmsReceiveScreen.refreshStatus(this.receiver);
    }
}
