/*
 * Gives a shared String comparator that hands off to DeviceUtils.compareVersions, and a lower-case
 * lookup for code points below 8192 that is filled in as they are first asked for.
 */
package unnamed;

import java.util.Comparator;

public final class CaseInsensitiveComparator implements Comparator<String> {

	// Lower-case forms of the first 8192 code points, filled on demand
	public static final char[] lowerCache = new char[8192];

	public static final CaseInsensitiveComparator INSTANCE = new CaseInsensitiveComparator();

	public static int lowerCaseCached(int code) {
		if (code > 8191) return code;
		final char[] cached = lowerCache;
		int lower = cached[code];
		// A zero entry means the slot has not been filled yet, so code point 0 is recomputed on
		// every call.
		if (lower == 0) {
			lower = Character.toLowerCase(code);
			cached[code] = (char) lower;
		}
		return lower;
	}

	@Override
	public int compare(String a, String b) {
		return DeviceUtils.compareVersions(a, b);
	}
}
