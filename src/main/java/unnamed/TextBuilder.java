/*
 * Reusable char buffer that formats numbers, clock times, playback speeds, scaled sizes and labels
 * without intermediate strings. position is the write cursor: each append calls reserve, writes at
 * position and advances it, and toStringAndReset copies the text out and rewinds to 0.
 * smallBuilder and largeBuilder are shared static instances, so a run of appends and its
 * toStringAndReset must not interleave with other use of the same builder.
 */
package unnamed;

import android.text.format.DateFormat;

import mdmt.sabp.R;

public final class TextBuilder {
    /**
     * Caches the clock setting: 0 not yet read, 1 for 24-hour, 2 for 12-hour; it is read from the
     * system on first use.
     */
    public static int hourMode;
    /**
     * A capacity below 1 means 512, so smallBuilder starts at 512 chars and largeBuilder at 256.
     */
    public static final TextBuilder smallBuilder = new TextBuilder(0);
    public static final TextBuilder largeBuilder = new TextBuilder(256);
    public static final char[] tensDigits = new char[100];
    public static final char[] onesDigits = new char[100];
    public static final char[] unitChars;

    static {
        // Lookup tables for the tens and ones digit of every value 0..99
        for (int digit = 0; digit < 10; ++digit) {
            // Index 47, for example, holds '4' in tensDigits and '7' in onesDigits.
            char ch = (char) (digit + 48);
            for (int j = 0; j < 10; ++j) {
                tensDigits[digit * 10 + j] = ch;
                onesDigits[digit + j * 10] = ch;
            }
        }

        unitChars = new char[8];
    }

    public int position;
    /**
     * Holds digits right-aligned while appendInt produces them from the least significant end; 11
     * slots cover any int.
     */
    public final char[] digitBuffer = new char[11];
    public char[] buffer;

    public TextBuilder(int capacity) {
        int initialCapacity;
        if (capacity >= 1) {
            initialCapacity = capacity;
        } else {
            initialCapacity = 512;
        }

        this.buffer = new char[initialCapacity];
    }

    /**
     * Checks the first end chars: each high surrogate (D800-DBFF) must be directly followed by a
     * low one (DC00-DFFF). A low surrogate on its own, or a high one as the last char, fails.
     */
    public static boolean isWellFormedUtf16(int end, String text) {
        int i = 0;

        while (i < end) {
            int next = i + 1;
            char c = text.charAt(i);
            if (c >= '\ud800' && c <= '\udfff') {
                if (c > '\udbff' || next == end) {
                    return false;
                }

                i = next + 1;
                c = text.charAt(next);
                if (c < '\udc00' || c > '\udfff') {
                    return false;
                }
            } else {
                i = next;
            }
        }

        return true;
    }

    public static void checkWellFormed(String text) {
        if (!isWellFormedUtf16(text.length(), text)) {
            // Malformed text goes into a crash report with code 13 and a new Error for the stack.
            DeviceUtils.writeCrashReport(new Error(), 13, text);
        }

    }

    /**
     * Speed is 1.00 plus speedIndex steps of 0.05, printed with two decimals: 3 gives steps 23, 23
     * / 20 = 1 and (23 % 20) * 5 = 15, so "1.15x"; -10 gives "0.50x".
     */
    public final void appendSpeed(int speedIndex) {
        int steps = speedIndex + 20;
        this.appendInt(steps / 20);
        this.appendChar('.');
        int frac = (steps % 20) * 5;
        if (frac < 10) {
            this.appendChar('0');
        }

        this.appendInt(frac);
        this.appendChar('x');
    }

    public final void appendCommand(int code, boolean showMinute) {
        // Five reserved codes print fixed labels; any other value prints signed, with '+' before
        // positive values, optionally followed by a space and unit 5.
        if (code != 8181) {
            if (code != 32767) {
                switch (code) {
                    case -32768:
                        this.appendString("|<");
                        return;
                    case -32767:
                        this.appendResource(R.string.start_pause);
                        return;
                    case -32766:
                        this.appendResource(R.string.do_nothing);
                        return;
                    default:
                        if (code > 0) {
                            this.appendChar('+');
                        }

                        this.appendInt(code);
                        if (showMinute) {
                            this.appendChar(' ');
                            this.appendUnit(5);
                        }

                        return;
                }
            } else {
                this.appendString(">|");
            }
        } else {
            this.appendResource(R.string.mi_add_bookmark);
        }
    }

