/*
 * A panel listing recently used books, each followed by its current entry. refresh gathers books
 * with nonzero lastUsed that pass isValid from Folder.pool and TypeEntry.pool, then sorts them
 * with compareRecent. It posts the result to MetadataLoader under a fresh generation. bindValue
 * maps broadcast event codes to a full refresh, a rebind of one row, a progress update or a
 * scroll.
 */
package unnamed;

import android.view.View;
import android.widget.ListView;

import java.util.Comparator;

import mdmt.sabp.R;

public final class RecentPage extends SingleItemPanel
implements Comparator {
	public final ObjectList adapterItems;

	public RecentPage(View parent) {
		super(parent);
		this.title = AppRuntime.resources.getString(R.string.mi_recent);
		ReaderContext adapter = new ReaderContext(this);
		this.adapterItems = adapter.items;
		ListView list = this.itemHolder;
		list.setAdapter(adapter);
		addFullSizeView(list);
	}

	/**
	 * Books (low four flag bits zero) sort by lastUsed, newest first. Two entries compare by their
	 * parents, and a book is placed before its own entry. Example: book A at 20, book B at 10:
	 * entry of B against A reduces to B against A and gives 1, and B against its entry gives -1.
	 */
	public static int compareRecent(NavItem a, NavItem b) {
		int r;
		boolean chapterA = (a.flags & 15) == 0;
		boolean chapterB = (b.flags & 15) == 0;
		if (chapterA && chapterB)
			r = ((Chapter)a).lastUsed > ((Chapter)b).lastUsed ? -1 : ((Chapter)a).lastUsed < ((Chapter)b).lastUsed ? 1 : 0;
		else if (!chapterA && !chapterB)
			r = compareRecent(a.getParent(), b.getParent());
		else if (chapterA) {
			NavItem parent = b.getParent();
			r = parent == a ? -1 : compareRecent(a, parent);
		} else {
			NavItem parent = a.getParent();
			r = parent == b ? 1 : compareRecent(parent, b);
		}
		return r;
	}

	public final void refresh(boolean isTask) {
		// The generation is taken before the list is built and is sent with the finished array.
		int gen = MetadataLoader.nextGeneration();
		ObjectList items = this.adapterItems;
		items.clear();
		TextBuilder tb = TextBuilder.smallBuilder;
		for (int src = 0; src < 2; ++src) {
			int flags;
			ObjectList source;
			if (src == 0) {
				source = Folder.pool;
				flags = 321;
			} else {
				source = TypeEntry.pool;
				// Both flag sets, 321 and 385, have low bits equal to 1, so these entries sort as
				// children of their book.
				flags = 129 | 256;
			}
			synchronized (source) {
				Chapter[] books = (Chapter[])source.elements;
				int count = source.size;
				for (int i = 0; i < count; ++i) {
					Chapter book = books[i];
					if (book.lastUsed != 0L && book.isValid()) {
						items.add(book);
						Segment entry = book.currentEntry;
						if (entry != null) {
							Chapter owner;
							// An entry owned by another chapter is copied, so setting chapter and
							// flags below leaves the original untouched; the copy shares the
							// bookmarks array.
							if ((owner = entry.chapter) != null && owner != book) {
								PathEntry2 orig = (PathEntry2) entry;
								PathEntry2 copy = new PathEntry2(orig.size, orig.key);
								copy.state = orig.state;
								copy.offset = orig.offset;
								copy.length = orig.length;
								copy.bookmarks = orig.bookmarks;
								entry = copy;
							}
							entry.chapter = book;
							entry.flags = flags;
							if (src == 0) {
								PathEntry2 pe = (PathEntry2) entry;
								String path = pe.path;
								if (path == null) {
									// A missing path is built from the book path, a separator and
									// the key, then cached on the entry.
									path = tb.formatAt(tb.finishWithSeparator(book.path), pe.key);
									pe.path = path;
								}
								long fileSize = pe.size;
								// The entry is dropped when the file size differs from its stored
								// size, but its book stays in the list.
								if (FileHandle.fileSize(path) != fileSize) continue;
							}
							items.add(entry);
						}
					}
				}
			}
		}
		if (items.size > 0) {
			items.sort(this);
			if (isTask) {
				NavItem[] arr = (NavItem[]) items.elements;
				Chapter book = PlaybackSession.currentBook;
				// When the current book is valid but not first, it gets the first book's lastUsed
				// plus one, e.g. 500 becomes 501. The list is then rebuilt once with false, which
				// prevents further recursion.
				if (book != null && arr[0] != book && book.isValid()) {
					book.lastUsed = ((Chapter) arr[0]).lastUsed + 1L;
					this.refresh(false);
				}
			}
		}
		Object[] arr = items.toArray();
		MetadataLoader.instance.sendNow(1, gen, 0, arr);
		// Re-lays the list out at its position only after the new array has been posted to the loader.
		this.itemHolder.saveScrollPosition();
	}

	@Override
	public final void bindValue(int what, Object arg) {
		// Events 7, 12, 13, 17, 20 and 24 rebuild the list; 9, 18 and 19 rebind only the row
		// showing arg, if one exists.
		switch (what) {
		case 7: {
			this.refresh(true);
			break;
		}
		case 9:
		case 18:
		case 19: {
			TrackView view = this.itemHolder.findViewFor(arg);
			if (view == null) break;
			view.bind(arg);
			break;
		}
		case 12: 
		case 13: {
			this.refresh(true);
			break;
		}
		case 16: {
			ListItemView.updateProgress(this.itemHolder);
			break;
		}
		case 17: 
		case 20: 
		case 24: {
			this.refresh(true);
			break;
		}
		case 31: {
			this.itemHolder.invalidateItem(arg);
			break;
		}
		case 22: {
			DualPaneLayout.handleViewClick(this);
			// Scrolling to the current item happens only when the layout mode is nonzero.
			if (DualPaneLayout.fromView(this).mode == 0) break;
			ActionIcon.scrollToCurrentItem(this);
			break;
		}
		case 23: {
			// Bumps the generation without rebuilding the list.
			MetadataLoader.nextGeneration();
		}
		}
	}

	@Override
	public final int compare(Object a, Object b) {
		return RecentPage.compareRecent((NavItem)a, (NavItem)b);
	}
}
