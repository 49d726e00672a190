/*
 * Root view of an activity of type A, stored as its mainView, showing one PanelBase at a time with
 * an optional title strip above it. In mode 2 a PlaybackBar fills the left half; mode 1 keeps that
 * bar built but detached, and mode 0 has none. Pane ids form a back stack in history: showPane
 * moves an id to the top, while goBack and updateLayout pop until PanelBase.isAvailable accepts
 * one, then fall back to pane 0 or the browser pane 1. Static helpers walk every A instance.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import mdmt.sabp.A;

public final class DualPaneLayout extends TouchableGroup implements ViewGroup.OnHierarchyChangeListener {
	/**
	 * One-shot flag that the next constructor to run clears before it may show first-run dialog
	 * 17.
	 */
	public static boolean pendingInit;

	public PanelBase currentPane;
	public final PanelBase[] panes;
	public final Bundle[] savedStates;
	/**
	 * Back stack of pane ids with the top at data[size - 1], restored from 12-entry arrays.
	 */
	public final IntQueue history;
	public final ScrollTextView titleView;
	public final PlaybackBar sidePane;

	/**
	 * 0 means a single pane, 1 means the side pane is built but not attached, and 2 means split
	 * view with the side pane on the left.
	 */
	public int mode;
	/**
	 * True when the last touch-down in split view landed on the left half; goBack uses it to close
	 * the side pane's popup first.
	 */
	public boolean leftSide;
	public HierarchyAccessibilityDelegate accessibilityDelegate;

	public DualPaneLayout(A activity, Bundle savedInstance, boolean opensPlayer) {
		super(activity);
		int mode = 0;
		PlaybackBar bar = null;

		activity.mainView = this;
		this.panes = new PanelBase[12];
		this.savedStates = new Bundle[12];
		if (AppRuntime.accessibilityEnabled) {
			this.accessibilityDelegate = new HierarchyAccessibilityDelegate();
			this.setOnHierarchyChangeListener(this);
		}
		ScrollTextView titleView = new ScrollTextView(this, 18f, -1);
		this.titleView = titleView;
		titleView.setPadding(toPixels(12), 0, 0, 0);
		titleView.setSingleLine(true);
		titleView.setTextColor(0xFFF3F3F3);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		int size = 0;
		Parcelable[] paneStates = null;
		int[] backStack = null;
		// Bundle keys: "2" holds the per-pane states, "0" the back stack ids and "1" the stack
		// size.
		if (savedInstance != null) {
			paneStates = savedInstance.getParcelableArray("2");
			backStack = savedInstance.getIntArray("0");
			size = savedInstance.getInt("1");
		}
		// Anything short of two 12-entry arrays and a positive size discards the saved stack, so
		// size falls back to 0.
		boolean restored = paneStates != null && paneStates.length == 12 && backStack != null && backStack.length == 12
				&& size > 0;
		this.history = new IntQueue(12, 12);

		if (restored) {
			for (int i = 0; i < 12; i++) {
				Parcelable parcelable = paneStates[i];
				this.savedStates[i] = parcelable instanceof Bundle ? (Bundle) parcelable : null;
			}
			history.data = backStack;
		} else {
			size = 0;
		}
		history.size = size;
		// When opening the player, pane 0 becomes the side pane. leftSide starts true if pane 0
		// was on top of the stack, and its id is taken off the stack.
		if (opensPlayer) {
			bar = (PlaybackBar) PanelBase.getPanel(0, this, true);
			int top = history.size;
			leftSide = (top == 0 ? Integer.MIN_VALUE : history.data[top - 1]) == 0;
			history.remove(0);
			mode = 1;
		} else {
			if (restored) {
				if (savedInstance.getBoolean("6")) {
					history.size = 0;
				}
			}
		}
		this.mode = mode;
		this.sidePane = bar;
		refreshAll();
		if (pendingInit) {
			pendingInit = false;
			if (!FlagOption.isFlagSet(12)) {
				ManagedDialog.show(this, 17, null, null);
				DatabaseSaver.requestSave(true);
			}
		}
	}

	public static void setContentDescriptionRes(View view, int resId) {
		if (AppRuntime.accessibilityEnabled) {
			view.setContentDescription(AppRuntime.resources.getString(resId));
		}
	}

	/**
	 * An exception from one layout is reported, and the remaining layouts are still updated.
	 */
	public static void refreshAll() {
		DualPaneLayout layout;
		A[] instances = A.instances;

		for (A activity : instances) {
			layout = activity.mainView;
			if (layout != null) {
				try {
					layout.updateLayout();
				} catch (Exception e) {
					DeviceUtils.reportError(e);
				}
			}
		}
	}

	/**
	 * Only active activities get the event: in split view the side pane first, then the current
	 * pane, then any pending dialog.
	 */
	public static void broadcastEvent(int event, Object arg) {
		A[] instances = A.instances;
		for (A activity : instances) {
			if (activity.active) {
				DualPaneLayout instance = activity.mainView;
				if (instance != null) {
					if (instance.mode == 2) {
						instance.sidePane.bindValue(event, arg);
					}
					instance.currentPane.bindValue(event, arg);
				}
				ManagedDialog dialog = activity.pendingAction;
				if (dialog != null) {
					dialog.onEvent(event, arg);
				}
			}
		}
	}

	public static boolean isFirstKeyPress(KeyEvent event) {
		// Only the initial down press passes.
		return event.getAction() == KeyEvent.ACTION_DOWN && (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) == 0 && event.getRepeatCount() == 0;
	}

	public static DualPaneLayout fromView(View view) {
		Context context = view.getContext();
		// The view's context must be a A.
		return ((A) context).mainView;
	}

	/**
	 * With a current book, single-pane mode opens pane 0; the other modes refresh every layout
	 * instead.
	 */
	public static void handleViewClick(View v) {
		if (PlaybackSession.currentBook == null) {
			return;
		}
		DualPaneLayout layout = fromView(v);
		if (layout.mode == 0) {
			PanelBase.show(v, 0);
		} else {
			refreshAll();
		}
	}

	/**
	 * The fills are painted before super.dispatchDraw so children draw over them. Split view adds
	 * a middle divider and widens the title's dark fill 1.5 density-pixels leftwards to cover the
	 * gap.
	 */
	public final void dispatchDraw(Canvas canvas) {
		ScrollTextView view = this.titleView;
		boolean split = this.mode == 2;
		if (split) {
			float width = this.getWidth();
			float height = this.getHeight();
			Paint paint = Palette.strokePaintScaled(1f, 10);
			canvas.drawLine(width * 0.5f, 0, width * 0.5f, height, paint);
		}
		if (view.getParent() != null) {
			Paint paint = Palette.fillPaint;
			paint.setColor(0xFF222222);
			int left = view.getLeft();
			int top = view.getTop();
			int right = view.getRight();
			int bottom = view.getBottom();
			RectF rect = Palette.rect;
			rect.set(left, top, right, bottom);
			if (split) {
				rect.left -= 1.5f * density;
			}
			canvas.drawRect(rect, paint);
		}
		super.dispatchDraw(canvas);
	}

	public final boolean dispatchTouchEvent(MotionEvent event) {
		if (this.mode == 2 && event.getAction() == MotionEvent.ACTION_DOWN) {
			this.leftSide = event.getX() < this.getWidth() * 0.5f;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Registered only when accessibility is on. Each added view gets the shared delegate, and each
	 * nested group is also listened to and its existing children are walked. Children of a
	 * DividedList are skipped.
	 */
	public final void onChildViewAdded(View parent, View child) {
		if (parent instanceof DividedList) {
			return;
		}
		child.setAccessibilityDelegate(this.accessibilityDelegate);
		if (child instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) child;

			vg.setOnHierarchyChangeListener(this);

			int count = vg.getChildCount();
			int index = 0;
			while (count > 0) {
				View childChild = vg.getChildAt(index);
				this.onChildViewAdded(vg, childChild);
				index++;
				count--;
			}
		}
	}

	public final void onChildViewRemoved(View view, View view2) {
	}

	/**
	 * In split view the side pane sits at x 0 with its measured width, then a gap, then the title
	 * and pane. The title takes its measured height only while attached.
	 */
	public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		PlaybackBar bar = this.sidePane;
		PanelBase pane = this.currentPane;
		int offsetX = 0;
		int offsetY = 0;
		int mode = this.mode;
		if (mode == 2) {
			int half = bar.getMeasuredWidth();
			int split = toPixels(2);
			bar.layout(0, 0, half, height);
			offsetX = half + split;
		}
		ScrollTextView title = this.titleView;
		if (title.getParent() != null) {
			offsetY = title.getMeasuredHeight();
			title.layout(offsetX, 0, width, offsetY);
		}
		pane.layout(offsetX, offsetY, width, height);
	}

	/**
	 * The side pane gets half the width minus one density-pixel, and the title and pane get the
	 * other half. Example: width 1000 at density 2 gives 498 and 500. Errors are reported, not
	 * thrown.
	 */
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width, height;
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		try {
			int mode;
			int split = width;
			int heightOffset = 0;
			mode = this.mode;
			if (mode == 2) {
				split = width >>> 1;
				this.sidePane.measure(split - ((int) (1.0f * density)), height);
			}
			mode = this.titleView.getParent() != null ? 1 : 0;
			if (mode != 0) {
				int titleHeight = toPixels(44);
				this.titleView.measure(MeasureSpec.makeMeasureSpec(split, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
				heightOffset = titleHeight;
			}
			this.currentPane.measure(split, height - heightOffset);
			this.setMeasuredDimension(width, height);
		} catch (Throwable e) {
			DeviceUtils.reportError(e);
		}
	}

	/**
	 * Pane 0 clears the stack first. The id is then removed and pushed so it sits on top, even
	 * when the pane is already current.
	 */
	public final void showPane(PanelBase pane, boolean bind) {
		PanelBase old;
		int id = pane.getId();
		if (id == 0) {
			history.size = 0;
		}
		history.remove(id);
		history.push(id);
		old = this.currentPane;
		if (pane == old) {
			return;
		}
		// The outgoing pane is detached, its popup closed, its state saved and event 8 sent before
		// the new pane goes in.
		if (old != null) {
			this.removeViewInLayout(old);
			old.dismissPopup();
			old.saveState();
			old.bindValue(8, null);
		}
		ScrollTextView title = this.titleView;
		String newTitle = pane.title;
		boolean titleAttached = title.getParent() != null;
		if (newTitle != null) {
			title.setTextIfChanged(newTitle);
			if (!titleAttached) {
				this.addViewInLayout(title, -1, MATCH_PARENT, true);
			}
		} else if (titleAttached) {
			this.removeViewInLayout(title);
		}
		this.currentPane = pane;
		if (bind) {
			pane.bindValue(7, null);
		}
		this.addViewInLayout(pane, -1, MATCH_PARENT, true);
		if (!this.isLayoutRequested()) {
			this.requestLayout();
		}
		this.invalidate();
	}

	/**
	 * Returns whether the back press was consumed. The side pane's popup is closed first (if the
	 * last touch was on the left), then the current pane's popup, then the stack is popped.
	 */
	public final boolean goBack() {
		String path;
		boolean usingRootPanes;
		PlaybackBar sidePane;
		PanelBase pane;
		PanelBase panel;
		ReaderPage browser;
		int lastId;
		int topId;
		int newSize;
		int nextId;

		usingRootPanes = this.mode == 2;
		if (usingRootPanes) {
			sidePane = this.sidePane;
			if (this.leftSide && sidePane.popup != null) {
				sidePane.dismissPopup();
				return true;
			}
		}
		pane = this.currentPane;
		if (pane.popup != null) {
			pane.dismissPopup();
			return true;
		}
		topId = history.size;
		if (topId == 0) {
			topId = Integer.MIN_VALUE;
		} else {
			newSize = topId - 1;
			history.size = newSize;
			topId = history.data[newSize];
		}
		lastId = topId;

		// Example: with stack [1, 5, 3] and 3 current, the loop pops 3, then 5; if 5 is
		// unavailable it pops 1 and shows pane 1.
		while (true) {
			nextId = history.size;
			if (nextId == 0) {
				nextId = Integer.MIN_VALUE;
			} else {
				nextId = nextId - 1;
				history.size = nextId;
				nextId = history.data[nextId];
			}
			if (nextId == Integer.MIN_VALUE) {
				break;
			}
			if (!PanelBase.isAvailable(this, nextId)) {
				continue;
			}
			panel = PanelBase.getPanel(nextId, this, true);
			fromView(panel).showPane(panel, true);
			return true;
		}

		// Once the stack is exhausted, the fallback is the browser in split view, else pane 0 if
		// available, else pane 1. If the popped pane already is that fallback, its id is pushed
		// back and false is returned.
		path = "/";
		if (usingRootPanes) {
			if (lastId == 1) {
				history.push(lastId);
				return false;
			}
			String currentPath = PlaybackSession.currentPath;
			if (currentPath != null) {
				path = currentPath;
			}
			browser = (ReaderPage) PanelBase.getPanel(1, this, false);
			browser.openNode(browser.buildNodes(path, new File(path).isDirectory()));
			browser.refresh();
			return true;
		} else if (PanelBase.isAvailable(this, 0)) {
			if (lastId == 0) {
				history.push(lastId);
				return false;
			}
			panel = PanelBase.getPanel(0, this, true);
			fromView(panel).showPane(panel, true);
			return true;
		} else {
			if (lastId == 1) {
				history.push(lastId);
				return false;
			}
			PanelBase[] panes = this.panes;
			// An existing pane 1 is reused as is; otherwise the browser is reopened at the current
			// path or at /.
			if (panes[1] != null) {
				panel = PanelBase.getPanel(1, this, true);
				fromView(panel).showPane(panel, true);
				return true;
			}
			String currentPath = PlaybackSession.currentPath;
			if (currentPath != null) {
				path = currentPath;
			}
			browser = (ReaderPage) PanelBase.getPanel(1, this, false);
			browser.openNode(browser.buildNodes(path, new File(path).isDirectory()));
			browser.refresh();
			return true;

		}
	}

	public final void updateLayout() {
		A activity;
		int mode;
		boolean available;
		ManagedDialog dialog;
		PlaybackBar list;
		int paneId;
		String currentPath;

		activity = (A) this.getContext();
		dialog = activity.pendingAction;
		// Dialogs 3, 7, 13 and 14 are dismissed once no book is current, and any error from
		// dismiss is ignored.
		if (dialog != null) {
			int id = dialog.dialogId;
			boolean dialogKeepsSession = (id != 3 && id != 7 && id != 13 && id != 14)
					|| PlaybackSession.currentBook != null;
			if (!dialogKeepsSession) {
				try {
					dialog.dismiss();
				} catch (Exception ignored) {
				}
			}
		}
		// Split view follows the availability of pane 0. Mode 2 drops to 1 and sends event 8 to
		// the detached bar; mode 1 rises to 2, sends event 7 and reattaches it.
		mode = this.mode;
		available = PanelBase.isAvailable(this, 0);
		if (mode == 2) {
			if (!available) {
				list = this.sidePane;
				this.removeView(list);
				list.bindValue(8, null);
				this.mode = 1;
			}
		} else if (mode == 1 && available) {
			list = this.sidePane;
			list.bindValue(7, null);
			if (list.getParent() == null) {
				this.addFullSizeView(list);
			}
			this.mode = 2;
		}
		PanelBase pane = this.currentPane;
		// A current pane that is still available stays; otherwise the stack is popped to the first
		// available id.
		if (pane != null && PanelBase.isAvailable(this, pane.getId())) {
			return;
		}
		do {
			int size = history.size;
			if (size != 0) {
				size -= 1;
				history.size = size;
				paneId = history.data[size];
			} else {
				paneId = Integer.MIN_VALUE;
			}
			if (paneId == Integer.MIN_VALUE) {
				break;
			}
		} while (!PanelBase.isAvailable(this, paneId));
		if (paneId != Integer.MIN_VALUE) {
			PanelBase panel = PanelBase.getPanel(paneId, this, true);
			fromView(panel).showPane(panel, true);
			return;
		}
		// If the stack is empty and pane 0 is available, single-pane mode shows it and split view
		// calls ActionIcon.scrollToCurrentItem. Without pane 0, the browser opens at the current
		// path or /.
		boolean singlePane = this.mode == 0;
		if (available) {
			if (singlePane) {
				PanelBase.show(this, 0);
			} else {
				ActionIcon.scrollToCurrentItem(this);
			}
			return;
		}
		currentPath = PlaybackSession.currentPath;
		if (currentPath == null) {
			currentPath = "/";
		}
		ReaderPage browser = (ReaderPage) PanelBase.getPanel(1, this, false);
		browser.openNode(browser.buildNodes(currentPath, new File(currentPath).isDirectory()));
		browser.refresh();
	}
}
