/**
 * Runnable that calls receiveMessage on the given MmsReceiveScreen, apart from the thread that
 * creates it.
 */
final class ReceiveTask implements Runnable
{
  private final MmsReceiveScreen receiver;

  ReceiveTask(MmsReceiveScreen receiver)
  {
    this.receiver = receiver;
  }

  public final void run() {
    this.receiver.receiveMessage();
  }
}
