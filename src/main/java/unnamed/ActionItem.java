/*
 * Shows one scaled text label as a list row that fills the row, sets the row's height and is
 * centered vertically. When the row's value changes, it finds the SelectablePage two levels above
 * and stores a value chosen by the row's mark into that page's selected option. It then dismisses
 * the page's adapter.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

public final class ActionItem extends TrackView
{
  public static final int DEFAULT_ID = 0;

  public ScrollTextView label;

  public ActionItem(View contentView)
  {
    super(contentView);
    ScrollTextView label = new ScrollTextView(this, 18.0f, 0);
    this.label = label;
    addFullSizeView(label);
  }

  @Override
  public final void onValueChanged(Object value)
  {
    // The row must sit exactly two parents below a SelectablePage, or this cast fails.
    SelectablePage parentPage = (SelectablePage) getParent().getParent();
    MenuOption acceptingSlot = parentPage.selectedItem;
    int slotValue;

    // The item's mark selects the special value stored in the slot
    switch (mark) {
      case 0:
        slotValue = -32766;
        break;

      case 1:
        slotValue = -32767;
        break;

      case 2:
        Bundle args = new Bundle(1);
        args.putInt("0", acceptingSlot.slotIndex);
        // Mark 2 opens dialog -2 with the slot index under key "0" and returns early, so no value
        // is stored and the page is not dismissed.
        ManagedDialog.show(this, -2, null, args);
        return;

      case 3:
        slotValue = Short.MIN_VALUE;
        break;

      case 4:
        slotValue = Short.MAX_VALUE;
        break;

      case 5:
        slotValue = 8181;
        break;

      default:
        slotValue = 0;
        break;
    }

    // Marks 0, 1, 3, 4 and 5 store their special value, and any other mark stores 0, before the
    // page's adapter is dismissed.
    acceptingSlot.setSlotValue(slotValue);
    parentPage.adapter.dismiss();
  }

  @Override
  public final int computeSize(int width, int widthSpec)
  {
    View contentView = this.label;
    // The row's height is the label's measured height at the given width spec, with the height
    // left unconstrained.
    contentView.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
    return contentView.getMeasuredHeight();
  }

  @Override
  public final CharSequence getLabel()
  {
    return label.getText();
  }

  @Override
  public final void layoutContent(int left, int top, int right, int bottom)
  {
    TouchableGroup.layoutVerticallyCentered(label, left, top, bottom);
  }

  @Override
  public final void onBind(Object value)
  {
    label.setTextIfChanged((String) value);
  }
}