    public final void appendChar(char value) {
        this.reserve(1)[this.position++] = value;
    }

    public final void appendInt(int value) {
        // 11 chars cover a sign and ten digits. Negatives use the Unicode minus sign U+2212 rather
        // than '-'.
        char[] buf = this.reserve(11);
        int p = this.position;
        int q;
        if (value < 0) {
            buf[p++] = '\u2212';
            value = -value;
            // Integer.MIN_VALUE stays negative after negation
            if (value < 0) {
                this.position = p;
                this.appendString("2147483648");
                return;
            }
        }

        char[] ones = onesDigits;
        char[] tens = tensDigits;
        // Below 100 the two tables give the digits directly, skipping the tens digit for one-digit
        // values.
        if (value < 100) {
            if (value > 9) {
                buf[p++] = tens[value];
            }

            buf[p++] = ones[value];
            this.position = p;
        } else {
            char[] store = this.digitBuffer;

            int pos;
            // Two digits at a time; the multiplication divides by 100
            for (pos = 11; value >= 65536; value = q) {
                q = (int)(value * 1374389535L >>> 37);
                int r = value - q * 100;
                --pos;
                store[pos] = ones[r];
                --pos;
                store[pos] = tens[r];
            }

            // One digit at a time; the multiplication divides by 10
            while (value != 0) {
                // Exact for the values below 65536 left by the first loop, since 52429 * 65535
                // still fits in 32 unsigned bits before the >>> 19.
                q = 52429 * value >>> 19;
                --pos;
                store[pos] = ones[value - q * 10];
                value = q;
            }

            // Copies the right-aligned digits out in order: 12345 sits in slots 6 to 10 as 1, 2,
            // 3, 4, 5.
            while (pos < 11) {
                buf[p++] = store[pos];
                ++pos;
            }

            this.position = p;
        }

    }

    /**
     * Appends value, then '/' unless the whole text is one char, and rewinds position to 0 while
     * leaving the text in buffer; the returned length lets formatAt write after it. "music" on an
     * empty builder yields "music/" and 6.
     */
    public final int finishWithSeparator(String value) {
        this.appendString(value);
        int len = this.position;
        if (len != 1) {
            this.appendChar('/');
            ++len;
        }

        this.position = 0;
        return len;
    }

    public final void appendString(String text) {
        if (text == null) {
            this.appendString("null");
        } else {
            int length = text.length();
            char[] buf = this.reserve(length);
            int pos = this.position;
            text.getChars(0, length, buf, pos);
            this.position = pos + length;
        }

    }

    public final String formatCommand(int value, boolean showMinute) {
        this.appendCommand(value, showMinute);
        return this.toStringAndReset();
    }

    /**
     * Values under 1000 print whole; larger ones are divided by 1000, 1000000 or 1000000000 and
     * shown with two truncated decimals, then units 2 to 4 and unit 0. Example: 1234567 gives 1,
     * then 234567 * 100 / 1000000 = 23, so "1.23 " followed by the units.
     */
    public final void appendScaledNumber(long value) {
        long divisor = 1000L;
        if (value < 1000L) {
            this.appendInt((int)value);
            this.appendChar(' ');
            this.appendUnit(0);
        } else {
            int unit;
            if (value >= 1000000000L) {
                divisor = 1000000000L;
                unit = 4;
            } else if (value >= 1000000L) {
                divisor = 1000000L;
                unit = 3;
            } else {
                unit = 2;
            }

            int head = (int)(value / divisor);
            this.appendInt(head);
            this.appendChar('.');
            int frac = (int)(value % divisor * 100L / divisor);
            if (frac < 10) {
                this.appendChar('0');
            }

            this.appendInt(frac);
            this.appendChar(' ');
            this.appendUnit(unit);
            this.appendUnit(0);
        }
    }

