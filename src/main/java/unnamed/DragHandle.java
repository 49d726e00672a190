/*
 * A square touch target that fills its TrackView parent, draws a centred icon and opens a
 * DividedList popup on the host. The pressed look is bit 0x10 of the anchor's state: touch events
 * set or clear it, and onDraw outlines the icon while it is set. Releasing the touch or an
 * accessibility click calls showPopup. The delayed message sent on touch-down carries the host's
 * clickCount, which every other touch branch increments.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import mdmt.sabp.R;

public final class DragHandle extends View {
  public TrackView anchor;

  public DragHandle(TrackView parent) {
    super(parent.getContext());
    parent.addFullSizeView(this);
    this.anchor = parent;
    if (AppRuntime.accessibilityEnabled) {
      setFocusable(true);
      setClickable(true);
    }
  }

  /**
   * Any popup already open on the host is dismissed first. The new popup is a 44 dp box against
   * the host's right edge, centred vertically. For example, at density 2 on a 100 px tall host,
   * size is 88, top is 6 and bottom is -6.
   */
  public final void showPopup() {
    TrackView host = (TrackView) getParent();
    DividedList existing = host.popupGroup;
    if (existing != null) existing.dialogContainer.dismissPopup();
    float d = TouchableGroup.density;
    int size = (int) (44.0f * d);
    int hostWidth = host.getWidth();
    int hostHeight = host.getHeight();
    int left = hostWidth - size;
    int top = (hostHeight - size) >>> 1;
    int bottom = -top;
    View scrollHost = (View) host.getParent();
    DividedList popup = new DividedList(host, host, left, top, bottom, scrollHost);
    host.popupGroup = popup;
    popup.itemListener = host;
    host.onPopupAttached(popup);
    popup.attachToScroll();
  }

  @Override
  public final boolean dispatchTouchEvent(MotionEvent event) {
    int action = event.getAction();
    TrackView host = this.anchor;
    // Moving out of the view clears the pressed bit, as a cancel does.
    if (action == MotionEvent.ACTION_MOVE) {
      if (!TouchableGroup.hitTest(this, event)) {
        host.state = host.state & ~0x10;
        invalidate();
        host.clickCount++;
      }
    } else if (action == MotionEvent.ACTION_DOWN) {
      // The pressed state is not stored on touch-down. It travels in the 80 ms delayed message
      // together with the current clickCount.
      int newState = host.state | 0x10;
      MainMessageHandler.instance.sendDelayed(10, newState, host.clickCount, host, 80);
    } else if (action == MotionEvent.ACTION_CANCEL) {
      host.state = host.state & ~0x10;
      invalidate();
      host.clickCount++;
    } else if (action == MotionEvent.ACTION_UP) {
      host.state = host.state | 0x10;
      showPopup();
      invalidate();
      host.clickCount++;
    }
    return true;
  }

  @Override
  public final void onDraw(Canvas canvas) {
    float w = getWidth();
    float h = getHeight();
    Bitmap bmp = Palette.iconBitmap;
    float bw = bmp.getWidth();
    float left = (int) ((w - bw) * 0.5f);
    float top = (int) ((h - bw) * 0.5f);
    canvas.drawBitmap(bmp, left, top, null);
    // The outline is the icon rectangle grown by 3 dp on each side, since a negative inset expands
    // it. It uses 2 dp corners and a 1.5 dp stroke.
    if (DeviceUtils.hasFlag(this.anchor.state, 16)) {
      RectF rect = Palette.rect;
      rect.set(left, top, left + bw, top + bw);
      float d = TouchableGroup.density;
      float inset = -3.0f * d;
      rect.inset(inset, inset);
      float r = 2.0f * d;
      canvas.drawRoundRect(rect, r, r, Palette.strokePaintFixed(d * 1.5f, 0));
    }
  }

  @Override
  public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    // Reads as the menu string, a space and the anchor's label.
    TextBuilder tb = TextBuilder.smallBuilder;
    tb.appendResource(R.string.menu);
    tb.appendChar(' ');
    tb.appendString(this.anchor.getLabel().toString());
    String desc = tb.toStringAndReset();
    info.setContentDescription(desc);
  }

  @Override
  public final boolean performAccessibilityAction(int action, Bundle args) {
    if (action == AccessibilityNodeInfo.ACTION_CLICK) {
      showPopup();
      return true;
    }
    return super.performAccessibilityAction(action, args);
  }
}
