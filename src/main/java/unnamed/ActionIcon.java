/*
 * A square icon button whose integer type picks both its action and its drawing. Type 0 scrolls
 * the reader panel to the current bookmark's row and draws striped bars. Type 1 adds a bookmark at
 * the current segment's offset and draws a notched rectangle. Any other type toggles playback and
 * draws play or pause according to the inherited mode. IconButton's touch and accessibility
 * handling call onActivate, and its onDraw calls drawIcon. The static scrollToCurrentItem and
 * findCurrentIndex locate the entry of kind 3 or 5 whose key matches the current bookmark.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.widget.Toast;

import mdmt.sabp.R;

public final class ActionIcon extends IconButton
{
	public final int type;

	public ActionIcon(View view, int type)
	{
		super(view);
		this.type = type;
		// Types 1 and 2 get their own descriptions; every other value, including 0, uses the list
		// description.
		if (type == 1)
			DualPaneLayout.setContentDescriptionRes(this, R.string.mi_add_bookmark);
		else if (type == 2)
			DualPaneLayout.setContentDescriptionRes(this, R.string.start_pause);
		else
			DualPaneLayout.setContentDescriptionRes(this, R.string.list);
	}

	@Override
	public final void onActivate()
	{
		switch (type)
		{
			case 0:
				scrollToCurrentItem(this);
				break;
			case 1:
			{
				Segment bookmark = PlaybackSession.currentBookmark;
				int nextId = bookmark.offset;
				MethodEntry[] entries = bookmark.bookmarks;
				// Adding stops once 300 bookmarks exist, and a null array counts as zero; at the
				// limit entry stays null and only the too-many toast shows.
				MethodEntry entry = (entries != null ? entries.length : 0) >= 300 ? null : bookmark.createBookmark(nextId);
				if (entry != null)
				{
					// On success a save is requested, the new entry's selection is cleared and
					// event 0 is broadcast with the entry, all before the added toast.
					DatabaseSaver.requestSave(false);
					entry.clearSelection();
					DualPaneLayout.broadcastEvent(0, entry);
				}
				else
					AppRuntime.showToast(R.string.toast_too_many_bookmarks, Toast.LENGTH_SHORT);
				if (entry != null)
					AppRuntime.showToast(R.string.toast_bookmark_added, Toast.LENGTH_SHORT);
				break;
			}
			default:
			{
				PlaybackSession controller = PlaybackSession.current;
				// While playing, state change 30 goes to the controller; otherwise replay is
				// called.
				if (PlaybackSession.playing)
					controller.onStateChange(30);
				else
					controller.replay();
				break;
			}
		}
	}

	@Override
	public final void drawIcon(Canvas canvas, float size, int colorId)
	{
		switch (type)
		{
			case 0:
			{
				// Each stripe is 0.085 of size tall, starting at 0.2. For size 100 the four bars
				// span y 20–28.5, 37–45.5, 54–62.5 and 71–79.5, between x 16.7 and 83.3.
				float y = 0.2f * size;
				float barHeight = 0.085f * size;
				float left = 0.167f * size;
				float right = size - left;
				Paint bp = Palette.colorFillPaint(colorId);
				float r = size * 0.02f;
				// every other of seven stripes is drawn as a bar
				for (int i = 0; i < 7; i++)
				{
					float bottom = y + barHeight;
					if (i % 2 == 0)
					{
						RectF rect = Palette.rect;
						rect.set(left, y, right, bottom);
						canvas.drawRoundRect(rect, r, r, bp);
					}
					y = bottom;
				}
				break;
			}
			case 1:
			{
				float left = 0.25f * size;
				float right = size - left;
				float top = 0.2f * size;

				RectF rect = Palette.rect;
				// The body spans 0.25–0.75 across and 0.2–0.8 down; the triangle filled with color
				// 5 over its lower part cuts a notch reaching up to 0.65.
				rect.set(left, top, right, size - top);
				float r = 0.03f * size;
				Paint bp = Palette.colorFillPaint(colorId);
				canvas.drawRoundRect(rect, r, r, bp);

				Path triangle = Palette.path;
				triangle.rewind();

				triangle.moveTo(left, 0.81f * size);
				triangle.lineTo(0.5f * size, 0.65f * size);
				triangle.lineTo(right, 0.81f * size);
				triangle.lineTo(left, 0.81f * size);
				canvas.drawPath(triangle, Palette.colorFillPaint(5));
				break;
			}
			default:
			{
				Paint bp = Palette.colorFillPaint(colorId);
				// Mode 0 draws a play triangle; any other mode draws two pause bars, each a
				// quarter of the bar height wide. For size 100 the bars are 60 tall and 15 wide,
				// at x 25–40 and 60–75.
				if (mode == 0)
				{
					Path background = Palette.path;
					background.rewind();
					float tp = 0.2f * size;
					float ed = size - tp;
					background.moveTo(0.33f * size, tp);
					background.lineTo(ed, 0.5f * size);
					background.lineTo(0.33f * size, ed);
					background.close();
					canvas.drawPath(background, bp);
				}
				else
				{
					float y = 0.2f * size;
					float hi = size - y;
					float w = (0.25f * (hi - y));
					float x = 0.25f * size;
					canvas.drawRect(x, y, x + w, hi, bp);
					x = size - x;
					canvas.drawRect(x - w, y, x, hi, bp);
				}
				break;
			}
		}
	}

	/**
	 * Finds the visible row for the current bookmark, rebuilds panel 1's nodes for the current
	 * book path, then sets a packed pending scroll and refreshes. nodes is read again after
	 * openNode, so sizes and indexes before and after the rebuild can be compared.
	 */
	public static void scrollToCurrentItem(View activityRoot)
	{
		ReaderPage page = (ReaderPage)PanelBase.getPanel(1, activityRoot, false);
		Chapter book = PlaybackSession.currentBook;
		Segment bookmark = PlaybackSession.currentBookmark;
		String path = book.path;
		PathNode node = page.currentNode;
		ObjectList nodes = page.items;
		ScrollableListView content = page.content;

		TrackView currentChild = null;
		int count = content.getChildCount();
		for (int i = 0; i < count; i++)
		{
			TrackView child = (TrackView)content.getChildAt(i);
			NavItem annotation = (NavItem)child.currentValue;
			int type = annotation.flags & 0xf;
			if ((type == 3 || type == 5) && annotation.key.equals(bookmark.key))
			{
				currentChild = child;
				break;
			}
		}

		int listIndex = findCurrentIndex(nodes, bookmark);
		// A full reset is used when no node is open, the node has another path, the bookmark is
		// missing or at index 0, no visible row matches, or the matching row is clipped at the top
		// or bottom.
		if (node == null || !node.path.equals(path) || listIndex <= 0 || currentChild == null ||
				currentChild.getTop() < 0 || currentChild.getBottom() > content.getHeight())
		{
			page.openNode(page.buildNodes(book.path, book instanceof Folder));
			// The scroll lands one row above the bookmark; bookmark index 5 gives pending scroll
			// 4, which is index 4 with top offset 0. A different path or a missing bookmark falls
			// back to 0.
			int updatedListIndex = page.currentNode.path.equals(path) ? findCurrentIndex(nodes, bookmark) - 1 : -1;
			if (updatedListIndex < 0)
				updatedListIndex = 0;
			content.setPendingScroll(updatedListIndex);
			page.refresh();
		}
		else
		{
			// The live packed position is kept unless the rebuild changed the node object, the
			// list size or the bookmark's index. In that case it switches to the row above the
			// bookmark with zero offset.
			long scroll = content.getScrollPosition();
			int oldSize = nodes.size;
			page.openNode(page.buildNodes(book.path, book instanceof Folder));
			int updatedListIndex = findCurrentIndex(nodes, bookmark);
			if (page.currentNode != node || nodes.size != oldSize || updatedListIndex != listIndex)
				scroll = Math.max(0, updatedListIndex - 1);
			content.setPendingScroll(scroll);
			page.refresh();
		}
	}

	/**
	 * Returns the first index below size whose low four flag bits are 3 or 5 and whose key equals
	 * the bookmark's key, or -1 when none matches.
	 */
	public static int findCurrentIndex(ObjectList data, Segment bookmark)
	{
		NavItem elements[] = (NavItem[])data.elements;
		int count = data.size;
		for (int i = 0; i < count; i++)
		{
			NavItem annotation = elements[i];
			int type = annotation.flags & 0xf;
			if ((type == 3 || type == 5) && annotation.key.equals(bookmark.key))
				return i;
		}
		return -1;
	}
}
