/*
 * Drives audio playback on its own event loop: message 1 opens a source through a native decoder
 * and picks or creates an AudioTrack, and message 0 decodes a chunk into one of two buffers chosen
 * by arg1 and hands that index to the TonePlayer. Other messages pause, seek, change speed, apply
 * equalizer or loudness settings, take in a finished seek index and recover from track failures.
 * Seek indexes are loaded from a file into the static SeekIndexEntry list, matched by file name
 * and size, and rebuilt by an EncodeThread whose result comes back as message 7. Several paths
 * post work to the TonePlayer and then block in waitForSignal until signaled is set. Messages that
 * name a source or track are ignored unless obj is the very same object as currentSource or
 * audioTrack.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.Equalizer;
import android.os.Process;

import java.io.File;
import java.nio.ByteBuffer;

import n.N;
import libcore.io.Memory;

public final class AudioPlayer extends EventLoop {
    public static AudioPlayer instance;
    /**
     * Receives decoded chunks for buffer index 0, and also serves as scratch space for a stored
     * seek index while a source is opened.
     */
    public ByteWriter decodeBuffer;
    /**
     * Receives decoded chunks for buffer index 1.
     */
    public ByteWriter fallbackBuffer;
    /**
     * Holds the packed bands built by applyEqualizer; its native address is what the decoder
     * receives.
     */
    public ByteWriter equalizerBuffer;
    public TonePlayer trackController;
    public AudioTrack audioTrack;
    /**
     * Native decoder handle; 0 means none, and then chunk decoding returns at once; stopPlayback
     * frees it and resets it to 0.
     */
    public long nativeDecoder;
    /**
     * Code sent by reportError; reset to 0 when a source opens and set to 1 when no track can be
     * created.
     */
    public int errorCode;
    /**
     * Background seek index builder for the current source, or null; message 7 only accepts a
     * result from this exact instance.
     */
    public EncodeThread seekBuilder;
    /**
     * Set to the empty string whenever playback ends; messages compare obj against it by
     * reference.
     */
    public String currentSource;
    public PlaybackSession listener;
    /**
     * Set by another thread and consumed by waitForSignal under lock2; each wait clears it, so one
     * signal releases one wait.
     */
    public boolean signaled;
    public Object lock2;
    public boolean playing;
    /**
     * Level that rampLevel jumps back to after a seek, a start, an equalizer change or a loudness
     * change.
     */
    public int targetLevel;
    public int rampLevel;         // walks toward rampTarget
    public int rampTarget;
    public int rampStep;
    /**
     * Serial of the last seek request, sent along with progress reports; set to 0 when a source
     * opens.
     */
    public int seekSerial;
    /**
     * Last whole second reported; -1 makes the next decoded chunk send a progress report.
     */
    public int lastSecond;
    /**
     * Largest chunk position in ms seen since the last seek; progress is taken from it.
     */
    public int maxPosition;
    public ByteBuffer[] byteBuffers;

    @Override
    public final void onStart() {
        try {
            // Publishes the equalizer band layout to the main handler as message 7; if that fails
            // the error is reported and start-up continues.
            MainMessageHandler.postMessage(7, getEqualizerBands());
        } catch (Throwable t) {
            DeviceUtils.reportError(t);
        }
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

        trackController = new TonePlayer(this);
        // Both decode buffers start at 15360 bytes; a larger chunk grows them in message 0.
        int s = Math.max(15360, 12);
        decodeBuffer = new ByteWriter(s, 0);
        fallbackBuffer = new ByteWriter(s, 0);
        equalizerBuffer = new ByteWriter(4096, 0);
        lock2 = new Object();
        byteBuffers = new ByteBuffer[2];
    }

    @Override
    public final void onMessage(int what, int arg1, int arg2, Object obj) {
        // Message 0 decodes the next chunk into one of the two buffers.
        if (what == 0) {
            // arg1 picks the buffer: 0 uses decodeBuffer and any other value uses fallbackBuffer;
            // setPlaying(true) posts one message for each, and the same index goes on to the
            // TonePlayer after decoding.
            final ByteWriter buf = arg1 == 0 ? decodeBuffer : fallbackBuffer;
            final long dec = nativeDecoder;
            // No decoder is open, so the message is dropped.
            if (dec == 0) return;
            buf.reset();
            int capacity = buf.buf.length;
            int fadeIn = rampLevel;
            // The decoder gets the current ramp level with each chunk; the result is the byte
            // count, 0 at end of stream, negative on failure, or more than capacity when the chunk
            // has to be copied in from native memory.
            int len = N.ffmpeg_decode_chunk(dec, buf.address, capacity, fadeIn);
            // Step the loudness ramp toward its target.
            int target = rampTarget;
            // Example: rampLevel 0, rampStep 10 and rampTarget 25 give 10, 20, 25 over three
            // chunks, then the level stays put; Math.min also clamps straight to the target when
            // the level is already above it.
            if (fadeIn != target) {
                rampLevel = Math.min(fadeIn + rampStep, target);
            }
            if (len > capacity) {
                // The chunk did not fit: grow the buffer and copy it from native memory.
                long addr = buf.readLongAt(0);
                int realLength = buf.readInt(8);
                // The buffer grows to len before the copy so the bytes fit; after that len becomes
                // the real length.
                buf.ensureCapacity(len);
                N.mem_copy(buf.address, addr, realLength, true);
                len = realLength;
            }
            TonePlayer tracks = this.trackController;
            if (len <= 0) {
                if (len == 0) {
                    // End of stream.
                    listener.sendNow(2, 0, 0, currentSource);
                    tracks.post(3);
                    playing = false;
                    currentSource = "";
                    listener = null;
                    tracks.post(6);
                    waitForSignal();
                    compact();
                } else {
                    // A negative length is a decode failure.
                    reportError();
                }
                return;
            }
            // The trailing 4 bytes carry the chunk position.
            int stamp = len - 4;
            // Example: in a 4000-byte chunk the position sits in bytes 3996 to 3999; pos is then
            // set to 3996 so those 4 bytes are not treated as audio.
            int ms = buf.readInt(stamp);
            maxPosition = Math.max(maxPosition, ms);
            buf.pos = stamp;
            tracks.postWithArg(1, arg1);
            // Progress is sent once per whole-second change: 61500 ms gives second 61 and a report
            // of 61000, and later chunks in that same second send nothing.
            int sec = maxPosition / 1000;
            if (lastSecond != sec) {
                listener.sendNow(0, sec * 1000, seekSerial, currentSource);
                lastSecond = sec;
            }
            return;
        }
        switch (what) {
            case 1: {
                // The holder carries the decoder handle, path, equalizer bands, listener, a speed
                // step and a loudness value.
                Holder h = (Holder) obj;
                // The previous source is stopped and its decoder freed before the new handle is
                // taken; the track is kept so it can be reused.
                stopPlayback(false);
                nativeDecoder = h.longValue;
                String path = (String) h.first;
                int[] bands = (int[]) h.second;
                listener = (PlaybackSession) h.third;
                float speed = toPlaybackSpeed(h.firstInt);
                currentSource = path;
                errorCode = 0;

                // Bit 1 of arg2 controls seek index use below; bit 0 starts playback.
                boolean doSeekIndex = (arg2 & 2) != 0;
                int frames = 0;
                // frames stays 0 if the file cannot be opened or the decoder rejects it, and the
                // open then ends in reportError.
                FileHandle fileHandle = FileHandle.open(decodeBuffer, path);
                if (fileHandle != null) {
                    long details = N.ffmpeg_prepare_dec_ctx(nativeDecoder, fileHandle.fd, fileHandle.size);
                    if (details != 0) {
                        // Low 32 bits: frame count, then 2 bits of channels and 20 bits of sample rate.
                        frames = (int) details;
                        // Example: 2 channels at 44100 Hz are stored as (2L << 32) | (44100L <<
                        // 34) above the frame count, with bits 62 and 63 as flags.
                        int channels = (int) (details >> 32) & 0x3;
                        int sampleRate = (int) (details >> 34) & 0xFFFFF;
                        int flagsBits = (int) (details >> 62);
                        // Seek indexes are used only when a flag bit is set, and, when bit 1 of
                        // arg2 is set, only for sources with at least 1260000 frames.
                        if (flagsBits != 0 && (!doSeekIndex || frames >= 1260000)) {
                            boolean hit = false;
                            ByteWriter idx = decodeBuffer;

                            // Loaded once per process into the static list. Format: varint count,
                            // then per entry a varint length and key bytes, a varlong file size, a
                            // varint length and seek bytes, and a varint sortOrder. A length of 0
                            // loads as null.
                            if (SeekIndexEntry.sortedIndex == null) {
                                // Load the stored seek indexes on first use.
                                File filesDir = AppRuntime.appContext.getFilesDir();
                                SeekIndexEntry.indexFile = new File(filesDir, "seek_index");
                                SeekIndexEntry.tempIndexFile = new File(filesDir, "seek_index.tmp");
                                ByteStream data = new ByteStream(0);
                                ObjectList list;
                                // If the file cannot be loaded the list starts empty, so every
                                // lookup misses until an index is built.
                                if (data.loadFile(SeekIndexEntry.indexFile, 1)) {
                                    data.position = 0;
                                    int entryCount = data.readVarInt();
                                    list = new ObjectList(SeekIndexEntry.class, entryCount + 10);
                                    Object[] elements = list.elements;
                                    // Entries are read back in stored order; writeSeekIndex stores
                                    // them sorted by fileSize and key, which the binary search
                                    // below relies on.
                                    for (int i = 0; i < entryCount; i++) {
                                        SeekIndexEntry entry = new SeekIndexEntry();
                                        int keyLength = data.readVarInt();
                                        byte[] keyBytes;
                                        if (keyLength != 0) {
                                            keyBytes = new byte[keyLength];
                                            int at = data.position;
                                            System.arraycopy(data.bytes, at, keyBytes, 0, keyLength);
                                            data.position = at + keyLength;
                                        } else {
                                            keyBytes = null;
                                        }
                                        entry.key = keyBytes;
                                        entry.fileSize = data.readVarLong();
                                        int seekLength = data.readVarInt();
                                        byte[] seekBytes;
                                        if (seekLength != 0) {
                                            seekBytes = new byte[seekLength];
                                            int at = data.position;
                                            System.arraycopy(data.bytes, at, seekBytes, 0, seekLength);
                                            data.position = at + seekLength;
                                        } else {
                                            seekBytes = null;
                                        }
                                        entry.seekData = seekBytes;
                                        entry.sortOrder = data.readVarInt();
                                        elements[i] = entry;
                                    }
                                    list.size = entryCount;
                                } else {
                                    list = new ObjectList(SeekIndexEntry.class, 7);
                                }
                                SeekIndexEntry.sortedIndex = list;
                                SeekIndexEntry.lookupKey = new SeekIndexEntry();
                            }
                            // Entries are keyed by the file name alone plus the file size, not by
                            // the full path.
                            byte[] nameBytes = DirectoryScanner.getFileName(path).getBytes(AppRuntime.charset);
                            {
                                ObjectList idx_ = SeekIndexEntry.sortedIndex;
                                SeekIndexEntry key = SeekIndexEntry.lookupKey;
                                key.key = nameBytes;
                                // The key holds the file size, so a file changed in
                                // size misses the lookup.
                                key.fileSize = fileHandle.size;
                                // compareMode is shared static state, so it is set explicitly here
                                // to get the size-then-key order the search needs.
                                SeekIndexEntry.compareMode = 0;
                                // A negative result means no entry matches.
                                int slot = idx_.search(key, key);
                                if (slot >= 0) {
                                    SeekIndexEntry og = (SeekIndexEntry) idx_.elements[slot];
                                    // The stored seek data is copied into decodeBuffer so the
                                    // decoder can read it at a native address; an entry with no
                                    // seek data passes a length of 0.
                                    idx.reset();
                                    byte[] b = og.seekData;
                                    if (b != null) {
                                        int n = b.length;
                                        if (n != 0) {
                                            byte[] p = idx.ensureCapacity(n);
                                            int at = idx.pos;
                                            System.arraycopy(b, 0, p, at, n);
                                            idx.pos = at + n;
                                        }
                                    }
                                    if (N.ffmpeg_set_stream_index(nativeDecoder, idx.address, idx.pos) == 0) {
                                        hit = true;
                                        // A sortOrder of 0 marks the entry as already the most
                                        // recently used, so the file is only rewritten when the
                                        // order changes.
                                        if (og.sortOrder != 0) {
                                            SeekIndexEntry.writeSeekIndex(idx_, og);
                                        }
                                    } else {
                                        // The stored index was rejected: drop it.
                                        idx_.removeAt(slot);
                                    }
                                }
                            }
                            // Without bit 1 of arg2 a fresh index is built even after a stored one
                            // was accepted.
                            if (!hit || !doSeekIndex) {
                                // Build a fresh seek index in the background.
                                EncodeThread enc = new EncodeThread();
                                enc.streamIndex = N.fs_op(2, fileHandle.fd, 0L, 0L);
                                enc.fileSize = fileHandle.size;
                                enc.buffer = nameBytes;
                                enc.context = N.ffmpeg_mk_ctx();
                                // Its result comes back as message 7 and is matched against
                                // seekBuilder.
                                enc.start();
                                seekBuilder = enc;
                            }
                        }

                        // Any channel count other than 2 is played as mono.
                        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
                        TonePlayer tc = this.trackController;
                        AudioTrack current = audioTrack;
                        boolean attached = false;
                        // An existing track is kept only when both channel configuration and
                        // sample rate match the new source.
                        if (current != null) {
                            boolean matches = current.getChannelConfiguration() == channelConfig
                                    && current.getSampleRate() == sampleRate;
                            if (matches) {
                                attached = true;
                            } else {
                                tc.post(5);
                                audioTrack = null;
                            }
                        }
                        if (!attached) {
                            current = tc.createTrack(this, sampleRate, channelConfig);
                            if (current == null) {
                                // With no track the open fails with errorCode 1.
                                frames = 0;
                                errorCode = 1;
                            } else {
                                audioTrack = current;
                                // lastSecond of -1 makes the first decoded chunk send a progress
                                // report.
                                lastSecond = -1;
                            }
                        } else {
                            lastSecond = -1;
                        }
                    }
                }

                if (frames > 0) {
                    N.ffmpeg_set_speed(nativeDecoder, speed);
                    // The source starts at position arg1 with seek serial 0; a failed seek fails
                    // the open.
                    if (!seekTo(arg1, 0)) {
                        frames = 0;
                    } else {
                        // Bit 0 of the flags starts playback right away.
                        boolean start = (arg2 & 1) != 0;
                        if (start) {
                            setPlaying(true);
                        }
                    }
                }

                if (frames > 0) {
                    // The listener gets event 1 with the frame count, then the holder's equalizer
                    // and loudness settings are applied.
                    listener.sendNow(1, frames, 0, currentSource);
                    seekSerial = 0;
                    applyEqualizer(bands);
                    int loudnessMb = h.secondInt;
                    // A loudness of 0 leaves the enhancer untouched; otherwise rampLevel jumps to
                    // targetLevel.
                    if (loudnessMb != 0 && listener != null) {
                        N.ffmpeg_set_loudness_enhancer(nativeDecoder, loudnessMb);
                        rampLevel = targetLevel;
                    }
                } else {
                    reportError();
                }
                return;
            }
            case 2:
            case 3:
                // obj must be the same String instance as currentSource, so messages for a source
                // that has since been replaced or stopped are ignored.
                if (obj == currentSource) {
                    // Message 2 plays and message 3 pauses.
                    setPlaying(what == 2);
                }
                return;
            case 4:
                if (obj == currentSource) {
                    // Stored so later progress reports carry the seek serial.
                    seekSerial = arg2;
                    // The listener is told of the target position before the seek runs.
                    listener.sendNow(0, arg1, arg2, currentSource);
                    if (!seekTo(arg1, arg2)) {
                        reportError();
                    }
                }
                return;
            case 5:
                if (obj == currentSource) {
                    // Example: arg1 of 4 gives speed 1.2.
                    float speed = toPlaybackSpeed(arg1);
                    N.ffmpeg_set_speed(nativeDecoder, speed);
                }
                return;
            case 6:
                stopPlayback(true);
                return;
            case 7: {
                // The background seek index build has finished.
                EncodeThread builder = seekBuilder;
                // A result from a builder that was replaced or stopped is dropped.
                if (obj != builder) return;
                seekBuilder = null;
                ByteWriter out = builder.result;
                int size = builder.resultSize;
                // Results of 1260000 or less are neither applied nor stored, but the listener
                // still receives the size.
                if (size > 1260000) {
                    if (N.ffmpeg_set_stream_index(nativeDecoder, out.address, out.pos) == 0) {
                        SeekIndexEntry e = new SeekIndexEntry();
                        e.key = builder.buffer;
                        e.fileSize = builder.fileSize;
                        int used = out.pos;
                        byte[] seekBytes;
                        if (used == 0) {
                            seekBytes = ByteWriter.emptyBytes;
                        } else {
                            seekBytes = new byte[used];
                            System.arraycopy(out.buf, 0, seekBytes, 0, used);
                        }
                        e.seekData = seekBytes;
                        ObjectList al = SeekIndexEntry.sortedIndex;
                        SeekIndexEntry.compareMode = 0;
                        // An entry with the same file size and name is replaced; otherwise ~at is
                        // the insertion point that keeps the list sorted.
                        int at = al.search(e, SeekIndexEntry.lookupKey);
                        if (at >= 0) {
                            al.elements[at] = e;
                        } else {
                            al.insert(~at, e);
                        }
                        // Moves the new entry to the front of the usage order, then trims and
                        // saves the list.
                        SeekIndexEntry.writeSeekIndex(al, e);
                    }
                }
                if (listener != null) {
                    listener.sendNow(7, size, 0, currentSource);
                }
                return;
            }
            case 9:
                applyEqualizer(obj);
                return;
            case 10:
                if (listener != null) {
                    // arg1 is the new loudness value; nothing happens while no source is open.
                    N.ffmpeg_set_loudness_enhancer(nativeDecoder, arg1);
                    rampLevel = targetLevel;
                }
                return;
            case 12:
                // Only a failure of the current track counts: the track is dropped and the source
                // ends with event 3 and code 1.
                if (obj == audioTrack) {
                    trackController.post(5);
                    audioTrack = null;
                    errorCode = 1;
                    if (listener != null) {
                        listener.sendNow(3, 1, 0, currentSource);
                    }
                    currentSource = "";
                    listener = null;
                    trackController.post(6);
                    waitForSignal();
                    compact();
                }
                return;
            case 13: {
                // Recreate the track with the same configuration.
                AudioTrack old = audioTrack;
                if (obj == old) {
                    TonePlayer tc = this.trackController;
                    boolean wasPlaying = playing;
                    // Playback is paused before the swap and resumed on the new track only if it
                    // was playing.
                    if (wasPlaying) {
                        setPlaying(false);
                    }
                    tc.post(5);
                    audioTrack = null;
                    // The new track copies the old one's sample rate and channel configuration.
                    AudioTrack next = tc.createTrack(this, old.getSampleRate(), old.getChannelConfiguration());
                    if (next == null) {
                        errorCode = 1;
                        if (listener != null) {
                            listener.sendNow(3, 1, 0, currentSource);
                        }
                        currentSource = "";
                        listener = null;
                        trackController.post(6);
                        waitForSignal();
                        compact();
                    } else {
                        audioTrack = next;
                        if (wasPlaying) {
                            setPlaying(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Used by every failure path of opening, decoding and seeking; the source is cleared even when
     * no event is sent, so later messages naming the old source are ignored.
     */
    public final void reportError() {
        // Report errorCode only when the decoder flag at offset 0 is clear.
        if (Memory.peekInt(nativeDecoder, false) == 0) {
            if (listener != null) {
                listener.sendNow(3, errorCode, 0, currentSource);
            }
        }
        currentSource = "";
        listener = null;
        trackController.post(6);
        waitForSignal();
        compact();
    }

    /** Stops playback and frees the native decoder; {@code dispose} also releases the track. */
    public final void stopPlayback(boolean dispose) {
        EncodeThread builder = seekBuilder;
        if (builder != null) {
            // Signal the index builder to stop.
            synchronized (builder) {
                // The int at the builder's context address is set to 1 under the builder's lock,
                // and clearing seekBuilder makes its later message 7 be dropped.
                long d = builder.context;
                if (d != 0) {
                    Memory.pokeInt(d, 1, false);
                }
            }
            seekBuilder = null;
        }
        AudioTrack track = audioTrack;
        if (track != null) {
            TonePlayer tc = this.trackController;
            // Only a playing track is paused; without dispose the same posts 4 and 6 follow as in
            // setPlaying(false).
            if (playing) {
                track.pause();
                if (!dispose) {
                    tc.post(4);
                }
            }
            if (dispose) {
                tc.post(5);
            }
            tc.post(6);
        }
        long dec = nativeDecoder;
        if (dec != 0) {
            // The decoder is freed only after the builder has been told to stop and the track is
            // paused.
            N.ffmpeg_free_ctx(dec, true);
            nativeDecoder = 0;
        }
        playing = false;
        currentSource = "";
        listener = null;
        // The wait happens only when a track existed and work was posted to the TonePlayer above.
        if (track != null) {
            waitForSignal();
            compact();
            if (dispose) {
                // Without dispose the track stays attached so a next source with the same format
                // can reuse it.
                audioTrack = null;
            }
        }
    }

    /**
     * Returns true when the seek succeeded, and also when it failed but the int at decoder offset
     * 4 differs from serial. If playing, audioTrack must be non-null.
     */
    public final boolean seekTo(int position, int serial) {
        // maxPosition is cleared because progress follows the largest position seen; without this
        // a backward seek would keep reporting the old position.
        maxPosition = 0;
        lastSecond = -1;
        long dec = nativeDecoder;
        AudioTrack track = audioTrack;
        boolean wasPlaying = playing;
        // A playing track is paused and the TonePlayer is told before the native seek, so track
        // must be non-null here.
        if (wasPlaying) {
            track.pause();
            TonePlayer tc = this.trackController;
            tc.post(4);
            tc.post(2);
            tc.post(6);
        }
        boolean done = N.ffmpeg_seek(dec, position, serial);
        if (done) {
            // Event 4 carries the serial of the completed seek.
            listener.sendNow(4, serial, 0, currentSource);
        } else if (serial != Memory.peekInt(dec + 4, false)) {
            done = true;
        }
        if (wasPlaying) {
            // The ramp restarts from targetLevel and the loop waits for the TonePlayer, which got
            // work posted above.
            rampLevel = targetLevel;
            waitForSignal();
        }
        return done;
    }

    /**
     * Does nothing without a listener, that is while no source is open.
     */
    public final void applyEqualizer(Object obj) {
        if (listener == null) {
            return;
        }
        boolean busy;
        synchronized (lock) {
            // Look for another equalizer message (id 9) still queued.
            int[] a = this.intArgs;
            int len = count * 3;
            busy = false;
            for (int k = 0; k < len; k += 3) {
                if (a[k] == 9) {
                    busy = true;
                    break;
                }
            }
        }

        // A newer equalizer message follows and will apply its own settings.
        if (busy) {
            return;
        }
        // bands uses the getEqualizerBands layout, with slot 0 as the on switch and the gains in
        // the odd slots after index 3.
        int[] bands = (int[]) obj;
        long eqAddr = 0;
        // A null array or a 0 in slot 0 turns the equalizer off, and in that case the ramp level
        // is left alone.
        if (bands == null) {
            N.ffmpeg_set_equalizer(nativeDecoder, 0, 0);
        } else if (bands[0] == 0) {
            N.ffmpeg_set_equalizer(nativeDecoder, 0, 0);
        } else {
            // Layout: count byte, then frequency and gain of each non-zero band.
            int bandCount = bands[3];
            int p = 4;
            ByteWriter eq = equalizerBuffer;
            eq.reset();
            eq.writeByte(0);
            // Example: 3 bands with gains 0, 4 and 0 write count byte 1, then the second band's
            // frequency and the float bits of 4.0, 9 bytes in all.
            int enabled = 0;
            for (int b = 0; b < bandCount; b++) {
                int freq = bands[p];
                int gain = bands[p + 1];
                p += 2;
                if (gain != 0) {
                    enabled++;
                    eq.writeInt(freq);
                    eq.writeInt(Float.floatToIntBits(gain));
                }
            }
            // When no gain is non-zero, eqAddr stays 0 but the length of 1 is still passed.
            if (enabled != 0) {
                eq.buf[0] = (byte) enabled;
                eqAddr = eq.address;
            }
            N.ffmpeg_set_equalizer(nativeDecoder, eqAddr, eq.pos);
            rampLevel = targetLevel;
        }
    }

    /**
     * Example: step -4 gives 0.8 and step 10 gives 1.5.
     */
    public static float toPlaybackSpeed(int step) {
        // 1.0 at step 0, 5% per step
        return 1f + step * 0.05f;
    }

    /**
     * Blocks the loop thread until signaled is true, then clears it; an interrupt is swallowed and
     * the wait goes on.
     */
    public final void waitForSignal() {
        synchronized (lock2) {
            while (!signaled) {
                try {
                    lock2.wait();
                } catch (InterruptedException e) {
                }
            }
            signaled = false;
        }
    }

    public final void setPlaying(boolean playing) {
        // Repeating the current state does nothing, so no posts or waits happen twice.
        if (this.playing == playing) {
            return;
        }
        TonePlayer tc = this.trackController;
        AudioTrack track = this.audioTrack;
        if (playing) {
            // Starting posts decode messages for buffer 0 and buffer 1 to this loop, so a chunk is
            // ready for each buffer.
            tc.post(2);
            postWithArg(0, 0);
            postWithArg(0, 1);
            rampLevel = targetLevel;
        } else {
            // Stopping needs a non-null audioTrack: it pauses the track, posts to the TonePlayer
            // and waits for it before playing is cleared.
            track.pause();
            tc.post(4);
            tc.post(6);
            waitForSignal();
            compact();
        }
        this.playing = playing;
    }

    public static int[] getEqualizerBands() {
        // Layout: [1] min dB, [2] max dB, [3] band count, then center frequency per band in even slots from 4.
        Equalizer eq = null;
        try {
            // A fresh audio session id backs a probe Equalizer at priority 0; any exception falls
            // back to the default bands.
            AudioManager am = (AudioManager) AppRuntime.appContext.getSystemService(Context.AUDIO_SERVICE);
            int sessionId = am.generateAudioSessionId();
            eq = new Equalizer(0, sessionId);
        } catch (Exception e) {
        }
        if (eq != null) {
            short n = eq.getNumberOfBands();
            int[] data = new int[4 + n * 2];
            // A band count outside 1 to 32 is reported, and the array comes back with zeroed
            // header slots.
            if (n > 0 && n <= 32) {
                short[] range = eq.getBandLevelRange(); // millibels
                // Millibel limits become dB, for example -1500 becomes -15.
                data[1] = range[0] / 100;
                data[2] = range[1] / 100;
                data[3] = n;
                int pos = 4;
                for (short i = 0; i < n; i++) {
                    // Center frequencies come in milliHertz and are stored in Hz; the odd slots
                    // stay 0 for the caller's gains.
                    data[pos] = eq.getCenterFreq(i) / 1000;
                    pos += 2;
                }
            } else {
                DeviceUtils.reportError(23, n);
            }
            // The probe is released before returning; only its layout is kept.
            eq.release();
            return data;
        }
        // No system equalizer: five default bands.
        int[] fallback = new int[4 + 5 * 2];
        fallback[1] = -15;
        fallback[2] = 15;
        fallback[3] = 5;
        fallback[4] = 60;
        fallback[6] = 230;
        fallback[8] = 910;
        fallback[10] = 3600;
        fallback[12] = 14000;
        return fallback;
    }
}
