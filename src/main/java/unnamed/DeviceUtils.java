/*
 * Keeps playback timers, key dispatch and crash reporting in static methods and fields shared by
 * the rest of the program. The primary timer is set by applyTimer. The secondary timer is armed by
 * refreshTimersAt, but only inside a daily minute window read from values[14] and values[15]. Any
 * timer change goes through rescheduleNow into rescheduleTick, which takes the soonest delay from
 * minimumDelay (built on getDelay) and posts message 24 on MainMessageHandler for the next tick.
 * Deadlines are SystemClock.uptimeMillis values, and zero means no deadline is armed. Other
 * helpers decode sampled bitmaps from a NativeBufferInputStream, compare version strings with
 * numeric runs, hash signing certificates with SHA-256 and write a Base64 crash report.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.storage.StorageVolume;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import n.N;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.List;
import java.util.TimeZone;

public abstract class DeviceUtils {
    public static boolean enabled;
    /**
     * Set by handleKeyEvent when a key code matches none of its media-key cases.
     */
    public static boolean unknownKey;
    /**
     * Index into MenuOption.values for the key being dispatched. It is set before event 41 is
     * broadcast, so listeners can read it.
     */
    public static int pendingKey;
    /**
     * Cleared just before event 41 is broadcast. If a listener sets it to true, the command stored
     * in values is not sent to the session.
     */
    public static boolean keyConsumed;
    /**
     * Uptime in milliseconds at which the primary timer ends, or 0 when no countdown is running.
     */
    public static long primaryDeadline;
    /**
     * Headset-hook presses counted so far in the current gesture; reset whenever a gesture is
     * dispatched or abandoned.
     */
    public static int hookPresses;
    /**
     * Length of the primary timer from the last applyTimer call, kept even while no session is
     * active; zero when no interval is set.
     */
    public static long intervalMillis;
    /**
     * True when the applied raw value had bit 1024 set, meaning the timer runs on to a bookmark
     * time.
     */
    public static boolean primaryRepeating;
    /**
     * Filled lazily by minuteOfDay. Being volatile, a value stored by one thread is seen by the
     * others.
     */
    public static volatile TimeZone defaultTimeZone;
    /**
     * True while rescheduleTick has a message 24 posted, so the next call removes it before
     * posting a new one.
     */
    public static boolean scheduled;

    public static int minimumDelay() {
        // Asks getDelay for selectors 0, 1 and 2 and keeps the smallest non-negative answer. For
        // example, results of -1, 30000 and 12000 give 12000. If all three are negative, the
        // result is -1.
        int minDelay = Integer.MAX_VALUE;
        for (int selector = 0; selector <= 2; selector++) {
            int delay = getDelay(selector);
            if (delay >= 0) {
                minDelay = Math.min(minDelay, delay);
            }
        }
        if (minDelay != Integer.MAX_VALUE) {
            return minDelay;
        } else {
            return -1;
        }
    }

    /*
     * selector:
     *   0 → suspended state
     *   1 → primary timer
     *   2 → secondary timer
     */
    public static int getDelay(int selector) {
        // With no active session, every selector reports -1.
        if (!PlaybackSession.isActive()) {
            return -1;
        }
        PlaybackSession current = PlaybackSession.current;
        if (selector == 0) {
            // The suspended state has no deadline of its own; it reports whatever
            // nextBookmarkTime(0) returns.
            return isSuspended(current) ? PlaybackSession.nextBookmarkTime(0) : -1;
        }
        if (selector == 1) {
            if (primaryDeadline == 0) {
                // A repeating timer with no deadline waits only for the bookmark time.
                return primaryRepeating ? PlaybackSession.nextBookmarkTime(0) : -1;
            }
            long remaining = primaryDeadline - SystemClock.uptimeMillis();
            if (remaining < 0) {
                // The deadline has passed. resetTimers zeroes primaryDeadline before its own
                // reschedule, so the nested getDelay(1) ends at the zero-deadline branch instead
                // of coming back here.
                resetTimers();
                return -1;
            }
            int result = (int) remaining;
            // When repeating, the bookmark delay measured from the deadline is added on if it is
            // positive. For example, 10000 ms remaining plus a returned 2500 gives 12500.
            if (primaryRepeating) {
                int bookmarkDelay = PlaybackSession.nextBookmarkTime(result);
                if (bookmarkDelay > 0) {
                    result += bookmarkDelay;
                }
            }
            return result;
        }
        // Any selector other than 0 and 1 reads the secondary timer.
        if (!PlaybackSession.isActive()) {
            return -1;
        }
        if (secondaryDeadline == 0) {
            return secondaryRepeating ? PlaybackSession.nextBookmarkTime(0) : -1;
        }
        long remaining = secondaryDeadline - SystemClock.uptimeMillis();
        // An expired secondary deadline only yields -1. Unlike the primary timer, its state is
        // left as it is here.
        if (remaining < 0) {
            return -1;
        }
        int result = (int) remaining;
        if (secondaryRepeating) {
            int bookmarkDelay = PlaybackSession.nextBookmarkTime(result);
            if (bookmarkDelay > 0) {
                result += bookmarkDelay;
            }
        }
        return result;
    }

    public static void showCountdown(int milliseconds) {
        TextBuilder builder = TextBuilder.smallBuilder;
        // Rounds up and picks a unit. Below 99 s it shows seconds (appendUnit 5). Below 5940 s (99
        // minutes) it shows minutes (6). Otherwise it shows hours (7). For example, 61500 ms gives
        // 61 s with a remainder, so 62 is shown. 150000 ms gives 150 s, which is 2 minutes plus 30
        // s, so 3 is shown.
        int seconds = milliseconds / 1000;
        if (seconds < 5940) {
            if (seconds < 99) {
                if ((milliseconds % 1000) != 0) {
                    seconds += 1;
                }
                builder.appendInt(seconds);
                builder.appendUnit(5);
            } else {
                int minutes = seconds / 60;
                if ((seconds % 60) != 0) {
                    minutes += 1;
                }
                builder.appendInt(minutes);
                builder.appendUnit(6);
            }
        } else {
            int hours = seconds / 3600;
            if ((seconds % 3600) != 0) {
                hours += 1;
            }
            builder.appendInt(hours);
            builder.appendUnit(7);
        }
    }

    public static long scheduledTime;

    public static void scheduleQuietHoursCheck() {
        // Flag 6 turns the quiet-hours window on. Without it, no boundary check is scheduled.
        if (!FlagOption.isFlagSet(6)) {
            return;
        }
        int startMin = MenuOption.values[14];
        int endMin = MenuOption.values[15];
        // Equal start and end count as a window covering the whole day (see isInQuietHours), so
        // there is no boundary to wake at.
        if (startMin == endMin) {
            return;
        }
        long now = System.currentTimeMillis();
        int currentMin = minuteOfDay(now);
        // Minutes until each boundary, wrapping past midnight. For example, at 23:00 (1380) with
        // the start at 60, this gives 60 + 60 = 120.
        int minutesUntilStart = startMin >= currentMin
                ? startMin - currentMin
                : startMin + (1440 - currentMin);
        int minutesUntilEnd = endMin >= currentMin
                ? endMin - currentMin
                : endMin + (1440 - currentMin);
        int delay = Math.min(minutesUntilStart, minutesUntilEnd);
        // When the current minute is itself a boundary, the other boundary is used, so the check
        // does not fire at once.
        if (delay == 0) {
            delay = Math.max(minutesUntilStart, minutesUntilEnd);
        }
        // Subtracts the part of the current minute already gone and adds one second, so the wakeup
        // lands just inside the boundary minute. For example, a delay of 2 with now % 60000 =
        // 15000 gives 106000 ms. The result is never less than 5 s.
        long msUntilEvent = (long) delay * 60_000 - now % 60_000 + 1000;
        msUntilEvent = Math.max(5000L, msUntilEvent);
        long triggerTime = SystemClock.uptimeMillis() + msUntilEvent;
        // If the same wakeup is already posted to within 50 ms, it is kept instead of being posted
        // again.
        long drift = scheduledTime - triggerTime;
        if (-50 < drift && drift < 50) {
            return;
        }
        MainMessageHandler.instance.removeMessages(25);
        MainMessageHandler.instance.sendEmptyMessageAtTime(25, triggerTime);
        scheduledTime = triggerTime;
    }

    public static void writeThrowable(Throwable throwable, ByteWriter writer) {
        // Layout: class name, nullable message, frame count, then for each frame its class, method
        // and line number.
        writer.writeNullableString(throwable.getClass().getName());
        writer.writeNullableString(throwable.getMessage());
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int frameCount = stackTrace.length;
        writer.writeVarInt(frameCount);
        for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
            StackTraceElement frame = stackTrace[frameIndex];
            writer.writeString(frame.getClassName());
            writer.writeString(frame.getMethodName());
            // The line number is shifted by one, so an unavailable line of -1 is written as 0.
            writer.writeVarInt(frame.getLineNumber() + 1);
        }
    }

    public static void applyTimer(int rawValue) {
        // Any running timer is cleared first, which also removes its pending message 23.
        if (isTimerActive()) {
            resetTimers();
        }
        // The low 10 bits are minutes (0 to 1023) and bit 1024 marks repeating. For example, 1054
        // gives 30 minutes and repeating.
        int minutes = rawValue & 0x3ff;
        primaryRepeating = hasFlag(rawValue, 1024);
        intervalMillis = (long) minutes * 60_000;
        // The deadline and message 23 are armed only while a session is active. Otherwise only the
        // interval is stored.
        if (PlaybackSession.isActive()) {
            primaryDeadline = SystemClock.uptimeMillis() + intervalMillis;
            MainMessageHandler.instance.sendEmptyMessageAtTime(23, primaryDeadline);
        }
        // values[33..36] is a most-recently-used list. A found value moves to the front; an unknown
        // one goes to the front and the last entry drops off. With [a, b, c, d], applying c gives
        // [c, a, b, d].
        int[] values = MenuOption.values;
        // The default of 3 covers both a match in the last slot and no match at all. Either way,
        // three entries shift right and the last one is overwritten.
        int existingIndex = 3;
        for (int slot = 33; slot <= 36; slot++) {
            if (values[slot] == rawValue) {
                existingIndex = slot - 33;
                break;
            }
        }
        // A value already at the front changes nothing, so no save is requested.
        if (existingIndex != 0) {
            System.arraycopy(values, 33, values, 34, existingIndex);
            values[33] = rawValue;
            DatabaseSaver.requestSave(false);
        }
        rescheduleNow();
    }

    public static String getVolumePath(StorageVolume volume) {
        // From API 30, StorageVolume exposes a File. Older levels return the path string directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // An unmounted volume has no directory.
            File directory = volume.getDirectory();
            return directory == null ? null : directory.getPath();
        } else {
            return volume.getPath();
        }
    }

    public static void rescheduleTick(boolean isPrimary, boolean isFirst) {
        // With isFirst, scheduled is cleared so no pending message 24 is removed, and this tick
        // may use strategy 0.
        if (isFirst) {
            scheduled = false;
        }
        DualPaneLayout.broadcastEvent(36, null);
        int milliseconds = minimumDelay();
        // Only primary calls pass the delay, which may be -1, on to PlaybackController.
        if (isPrimary) {
            PlaybackController.sendUpdate(milliseconds, true);
        }
        if (scheduled) {
            MainMessageHandler.instance.removeMessages(24);
        }
        int delay;
        int strategy;
        // Under one second, including -1, no further tick is posted.
        if (milliseconds < 1000) {
            return;
        }
        int seconds = milliseconds / 1000;
        // Up to 100 s, ticks land on each second boundary. For example, 45300 ms waits 300 ms.
        // Strategy 0, passed as arg1 of message 24, is used only on a first call where seconds is
        // not 59.
        if (seconds <= 100) {
            delay = milliseconds % 1000;
            if (delay == 0) {
                delay = 1000;
            }
            if (isFirst && seconds != 59) {
                strategy = 0;
            } else {
                strategy = 1;
            }
        } else if (seconds <= 120) {
            // From 101 s to 120 s, one tick lands when 99 s remain, which is where showCountdown
            // switches to seconds. For example, 110000 ms waits 11000 ms.
            delay = milliseconds - 99_000;
            strategy = 1;
        } else if (seconds <= 3600) {
            // Up to an hour, ticks land on whole-minute boundaries of the remaining time.
            delay = milliseconds % 60_000;
            if (delay == 0) {
                delay = 60_000;
            }
            strategy = 1;
        } else if (seconds <= 7200) {
            // Up to two hours, one tick lands when 59 minutes (3540000 ms) remain, which matches
            // the 5940 s threshold in showCountdown.
            delay = milliseconds - 3_540_000;
            strategy = 1;
        } else {
            // Beyond two hours, ticks land on whole-hour boundaries.
            delay = milliseconds % 3600_000;
            if (delay == 0) {
                delay = 3_600_000;
            }
            strategy = 1;
        }
        MainMessageHandler.instance.sendDelayed(24, strategy, 0, null, delay);
        scheduled = true;
    }

    public static boolean isInQuietHours() {
        // True when quiet hours are on and either a secondary timer is pending or the current
        // minute lies in [start, end). When start > end the window wraps midnight. For example,
        // start 1320 and end 420 give true at minute 30. Equal start and end mean the whole day.
        if (!FlagOption.isFlagSet(6)) {
            return false;
        }
        if (hasPendingTimer()) {
            return true;
        } else {
            int start = MenuOption.values[14];
            int end = MenuOption.values[15];
            int current = minuteOfDay(System.currentTimeMillis());
            return start == end
                    || (start < end
                    ? start <= current && current < end
                    : start <= current || current < end);
        }
    }

    public static Bitmap decodeBitmap(AssetLocation location, NativeBufferInputStream stream) {
        // Points the shared stream at the asset's descriptor, offset and size, and resets its
        // position and mark, so each decode reads the asset from its start.
        int sourceId = location.source.fd;
        long offset = location.offset;
        stream.markPosition = -1;
        stream.position = 0;
        stream.fd = sourceId;
        stream.fileOffset = offset;
        stream.length = (int) location.size;
        Bitmap result = null;
        try {
            // The stream's own options are used. When inJustDecodeBounds is set, BitmapFactory
            // returns null and fills only outWidth and outHeight. Any exception is swallowed and
            // gives null.
            result = BitmapFactory.decodeStream(stream, null, stream.decodeOptions);
        } catch (Exception ignored) {
        }
        return result;
    }

    public static boolean onTimeout(PlaybackSession session) {
        // The suspended state is read before dirty is cleared, since isSuspended depends on that
        // field.
        boolean suspended = isSuspended(session);
        session.dirty = false;
        boolean changed = false;
        // A timer with an interval, or one that is not repeating, counts as a change only if the
        // session was suspended.
        if (intervalMillis != 0 || !primaryRepeating) {
            changed |= suspended;
        } else {
            // A repeating timer with no interval is bookmark-only. Reaching the timeout ends it.
            primaryRepeating = false;
            changed = true;
        }
        // A bookmark-only secondary timer is ended the same way, and the session is handed to
        // SensorListener.register.
        if (secondaryDeadline == 0 && secondaryRepeating) {
            secondaryRepeating = false;
            SensorListener.register(session);
            changed = true;
        }
        if (changed) {
            // On any change, TonePlayer gets post(0) and the ticks are rescheduled.
            TonePlayer.instance.post(0);
            rescheduleNow();
        }
        return changed;
    }

    public static boolean secondaryRepeating;

    public static int minuteOfDay(long currentTimeMillis) {
        if (defaultTimeZone == null) {
            defaultTimeZone = TimeZone.getDefault();
        }
        // The zone offset at that instant includes daylight saving. For example, 21:30 UTC in a
        // zone at +2 hours gives 23:30, which is minute 1410. Because the zone is cached, a later
        // zone change is not seen while the field holds its value.
        long local = currentTimeMillis + defaultTimeZone.getOffset(currentTimeMillis);
        int minutesSinceMidnight = (int) (local / 60_000 % 1440);
        return minutesSinceMidnight;
    }

    public static Bitmap decodeSampled(AssetLocation location, int screenWidth, int screenHeight, NativeBufferInputStream stream) {
        BitmapFactory.Options options = stream.decodeOptions;
        // The first pass reads only the image bounds. outWidth is reset first, so a failed read
        // leaves it below 1 and the method returns null.
        options.inJustDecodeBounds = true;
        options.outWidth = 0;
        options.inSampleSize = 0;
        decodeBitmap(location, stream);
        Bitmap result;
        if (options.outWidth < 1) {
            result = null;
        } else {
            // A screenWidth of 0 means the display metrics are used. Width falls back to 720,
            // height falls back to the width, and both are halved when the width is over 720. For
            // example, 1080x2340 becomes 540x1170.
            if (screenWidth == 0) {
                DisplayMetrics metrics = AppRuntime.resources.getDisplayMetrics();
                int width = metrics.widthPixels;
                if (width == 0) {
                    width = 720;
                }
                int height = metrics.heightPixels;
                if (height == 0) {
                    height = width;
                }
                if (width > 720) {
                    width = width >> 1;
                    height = height >> 1;
                }
                screenWidth = width;
                screenHeight = height;
            }
            // The larger of the two integer ratios is rounded down to a power of two. For example,
            // a 4000x3000 image against 540x1170 gives ratios 7 and 2, so the scale is 7 and
            // inSampleSize is 4. Below 2, inSampleSize stays 0, which BitmapFactory treats as 1.
            int widthScale = options.outWidth / screenWidth;
            int heightScale = options.outHeight / screenHeight;
            int scale = Math.max(widthScale, heightScale);
            options.inJustDecodeBounds = false;
            if (scale >= 2) {
                options.inSampleSize = 1 << (31 - Integer.numberOfLeadingZeros(scale));
            }
            result = decodeBitmap(location, stream);
        }
        // Called with the source descriptor after decoding, on both the success path and the null
        // path.
        N.fs_op(1, location.source.fd, 0L, 0L);
        return result;
    }

    public static void resetTimers() {
        // Only the primary timer is cleared. Any pending message 23 is removed so it cannot fire
        // later.
        intervalMillis = 0;
        primaryDeadline = 0;
        primaryRepeating = false;
        MainMessageHandler.instance.removeMessages(23);
        rescheduleNow();
    }

    public static Error cachedError;

    public static void throwCachedError() {
        // A single Error is built once with an empty stack trace and reused, so later calls throw
        // it without allocating another.
        Error prebuilt = cachedError;
        if (prebuilt == null) {
            prebuilt = new Error();
            prebuilt.setStackTrace(new StackTraceElement[0]);
            cachedError = prebuilt;
        }
        throw prebuilt;
    }

    public static int compareVersions(String versionA, String versionB) {
        int totalA = versionA.length();
        int totalB = versionB.length();
        int indexA = 0;
        int indexB = 0;
        while (indexA < totalA && indexB < totalB) {
            char charA = versionA.charAt(indexA++);
            char charB = versionB.charAt(indexB++);
            int charDiff = charA - charB;
            // If either character is outside '1' to '9' (this includes '0'), the two are compared
            // as text after lower-casing with CaseInsensitiveComparator. Otherwise both start
            // digit runs, which are compared numerically.
            if (charA > '9' || charA < '1' || charB > '9' || charB < '1') {
                if (charDiff != 0) {
                    charDiff = CaseInsensitiveComparator.lowerCaseCached(charA) - CaseInsensitiveComparator.lowerCaseCached(charB);
                    if (charDiff != 0) {
                        return charDiff;
                    }
                }
                continue;
            }
            // Walk both digit runs in lockstep; the longer run is the larger number
            while (true) {
                boolean hasA = false;
                if (totalA - indexA != 0) {
                    charA = versionA.charAt(indexA);
                    if (charA <= '9' && charA >= '0') {
                        indexA++;
                        hasA = true;
                    }
                }
                boolean hasB = false;
                if (totalB - indexB != 0) {
                    charB = versionB.charAt(indexB);
                    if (charB <= '9' && charB >= '0') {
                        indexB++;
                        hasB = true;
                    }
                }
                // While both runs go on, the first digit difference is kept. When both end
                // together, that difference decides. When one ends first, the longer run wins.
                if (hasA == hasB) {
                    if (hasA) {
                        if (charDiff == 0) {
                            charDiff = charA - charB;
                        }
                        continue;
                    }
                } else {
                    charDiff = !hasA ? -1 : 1;
                }
                if (charDiff != 0) {
                    return charDiff;
                }
                break;
            }
        }
        // If every compared part matches, the longer string ranks higher. For example, "1.0"
        // against "1.0a" is negative.
        return totalA - totalB;
    }

    public static boolean isExpired(int totalTime, long startTime) {
        // elapsedRealtime counts time spent in deep sleep. The limit is strict, so reaching
        // exactly totalTime is not yet expired.
        return SystemClock.elapsedRealtime() - startTime > (long) totalTime;
    }

    public static long secondaryDeadline;

    public static boolean isTimerActive() {
        // A timer counts as active once an interval or repeat is set, even when no deadline is
        // armed because no session is active.
        if (primaryRepeating) {
            return true;
        } else {
            return intervalMillis != 0;
        }
    }

    public static boolean isSuspended(PlaybackSession session) {
        // Flag 13 forces the suspended state whatever the session's dirty field holds.
        if (FlagOption.isFlagSet(13)) {
            return true;
        } else {
            return session.dirty;
        }
    }

    public static void writeCrashReport(Throwable throwable, int crashCode, String extraData) {

        // Initialize Binary Writer
        ByteWriter writer = new ByteWriter(4096);
        long currentTimeMillis = System.currentTimeMillis();
        // Wall-clock time as 8 little-endian bytes
        byte[] bytes = writer.ensureCapacity(8);
        int pos = writer.pos;
        int low = (int) currentTimeMillis;
        bytes[pos] = (byte) low;
        bytes[pos + 1] = (byte) (low >> 8);
        bytes[pos + 2] = (byte) (low >> 16);
        bytes[pos + 3] = (byte) (low >> 24);
        int high = (int) (currentTimeMillis >> 32);
        bytes[pos + 4] = (byte) high;
        bytes[pos + 5] = (byte) (high >> 8);
        bytes[pos + 6] = (byte) (high >> 16);
        bytes[pos + 7] = (byte) (high >> 24);
        // The eight bytes were stored directly into the buffer, so the position is advanced by
        // hand.
        writer.pos = pos + 8;
        // Both current clocks are written along with their values at startup, so a reader can work
        // out how long the process had run.
        writer.writeVarLong(SystemClock.uptimeMillis());
        writer.writeVarLong(SystemClock.elapsedRealtime());
        writer.writeVarLong(AppRuntime.startUptime);
        writer.writeVarLong(AppRuntime.startRealtime);
        writer.writeVarInt(3018020);
        writer.writeByte(1);
        writer.writeVarInt(Build.VERSION.SDK_INT);
        writer.writeVarInt(Build.SUPPORTED_ABIS.length);
        for (String abi : Build.SUPPORTED_ABIS) {
            writer.writeString(abi);
        }
        writer.writeNullableString(Build.DISPLAY);
        writer.writeNullableString(Build.PRODUCT);
        writer.writeNullableString(Build.DEVICE);
        writer.writeNullableString(Build.BOARD);
        writer.writeNullableString(Build.MANUFACTURER);
        writer.writeNullableString(Build.BRAND);
        writer.writeNullableString(Build.MODEL);
        writer.writeNullableString(Build.BOOTLOADER);
        writer.writeNullableString(Build.HARDWARE);
        writer.writeNullableString(Build.HOST);
        writer.writeNullableString(Build.FINGERPRINT);
        writer.writeNullableString(Build.ID);
        writer.writeNullableString(Build.TAGS);
        writer.writeNullableString(Build.TYPE);
        writer.writeNullableString(Build.VERSION.CODENAME);
        writer.writeNullableString(Build.VERSION.RELEASE);
        writer.writeNullableString(Build.VERSION.INCREMENTAL);

        // API 23+ (Marshmallow) fields
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23 these three fields are left out entirely. A reader has to use the
            // SDK_INT written above to parse what follows.
            writer.writeNullableString(Build.VERSION.BASE_OS);
            writer.writeNullableString(Build.VERSION.SECURITY_PATCH);
            writer.writeVarInt(Build.VERSION.PREVIEW_SDK_INT);
        }

        writer.writeVarInt(AppRuntime.cpuCount);

        // Throwable Information
        writeThrowable(throwable, writer);

        // Cause Information
        Throwable cause = throwable.getCause();
        if (cause != null) {
            // A presence byte comes first. Only one level of cause is recorded.
            writer.writeByte(1);
            writeThrowable(cause, writer);
        } else {
            writer.writeByte(0);
        }

        // System Memory Info
        ActivityManager activityManager = (ActivityManager) AppRuntime.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        writer.writeVarLong(memInfo.availMem);
        writer.writeByte(memInfo.lowMemory ? 1 : 0);
        writer.writeVarLong(memInfo.threshold);
        writer.writeVarLong(memInfo.totalMem);

        // Runtime Memory Info
        Runtime runtime = Runtime.getRuntime();
        writer.writeVarLong(runtime.maxMemory());
        writer.writeVarLong(runtime.totalMemory());
        writer.writeVarLong(runtime.freeMemory());

        // Application State
        AudioPlayer player = AudioPlayer.instance;
        writer.writeVarInt(0);
        writer.writeVarInt(TypeEntry.pool.size);
        writer.writeVarInt(Folder.pool.size);
        writer.writeVarInt(PathEntry2.registry.size);
        writer.writeVarInt(RecentEntry.pool.size);
        writer.writeVarInt(FlagOption.flags);

        int[] registers = MenuOption.values;
        // A null values array is written as a count of 0.
        if (registers == null) {
            writer.writeVarInt(0);
        } else {
            int registerCount = registers.length;
            writer.writeVarInt(registerCount);
            for (int i = 0; i < registerCount; i++) {
                writer.writeVarInt(registers[i]);
            }
        }

        // External Storage Information
        File externalStorage = Environment.getExternalStorageDirectory();
        // A presence byte is written before the path and the three space figures.
        writer.writeByte(externalStorage != null ? 1 : 0);
        if (externalStorage != null) {
            writer.writeString(externalStorage.getAbsolutePath());
            writer.writeVarLong(externalStorage.getTotalSpace());
            writer.writeVarLong(externalStorage.getFreeSpace());
            writer.writeVarLong(externalStorage.getUsableSpace());
        }

        // Secondary Storage Information
        String secondaryStoragePath = System.getenv("SECONDARY_STORAGE");
        writer.writeByte(secondaryStoragePath != null ? 1 : 0);
        if (secondaryStoragePath != null) {
            writer.writeString(secondaryStoragePath);
            File secondaryStorage = new File(secondaryStoragePath);
            writer.writeVarLong(secondaryStorage.getTotalSpace());
            writer.writeVarLong(secondaryStorage.getFreeSpace());
            writer.writeVarLong(secondaryStorage.getUsableSpace());
        }

        // Storage Volumes
        List<StorageVolume> storageVolumes = DirectoryScanner.getStorageVolumes();
        int volumeCount = storageVolumes.size();
        writer.writeVarInt(volumeCount);
        for (int i = 0; i < volumeCount; i++) {
            StorageVolume volume = storageVolumes.get(i);
            writer.writeNullableString(volume.getDescription(AppRuntime.appContext));
            String volumePath = getVolumePath(volume);
            writer.writeNullableString(volumePath);
            // The canonical path is written only when the path is non-null, so a reader must
            // branch on the previous entry.
            if (volumePath != null) {
                writer.writeNullableString(getCanonicalPath(volumePath));
            }
            writer.writeByte(volume.isRemovable() ? 1 : 0);
            writer.writeByte(volume.isEmulated() ? 1 : 0);
            writer.writeByte(volume.isPrimary() ? 1 : 0);
            writer.writeNullableString(volume.getUserLabel());
            writer.writeNullableString(volume.getUuid());
            writer.writeNullableString(volume.getState());
        }

        // Crash Parameters
        writer.writeVarInt(crashCode);
        writer.writeNullableString(extraData);

        // Encode Buffer to Base64
        String encoded = Base64.encodeToString(writer.buf, 0, writer.pos, Base64.NO_PADDING | Base64.NO_WRAP);
        // After the swap, every character is a letter, a digit, '_' or '$'. Each segment also gets
        // a leading 's', so it forms a valid Java identifier.
        encoded = encoded.replace('+', '_').replace('/', '$');

        // Split encoded string into segments
        ObjectList segmentArray = new ObjectList(String.class, 32);
        // Room for the 's' prefix plus up to 50 encoded characters. For example, 120 encoded
        // characters give segments of 50, 50 and 20.
        char[] segmentBuffer = new char[51];
        segmentBuffer[0] = 's';
        int encodedLength = encoded.length();
        int startIndex = 0;
        do {
            int endIndex = startIndex + 50;
            if (endIndex > encodedLength) {
                endIndex = encodedLength;
            }
            encoded.getChars(startIndex, endIndex, segmentBuffer, 1);
            String segment = new String(segmentBuffer, 0, endIndex - startIndex + 1);
            segmentArray.add(segment);
            startIndex = endIndex;
        } while (startIndex != encodedLength);

        // Prepare Stack Trace
        String[] segments = (String[]) segmentArray.toArray();
        ObjectList stackTraceArray = new ObjectList(StackTraceElement.class, 32);
        int segmentCount = segments.length;
        int segmentIndex = 0;
        // Segments are taken three at a time as class, method and file name, and missing slots are
        // filled with "E". For example, 7 segments give three frames, the last being (s7, "E",
        // "E"). Each frame's line number is -1.
        do {
            String className = segments[segmentIndex++];
            String methodName = "E";
            if (segmentIndex != segmentCount) {
                methodName = segments[segmentIndex++];
            }
            String fileName = "E";
            if (segmentIndex != segmentCount) {
                fileName = segments[segmentIndex++];
            }
            StackTraceElement element = new StackTraceElement(className, methodName, fileName, -1);
            stackTraceArray.add(element);
        } while (segmentIndex != segmentCount);

        // Create and Set Stack Trace for Error
        StackTraceElement[] stackTraceElements = (StackTraceElement[]) stackTraceArray.toArray();
        Error error = new Error();
        error.setStackTrace(stackTraceElements);
        // The report travels as the stack trace of the Error handed to the new thread. The calling
        // thread then sleeps for Integer.MAX_VALUE ms, and an interrupt ends the sleep and lets it
        // return.
        LooperThread crashThread = new LooperThread(error);
        crashThread.start();
        try {
            Thread.sleep(Integer.MAX_VALUE);
        } catch (InterruptedException ignored) {
        }
    }

    public static void handleKeyEvent(int keyCode) {
        // Keys are ignored while the database loadState is 0.
        if (DatabaseSaver.instance.loadState == 0) {
            return;
        }
        // For the headset hook, the highest of values[10..12] not equal to -32766
        // sets how many presses complete a gesture (1 to 3). Reaching that count dispatches at
        // once; otherwise message 11 is posted 750 ms later, and each press removes the pending
        // one first.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            MainMessageHandler.instance.removeMessages(11);
            // Scans values[12] down to values[10]. For example, if values[12] is -32766 and
            // values[11] is not, the count is 2. If all three are -32766, the count is 0 and
            // presses are not counted.
            int registerIndex = 12;
            int totalRegisters = 10;
            int pressCount;
            while (true) {
                if (registerIndex < totalRegisters) {
                    pressCount = 0;
                    break;
                }
                if (MenuOption.values[registerIndex] != -32766) {
                    pressCount = registerIndex - totalRegisters + 1;
                    break;
                }
                registerIndex--;
            }
            if (pressCount == 0) {
                hookPresses = 0;
            } else {
                hookPresses += 1;
                if (hookPresses > pressCount) {
                    hookPresses = 0;
                } else if (hookPresses == pressCount) {
                    dispatchPendingKey();
                } else {
                    MainMessageHandler.instance.sendDelayed(11, 0, 0, null, 750);
                }
            }
            return;
        }
        int keyMapping;
        // Android media key codes map to indexes into values: play/pause, stop, next, previous,
        // rewind, fast forward, play and pause. Other keys only set unknownKey.
        switch (keyCode) {
            default:
                unknownKey = true;
                keyMapping = 0;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                keyMapping = 18;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                keyMapping = 20;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                keyMapping = 22;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                keyMapping = 21;
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                keyMapping = 23;
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                keyMapping = 24;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                keyMapping = 17;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                keyMapping = 19;
                break;
        }
        if (keyMapping != 0) {
            // Listeners of event 41 can take the key by setting keyConsumed. Otherwise the command
            // stored at that index goes to the current session, if there is one.
            pendingKey = keyMapping;
            keyConsumed = false;
            DualPaneLayout.broadcastEvent(41, null);
            if (!keyConsumed) {
                int resolvedKey = MenuOption.values[keyMapping];
                PlaybackSession current = PlaybackSession.current;
                if (current != null) {
                    current.onKeyCommand(resolvedKey);
                }
            }
        }
    }

    public static byte[][] getSignatureDigests(PackageInfo packageInfo) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA256");
        } catch (Throwable error) {
            reportError(error);
        }
        Signature[] signatures = null;
        int signatureCount = 1;
        // From API 28, a single signer yields its certificate history and multiple signers yield
        // an empty array. Before that, the legacy array is used only when it holds exactly one
        // signature.
        if (Build.VERSION.SDK_INT >= 28) {
            if (!packageInfo.signingInfo.hasMultipleSigners()) {
                signatures = packageInfo.signingInfo.getSigningCertificateHistory();
                signatureCount = signatures != null ? signatures.length : 0;
            } else {
                signatureCount = 0;
            }
        } else {
            signatures = packageInfo.signatures;
            int legacySignatureCount = signatures != null ? signatures.length : 0;
            if (legacySignatureCount != 1) {
                signatureCount = 0;
            }
        }
        byte[][] digestResults = new byte[signatureCount][];
        for (int i = 0; i < signatureCount; i++) {
            byte[] signatureBytes = signatures[i].toByteArray();
            // The digest is reset before each certificate, so each entry is an independent 32-byte
            // SHA-256 of one certificate.
            digest.reset();
            byte[] digestBytes = digest.digest(signatureBytes);
            digestResults[i] = digestBytes;
        }
        return digestResults;
    }

    public static void dispatchPendingKey() {
        int repeatCount = hookPresses;
        // The count is cleared before the broadcast, so a press during dispatch starts a new
        // gesture.
        hookPresses = 0;
        // n presses read values[9 + n], so one press reads values[10].
        int resolvedIndex = repeatCount - 1 + 10;
        pendingKey = resolvedIndex;
        keyConsumed = false;
        DualPaneLayout.broadcastEvent(41, null);
        if (keyConsumed) {
            return;
        }
        int resolvedKey = MenuOption.values[resolvedIndex];
        PlaybackSession current = PlaybackSession.current;
        if (current != null) {
            current.onKeyCommand(resolvedKey);
        }
    }

    public static void refreshTimers() {
        // Starts the secondary timer from the current uptime.
        refreshTimersAt(SystemClock.uptimeMillis());
    }

    /**
     * The parameter hides the static scheduledTime, and the local secondaryDeadline hides the
     * static field, which is written only at the end through the class name.
     */
    public static void refreshTimersAt(long scheduledTime) {
        boolean repeating;
        long secondaryDeadline = 0;
        if (PlaybackSession.isActive()) {
            if (FlagOption.isFlagSet(6)) {
                int minuteOfDay = minuteOfDay(System.currentTimeMillis());
                int[] registers = MenuOption.values;
                int startTime = registers[14];
                int endTime = registers[15];
                // Same window test as isInQuietHours: equal bounds mean the whole day, and start >
                // end wraps midnight.
                if ((startTime == endTime) || (startTime < endTime ? startTime <= minuteOfDay && minuteOfDay < endTime : startTime <= minuteOfDay || minuteOfDay < endTime)) {
                    // values[13] uses the applyTimer encoding: the low 10 bits are minutes and bit
                    // 1024 is repeat.
                    int secondaryMinutes = registers[13];
                    repeating = hasFlag(secondaryMinutes, 1024);
                    secondaryDeadline = scheduledTime + (long) (secondaryMinutes & 0x3ff) * 60_000;
                    Handler handler = MainMessageHandler.instance;
                    handler.removeMessages(22);
                    handler.sendEmptyMessageAtTime(22, secondaryDeadline);
                } else {
                    repeating = false;
                }
            } else {
                repeating = false;
            }
        } else {
            repeating = false;
        }
        // The next boundary check is scheduled whether or not the secondary timer was armed.
        scheduleQuietHoursCheck();
        DeviceUtils.secondaryDeadline = secondaryDeadline;
        secondaryRepeating = repeating;
        rescheduleNow();
    }

    public static void wakeWaiter(Object monitor) {
        // notify needs the monitor held, and it wakes one thread waiting on it.
        synchronized (monitor) {
            monitor.notify();
        }
    }

    public static int selectHalf(long value, boolean high) {
        // For example, 0x0000000500000007 gives 5 for the high half and 7 for the low half.
        return (int) (high ? value >>> 32 : value);
    }

    public static String getCanonicalPath(String path) {
        File file = new File(path);
        try {
            // Symbolic links and ".." parts are resolved. On IOException the result is null.
            return file.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
    }

    public static Object getReferent(WeakReference reference) {
        return reference != null ? reference.get() : null;
    }

    public static void reportError(int crashCode) {
        // A fresh Error supplies the stack of the caller.
        DeviceUtils.writeCrashReport(new Error(), crashCode, null);
    }

    public static void reportError(int crashCode, int extraCode) {
        DeviceUtils.writeCrashReport(new Error(), crashCode, String.valueOf(extraCode));
    }

    public static boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }

    public static void reportError(int crashCode, String extraData) {
        DeviceUtils.writeCrashReport(new Error(), crashCode, extraData);
    }

    public static void reportError(String extraData) {
        // Text-only reports use crash code 1, and throwable reports use 0.
        DeviceUtils.writeCrashReport(new Error(), 1, extraData);
    }

    public static void reportError(Throwable throwable) {
        DeviceUtils.writeCrashReport(throwable, 0, null);
    }

    public static boolean isLegacyStorage() {
        // Below API 30 this is always true. From API 30 on, Environment reports whether the app
        // runs in legacy external storage mode.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageLegacy();
    }

    public static boolean hasPendingTimer() {
        // Pending means a repeating secondary timer or an armed secondary deadline.
        if (secondaryRepeating) {
            return true;
        } else {
            return secondaryDeadline > 0;
        }
    }

    public static void rescheduleNow() {
        // Not a first call, so any posted message 24 is replaced and the new delay goes to
        // PlaybackController.
        rescheduleTick(true, false);
    }
}
