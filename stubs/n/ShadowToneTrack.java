// Stand-in for the device's audio output of short[] PCM: Robolectric's AudioTrack takes no short[]
// writes (its native write returns 0, which the app's TonePlayer reports as a fatal error). Here
// the track takes the samples, as a speaker would, and counts the writes and the last write's size.
package n;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowToneTrack extends ShadowAudioTrack {
    public static volatile int writes;
    public static volatile int lastSamples;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        writes++;
        lastSamples = size;
        // Unlike a device track, nothing plays: the write reports every sample taken, whatever the
        // offset, format or blocking flag.
        return size;
    }
}
