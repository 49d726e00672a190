/*
 * Edits a selectable option in one of two modes, fixed by kind. Kind 1 shows a time-of-day title
 * above hour (0–23) and minute (0–59) bars and stores hours times 60 plus minutes. Kind 0 shows
 * one bar from -100 to 99 with minus and plus buttons. Its end positions stand for Short.MIN_VALUE
 * and Short.MAX_VALUE, and non-negative positions are shifted up by one. onItemSelected loads the
 * slot into the pickers, bindItem tracks the movement, and onShown writes the result back.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import mdmt.sabp.A;
import mdmt.sabp.R;

public final class TimePickerPage extends SelectablePage
{
  public final int kind;
  public SeekBarView mainPicker;
  public TextView leftView;
  public View rightView;

  public TimePickerPage(View contentView, int kind)
  {
    super(contentView);
    this.kind = kind;

    if (kind == 1) {
      ScrollTextView title = new ScrollTextView(this, 40.0f, -1);
      this.leftView = title;
      addFullSizeView(title);
      SeekBarView hourPicker = new SeekBarView(this, 0, 23);
      this.mainPicker = hourPicker;
      hourPicker.progress = Integer.MIN_VALUE;
      hourPicker.setLabelPrefix(R.string.hours);
      hourPicker.updateLabels();
      addFullSizeView(hourPicker);
      SeekBarView minutePicker = new SeekBarView(this, 0, 59);
      this.rightView = minutePicker;
      minutePicker.progress = Integer.MIN_VALUE;
      minutePicker.setLabelPrefix(R.string.minutes);
      minutePicker.updateLabels();
      addFullSizeView(minutePicker);
      baseWidth = 8.0f;
      baseHeight = 8.0f;
      return;
    }

    SeekBarView picker = new SeekBarView(this, -100, 99);
    this.mainPicker = picker;
    picker.progress = Integer.MIN_VALUE;
    addFullSizeView(picker);

    TextView leftView = new ActionButton(this, "\u2212", 28.0f);
    this.leftView = leftView;
    TextView rightView = new ActionButton(this, "\uff0b", 28.0f);
    this.rightView = rightView;
    baseWidth = 16.0f;
    baseHeight = 16.0f;
  }

  public final void layoutPickers(int widthMeasureSpec, boolean setsDimension)
  {
    // Only meaningful in clock mode. With setsDimension it measures, otherwise it lays out: the
    // title is centered at the top, the hour bar sits two 8 dp gaps below it and the minute bar
    // one gap below that.
    ScrollTextView title = (ScrollTextView) this.leftView;
    SeekBarView hourPicker = this.mainPicker;
    SeekBarView minutePicker = (SeekBarView) this.rightView;
    int gap = (int) (TouchableGroup.density * 8.0f);

    if (setsDimension) {
      title.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
      hourPicker.measure(View.MeasureSpec.EXACTLY | widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
      minutePicker.measure(View.MeasureSpec.EXACTLY | widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
      // For example, at density 2 with a 60 px title and 90 px bars, the height is 60 + 90 + 90 +
      // 48 = 288.
      setMeasuredDimension(widthMeasureSpec, title.getMeasuredHeight() + hourPicker.getMeasuredHeight() + minutePicker.getMeasuredHeight() + 3 * gap);
    } else {
      TouchableGroup.layoutHorizontallyCentered(title, 0, 0, widthMeasureSpec);
      TouchableGroup.layoutAt(hourPicker, 0, gap + gap + title.getBottom());
      TouchableGroup.layoutBelow(minutePicker, hourPicker, gap);
    }
  }

  @Override
  public final void measureChildren(int widthMeasureSpec, int heightMeasureSpec, int widthSpec, int heightSpec)
  {
    if (kind != 0) {
      layoutPickers(widthMeasureSpec, true);
      return;
    }

    SeekBarView picker = mainPicker;
    picker.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);

    // Kind 0 height is the bar plus a 16 dp gap and a 64 dp button row.
    int buttonSize = TouchableGroup.toPixels(64);
    int buttonFlags = View.MeasureSpec.EXACTLY | buttonSize;
    leftView.measure(buttonFlags, buttonFlags);
    rightView.measure(buttonFlags, buttonFlags);

    int pickerHeight = picker.getMeasuredHeight();
    setMeasuredDimension(widthMeasureSpec, pickerHeight + buttonSize + TouchableGroup.toPixels(16));
  }

  @Override
  public final void layoutChildren(int widthMeasureSpec, int heightMeasureSpec)
  {
    if (kind != 0) {
      layoutPickers(widthMeasureSpec, false);
      return;
    }

    TextView leftAction = this.leftView;
    SeekBarView picker = this.mainPicker;
    View rightAction = this.rightView;
    int pickerHeight = picker.getMeasuredHeight();
    picker.layout(0, 0, widthMeasureSpec, pickerHeight);

    int y = pickerHeight + TouchableGroup.toPixels(16);
    int buttonSide = TouchableGroup.toPixels(64);
    // The minus and plus buttons sit at the left and right edges, one 16 dp gap below the bar.
    leftAction.layout(0, y, buttonSide, y + buttonSide);
    rightAction.layout(widthMeasureSpec - buttonSide, y, widthMeasureSpec, y + buttonSide);
  }

  @Override
  public final void bindItem(SeekBarView picker, int value)
  {
    if (kind != 0) {
      // In clock mode both arguments are ignored, and the title is rebuilt from the two bars'
      // current values.
      TextBuilder.smallBuilder.appendTimeOfDay(mainPicker.currentValue, ((SeekBarView) rightView).currentValue, true);
      ScrollTextView.updateText((ScrollTextView) leftView);
      return;
    }

    int mapped;

    // The position is mapped to a slot value: -100 to Short.MIN_VALUE, 99 to Short.MAX_VALUE, 0 to
    // 1, 98 to 99, and -5 stays -5. It is kept in pageIndex until onShown stores it.
    if (value == -100) {
      mapped = Short.MIN_VALUE;
    } else if (value == 99) {
      mapped = Short.MAX_VALUE;
    } else if (value >= 0) {
      mapped = value + 1;
    } else {
      mapped = value;
    }

    this.pageIndex = mapped;
    // Each button is disabled at the end it moves toward.
    leftView.setEnabled(value != -100);
    rightView.setEnabled(value != 99);
  }

  @Override
  public final void bindValue(int event, Object source)
  {
    if (kind == 0 && event == 30) {
      SeekBarView picker = mainPicker;
      // The minus button steps the bar down; any other source steps it up.
      picker.setValue(picker.currentValue + (source == leftView ? -1 : 1), true);
    }
  }

  @Override
  public final String getLabel(SeekBarView picker, int value)
  {
    if (kind != 0) {
      TextBuilder builder = TextBuilder.smallBuilder;
      // The minute bar is labelled through twoDigits; the hour bar falls through to the padded
      // number below.
      if (picker == (SeekBarView) rightView) {
        return builder.twoDigits(value);
      }
      // Pad single digits with a figure space
      if (value < 10) {
        builder.appendChar('\u2007');
      }
      builder.appendInt(value);
      return builder.toStringAndReset();
    }

    TextBuilder builder = TextBuilder.smallBuilder;
    // Uses the same mapping as bindItem, so bar position 0 is labelled as the slot value 1.
    return builder.formatCommand(
      value == -100 ? Short.MIN_VALUE : (value == 99 ? Short.MAX_VALUE : (value >= 0 ? value + 1 : value)),
      true
    );
  }

  @Override
  public final void onItemSelected(MenuOption item)
  {
    int value;

    if (kind != 0) {
      // The slot holds minutes since midnight; for example, 450 gives hour 7 and minute 30.
      value = MenuOption.values[item.slotIndex];
      int hour0To23 = value / 60;
      int minute0To59 = value % 60;
      mainPicker.setValue(hour0To23, true);
      ((SeekBarView) rightView).setValue(minute0To59, true);
      TextBuilder.smallBuilder.appendTimeOfDay(mainPicker.currentValue, ((SeekBarView) rightView).currentValue, true);
      ScrollTextView.updateText((ScrollTextView) leftView);
      return;
    }

    // Inverts the bindItem mapping: the two extremes go back to -100 and 99, and both -32767 and
    // -32766 go to -10. Positive values drop by one, so 1 becomes 0; zero and other negatives are
    // kept as they are.
    switch (MenuOption.values[item.slotIndex]) {
      case Short.MIN_VALUE:
        value = -100;
        break;
      case Short.MAX_VALUE:
        value = 99;
        break;
      case -32767:
        // fall through
      case -32766:
        value = -10;
        break;
      default:
        value = MenuOption.values[item.slotIndex];
        if (value > 0) {
          value--;
        }
    }

    SeekBarView picker = mainPicker;
    // currentValue is set directly with the label refreshed by hand, then bindItem syncs pageIndex
    // and the button states to the new position.
    picker.updateLabels();
    picker.currentValue = value;
    picker.updateValueLabel();
    bindItem(null, value);
  }

  @Override
  public final void onShown()
  {
    if (kind != 0) {
      int value = mainPicker.currentValue * 60 + ((SeekBarView) rightView).currentValue;
      MenuOption selectedItem = this.selectedItem;
      selectedItem.setSlotValue(value);
      int slotIndex = selectedItem.slotIndex;
      // Slots 8 and 9 also update night mode, which requires the page's context to be an A.
      if (slotIndex == 8 || slotIndex == 9) {
        A.updateNightMode((A) getContext(), true);
      }

      return;
    }

    MenuOption selectedItem = this.selectedItem;
    selectedItem.setSlotValue(pageIndex);
    int slotIndex = selectedItem.slotIndex;
    // Slots 0–3 broadcast event 28 with the option, slots 4–7 and 25–27 refresh playback, and
    // other slots are only stored.
    if (slotIndex >= 0 && slotIndex <= 3) {
      DualPaneLayout.broadcastEvent(28, selectedItem);
    } else if ((slotIndex >= 4 && slotIndex <= 7) || (slotIndex >= 25 && slotIndex <= 27)) {
      PlaybackController.refresh();
    }
  }
}
