/*
 * Android service that publishes itself in a static field and runs small integer commands sent
 * with start intents. onCreate initializes AppRuntime, then sets instance and notifies under the
 * N.class monitor, and onDestroy clears it the same way, so a thread waiting on N.class hears of
 * both changes. onStartCommand turns the command extra into a player key command, a shutdown of
 * all activities or a controller flag, and reports any failure through DeviceUtils. onTaskRemoved
 * asks for a database save and waits briefly for it, then sends command 6 to a paused native
 * session.
 */
package mdmt.sabp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.AppRuntime;
import unnamed.DatabaseSaver;
import unnamed.DeviceUtils;
import unnamed.MenuOption;
import unnamed.PlaybackController;
import unnamed.PlaybackSession;

/**
 * Unbound service whose static instance other threads can wait for through the class monitor.
 */
public final class N extends Service {
    /**
     * Set in onCreate and cleared in onDestroy, both while holding the N.class monitor that
     * waiters use.
     */
    public static N instance;

    @Override
    public void onCreate() {
        // Runs before instance is published, so a thread woken by the notify below finds the
        // runtime already initialized.
        AppRuntime.init(this);
        // notify wakes only one thread waiting on N.class.
        synchronized (N.class) {
            instance = this;
            N.class.notify();
        }
    }

    @Override
    public void onDestroy() {
        synchronized (N.class) {
            instance = null;
            N.class.notify();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent == null) {
            return START_NOT_STICKY;
        }
        // The command comes from int extra "0". A missing extra gives -1, which matches no branch.
        int command = intent.getIntExtra("0", -1);
        try {
            PlaybackSession session = PlaybackSession.current;
            // With no current session a command in 0..7 is dropped without effect.
            if(command >= 0 && command <= 7) {
                // Send command to player
                if(session != null) {
                    int[] values = MenuOption.values;
                    // Commands 0–3 send values[4..7], 4 sends -32765, and 5–7 send values[25..27].
                    // For example, command 6 sends values[26].
                    int keyCommand = command == 4 ? -32765 : values[command < 5 ? command+4 : command+20];
                    session.onKeyCommand(keyCommand);
                }
            } else if(command == 8) {
                // Nothing to do
            } else if(command == 9) {
                AppRuntime.finishAllActivities();
            } else if(command == 10) {
                // A null controller throws here, and the catch below reports it.
                PlaybackController.instance.textDirty = true;
            }
        }catch(Throwable th) {
            // Catches Throwable, so any failure of a command, including an out-of-range index into
            // values, is reported and never escapes onStartCommand.
            DeviceUtils.reportError(th);
        }
        // Every path returns START_NOT_STICKY, so a killed service is not restarted only to
        // receive a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        DatabaseSaver saver = DatabaseSaver.instance;
        // Waits up to 2 s on the saver's monitor for the requested save, then goes on either way.
        if(saver.loadState != 0) {
            synchronized (saver) {
                // wait needs saver's monitor; asking for the save inside the same block means a
                // notify on saver issued after the request cannot land before this thread starts
                // waiting.
                DatabaseSaver.requestSave(true);
                try {
                    saver.wait(2000);
                } catch (InterruptedException e) {
                }
            }
        }
        PlaybackSession session = PlaybackSession.current;
        // Runs only while paused with a live native context. Clearing nativeContext keeps command
        // 6 from being sent twice.
        if(session != null && !PlaybackSession.playing && session.nativeContext != 0) {
            session.sendCommand(6, 0, 0);
            session.nativeContext = 0;
        }
    }
}
