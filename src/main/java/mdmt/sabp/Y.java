/*
 * Broadcast receiver that refreshes the playback controller on an event when AppRuntime.abiIndex
 * is 3.
 */
package mdmt.sabp;

import android.content.Intent;

import unnamed.AppRuntime;
import unnamed.PlaybackController;
import unnamed.ReceiverBase;

public final class Y extends ReceiverBase {
    @Override
    public final void onReceiveEvent(Intent intent) {
        // Only an abiIndex of 3 triggers a refresh; otherwise the event is ignored.
        boolean nativeSupported = AppRuntime.abiIndex == 3;
        if(nativeSupported) {
            PlaybackController.refresh();
        }
    }
}
