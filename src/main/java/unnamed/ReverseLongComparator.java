/*
 * Compares two NavItem objects by getTime so that the larger time sorts first; explicit
 * comparisons avoid the overflow that subtracting two longs could cause.
 */
package unnamed;

import java.util.Comparator;

//Orders items by time, newest first
public final class ReverseLongComparator implements Comparator {
	public static final ReverseLongComparator instance = new ReverseLongComparator();

	@Override
	public final int compare(Object o1, Object o2) {
		long t1 = ((NavItem) o1).getTime();
		long t2 = ((NavItem) o2).getTime();
		return t1 > t2 ? -1 : t1 < t2 ? 1 : 0;
	}
}
