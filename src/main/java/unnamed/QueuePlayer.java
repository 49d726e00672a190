package unnamed;

import android.view.View;

// Plays the entries of a folder one after another
public final class QueuePlayer extends PlaybackSession {
	public final Folder owner;
	public PathEntry2[] items;

	public QueuePlayer(Folder dir, PathEntry2[] items, boolean resume) {
		super(dir);
		this.owner = dir;
		this.items = items;
		PathEntry2 lastPlayed = (PathEntry2) dir.currentEntry;
		dir.currentEntry = null;
		PathEntry2 nextToPlay = offsetItem(lastPlayed, 0);

		synchronized (Folder.pool) {
			int idx = Folder.pool.search(dir, dir);
			if (idx < 0)
				Folder.pool.insert(~idx, dir);
		}

		if (nextToPlay != null) {
			playItem(nextToPlay, resume);
			DualPaneLayout.broadcastEvent(17, null);
		} else
			reset();
	}

	public final PathEntry2 nextItem() {
		PathEntry2 item = offsetItem((PathEntry2) owner.currentEntry, 1);
		if (item == null)
			return null;
		if (!item.isFinished())
			item.offset = 0;
		return item;
	}

	public final boolean playById(View view, String code, long size, int targetOffset) {
		Segment item = PathEntry2.find(items, code, size);
		if (item == null) {
			PathEntry2[] reloaded = owner.loadEntries();
			if (reloaded != null)
				items = reloaded;
			item = reloaded == null ? null
					: PathEntry2.find(reloaded, code, size);
			if (item == null)
				return false;
		}

		if (item != PlaybackSession.currentBookmark) {
			if (targetOffset >= 0)
				item.offset = targetOffset;

			boolean wasPlaying = PlaybackSession.playing;
			int packed = PlaybackSession.currentBook.position;
			IntQueue queue = this.positionHistory;
			queue.push(packed);
			if (queue.size == 1)
				DualPaneLayout.broadcastEvent(10, null);

			playItem(item, wasPlaying);
		} else if (targetOffset >= 0)
			PlaybackSession.current.seekToPreview(targetOffset);

		DualPaneLayout.handleViewClick(view);
		return true;
	}

	public final PathEntry2 offsetItem(PathEntry2 ref, int offset) {
		PathEntry2[] items = this.items;
		if (ref == null && offset == 0)
			return items[0];
		if (ref == null)
			return null;

		RecordComparator cmp = RecordComparator.byName;
		int idx = ObjectList.binarySearch(items, items.length, ref, cmp);
		if (idx >= 0) {
			if (offset == 1)
				++idx;
			else if (offset == -1)
				--idx;
		} else {
			idx = ~idx;
			if (offset == -1)
				--idx;
		}
		if (idx < 0 || idx >= items.length)
			return null;
		return items[idx];
	}

	@Override
	public final void setProgress(int position) {
		Chapter owner = this.owner;
		Segment entry = owner.currentEntry;
		entry.offset = position;
		owner.position = entry.start + position;
		DualPaneLayout.broadcastEvent(16, null);
	}

