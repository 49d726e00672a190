/*
 * Runs on either the main looper or a newly started looper thread. sendNow and sendDelayed take a
 * pooled Message, fill in what, arg1, arg2 and obj, and queue it at the current uptime, optionally
 * plus a delay in milliseconds.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Handler with extra utilities.
 */
public abstract class LooperHandler extends Handler
{
  public LooperHandler() {
    super(Looper.getMainLooper());
  }

  /**
   * This overload runs the handler on a dedicated looper thread instead of the main looper,
   * blocking until that thread has a looper.
   */
  public LooperHandler(int arg) throws InterruptedException
  {
    super(startLooper(), null);
  }

  // Starts a looper thread and waits until it has published its looper
  private static Looper startLooper() {
    LooperThread thread = new LooperThread();
    Holder holder = new Holder();
    holder.firstInt = 0;
    thread.payload = holder;
    Looper threadLooper;

    // The thread's monitor is held from before start, and the wait repeats after spurious wake-ups
    // or swallowed interrupts until the holder's first slot holds a non-null Looper.
    synchronized (thread) {
      thread.start();

      do {
        try {
          thread.wait();
        } catch (InterruptedException e) {}
      } while ((threadLooper = (Looper) holder.first) == null);
    }

    return threadLooper;
  }

  public final void sendNow(int what, int arg1, int arg2, Object obj)
  {
    long now = SystemClock.uptimeMillis();
    Message msg = Message.obtain();
    msg.what = what;
    msg.arg1 = arg1;
    msg.arg2 = arg2;
    msg.obj = obj;
    sendMessageAtTime(msg, now);
  }

  public final void sendDelayed(int what, int arg1, int arg2, Object obj, int delayMillis)
  {
    long now = SystemClock.uptimeMillis();
    Message msg = Message.obtain();
    msg.what = what;
    msg.arg1 = arg1;
    msg.arg2 = arg2;
    msg.obj = obj;
    // The delay is added to the uptime clock, so time the device spends asleep does not count; for
    // example, 1000 fires one second of uptime later.
    sendMessageAtTime(msg, now + delayMillis);
  }
}
