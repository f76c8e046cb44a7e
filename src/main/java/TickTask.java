/*
 * Counts timer firings: each scheduled run adds one to count.
 */
import java.util.TimerTask;

final class TickTask extends TimerTask
{
  volatile int count = 0;

  public TickTask()
  {
  }

  public final void run()
  {
    this.count += 1;
  }
}
