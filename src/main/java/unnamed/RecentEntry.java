package unnamed;

import java.util.Comparator;

public final class RecentEntry extends NavItem
implements Comparator {
	public byte[] payload;
	public long size;
	public volatile long lastUsed;
	public int length;
	public volatile int state;
	public String label;
	public static volatile boolean dirty;
	/**
	 * Kept sorted by compare, so insert and find both rely on size-then-key order.
	 */
	public static final ObjectList pool = new ObjectList(RecentEntry.class, 0);
	/**
	 * A shared search key that find overwrites. It is only touched while holding the pool's lock.
	 */
	public static final RecentEntry probe = new RecentEntry();

	public RecentEntry() {
	}

	public static void insert(RecentEntry entry) {
		ObjectList list = RecentEntry.pool;
		synchronized (list) {
			int pos;
			// An entry with the same size and key is not inserted again and leaves dirty
			// unchanged.
			if ((pos = list.search(entry, entry)) < 0) {
				list.insert(~pos, entry);
				RecentEntry.dirty = true;
			}
		}
	}

	public static RecentEntry find(long size, String name) {
		RecentEntry probe = RecentEntry.probe;
		ObjectList list = RecentEntry.pool;
		synchronized (list) {
			int pos;
			probe.key = name;
			probe.size = size;
			RecentEntry result = null;
			if ((pos = list.search(probe, probe)) >= 0) {
				result = (RecentEntry)list.elements[pos];
				// A successful lookup counts as a use: lastUsed is refreshed and dirty is set,
				// even when nothing else changes.
				result.lastUsed = AppRuntime.currentEpochTicks();
				RecentEntry.dirty = true;
			}
			return result;
		}
	}

	@Override
	public final int compare(Object a, Object b) {
		RecentEntry x = (RecentEntry)a;
		RecentEntry y = (RecentEntry)b;
		long ta = x.size;
		long tb = y.size;
		// Sorts by size ascending, then by key; key must be non-null.
		return ta > tb ? 1 : ta < tb ? -1 : x.key.compareTo(y.key);
	}

	public RecentEntry(String key, String label, long size) {
		this.key = key;
		this.label = label;
		this.size = size;
		this.lastUsed = AppRuntime.currentEpochTicks();
		// The low bits of 5 are nonzero, so RecentPage.compareRecent treats this as an entry and
		// not as a book.
		this.flags = 5;
	}

	/**
	 * Copies size and key so that a later find(size, key) matches this record.
	 */
	public RecentEntry(PathEntry2 entry) {
		this.key = entry.key;
		this.size = entry.size;
		this.lastUsed = AppRuntime.currentEpochTicks();
		this.length = entry.length;
		this.state = entry.state;
		this.flags = 5;
	}

	@Override
	public final long getTime() {
		return this.lastUsed;
	}

	@Override
	public final String getLabel() {
		return this.label;
	}

}
