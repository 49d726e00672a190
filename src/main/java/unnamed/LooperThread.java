package unnamed;

import android.os.Looper;

/**
 * A {@link Thread} of one of two kinds:
 * <ol>
 * <li>One that prepares and runs a {@link Looper}, handing it to a {@link Holder}.</li>
 * <li>One that throws the {@link Error} it was created with as soon as it runs.</li>
 * </ol>
 */
public final class LooperThread extends Thread {

    /**
     * Which kind of thread this is: 0 runs a {@link Looper}, 1 throws {@link #payload}.
     */
    public final int kind;
    /**
     * The {@link Holder} that receives the {@link Looper}, or the {@link Error} to throw.
     */
    public Object payload;

    /**
     * Constructs a {@code LooperThread} that prepares and runs a {@link Looper}.
     * <p>
     * The {@link Holder} has to be set in {@link #payload} before the thread starts.
     */
    public LooperThread() {
        super();
        kind = 0;
    }

    /**
     * Constructs a {@code LooperThread} that throws the given {@link Error} when it runs.
     *
     * @param error The {@code Error} to be thrown.
     */
    public LooperThread(Error error) {
        super("");
        kind = 1;
        payload = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Kind 0 only: the holder in payload must be set before start, or the cast below
                // fails.
                Looper.prepare();
                Holder holder = (Holder) payload;
                // Priority is read before the looper is published and the waiter is woken.
                int priority = holder.firstInt;
                holder.first = Looper.myLooper();
                // wake the thread waiting for the looper
                synchronized (this) {
                    // The waiter blocks on this thread's monitor, so notify must run while holding
                    // it.
                    notify();
                }
                android.os.Process.setThreadPriority(priority);

                // Drops the holder reference, because loop() below only returns once the looper
                // quits.
                payload = null;
                Looper.loop();
                return;
            default:
                throw (Error) payload;
        }
    }

}
