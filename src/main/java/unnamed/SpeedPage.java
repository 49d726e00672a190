/*
 * Speed page: a seek bar from -10 to 50, seeded from option slot 16, sits above a minus button, a
 * centered value label and a plus button. Presses arriving as event 30 step the bar by one or set
 * it to the pressing view's id. When the page is shown, the bar's value is written to the selected
 * option's slot.
 */
package unnamed;

import android.view.View;

import mdmt.sabp.R;

public final class SpeedPage extends SelectablePage
{
  public final ActionButton decButton = new ActionButton(this, "\u2212", 30.0f);
  public final ActionButton valueLabel;
  public final ActionButton incButton;
  public final SeekBarView speedPicker;

  public SpeedPage(View contentView)
  {
    super(contentView);
    // The label's first text comes from getLabel with value 0, because the seek bar does not exist
    // yet.
    String speedString = getLabel(null, 0);

    ActionButton label = new ActionButton(this, speedString, 20.0f);
    this.valueLabel = label;
    // When the label itself is the event source, bindValue sets the bar to this id, so pressing
    // the label sets the speed to 0.
    label.setId(0);
    int padding16Dp = TouchableGroup.toPixels(16);
    label.setPadding(padding16Dp, 0, padding16Dp, 0);
    ActionButton incButton = new ActionButton(this, "\uff0b", 30.0f);
    this.incButton = incButton;

    int initialSpeed = MenuOption.values[16];
    SeekBarView speedBar = new SeekBarView(this, -10, 50);
    this.speedPicker = speedBar;
    speedBar.setLabelPrefix(R.string.speed);
    speedBar.updateLabels();
    speedBar.currentValue = initialSpeed;
    speedBar.updateValueLabel();
    addFullSizeView(speedBar);
  }

  @Override
  public final void measureChildren(int width, int height, int widthSpec, int heightSpec)
  {
    // An 8 dp margin is used for every gap; at density 2 it is 16 px.
    int padding = (int) (TouchableGroup.density * 8f);
    SeekBarView speedBar = this.speedPicker;
    // The bar gets exactly the width minus a margin on each side; for example, width 720 at
    // density 2 gives 688 px.
    speedBar.measure(width - (padding + padding) | View.MeasureSpec.EXACTLY, View.MeasureSpec.UNSPECIFIED);

    int speedBarHeight = speedBar.getMeasuredHeight();
    int speedBarBottom = speedBarHeight + padding;

    int buttonSize = TouchableGroup.toPixels(70);
    int squareFlags = buttonSize | View.MeasureSpec.EXACTLY;
    decButton.measure(squareFlags, squareFlags);
    incButton.measure(squareFlags, squareFlags);
    valueLabel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.EXACTLY | TouchableGroup.toPixels(50));
    // The total height is margin, bar, margin, a 70 dp button row and a final margin.
    setMeasuredDimension(width, speedBarBottom + buttonSize + padding + padding);
  }

  @Override
  public final void layoutChildren(int width, int height)
  {
    int padding = (int) (TouchableGroup.density * 8.0f);
    View speedBar = this.speedPicker;
    int speedBarBottom = speedBar.getMeasuredHeight() + padding;
    speedBar.layout(padding, padding, speedBar.getMeasuredWidth() + padding, speedBarBottom);

    View decBtn = this.decButton;
    int h = decBtn.getMeasuredHeight();
    int y = speedBarBottom + padding;
    int bottom = y + h;
    decBtn.layout(padding, y, padding + h, bottom);

    View valueLabel = this.valueLabel;
    int valueLabelWidth = valueLabel.getMeasuredWidth();
    // Unsigned shifts halve the widths to center the label horizontally, and the top is offset to
    // center it vertically within the row's button height.
    int centeredLeft = (width >>> 1) - (valueLabelWidth >>> 1);
    int valueLabelHeight = valueLabel.getMeasuredHeight();
    int valueCenteredTop = ((h - valueLabelHeight) >>> 1) + y;
    valueLabel.layout(centeredLeft, valueCenteredTop, valueLabelWidth + centeredLeft, valueLabelHeight + valueCenteredTop);

    // The plus button mirrors the minus button at the right edge, reusing its height as its side
    // length.
    incButton.layout(width - h - padding, y, width - padding, bottom);
  }

  @Override
  public final void bindValue(int event, Object source)
  {
    if (event == 30) {
      SeekBarView speedPicker = this.speedPicker;
      int newValue = speedPicker.currentValue;
      if (source == incButton) {
        newValue++;
      } else if (source == decButton) {
        newValue--;
      } else {
        newValue = ((View) source).getId();
      }

      speedPicker.setValue(newValue, false);
    }
  }

  @Override
  public final String getLabel(SeekBarView picker, int percent) {
    TextBuilder builder = TextBuilder.smallBuilder;
    builder.appendSpeed(percent);
    return builder.toStringAndReset();
  }

  @Override
  public final void onShown()
  {
    // Called from SelectablePage.setVisible(true), so each showing stores the bar's current value
    // into the selected slot.
    selectedItem.setSlotValue(speedPicker.currentValue);
  }
}
