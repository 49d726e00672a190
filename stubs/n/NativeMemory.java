// Stand-in for the process's native address space, as seen by libn3018020 and by
// dalvik.system.VMRuntime / libcore.io.Memory on a device. Under Robolectric there are no raw
// addresses: every non-movable Java byte[] and every block the stand-in natives allocate gets a
// base in one sparse 64-bit space (page aligned, with an unmapped page after each block), so that
// "address + offset" reaches the same byte Java sees in its array. Access outside every block
// throws, as a bad pointer would fault.
package n;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Addresses resolve only inside mapped blocks: an access that leaves its block, lands in the page
 * after it, or hits a freed native block or a collected Java array throws IllegalStateException,
 * where a real process would read whatever is mapped there or fault.
 */
public final class NativeMemory {
    static final VarHandle INT = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
    static final VarHandle LONG = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);
    static final VarHandle FLOAT = MethodHandles.byteArrayViewVarHandle(float[].class, ByteOrder.LITTLE_ENDIAN);
    static final VarHandle SHORT = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.LITTLE_ENDIAN);

    /** A mapped block: a native block holds its array, a Java array is only weakly held. */
    static final class Block extends WeakReference<byte[]> {
        final long base;
        final int length;
        final byte[] owned;

        Block(long base, byte[] array, boolean owned, ReferenceQueue<byte[]> q) {
            super(array, q);
            this.base = base;
            this.length = array.length;
            this.owned = owned ? array : null;
        }
    }

    /** Where an address points: the array and the index of the addressed byte. */
    public static final class Ptr {
        public final byte[] array;
        public final int offset;

        Ptr(byte[] array, int offset) {
            this.array = array;
            this.offset = offset;
        }
    }

    private static final ConcurrentSkipListMap<Long, Block> blocks = new ConcurrentSkipListMap<>();
    private static final Map<byte[], Long> javaArrays = new WeakHashMap<>();
    private static final ReferenceQueue<byte[]> collected = new ReferenceQueue<>();
    private static long next = 0x7a0000000000L;

    private NativeMemory() {
    }

    private static synchronized long map(byte[] array, boolean owned) {
        for (Object r; (r = collected.poll()) != null; ) blocks.remove(((Block) r).base, r);
        long base = next;
        next += ((array.length + 4095L) & ~4095L) + 4096L;
        blocks.put(base, new Block(base, array, owned, collected));
        if (!owned) javaArrays.put(array, base);
        return base;
    }

    /** Registers a Java array made by VMRuntime.newNonMovableArray. */
    public static long register(byte[] array) {
        return map(array, false);
    }

    /** The address of a registered Java array; like ART, unknown (movable) arrays are refused. */
    public static synchronized long addressOf(byte[] array) {
        Long base = javaArrays.get(array);
        if (base == null) throw new IllegalArgumentException("not a non-movable array");
        return base;
    }

    /** A zeroed native block (malloc/av_mallocz). */
    public static long alloc(int length) {
        // Blocks are always zero-filled here, even those standing in for malloc, which leaves
        // memory uninitialized.
        return map(new byte[Math.max(length, 1)], true);
    }

    /** Unmaps a native block from its base (free); Java arrays and unknown addresses are left alone. */
    public static boolean free(long base) {
        Block b = blocks.get(base);
        return b != null && b.owned != null && blocks.remove(base, b);
    }

    /** Resolves [address, address+length) to one mapped block, or throws like a fault. */
    public static Ptr at(long address, long length) {
        Map.Entry<Long, Block> e = blocks.floorEntry(address);
        byte[] a = e == null ? null : e.getValue().get();
        if (a == null || length < 0 || address - e.getKey() + length > a.length) {
            throw new IllegalStateException("bad native address 0x" + Long.toHexString(address) + " (+" + length + ")");
        }
        return new Ptr(a, (int) (address - e.getKey()));
    }

    public static int getInt(long address) {
        Ptr p = at(address, 4);
        return (p.offset & 3) == 0 ? (int) INT.getVolatile(p.array, p.offset) : (int) INT.get(p.array, p.offset);
    }

    public static void putInt(long address, int value) {
        Ptr p = at(address, 4);
        if ((p.offset & 3) == 0) INT.setVolatile(p.array, p.offset, value);
        else INT.set(p.array, p.offset, value);
    }

    public static void putLong(long address, long value) {
        Ptr p = at(address, 8);
        LONG.set(p.array, p.offset, value);
    }

    public static void write(long address, byte[] src, int from, int length) {
        Ptr p = at(address, length);
        System.arraycopy(src, from, p.array, p.offset, length);
    }

    public static void read(long address, byte[] dst, int to, int length) {
        Ptr p = at(address, length);
        System.arraycopy(p.array, p.offset, dst, to, length);
    }
}
