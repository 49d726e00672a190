/*
 * Motion detector for a playback session. When flag 9 is set, register picks the linear
 * acceleration sensor or, if there is none, the accelerometer, and attaches a new listener. The
 * listener skips the first 500 ms. After that, an acceleration magnitude above 1.7 shows a toast
 * and replays the current session, but only if it is still the same session and request. The
 * listener unregisters after that trigger or after 20 s, and a partial wake lock covers the same
 * 20 s window.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.SystemClock;

import mdmt.sabp.R;

public final class SensorListener implements SensorEventListener {
	public final long startTime;
	public final PlaybackSession owner;
	public final int ownerRequestId;
	public final boolean gravityUnits;

	public SensorListener(PlaybackSession session, boolean gravityUnits) {
		this.gravityUnits = gravityUnits;

		startTime = SystemClock.elapsedRealtime();
		owner = session;
		// The request id is captured so that a newer request in the same session does not trigger
		// the replay.
		ownerRequestId = session.requestId;

		// keep the device awake for the whole listening window
		var wakeLock = AppRuntime.powerManager
			.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SensorListener.class.getName());
		wakeLock.acquire(20_000);
	}

	public static void register(PlaybackSession session) {
		if (!FlagOption.isFlagSet(9)) { return; }

		// prefer the linear acceleration sensor, fall back to the accelerometer
		var sm = AppRuntime.sensorManager;
		if (sm == null) {
			sm = AppRuntime.sensorManager = (SensorManager) AppRuntime.appContext.getSystemService(Context.SENSOR_SERVICE);
		}
		var detector = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		var useAccelerometer = detector == null;

		if (useAccelerometer) { detector = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); }
		if (detector == null) { return; }

		sm.registerListener(new SensorListener(session, useAccelerometer), detector, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public final void onSensorChanged(SensorEvent e) {
		long start = startTime;
		if (!DeviceUtils.isExpired(500, start)) { return; }

		var values = e.values;
		// accelerometer readings are converted to g units
		if (gravityUnits) {
			for (int i = 0; i < 3; i++) {
				values[i] /= SensorManager.GRAVITY_EARTH;
			}
		}

		// consider combined acceleration vector
		var norm = Math.sqrt(values[2] * values[2] + (values[1] * values[1] + values[0] * values[0]));
		var handled = false;

		// Example: a phone resting on the plain accelerometer reads about (0, 0, 9.81) / 9.81, a
		// norm of 1.0, so it does not fire. Linear acceleration values are left in m/s², so on
		// that sensor the threshold means 1.7 m/s².
		if (norm > 1.7d) {
			handled = true;
			var session = PlaybackSession.current;
			get: {
				if (session != owner || session.requestId != ownerRequestId) { break get; }
				var sb = TextBuilder.smallBuilder;
				sb.appendResource(R.string.delayed_pause_short);
				sb.appendString(": ");
				sb.appendResource(R.string.toast_dp_motion_detected_suffix);
				sb.appendChar('.');
				AppRuntime.showToastText(sb.toStringAndReset(), 1);
				PlaybackSession.current.replay();
			}
		}

		// stop listening after 20s
		if (!handled) {
			handled = DeviceUtils.isExpired(20_000, start);
		}
		if (handled) { AppRuntime.sensorManager.unregisterListener(this); }
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
