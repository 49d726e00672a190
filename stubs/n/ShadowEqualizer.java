// Stand-in for the device's system equalizer effect (android.media.audiofx.Equalizer), which the
// app only asks for its bands: Robolectric's own reports 5 bands but 0 Hz centres and a 0..0 mB
// range. Here it reports plain real values: 5 bands at 60, 230, 910, 3600 and 14000 Hz with levels
// from -1500 to 1500 mB. Only the methods the app calls are here.
package n;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Equalizer.class)
public class ShadowEqualizer extends org.robolectric.shadows.ShadowEqualizer {
    /**
     * The bands and range are fixed here; on a device, the effect engine decides them.
     */
    private static final int[] CENTRES_HZ = {60, 230, 910, 3600, 14000};

    @Implementation
    protected short getNumberOfBands() {
        return (short) CENTRES_HZ.length;
    }

    @Implementation
    protected short[] getBandLevelRange() {
        return new short[] {-1500, 1500};
    }

    /** In milliHertz, as the platform's. */
    @Implementation
    protected int getCenterFreq(short band) {
        return CENTRES_HZ[band] * 1000;
    }
}
