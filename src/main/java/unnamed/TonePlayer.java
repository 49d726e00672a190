/*
 * An event-loop thread with two modes. Mode 0 is started by the `AudioPlayer` constructor and
 * drives a streaming `AudioTrack`. `createTrack` sizes the player's levels from the byte rate and
 * posts the track as message 0; messages 1 to 6 then write buffers, play, stop, flush, release and
 * wake the player. Mode 1 is built without starting and treats each message code as a tone id,
 * playing a cached sine burst on a new static track. In mode 1, `track` and `payload` hold the two
 * cached tone arrays instead of a track and a player.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import mdmt.sabp.R;

public final class TonePlayer extends EventLoop {
	// mode 0 writes an AudioPlayer's buffers to its AudioTrack, mode 1 plays generated tones
	
	// statics
	public static TonePlayer instance;
	
	/**
	 * Mode 0: the `AudioTrack`, set only by message 0. Mode 1: the cached 850 Hz tone.
	 */
	public Object track;
	public final int mode;
	/**
	 * Mode 0: the `AudioPlayer`. Mode 1: the cached 380 Hz tone.
	 */
	public Object payload;
	
	// c'tor
	public TonePlayer (AudioPlayer player) {
		super();
		mode = 0;
		this.payload = player;
		this.start();
	}
	
	public TonePlayer () {
		super();
		mode = 1;
	}
	
	public final AudioTrack createTrack (AudioPlayer player, int sampleRate, int channelConfig) {
		int encoding;
		int sampleShift; // log2 of the bytes per frame
		// Float samples take 4 bytes and 16-bit samples 2, doubled for stereo, giving shifts 3/2
		// or 2/1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			encoding = AudioFormat.ENCODING_PCM_FLOAT;
			sampleShift = channelConfig == AudioFormat.CHANNEL_OUT_STEREO ? 3 : 2;
		} else {
			sampleShift = channelConfig == AudioFormat.CHANNEL_OUT_STEREO ? 2 : 1;
			encoding = AudioFormat.ENCODING_PCM_16BIT;
		}
		// For example, 44100 Hz float stereo gives 44100<<3 = 352800 bytes/s, or 352 per ms. That
		// makes `targetLevel` 3520, `rampStep` 352 and `rampTarget` 21120.
		int bytesPerMillisecond = (sampleRate << sampleShift) / 1000;
		player.targetLevel = bytesPerMillisecond * 10;
		player.rampStep = bytesPerMillisecond;
		player.rampTarget = bytesPerMillisecond * 60;
		
		// at least 0.25s; otherwise 0.75s, but no less than the minimum and no more than 4x the minimum
		final int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
		// At 44100 Hz float stereo with a minimum of 20000: 0.75 s is 264600, capped at 4x the
		// minimum, 80000. The 0.25 s floor of 88200 then wins.
		int bufferSize = Math.max(sampleRate >> 2 << sampleShift,
				Math.min(minBufferSize << 2, Math.max(minBufferSize, sampleRate * 3 >> 2 << sampleShift)));
		
		try {
            AudioFormat mFormat = new AudioFormat.Builder()
            		.setSampleRate(sampleRate).setEncoding(encoding)
            		.setChannelMask(channelConfig).build();
            
            AudioTrack track = new AudioTrack(
            		AppRuntime.createAudioAttributes(),
            		mFormat, bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
            
			// Only an initialized track is posted to this thread as message 0 and returned.
			// Otherwise it is released and null is returned, as for any exception.
			if (track.getState() == AudioTrack.STATE_INITIALIZED) {
				enqueue(0, 0, 0, track);
				return track;
			}
			track.release();
		} catch (Exception e) {}
		return null;
	}
	
	public final void playTone (int tone) {
		final double SAMPLE_FREQUENCY = 44100;
		
		// tones are generated once and cached
		short[] baseTone;
		if (tone == 0) {
			// 380 Hz
			baseTone = (short[])payload;
			if (baseTone == null) {
				int tonePeriod = 400; // ms
				// 400 ms gives 17640 samples, with about 116 samples per cycle and peak 768.
				int sampleCount = (int)(tonePeriod / 1000. * SAMPLE_FREQUENCY);
				baseTone = new short[sampleCount];
				double samplesPerCycle = SAMPLE_FREQUENCY / 380;
				for (int cc = 0; cc < sampleCount; ++cc) {
					// sample(t) = A * sin(t ω)
					baseTone[cc] = (short) (Math.sin(cc * (Math.PI * 2) / samplesPerCycle) * 768);
				}
				payload = baseTone;
			}
		} else {
			// 850 Hz
			baseTone = (short[])track;
			if (baseTone == null) {
				int tonePeriod = 150; // ms
				// 150 ms gives 6615 samples, with about 52 samples per cycle and peak 4096.
				int sampleCount = (int)(tonePeriod / 1000. * SAMPLE_FREQUENCY);
				baseTone = new short[sampleCount];
				double samplesPerCycle = SAMPLE_FREQUENCY / 850;
				for (int cc = 0; cc < sampleCount; ++cc) {
					// sample(t) = A * sin(t ω)
					baseTone[cc] = (short) (Math.sin(cc * (Math.PI * 2) / samplesPerCycle) * 4096);
				}
				track = baseTone;
			}
		}
		// For example, 17640 samples need a 35280-byte static buffer.
		int trackSize = baseTone.length << 1; // bytes total in 16b
		
		// create new track every time
		AudioTrack track = null;
		try {
			AudioFormat mFormat = (new AudioFormat.Builder())
					.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
					.setSampleRate(44100)
					.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
					.build();
			track = new AudioTrack(
					AppRuntime.createAudioAttributes(),
					mFormat, trackSize, AudioTrack.MODE_STATIC,
					AudioManager.AUDIO_SESSION_ID_GENERATE);
		} catch (Exception e) {}
		// a static track waits for its data until written
		if (track != null && track.getState() != AudioTrack.STATE_NO_STATIC_DATA) {
			track.release();
			track = null;
		}
		// A failed construction and a track not awaiting static data both end here. The failure is
		// sent to the main handler as message 6 and no tone plays.
		if (track == null) {
			MainMessageHandler.instance.sendNow(6,
					R.string.audio_track_failed, 1, null);
			return;
		}
		
		// Writing a short array counts shorts, so the result is compared with the array length.
		int bytesWritten = track.write(baseTone, 0, baseTone.length);
		if (bytesWritten != baseTone.length) {
			DeviceUtils.reportError(23, bytesWritten);
		}
		track.play();
		// poll until the play head stops moving
		int playbackHeadPosition;
		int playbackHeadLastPosition = -1;
		// The head is read every 50 ms, and two equal readings in a row end the loop, so there are
		// at least two sleeps. A head stuck at 0 also ends it.
		for (;;) {
			playbackHeadPosition = track.getPlaybackHeadPosition();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {}
			if (playbackHeadPosition == playbackHeadLastPosition) {
				break; // done playing
			}
			playbackHeadLastPosition = playbackHeadPosition;
		}
		track.release();
	}
	
	@Override
	public final void onStart () {
		if (mode == 0) {
			// -20 is the most favourable nice value, applied only to the mode 0 writer thread.
			android.os.Process.setThreadPriority(-20);
		}
	}
	
	@Override
	public final void onMessage (int code, int arg1, int arg2, Object obj) {
		// Mode 1 errors are reported and do not propagate out of `onMessage`.
		if (mode != 0) {
			try {
				playTone(code);
			} catch (Throwable ex) {
				DeviceUtils.reportError(ex);
			}
			return;
		}
		// This is read before the switch, so message 0 must have run before the other messages can
		// use a track.
		final AudioTrack track = ((AudioTrack)this.track);
		int bytesWritten, size;
		switch (code) {
			case 0: { // set track
				this.track = (AudioTrack) obj;
				break;
			}
			case 1: { // write buffer arg1
				final AudioPlayer player = ((AudioPlayer)payload);
				final byte[] bytes;
				if (arg1 == 0) {
					bytes = player.decodeBuffer.buf;
					size = player.decodeBuffer.pos;
				} else {
					bytes = player.fallbackBuffer.buf;
					size = player.fallbackBuffer.pos;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// wrap in ByteBuffer, no extra copy needed
					ByteBuffer buffer = player.byteBuffers[arg1];
					// The cached wrapper is reused only while it wraps the same array; a
					// reallocated buffer gets a new wrapper.
					if (buffer == null || buffer.array() != bytes) {
						buffer = null;
					}
					if (buffer == null) {
						buffer = ByteBuffer.wrap(bytes);
						player.byteBuffers[arg1] = buffer;
					}
					((Buffer) buffer).position(0);
					// Resetting the position makes each write start at offset 0 of the array.
					bytesWritten = track.write(buffer, size,
							AudioTrack.WRITE_BLOCKING);
				} else {
					bytesWritten = track.write(bytes, 0/*offset*/, size);
				}
				// A full write, or a non-negative partial write while paused, posts message 0 with
				// the buffer index back to the player. Otherwise the player gets message 12 with
				// this track.
				if (bytesWritten == size) {
					player.postWithArg(0, arg1);
				} else if (bytesWritten >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
					player.postWithArg(0, arg1);
				} else {
					player.enqueue(12, 0, 0, track);
				}
				break;
			}
			case 2: { // play
				try {
					track.play();
				} catch (Exception e) {
					// Play failures are written to a crash report with the track state and not
					// rethrown.
					DeviceUtils.writeCrashReport(e, track.getState(), "");
				}
				break;
			}
			case 3: { // stop
				track.stop();
				break;
			}
			case 4: { // flush
				track.flush(); // clears all buffers
				break;
			}
			case 5: { // release track
				track.release();
				this.track = null;
				break;
			}
			case 6: { // wake up the waiting player
				final AudioPlayer player = ((AudioPlayer)payload);
				// `signaled` is set and `notify` called while holding `lock2`, as `notify`
				// requires the monitor. The flag keeps the wakeup even if no thread is waiting
				// yet.
				synchronized (player.lock2) {
					player.signaled = true;
					player.lock2.notify();
				}
				break;
			}
		}
	}
	
}
