/*
 * Orders NavItem entries by key through DeviceUtils.compareVersions, using one shared instance.
 */
package unnamed;

import java.util.Comparator;

public final class EntryComparator implements Comparator<NavItem> {

	public static final EntryComparator INSTANCE = new EntryComparator();

	@Override
	public int compare(NavItem a, NavItem b) {
		return DeviceUtils.compareVersions(a.key, b.key);
	}
}
