/*
 * Runs a single consumer thread over a FIFO queue that any thread may fill through enqueue, post
 * or postWithArg. Each message takes three ints in intArgs (what, arg1, arg2) and one object at
 * the same index in objArgs. Every access to count, capacity, waiting and both arrays happens
 * under lock. run allocates storage if needed, calls onStart once, then loops forever, taking the
 * front message and passing it to onMessage.
 */
package unnamed;

import java.util.Arrays;

/// Worker thread that handles queued messages one at a time, in order.
public abstract class EventLoop extends Thread {
    public final Object lock = new Object();
    /**
     * count is the number of queued messages, and intArgs holds three ints per slot, so its length
     * is capacity * 3.
     */
    public int count, capacity;
    public boolean waiting;
    public int[] intArgs;
    public Object[] objArgs;

    /**
     * Called with lock held. Capacity goes 8, 72, 136 and so on up to 8136; the next step would be
     * 8200, which is over 8192, so the Error is thrown.
     */
    public final void grow() {
        int cap = capacity;
        if (cap == 0) {
            cap = 8;
            capacity = cap;
            intArgs = new int[cap * 3];
            objArgs = new Object[cap];
        } else { // grow by 64 messages, at most 8192 in total
            int newCap = cap + 64;
            if (newCap > 8 << 10) throw new Error(); // internal error

            objArgs = Arrays.copyOf(objArgs, newCap);
            capacity = newCap;
            int[] arr = intArgs;
            arr = Arrays.copyOf(arr, arr.length + 64 * 3);
            intArgs = arr;
        }
    }

    public final void enqueue(int what, int arg1, int arg2, Object data) {
        synchronized (lock) {
            int count = this.count;
            if (count == capacity) grow();

            int[] intArgs = this.intArgs;
            Object[] objArgs = this.objArgs;
            int n = count * 3;
            intArgs[n + 0] = what;
            intArgs[n + 1] = arg1;
            intArgs[n + 2] = arg2;
            objArgs[count++] = data;

            this.count = count;
            // The consumer sets waiting just before blocking, so notify is sent only while it
            // sleeps, and clearing the flag avoids a second notify before it wakes.
            if (waiting) {
                lock.notify();
                waiting = false;
            }
        }
    }

    public final void post(int what) {
        enqueue(what, 0, 0, null);
    }

    public final void postWithArg(int what, int arg1) {
        enqueue(what, arg1, 0, null);
    }

    /// Removes queued messages whose what is 0.
    public final void compact() {
        // Compacts in place: whats [5, 0, 7] become [5, 7], count drops from 3 to 2 and the freed
        // object slot is nulled, while stale ints past count are left as they are.
        synchronized (lock) {
            int[] intArgs = this.intArgs;
            Object[] objArgs = this.objArgs;
            int oldCount = this.count;
            int count = oldCount;
            int srcInt = 0, dstInt = 0;
            int srcObj = 0, dstObj = 0;
            for (; srcObj < oldCount; ++srcObj) {
                if (intArgs[srcInt] == 0) count -= 1;
                else {
                    if (srcInt != dstInt) {
                        System.arraycopy(intArgs, srcInt, intArgs, dstInt, 3);
                        objArgs[dstObj] = objArgs[srcObj];
                    }
                    dstInt += 3;
                    dstObj += 1;
                }
                srcInt += 3;
            }
            if (count != oldCount) {
                Arrays.fill(objArgs, count, oldCount, null);
                this.count = count;
            }
        }
    }

    public abstract void onStart();
    /// Called without holding the lock, so new messages can be posted from here
    /// or from other threads meanwhile.
    public abstract void onMessage(int what, int arg1, int arg2, Object obj);

    @Override public final void run() {
        synchronized (lock) {
            if (capacity == 0) grow();
        }

        onStart();
        while (true) {
            int what, arg1, arg2;
            Object data;

            synchronized (lock) {
                // Looping on count guards against spurious wakeups, and interrupts are ignored so
                // waiting resumes.
                while (count == 0) {
                    waiting = true;
                    try { lock.wait(); } catch (InterruptedException ex) {}
                }

                int[] intArgs = this.intArgs;
                what = intArgs[0];
                arg1 = intArgs[1];
                arg2 = intArgs[2];

                int newCount = count - 1;
                count = newCount;

                Object[] objArgs = this.objArgs;
                data = objArgs[0];
                if (newCount != 0) {
                    // Remaining messages are shifted down so the front always sits at index 0,
                    // which makes each take cost time in proportion to the queue length.
                    System.arraycopy(intArgs, 3, intArgs, 0, newCount * 3);
                    System.arraycopy(objArgs, 1, objArgs, 0, newCount);
                }
                objArgs[newCount] = null; // release the reference
            }

            // A throwing handler is reported and the loop goes on with the next message.
            try {
                onMessage(what, arg1, arg2, data);
            } catch (Throwable ex) {
                DeviceUtils.reportError(ex);
            }
        }
    }
}
