// Stand-in for dalvik.system.VMRuntime's non-movable arrays on a device: newNonMovableArray(byte)
// gives a byte[] mapped in NativeMemory, and addressOf gives its base, so natives and
// libcore.io.Memory reach the very bytes Java sees. Every other VMRuntime method keeps
// Robolectric's own shadow, which this one extends and replaces (listed in shadows=).
package n;

import dalvik.system.VMRuntime;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVMRuntime;

@Implements(value = VMRuntime.class, isInAndroidSdk = false)
public class ShadowVMRuntimeAddresses extends ShadowVMRuntime {

    @Implementation
    @Override
    public Object newNonMovableArray(Class<?> type, int size) {
        if (type != byte.class) return super.newNonMovableArray(type, size);
        // Unlike the device's non-movable allocation, this is a plain heap array that the JVM's
        // collector may still move.
        byte[] array = new byte[size];
        NativeMemory.register(array);
        return array;
    }

    @Implementation
    @Override
    public long addressOf(Object array) {
        return array instanceof byte[] ? NativeMemory.addressOf((byte[]) array) : super.addressOf(array);
    }
}
