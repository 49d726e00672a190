package unnamed;

import android.os.MessageQueue;
import android.os.Process;
import android.os.SystemClock;

/**
 * A thread that posts a delayed watchdog message when it starts. If the task throws, a still
 * pending watchdog message is replaced by an immediate one.
 */
public abstract class WatchdogThread extends Thread {

  public static final int DEFAULT_FLAGS = 0;

  public final long startTime;
  public int watchdogId;
  public int watchdogArg;

  public int threadPriority;

  public WatchdogThread() {
    startTime = SystemClock.elapsedRealtime();
  }

  @Override public final void run() {
    // Waits until the thread that started this one has released the lock.
    synchronized (this) { }
    // The delayed message carries this thread as its object so the failure path can find and
    // remove exactly this thread's message. It is posted before the priority change and execute(),
    // so a hang in either still triggers it.
    int watchdogId = this.watchdogId;
    if (watchdogId != 0) {
      MainMessageHandler.instance.sendDelayed(6, watchdogId, 1, this, watchdogArg);
    }
    try {
      int threadPriority = this.threadPriority;
      if (threadPriority != 0) {
        Process.setThreadPriority(threadPriority);
      }
      execute();
    } catch (Throwable ex) {
      if (this.watchdogId != 0) {
        MainMessageHandler handler = MainMessageHandler.instance;
        MessageQueue queue = handler.queue;
        boolean removed;
        // Holding the queue's lock keeps the check and the removal together, so the delayed
        // message cannot be delivered between them.
        synchronized (queue) {
          if (handler.hasMessages(6, this)) {
            handler.removeMessages(6, this);
            removed = true;
          } else {
            removed = false;
          }
        }
        // Only a still-pending message is replaced; if the delayed one was already delivered, no
        // second message is sent.
        if (removed) {
          MainMessageHandler.instance.sendNow(6, this.watchdogId, 1, null);
        }
      }
    }
  }

  public abstract void execute();
}
