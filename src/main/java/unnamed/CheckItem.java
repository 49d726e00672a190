/*
 * Draws one list row as text with an optional check box: kind 0 is plain text, kind 1 an empty box
 * and kind 2 a filled box with a tick. Touches are handled only when bit 2 of touchState is set,
 * which the constructor does for selectable items. A press posts message 8 for the item. Releasing
 * inside the row reports the view id to the parent DividedList's parentContainer and closes its
 * panel. Cancelling or leaving the row removes the message and clears the bit 1 highlight that
 * onDraw paints.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/** A list item that may show a check box in the unchecked or checked state. */
public final class CheckItem extends ScrollTextView {

  public int touchState;
  public int kind;

  public CheckItem(int kind, View parentView, boolean isSelectable) {
    super(parentView, 18f, isSelectable ? 0 : 3);
    if (kind == 0) {
      int hPad = TouchableGroup.toPixels(16);
      int vPad = TouchableGroup.toPixels(12);
      setPadding(hPad, vPad, hPad, vPad);
    } else {
      float density = TouchableGroup.density;
      int vPad = (int) (12f * density);
      // The 44dp start padding leaves room for the box that onDraw places from 16dp to 38dp, plus
      // a 6dp gap before the text.
      int startPadding = (int) (44f * density);
      int endPadding = (int) (density * 16f);
      setPadding(
          startPadding,
          vPad,
          endPadding,
          vPad);
    }
    if (isSelectable) {
      touchState = 2;
    }
    this.kind = kind;
  }
  
  @Override public final boolean dispatchTouchEvent(MotionEvent ev) {
    // Rows without bit 2 still consume every event, so touches never fall through to views
    // underneath.
    if (!DeviceUtils.hasFlag(touchState, 2)) return true;
    int action = ev.getAction();
    if (action == MotionEvent.ACTION_DOWN) {
      MainMessageHandler.instance.sendDelayed(8, 0, 0, this, 80);
    } else {
      int x = (int) ev.getX();
      int y = (int) ev.getY();
      boolean isEventTerminal = false;
      // Event coordinates are view-local, so the row spans 0 to width and 0 to height; a move that
      // stays inside keeps the posted message pending.
      if (x >= 0 && y >= 0 && x < getWidth() && y < getHeight()) {
        if (action == MotionEvent.ACTION_UP) {
          // The release happened over the item, so report the selection and close the panel.
          DividedList page = (DividedList) getParent();
          // The cast requires the row to sit directly inside a DividedList, as addTextItem and
          // addStringItem arrange.
          page.parentContainer.onSelected(getId());
          page.dialogContainer.dismissPopup();
          isEventTerminal = true;
        }
      } else {
        isEventTerminal = true;
      }
      // A release inside, a drift outside or a cancel all end the gesture, so the pending message
      // is removed and any highlight is dropped.
      if (action == MotionEvent.ACTION_CANCEL || isEventTerminal) {
        MainMessageHandler.instance.removeMessages(8, this);
        if (DeviceUtils.hasFlag(touchState, 1)) {
          touchState &= ~1;
          invalidate();
        }
      }
    }
    return true;
  }
  
  @Override public final void onDraw(Canvas canvas) {
    if (DeviceUtils.hasFlag(touchState, 1)) {
      RectF rect = Palette.viewBounds(this);
      canvas.drawRect(
          rect,
          Palette.colorFillPaint(2));
    }
    if (kind != 0) {
      float density = TouchableGroup.density;
      float left = 16f * density;
      float side = density * 22f + left;
      boolean isChecked = kind == 2;
      
      float height = getHeight();
      float vSize = 22f * density;
      // With left 16dp and side 38dp, leftv is (38 - 16 - 22) * 0.5 + 16 = 16dp, so the box fills
      // the 22dp column; for a 48dp row, topv is 13dp.
      float leftv = (side - left - vSize) * 0.5f + left;
      float topv = (height - vSize) * 0.5f;
      RectF checkArea = Palette.rect;
      checkArea.set(leftv, topv, leftv + vSize, topv + vSize);
      // Keep the border inside the box.
      checkArea.inset(density, density);
      // At density 2 the box is 44px, giving a 2.2px corner radius.
      float cornerRadius = 0.05f * vSize;
      if (isChecked) {
        canvas.drawRoundRect(
            checkArea,
            cornerRadius,
            cornerRadius,
            Palette.colorFillPaint(16));

        Path p = Palette.path;
        p.rewind();
        // The tick is a two-segment line through fractions of the box before inset: (0.2, 0.5),
        // then (0.4, 0.7), then (0.8, 0.25).
        p.moveTo(0.2f * vSize + leftv, 0.5f * vSize + topv);
        p.lineTo(0.4f * vSize + leftv, 0.7f * vSize + topv);
        p.lineTo(0.8f * vSize + leftv, 0.25f * vSize + topv);
        canvas.drawPath(
            p, Palette.strokePaintScaled(2, 6));
      } else {
        canvas.drawRoundRect(
            checkArea,
            cornerRadius,
            cornerRadius,
            Palette.strokePaintFixed(density, 3));
      }
    }
    // The text is drawn last, so it sits above the highlight and the box.
    super.onDraw(canvas);
  }
}
