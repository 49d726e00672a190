// Stand-in for libcore.io.Memory's raw peeks and pokes on a device: they read and write
// NativeMemory, where Java's non-movable arrays and the stand-in natives' blocks live. Only the
// methods the app calls are here (peekInt, pokeInt).
package n;

import libcore.io.Memory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Memory.class, isInAndroidSdk = false)
public class ShadowMemory {

    @Implementation
    public static int peekInt(long address, boolean swap) {
        // An address outside NativeMemory's blocks throws here, while libcore reads any address
        // raw.
        int v = NativeMemory.getInt(address);
        return swap ? Integer.reverseBytes(v) : v;
    }

    @Implementation
    public static void pokeInt(long address, int value, boolean swap) {
        NativeMemory.putInt(address, swap ? Integer.reverseBytes(value) : value);
    }
}
