/*
 * Receives widget, headset and media-button broadcasts, acting only when AppRuntime.abiIndex is 3.
 * A widget update refreshes the controller. All other events need a current PlaybackSession.
 * Headset plugs set headsetConnected and may replay, becoming-noisy is handled as headset state 2,
 * and media buttons go to MainMessageHandler.
 */
package mdmt.sabp;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;

import unnamed.AppRuntime;
import unnamed.FlagOption;
import unnamed.MainMessageHandler;
import unnamed.PlaybackController;
import unnamed.PlaybackSession;
import unnamed.ReceiverBase;

public final class B
        extends ReceiverBase
{
    public boolean headsetConnected;

    @Override
    public final void onReceiveEvent(Intent intent)
    {
        if(!(AppRuntime.abiIndex == 3)) return;
        String action = intent.getAction();
        if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            PlaybackController.refresh();
            return;
        }
        PlaybackSession playbackSession = PlaybackSession.current;
        if(playbackSession == null) return;
        int headsetState = -1;
        if(Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // Plug state 0 means unplugged and 1 plugged. A missing extra gives -1, which the
            // switch ignores.
            headsetState = intent.getIntExtra("state", -1);
        } else if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            headsetState = 2;
        } else if(Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            MainMessageHandler.handleMediaKey(intent);
            // Aborting an ordered broadcast keeps lower-priority receivers from also handling the
            // button.
            if(isOrderedBroadcast()) abortBroadcast();
            return;
        }
        switch(headsetState) {
            case 0:
                headsetConnected = false;
                break;
            default:
                return;
            case 1:
                headsetConnected = true;
                if(FlagOption.isFlagSet(5) &&
                        PlaybackSession.isInState(2))
                {
                    playbackSession.replay();
                }
                break;
            case 2:
                // Becoming noisy while playing applies state 2 when a headset was seen connected
                // and flag 3 is set, and state 4 when none was. When not playing, the state is
                // just set to 30.
                if(PlaybackSession.playing) {
                    if(headsetConnected) {
                        if(FlagOption.isFlagSet(3)) {
                            playbackSession.onStateChange(2);
                        }
                    } else {
                        playbackSession.onStateChange(4);
                    }
                } else {
                    PlaybackSession.state = 30;
                }
                break;
        }
    }
}
