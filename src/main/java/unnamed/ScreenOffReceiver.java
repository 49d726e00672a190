package unnamed;

import android.content.Intent;

/**
 * Remembers when the screen was turned off (in seconds) and requests a save on every screen event.
 */
public final class ScreenOffReceiver extends ReceiverBase
{
  public static ScreenOffReceiver instance;

  public volatile long screenOffTime;

  @Override
  public final void onReceiveEvent(Intent intent)
  {
    // Any other action resets the time to 0, so only a screen-off stamp stays nonzero.
    screenOffTime = Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) ? System.currentTimeMillis() / 1000 : 0;

    DatabaseSaver.requestSave(true);
  }
}
