/*
 * An item with flag value 7 that keeps the canonical form of its path, or the path as given when
 * canonicalization throws.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

public final class PathEntry extends NavItem {
	public final String canonicalPath;

	public PathEntry(String key, String path) {
		flags = 7;
		this.key = key;
		try {
			path = new File(path).getCanonicalPath();
		} catch (IOException ignored) {
		}
		canonicalPath = path;
	}
}