	@Override
	public final void onCommand(int code, int data, int serial) {
		Folder book = owner;
		PathEntry2 current = (PathEntry2) book.currentEntry;
		PathEntry2 next;

		switch (code) {
		case 0:
			if (serial != seekSerial)
				return;
			if (current == null)
				return;
			int absoluteOffset = data + current.start;
			if (data >= current.length)
				return;
			current.offset = data;
			book.position = absoluteOffset;
			DualPaneLayout.broadcastEvent(16, null);
			break;

		case 1:
		case 7:
			if (current == null || (current.state & 0x20) != 0)
				return;
			if (data != current.length) {
				current.length = data;
				book.updateEntries(items);
				DualPaneLayout.broadcastEvent(19, current);
			}
			boolean markEnded = code == 7;
			if (markEnded)
				current.state |= 0x20;
			String name = current.key;
			RecentEntry re = RecentEntry.find(current.size, name);
			if (re != null) {
				re.length = data;
				if (markEnded)
					re.state |= 0x20;
			} else
				RecentEntry.insert(new RecentEntry(current));
			break;

		case 2:
			Segment finished = PlaybackSession.currentBookmark;
			if (finished.bookmarks == null)
				PathEntry2.registry.removeElement(finished, RecordComparator.bySize);
			finished.offset = 0;
			next = nextItem();
			if (next == null) {
				PathEntry2[] reloaded = this.owner.loadEntries();
				if (reloaded != null)
					items = reloaded;
				next = nextItem();
			}
			if (next != null) {
				if (!FlagOption.isFlagSet(18)) {
					int delta = next.offset;
					next.offset = 0;
					if (delta >= 30000) {
						// Replace the entry labelled "\u0001" with one at the reached offset
						MethodEntry[] entries = next.bookmarks;
						int n = entries != null ? entries.length : 0;
						for (int i = 0; i < n; ++i) {
							MethodEntry entry = entries[i];
							if ("\u0001".equals(entry.label)) {
								next.removeEntry(entry);
								break;
							}
						}
						MethodEntry entry = next.createBookmark(delta);
						if (entry.label == null)
							entry.label = "\u0001";
						entry.clearSelection();
					}
				}

				boolean keepTimer = DeviceUtils.onTimeout(this);
				DeviceUtils.enabled = true;
				playItem(next, !keepTimer);
				DeviceUtils.enabled = false;
			} else
				playNext();
			break;

		default:
			return;
		}
	}

	@Override
	public final boolean skipToNext() {
		PathEntry2 dest = nextItem();
		if (dest == null)
			return false;
		setBookmark(dest);
		return true;
	}

	@Override
	public final boolean playPrevious() {
		PathEntry2 current = (PathEntry2) owner.currentEntry;
		if (current.offset > 3000) {
			seekToPreview(0);
			return true;
		}

		Segment prev = offsetItem(current, -1);
		if (prev == null) {
			seekToPreview(0);
			return false;
		}
		if (!prev.isFinished())
			prev.offset = 0;
		setBookmark(prev);
		return true;
	}

	@Override
	public final void seekInBook(int offset) {
		Segment item = (PathEntry2) Segment.findAt(items, offset);
		if (item == null)
			return;
		offset -= item.start;
		if (item == owner.currentEntry)
			seekToPreview(offset);
		else {
			if (!item.isFinished())
				item.offset = Math.min(offset, Math.max(0,
						item.length - 3000));
			setBookmark(item);
		}
	}

	@Override
	public final void seekInItem(int offset) {
		Segment seg = PlaybackSession.currentBookmark;
		int delta = Math.min(offset,
				Math.max(0, seg.length - 3000));
		if (nativeContext != 0L)
			sendProgress(delta);
		setProgress(delta);
		PlaybackController.refresh();
	}

	@Override
	public final void playItem(Segment item, boolean autoplay) {
		PathEntry2 pe = (PathEntry2) item;
		Segment cur = PlaybackSession.currentBookmark;
		if (cur != null && cur != item && cur.chapter == owner && !cur.isFinished())
			cur.offset = 0;
		owner.currentEntry = pe;
		PlaybackSession.setCurrentBookmark(pe);

		ObjectList pool = PathEntry2.registry;
		RecordComparator cmp = RecordComparator.bySize;
		synchronized (pool) {
			int idx = pool.search(pe, cmp);
			if (idx < 0)
				pool.insert(~idx, pe);
		}

		int desired = pe.offset;
		String uri = pe.path;
		if (autoplay)
			open(uri, desired);
		else {
			if (nativeContext != 0L) {
				sendCommand(6, 0, 0);
				nativeContext = 0L;
			}
			this.uri = uri;
			setProgress(desired);
		}

		pe.lastUsed = AppRuntime.currentEpochTicks();
		if (autoplay != PlaybackSession.playing) {
			PlaybackSession.setPlaying(autoplay);
			if (!autoplay)
				PlaybackSession.state = 30;
		}
		DualPaneLayout.broadcastEvent(12, null);
		PlaybackController.refresh();
		DatabaseSaver.requestSave(false);
	}

	@Override
	public final Chapter getOwner() {
		return owner;
	}

	@Override
	public final Segment[] getItems() {
		return items;
	}
}
