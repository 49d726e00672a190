/*
 * Shows the playback screen: title and percentage row, a whole-book timeline, a segment subtitle
 * with a toggle icon, a segment timeline, a 3 x 2 grid of buttons and a bottom tab strip. The
 * constructor adds children in a fixed order: 0-3 step buttons, 4 status icon, 5 the second action
 * icon, 6 title, 7 percent, 8 book bar, 9 subtitle, 10 toggle, 11 segment bar, 12 tab strip.
 * layoutChildren and measureChildren rely on these indices. bindValue turns broadcast events into
 * refreshes, handleTouch turns drags into seeks and opens the tab dialogs, and onSelected runs the
 * menu items built by createDecoration.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import mdmt.sabp.R;

//Displays playback status, position in current chapter and playback controls
public final class PlaybackBar extends PanelBase {
	public final TimelineSeekBar progressBar;//Progress bar of full book
	public final TimelineSeekBar seekBar;//Seek bar of current segment
	public final ScrollTextView percentLabel;//Percentage of completion
	public final ScrollTextView titleLabel;//Chapter title or name of storage root
	/**
	 * Last chapter whose title was written; compared by identity so the storage-root lookup runs
	 * only when the chapter object changes.
	 */
	public Chapter lastChapter;
	public final ScrollTextView volumeLabel, pauseLabel, speedLabel, subtitleLabel;
	public final ActionIcon statusIcon;
	public ActionIcon toggleIcon;
	public final MenuIcon extraButton;
	public String pauseText = AppRuntime.resources.getString(R.string.delayed_pause_short);
	/**
	 * While true, refreshProgress does nothing, so the drag preview drawn by handleTouch is not
	 * overwritten by playback updates.
	 */
	public boolean seeking;//Set while user is seeking in timeline

	public PlaybackBar(View host) {
		super(host, 0);
		for (int i = 0; i < 4; i++) addFullSizeView(new StepButton(this, i));

		addFullSizeView(statusIcon = new ActionIcon(this, 2));
		addFullSizeView(new ActionIcon(this, 0));
		addFullSizeView(titleLabel = new ScrollTextView(this, 16, -1));
		titleLabel.setGravity(Gravity.CENTER_VERTICAL);
		titleLabel.limitLines = true;
		titleLabel.setEllipsize(TextUtils.TruncateAt.END);
		addFullSizeView(percentLabel = new ScrollTextView(this, 16, -1));
		percentLabel.setTypeface(Typeface.DEFAULT_BOLD);
		percentLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		addFullSizeView(progressBar = new TimelineSeekBar(this));
		progressBar.setOnTouchListener(this);
		addFullSizeView(subtitleLabel = new ScrollTextView(this, 16, -1));
		subtitleLabel.setGravity(Gravity.CENTER_VERTICAL);
		subtitleLabel.limitLines = true;
		subtitleLabel.setEllipsize(TextUtils.TruncateAt.END);
		addFullSizeView(toggleIcon = new ActionIcon(this, 1));
		seekBar = new TimelineSeekBar(this);
		seekBar.showSignal = true;
		seekBar.setOnTouchListener(this);
		addFullSizeView(seekBar);
		TabStripView tabBar = new TabStripView(this);
		tabBar.createTab(AppRuntime.resources.getText(R.string.btn_recent_books), R.string.btn_recent_books, this);
		speedLabel = tabBar.createTab("", 0, this);
		TextBuilder sb = TextBuilder.smallBuilder;
		sb.appendChar(AppRuntime.resources.getString(R.string.volume).charAt(0));
		sb.appendChar(' ');
		sb.appendChar('±');
		volumeLabel = tabBar.createTab(sb.toStringAndReset(), 2, this);
		// Runs the event-4 branch to color the volume tab; it must come after volumeLabel is
		// assigned because that branch dereferences it.
		bindValue(4, null);
		pauseLabel = tabBar.createTab("", 3, this);

		View toggle = new ToggleIconView(this, 1);
		toggle.setId(TouchableGroup.toPixels(48));
		tabBar.addFullSizeView(toggle);

		extraButton = new MenuIcon(this);
		extraButton.setId(TouchableGroup.toPixels(52));
		tabBar.addFullSizeView(extraButton);
		addFullSizeView(tabBar);
	}

	//Shows the position as percentage of the length
	public final void updateProgress(int startSec, int lengthSec) {
		// The long cast keeps startSec * 100 from overflowing int; a zero length divides by
		// Integer.MAX_VALUE instead, giving 0 for any normal start. Example: 90 of 600 gives 9000
		// / 600 = 15, shown as "15%".
		int progress = (int) (((long) startSec) * 100 / (lengthSec == 0 ? Integer.MAX_VALUE : lengthSec));
		//Overwrite only when value changed
		ScrollTextView label = this.percentLabel;
		if (progress != label.getId()) {
			TextBuilder sb = TextBuilder.smallBuilder;
			sb.appendInt(progress);
			sb.appendChar('%');
			label.setText(sb.toStringAndReset());
			label.setId(progress);//Remember the shown value in the view id
		}
	}

	//Write the current title (chapter or storage root) and refresh the seek bars
	public final void refreshProgress() {
		// Reads currentBook and currentBookmark without null checks, so both must be set whenever
		// this runs outside a seek.
		if (!seeking) {
			//Obtain current chapter/segment
			Chapter book = PlaybackSession.currentBook;
			Segment segment = PlaybackSession.currentBookmark;
			//Update seek indicators
			seekBar.mode = 0;
			// The segment bar also receives the segment's bookmarks, and the book bar receives all
			// segments.
			seekBar.setRange(segment.offset, segment.length, segment.bookmarks);
			progressBar.mode = 0;
			progressBar.setRange(book.position, book.length, PlaybackSession.current.getItems());
			//Update progress display
			updateProgress(book.position, book.length);
			//Check if chapter changed
			if (book != lastChapter) {
				//Resolve chapter title
				String chapterTitle = book.getTitle();
				//Match key against storage roots and replace chapterTitle
				String root = book.path;
				// Every root is checked with no break, so if several roots share the path the last
				// match supplies the title.
				for (StorageRoot storageRoot : StorageRoot.getRoots()) {
					if (storageRoot.path.equals(root)) chapterTitle = storageRoot.getDisplayName();
				}
				titleLabel.setTextIfChanged(chapterTitle);
				lastChapter = book;
			}
			subtitleLabel.setTextIfChanged(segment.key);
		}
	}

	/**
	 * Applies the book's speed to both timelines, using 1 when flag 2 is clear or the stored
	 * log-scale value is 0, then rebuilds the speed tab text. The text is staged in the shared
	 * small builder just before updateText is called on the label.
	 */
	public final void updateSpeed() {
		int logScale = PlaybackSession.currentBook.speed;
		float playbackSpeed = FlagOption.isFlagSet(2) && logScale != 0 ? AudioPlayer.toPlaybackSpeed(logScale) : 1;
		progressBar.scale = playbackSpeed;
		seekBar.scale = playbackSpeed;

		TextBuilder sb = TextBuilder.smallBuilder;
		sb.appendSpeed(logScale);
		ScrollTextView.updateText(speedLabel);
	}

	@Override
	public final DividedList createDecoration(MenuIcon menuIcon) {
		DividedList list = new DividedList(this, menuIcon, this);
		list.addTextItem(R.string.mi_exit, R.string.mi_exit, true);
		list.addTextItem(R.string.about, R.string.about, true);
		list.addTextItem(R.string.mi_conf, R.string.mi_conf, true);
		list.addTextItem(R.string.equalizer, R.string.equalizer, true);
		list.addTextItem(R.string.mi_next_book, R.string.mi_next_book, true);
		list.addTextItem(R.string.mi_add_bookmark, R.string.mi_add_bookmark, true);
		PlaybackSession session = PlaybackSession.current;
		// The last argument is the enabled state: undo needs a non-empty position history, and the
		// cover item further down needs the cover bitmap in slot 3.
		list.addTextItem(R.string.undo_seek, R.string.undo_seek, session.positionHistory.size != 0);
		boolean hasBookmarks = false;
		// Bookmarks are offered only if at least one segment carries bookmarks.
		for (Segment bookmark : session.getItems()) {
			if (bookmark.bookmarks != null) {
				hasBookmarks = true;
				break;
			}
		}
		list.addTextItem(R.string.bookmarks, R.string.bookmarks, hasBookmarks);
		list.addTextItem(R.string.cover, R.string.cover, PlaybackController.instance.coverBitmaps[3] != null);
		return list;
	}

	@Override
	public final void bindValue(int eventId, Object value) {
		switch (eventId) {
			case 0:
			case 1: {
				refreshProgress();
				MethodEntry[] items = ((MethodEntry) value).owner.bookmarks;
				// Event 1 dismisses when the owner has no children. Event 0 dismisses when exactly
				// one child is left. The value must be a MethodEntry.
				if (eventId == 1 ? items == null : items.length == 1) {
					dismissPopup();
				}
				return;
			}
			case 4:
				// Volume tab color is 4 when option 32 is zero and 5 otherwise.
				volumeLabel.applyColor(MenuOption.values[32] == 0 ? 4 : 5);
				return;
			case 5:
			case 9:
				updateSpeed();
				refreshProgress();
				return;
			case 7:
			case 14:
			case 17:
			case 22:
			case 24: {
				// These events end any drag, then resync speed, timelines, the play/pause icon and
				// the pause tab, and close any open popup.
				seeking = false;
				updateSpeed();
				refreshProgress();
				int playing = PlaybackSession.playing ? 1 : 0;
				// statusIcon.mode mirrors the playing flag as 0 or 1 and is repainted only when it
				// differs.
				if (playing != statusIcon.mode) {
					statusIcon.mode = playing;
					statusIcon.invalidate();
				}
				updatePauseState();
				updatePauseState();
				dismissPopup();
				return;
			}
			case 10:
				dismissPopup();
				return;
			case 12:
				refreshProgress();
				//fall through
			case 15: {
				int playing = PlaybackSession.playing ? 1 : 0;
				if (playing != statusIcon.mode) {
					statusIcon.mode = playing;
					statusIcon.invalidate();
				}
				updatePauseState();
				return;
			}
			case 16:
			case 39:
				refreshProgress();
				return;
			case 19:
				// Identity check: only a change to the book now playing refreshes the bar.
				if (value == PlaybackSession.currentBook) refreshProgress();
				return;
			case 25:
				extraButton.onTap();
				return;
			case 28:
				((StepButton) getChildAt(((MenuOption) value).slotIndex)).invalidate();
				return;
			case 36:
				updatePauseState();
				return;
			case 37:
			case 38: {
				//Step by one percent of the book or the segment
				boolean backward = eventId == 37;
				// The value says which bar asked: the book bar steps by book length / 100,
				// anything else by segment length / 100. Example: a 3600 s book gives 36, so event
				// 37 skips by -36. Lengths under 100 give a step of 0.
				int stepSize = (value == progressBar ? PlaybackSession.currentBook.length : PlaybackSession.currentBookmark.length) / 100;
				PlaybackSession.current.skipBy(backward ? -stepSize : stepSize, true);
				return;
			}
			default:
				return;
		}
	}

	@Override
	public final void onSelected(int resourceId) {
		if (resourceId == R.string.undo_seek) {
			PlaybackSession session = PlaybackSession.current;
			IntQueue seekStack = session.positionHistory;
			int size = seekStack.size;
			// Pops the newest entry by lowering size and reading data at the new size; e.g. size 3
			// reads data[2] and leaves size 2, then seeks there.
			if (size != 0) {
				int position;
				if (size == 0) {
					position = Integer.MIN_VALUE;
				} else {
					size--;
					seekStack.size = size;
					position = seekStack.data[size];
				}
				session.seekTo(position);
			}
		} else if (resourceId == R.string.bookmarks) {
			PanelBase panel = PanelBase.getPanel(3, this, true);
			panel.onActivate();
			DualPaneLayout.fromView(panel).showPane(panel, true);
		} else if (resourceId == R.string.mi_next_book) {
			Chapter book = PlaybackSession.current.nextBook;
			// Passing the current playing state into open lets the next book start in the same
			// state; a toast appears when there is no next book or open returns false.
			if (book == null || !book.open(PlaybackSession.playing)) {
				AppRuntime.showToast(R.string.toast_next_book_not_found, Toast.LENGTH_SHORT);
			}
		} else if (resourceId == R.string.mi_add_bookmark) {
			StorageAccessPage.addBookmark(this);
		} else if (resourceId == R.string.equalizer) {
			// Opens panel 4 only when equalizer presets exist; otherwise the tap does nothing.
			if (EqualizerPanel.presetBands != null) PanelBase.show(this, 4);
		} else if (resourceId == R.string.cover) {
			Bitmap cover = PlaybackController.instance.coverBitmaps[3];
			if (cover != null) {
				CoverView view = (CoverView) PanelBase.getPanel(5, this, true);
				// The cover view is given the bitmap directly and its source is set to NONE before
				// the pane is shown.
				view.coverSource = CoverView.NONE;
				view.cover = cover;
				DualPaneLayout.fromView(view).showPane(view, true);
			} else {
				AppRuntime.showToast(R.string.cover_not_found, Toast.LENGTH_SHORT);
			}
		} else if (resourceId == R.string.mi_exit) {
			AppRuntime.finishAllActivities();
		} else if (resourceId == R.string.about) {
			ManagedDialog.show(this, 10, null, null);
		} else if (resourceId == R.string.mi_full_version) {
			//Nothing to do
		} else if (resourceId == R.string.mi_conf) {
			PanelBase.show(this, 6);
		}
	}

	@Override
	public final void layoutChildren(int width, int height) {
		int padding = TouchableGroup.toPixels(8);
		int right = width - padding;
		View percentView = percentLabel;
		int percentWidth = percentView.getMeasuredWidth();
		int percentHeight = percentView.getMeasuredHeight();
		int percentLeft = right - percentWidth;
		int titleBottom = percentHeight + padding;
		percentView.layout(percentLeft, padding, right, titleBottom);
		// Title runs from the left padding to two paddings short of the percent label, and both
		// share the top row height.
		titleLabel.layout(padding, padding, percentLeft - padding - padding, titleBottom);
		int barHeight = TouchableGroup.toPixels(32);
		int gap = TouchableGroup.toPixels(4);
		View progressBarView = progressBar;
		int progressTop = titleBottom + gap;
		int progressBottom = progressTop + barHeight;
		progressBarView.layout(padding, progressTop, right, progressBottom);
		View subtitleView = subtitleLabel;
		int subtitleWidth = subtitleView.getMeasuredWidth();
		int subtitleHeight = subtitleView.getMeasuredHeight();
		int subtitleRight = padding + subtitleWidth;
		int subtitleTop = progressBottom + gap;
		int subtitleBottom = subtitleTop + subtitleHeight;
		subtitleView.layout(padding, subtitleTop, subtitleRight, subtitleBottom);
		View toggleView = toggleIcon;
		// Recovers the icon size from the subtitle's measured width: measureChildren made that
		// width = width - 3 * padding - icon size, so the icon fills the space left to the right
		// of the subtitle and is centered vertically on it.
		int iconSize = width - subtitleWidth - padding * 3;
		int iconLeft = subtitleRight + padding;
		int iconTop = subtitleTop + ((subtitleHeight - iconSize) >>> 1);
		toggleView.layout(iconLeft, iconTop, iconLeft + iconSize, iconSize + iconTop);
		View seekBarView = seekBar;
		int seekTop = subtitleBottom + gap;
		int seekBottom = seekTop + barHeight;
		seekBarView.layout(padding, seekTop, right, seekBottom);
		// Child 12 is the tab strip, placed flush with the bottom edge at its measured size.
		View tabBar = getChildAt(12);
		int tabWidth = tabBar.getMeasuredWidth();
		tabBar.layout(0, height - tabBar.getMeasuredHeight(), tabWidth, height);
		//Grid of 3 x 2 buttons in the remaining space
		int remainingHeight = height - (padding * 7 + seekBottom + barHeight);
		int innerWidth = width - (padding + padding);
		int availableWidth = innerWidth - TouchableGroup.toPixels(32);
		int availableHeight = remainingHeight - TouchableGroup.toPixels(16);
		int buttonSize;
		// The grid is three columns by two rows, so a space wider than 3:2 is limited by height,
		// otherwise by width. Example: 300 x 150 available gives 600 > 450, so the button size is
		// 150 / 2 = 75, then capped at 125 dp.
		if (availableWidth * 2 > availableHeight * 3) {
			buttonSize = availableHeight >>> 1;
		} else {
			buttonSize = availableWidth / 3;
		}
		int maxButtonSize = TouchableGroup.toPixels(125);
		if (buttonSize > maxButtonSize) {
			buttonSize = maxButtonSize;
		}
		// Leftover width is split into two equal column gaps, and leftover height into three row
		// gaps (above, between, below).
		int columnGap = (innerWidth - buttonSize * 3) >>> 1;
		int column1Right = padding + buttonSize;
		int column2Left = column1Right + columnGap;
		int column2Right = column2Left + buttonSize;
		int column3Left = columnGap + column2Right;
		int column3Right = column3Left + buttonSize;
		int rowGap = (padding * 6 + remainingHeight - buttonSize * 2) / 3;
		int row1Top = seekBottom + rowGap;
		int row1Bottom = row1Top + buttonSize;
		int row2Top = rowGap + row1Bottom;
		int row2Bottom = buttonSize + row2Top;
		// Grid order is step buttons 0, 1 in the corners of the top row and 2, 3 in the bottom
		// row, with the status icon (child 4) and the other action icon (child 5) in the middle
		// column.
		getChildAt(0).layout(padding, row1Top, column1Right, row1Bottom);
		getChildAt(4).layout(column2Left, row1Top, column2Right, row1Bottom);
		getChildAt(1).layout(column3Left, row1Top, column3Right, row1Bottom);
		getChildAt(2).layout(padding, row2Top, column1Right, row2Bottom);
		getChildAt(5).layout(column2Left, row2Top, column2Right, row2Bottom);
		getChildAt(3).layout(column3Left, row2Top, column3Right, row2Bottom);
	}

	@Override
	public final void measureChildren(int width, int height, int x, int y) {
		int padding = TouchableGroup.toPixels(8);
		int doublePadding = padding + padding;
		int availableWidth = width - doublePadding;
		View tabBar = getChildAt(12);
		int size = (int) (TouchableGroup.density * 44.0F);
		// Each spec ORs a pixel size with EXACTLY; the mode sits in the top bits, so the size must
		// fit in the low 30 bits.
		tabBar.measure(width | View.MeasureSpec.EXACTLY, size | View.MeasureSpec.EXACTLY);
		int barHeight = TouchableGroup.toPixels(32);
		// Half the height left after padding, the 44 dp tab strip and a 4 dp gap, minus both 32 dp
		// bars and 16 dp, is shared by the title row (3/8) and the subtitle (5/8). Example: 160 px
		// gives 60 for the title row and 100 for the subtitle.
		int textHeight = ((height - padding - padding - size - TouchableGroup.toPixels(4)) >>> 1) - barHeight - barHeight - TouchableGroup.toPixels(16);
		int percentHeight = (textHeight * 3) >>> 3;
		int percentHeightSpec = percentHeight | View.MeasureSpec.EXACTLY;
		View percentView = percentLabel;
		// A zero width spec (UNSPECIFIED, size 0) lets the percent label take its natural width;
		// the title then gets what remains.
		percentView.measure(0, percentHeightSpec);
		int titleWidthSpec = (availableWidth - doublePadding - percentView.getMeasuredWidth()) | View.MeasureSpec.EXACTLY;
		titleLabel.measure(titleWidthSpec, percentHeightSpec);
		int subtitleHeight = textHeight - percentHeight;
		int subtitleHeightSpec = subtitleHeight | View.MeasureSpec.EXACTLY;
		int iconSize = subtitleHeight >>> 1;
		int maxIconSize = TouchableGroup.toPixels(72);
		// Reserves half the subtitle height for the toggle icon, at most 72 dp, plus one padding.
		int subtitleWidthSpec = (availableWidth - (iconSize > maxIconSize ? maxIconSize : iconSize) - padding) | View.MeasureSpec.EXACTLY;
		subtitleLabel.measure(subtitleWidthSpec, subtitleHeightSpec);
	}

	@Override
	public final boolean handleTouch(View view, MotionEvent event, int action) {
		PlaybackSession session = PlaybackSession.current;
		//Return if no book is loaded
		Chapter book = PlaybackSession.currentBook;
		int mode = 0;
		// Without a loaded book no touch is handled; returning false leaves the event unconsumed.
		if (book == null) return false;
		//Timeline seek bar interaction
		if (view instanceof TimelineSeekBar) {
			TimelineSeekBar segmentView = seekBar;
			TimelineSeekBar progressView = progressBar;
			Segment segment = PlaybackSession.currentBookmark;
			int bookLength = book.length;
			float x = event.getX();
			// Both bars are laid out with the same left and right edges, so the segment bar's
			// width also serves for the book bar.
			float barWidth = segmentView.getWidth();
			//x-position -> segment/book seek offset
			int seekPos;
			int seekOffset, segmentLength;
			if (view == segmentView) {
				segmentLength = segment.length;
				// Maps x to a position and clamps it to [0, length - 1]. Example: a 600 s segment
				// on a 300 px bar touched at x = 150 gives 300.
				seekPos = (int) (x * segmentLength / barWidth);
				if (seekPos >= segmentLength) seekPos = segmentLength - 1;
				if (seekPos < 0) seekPos = 0;
				//absolute seek offset
				seekOffset = segment.offset + seekPos;
			} else {
				seekOffset = (int) (x * bookLength / barWidth);
				if (seekOffset >= bookLength) seekOffset = bookLength - 1;
				if (seekOffset < 0) seekOffset = 0;
				//Find segment by book offset
				segment = Segment.findAt(session.getItems(), seekOffset);
				//If no segment found, ignore this event
				if (segment == null) return false;
				segmentLength = segment.length;
				seekPos = seekOffset - segment.offset;
			}
			switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					seeking = true;
					// mode becomes 1 only for moves more than 40 ms after the finger went down, so
					// a quick tap keeps mode 0.
					if (action == MotionEvent.ACTION_MOVE && event.getEventTime() > event.getDownTime() + 40L) {
						mode = 1;
					}
					//Update UI
					segmentView.setRange(seekPos, segmentLength, segment.bookmarks);
					progressView.setRange(seekOffset, bookLength, session.getItems());
					subtitleLabel.setTextIfChanged(segment.key);
					updateProgress(seekOffset, bookLength);
					break;
				case MotionEvent.ACTION_UP:
				// Cancel commits the seek the same way as release.
				case MotionEvent.ACTION_CANCEL: {
					seeking = false;
					//Remember the position for undo
					int startSec = PlaybackSession.currentBook.position;
					IntQueue seekStack = session.positionHistory;
					// The pre-seek position is pushed for undo before seeking; event 10 is
					// broadcast only when the history goes from empty to one entry.
					seekStack.push(startSec);
					if (seekStack.size == 1) {
						DualPaneLayout.broadcastEvent(10, null);
					}
					if (view == segmentView) {
						// The segment bar passes the position within the segment, the book bar the
						// absolute book offset.
						session.seekToPreview(seekPos);
					} else {
						session.seekTo(seekOffset);
					}
					break;
				}
			}
			TimelineSeekBar timeline = (TimelineSeekBar) view;
			if (timeline.mode != mode) {
				timeline.mode = mode;
				timeline.invalidate();
			}
			return true;
		}
		int id = view.getId();
		// Touches on tabs that are not allowed are still consumed.
		if (!TabStripView.isTouchAllowed(view, event, action)) return true;
		// Ids are the ones passed to createTab: 0 is speed, 2 is volume and 3 is the delayed pause.
		if (id == 0) {
			ManagedDialog.show(this, 7, null, null);
		} else if (id == 2) {
			ManagedDialog.show(this, 3, null, null);
		} else if (id == R.string.btn_recent_books) {
			PanelBase.show(this, 2);
		} else if (id == 3) {
			PanelBase.show(this, 9);
		}
		return true;
	}

	/**
	 * Shows a countdown when minimumDelay returns 0 or more, using color 4; otherwise it shows the
	 * fixed pause text and picks color 4 or 5.
	 */
	public final void updatePauseState() {
		ScrollTextView label = pauseLabel;
		final String pauseText = this.pauseText;

		boolean hasTimer;
		int delay = DeviceUtils.minimumDelay();
		if (delay < 0) {
			hasTimer = false;
		} else {
			DeviceUtils.showCountdown(delay);
			hasTimer = true;
		}
		int idx;
		if (hasTimer) {
			ScrollTextView.updateText(label);
			idx = 4;
		} else {
			label.setTextIfChanged(pauseText);
			PlaybackSession session = PlaybackSession.current;
			// The warning color 5 is used when a timer, the end-of-item pause or quiet time is active.
			if (session != null && (DeviceUtils.isTimerActive() || DeviceUtils.isSuspended(session) || DeviceUtils.isInQuietHours())) {
				idx = 5;
			} else {
				idx = 4;
			}
		}
		label.applyColor(idx);
	}
}