    /**
     * Minutes stay unpadded under an hour and are padded after hours: 59 gives "0:59", 3725 gives
     * "1:02:05".
     */
    public final void appendClockTime(int totalSeconds) {
        if (totalSeconds < 3600) {
            this.appendInt(totalSeconds / 60);
        } else {
            this.appendInt(totalSeconds / 3600);
            this.appendChar(':');
            int minutes = totalSeconds % 3600 / 60;
            if (minutes < 10) {
                this.appendChar('0');
            }

            this.appendInt(minutes);
        }

        this.appendChar(':');
        int seconds = totalSeconds % 60;
        if (seconds < 10) {
            this.appendChar('0');
        }

        this.appendInt(seconds);
    }

    public final String formatAt(int pos, String value) {
        // Writes from pos, keeping the first pos chars already in buffer, and returns them
        // together with value.
        this.position = pos;
        this.appendString(value);
        return this.toStringAndReset();
    }

    public final char[] reserve(int count) {
        int oldLen = this.position;
        int needed = count + oldLen;
        char[] arr = this.buffer;
        // Grows to twice the needed length and copies only the pending chars: position 500 plus 20
        // on a 512 buffer gives 1040.
        if (needed > arr.length) {
            arr = new char[needed << 1];
            System.arraycopy(this.buffer, 0, arr, 0, oldLen);
            this.buffer = arr;
        }

        return arr;
    }

    public final String toStringAndReset() {
        String s = new String(this.buffer, 0, this.position);
        this.position = 0;
        return s;
    }

    /**
     * value must be in 0..99. The chars are written and position rewound, so pending text is
     * untouched: 7 gives "07".
     */
    public final String twoDigits(int value) {
        int oldLen = this.position;
        this.appendChar(tensDigits[value]);
        this.appendChar(onesDigits[value]);
        this.position = oldLen;
        return new String(this.buffer, oldLen, 2);
    }

    /**
     * Writes the lowercased chars from index 0 without moving position, so it overwrites the start
     * of any pending text.
     */
    public final String mapChars(String text) {
        int length = text.length();
        this.reserve(length);
        char[] arr = this.buffer;

        for (int i = 0; i < length; ++i) {
            arr[i] = (char)CaseInsensitiveComparator.lowerCaseCached(text.charAt(i));
        }

        return new String(arr, 0, length);
    }

    public final void appendTimeOfDay(int hour, int minute, boolean padHour) {
        boolean is24Hour;
        if (hourMode == 0) {
            is24Hour = DateFormat.is24HourFormat(AppRuntime.appContext);
            int mode;
            if (is24Hour) {
                mode = 1;
            } else {
                mode = 2;
            }

            hourMode = mode;
        }

        boolean flag;
        if (hourMode == 1) {
            flag = true;
        } else {
            flag = false;
        }

        is24Hour = flag;
        int displayHour = hour;
        int ampm;
        // 12-hour clock: 0 becomes 12 AM, 12 stays 12 PM and 13 to 23 drop by 12; 'A' (65) or 'P'
        // (80) then precedes 'M'. Example: hour 13, minute 5 prints "1:05 PM".
        if (!flag) {
            ampm = 65;
            if (hour == 0) {
                displayHour = 12;
            } else if (hour >= 12) {
                ampm = 80;
                if (hour != 12) {
                    displayHour = hour - 12;
                } else {
                    displayHour = hour;
                }
            } else {
                displayHour = hour;
            }
        } else {
            ampm = 65;
        }

        if (displayHour < 10 && padHour) {
            // A figure space, as wide as a digit, keeps one-digit hours aligned.
            this.appendChar('\u2007');
        }

        this.appendInt(displayHour);
        this.appendChar(':');
        if (minute < 10) {
            this.appendChar('0');
        }

        this.appendInt(minute);
        if (!is24Hour) {
            char[] buf = this.reserve(3);
            int p = this.position;
            buf[p] = ' ';
            buf[p + 1] = (char)ampm;
            buf[p + 2] = 'M';
            this.position = p + 3;
        }

    }

    public final void appendUnit(int unitIndex) {
        this.appendChar(unitChars[unitIndex]);
    }

    public final void appendResource(int resId) {
        this.appendString(AppRuntime.resources.getString(resId));
    }

    public final void appendMillisAsClock(int millis) {
        // Sub-second remainders are truncated.
        this.appendClockTime(millis / 1000);
    }

    public final String peekString() {
        // Copies the text without resetting position.
        return new String(this.buffer, 0, this.position);
    }
}
