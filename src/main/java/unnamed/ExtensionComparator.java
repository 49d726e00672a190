/*
 * Classifies file paths by extension through binary searches of sorted extension tables, with this
 * class acting as the comparator. Before each search the path's suffix is copied into the shared
 * suffixBuffer and its length stored in suffixLength, and compare reads both, so one instance must
 * not serve overlapping calls. classifyExtension lowercases the suffix and picks the tables by its
 * length, while indexOfMediaExtension matches three-letter suffixes as given.
 */
package unnamed;

import java.util.Comparator;

public final class ExtensionComparator implements Comparator {
    public static final String[] mediaExtensions;
    public static final String[] shortMediaExtensions;
    public static final String[] longAudioExtensions;
    public static final String[] imageExtensions;
    public static final String[] longImageExtensions;
    public static final ExtensionComparator INSTANCE;
    public int suffixLength;
    public final char[] suffixBuffer = new char[4];

    static {
        // Each table is in ascending order and holds entries of a single length, as binarySearch
        // and compare require.
        mediaExtensions = new String[]{"3ga", "3gp", "aac", "amr", "ape", "asf", "awb", "caf", "m4a", "m4b", "m4v", "mac", "mka", "mkv", "mp2", "mp3", "mp4", "mpg", "oga", "ogg", "wav", "wma", "wmv"};
        shortMediaExtensions = new String[]{"ts", "wv"};
        longAudioExtensions = new String[]{"3gpp", "alac", "flac", "mpga", "opus", "webm"};
        imageExtensions = new String[]{"bmp", "gif", "jpg", "png"};
        longImageExtensions = new String[]{"jpeg", "webp"};
        INSTANCE = new ExtensionComparator();
    }

    public final int indexOfMediaExtension(String path) {
        int len = path.length();
        int index;
        // Needs at least one character before the dot, so ".mp3" alone returns -1. The result is a
        // table index or, on no match, the negative value from binarySearch.
        if (len > 4 && path.charAt(len - 4) == '.') {
            char[] buffer = this.suffixBuffer;
            this.suffixLength = 3;
            path.getChars(len - 3, len, buffer, 0);
            index = ObjectList.binarySearch(mediaExtensions, mediaExtensions.length, buffer, this);
        } else {
            index = -1;
        }

        return index;
    }

    // Returns 1 for media, 0 for images, -1 otherwise
    public final int classifyExtension(String path) {
        int len = path.length();
        int result = -1;
        if (len < 4) {
            return -1;
        }

        int sufLen;
        // A three-letter suffix is tried first, then four, then two; "song.flac" has '.' at len -
        // 5 and gets 4. Length exactly 4 can still reach the two-letter case, as in "a.ts".
        if (len > 4 && path.charAt(len - 4) == '.') {
            sufLen = 3;
        } else if (len > 5 && path.charAt(len - 5) == '.') {
            sufLen = 4;
        } else {
            if (path.charAt(len - 3) != '.') {
                return result;
            }

            sufLen = 2;
        }

        this.suffixLength = sufLen;
        char[] buf = this.suffixBuffer;
        path.getChars(len - sufLen, len, buf, 0);

        for (int i = 0; i < sufLen; ++i) {
            buf[i] = (char)CaseInsensitiveComparator.lowerCaseCached(buf[i]);
        }

        if (sufLen == 3) {
            if (ObjectList.binarySearch(mediaExtensions, mediaExtensions.length, buf, this) >= 0) {
                result = 1;
            } else if (ObjectList.binarySearch(imageExtensions, imageExtensions.length, buf, this) >= 0) {
                result = 0;
            }
        } else if (sufLen != 4) {
            if (ObjectList.binarySearch(shortMediaExtensions, shortMediaExtensions.length, buf, this) >= 0) {
                result = 1;
            }
        } else if (ObjectList.binarySearch(longAudioExtensions, longAudioExtensions.length, buf, this) >= 0) {
            result = 1;
        } else if (ObjectList.binarySearch(longImageExtensions, longImageExtensions.length, buf, this) >= 0) {
            result = 0;
        }

        return result;
    }

    @Override
    public final int compare(Object entry, Object key) {
        String extension = (String)entry;
        char[] suffix = (char[])key;
        int length = this.suffixLength;

        // Compares only suffixLength chars; table entries share that length, so 0 means an exact
        // match. A negative result means the table entry sorts before the key, matching
        // binarySearch, which passes the entry first.
        for (int i = 0; i < length; ++i) {
            char ch1 = extension.charAt(i);
            char ch2 = suffix[i];
            if (ch1 != ch2) {
                return ch1 - ch2;
            }
        }

        return 0;
    }

    public static boolean isVideoType(int type) {
        boolean result;
        if (type != 9 && type != 8 && type != 16 && type != 10) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }
}
