/*
 * Edits the start or stop time of the auto timer as minutes since midnight, using hour and minute
 * bars under a time-of-day title. canAttach reads the boolean under key "0" to pick slot 14
 * (start) or 15 (stop), loads it into the bars, and sets the title and buttons. bindItem keeps the
 * title in step as the bars move. Every setVisible call, whether showing or hiding, writes the
 * bars back to the chosen slot, refreshes the timers and requests a save.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;

import mdmt.sabp.R;

public final class TimerTimePage extends ScalableView
{
  /**
   * True selects slot 14 and the "starts at" title; false selects slot 15 and the "stops at"
   * title.
   */
  public boolean autoMode;
  public ScrollTextView titleLabel;
  public SeekBarView hourPicker;
  public SeekBarView minutePicker;

  public TimerTimePage(View contentView) {
    super(contentView);
    this.titleLabel = new ScrollTextView(this, 40.0f, -1);
    addFullSizeView(titleLabel);
    SeekBarView hourPicker = new SeekBarView(this, 0, 23);
    this.hourPicker = hourPicker;
    hourPicker.progress = Integer.MIN_VALUE;
    hourPicker.setLabelPrefix(R.string.hours);
    hourPicker.updateLabels();
    addFullSizeView(hourPicker);
    SeekBarView minutePicker = new SeekBarView(this, 0, 59);
    this.minutePicker = minutePicker;
    minutePicker.progress = Integer.MIN_VALUE;
    minutePicker.setLabelPrefix(R.string.minutes);
    minutePicker.updateLabels();
    addFullSizeView(minutePicker);
    baseWidth = 8.0f;
    baseHeight = 8.0f;
  }

  public final void layoutPickers(int widthMeasureSpec, boolean measure)
  {
    ScrollTextView titleLabel = this.titleLabel;
    SeekBarView hourPicker = this.hourPicker;
    SeekBarView minutePicker = this.minutePicker;
    int gap = (int) (TouchableGroup.density * 8.0f);
    // The measuring pass sizes the title freely and both bars at exactly the given width. The
    // height is title plus both bars plus three 8 dp gaps; for example, 60 + 90 + 90 + 48 = 288 at
    // density 2.
    if (measure) {
      int titleSpec = View.MeasureSpec.UNSPECIFIED;
      titleLabel.measure(titleSpec, titleSpec);
      hourPicker.measure(View.MeasureSpec.EXACTLY | widthMeasureSpec, titleSpec);
      minutePicker.measure(View.MeasureSpec.EXACTLY | widthMeasureSpec, titleSpec);
      setMeasuredDimension(widthMeasureSpec, (titleLabel.getMeasuredHeight() + hourPicker.getMeasuredHeight() + minutePicker.getMeasuredHeight() + 3 * gap));
    } else {
      TouchableGroup.layoutHorizontallyCentered(titleLabel, 0, 0, widthMeasureSpec);
      // The layout pass places the hour bar two gaps below the title's bottom and the minute bar
      // one gap below the hour bar.
      TouchableGroup.layoutAt(hourPicker, 0, gap + gap + titleLabel.getBottom());
      TouchableGroup.layoutBelow(minutePicker, hourPicker, gap);
    }
  }

  @Override
  public final void measureChildren(int width, int height, int widthSpec, int heightSpec)
  {
    layoutPickers(width, true);
  }

  @Override
  public final void layoutChildren(int width, int height)
  {
    layoutPickers(width, false);
  }

  @Override
  public final String getLabel(SeekBarView picker, int value) {
    TextBuilder builder = TextBuilder.smallBuilder;
    // The minute bar uses twoDigits, while hours fall through to the figure-space padding.
    if (picker == minutePicker) {
      return builder.twoDigits(value);
    }
    // Pad single digits with a figure space
    if (value < 10) {
      builder.appendChar('\u2007');
    }
    builder.appendInt(value);
    return builder.toStringAndReset();
  }

  @Override
  public final void bindItem(SeekBarView picker, int value) {
    // Both arguments are ignored; the title is rebuilt from both bars whichever one moved.
    TextBuilder.smallBuilder.appendTimeOfDay(hourPicker.currentValue, minutePicker.currentValue, true);
    ScrollTextView.updateText(this.titleLabel);
  }

  @Override
  public final void setVisible(boolean visible) {
    // The visible flag is not checked. For example, 22:15 is stored as 22 * 60 + 15 = 1335.
    int minutes = hourPicker.currentValue * 60 + minutePicker.currentValue;
    MenuOption.values[autoMode ? 14 : 15] = minutes;
    DeviceUtils.refreshTimers();
    DatabaseSaver.requestSave(false);
  }

  @Override
  public final boolean canAttach(ManagedDialog dialog)
  {
    // A missing key reads as false from the Bundle, which selects the stop time.
    boolean autoStart = dialog.pendingArgs.getBoolean("0");
    this.autoMode = autoStart;
    int storedMinutes = MenuOption.values[autoStart ? 14 : 15];
    // Splits the stored minutes back into bar positions; for example, 1335 gives 22 and 15.
    int hours = storedMinutes / 60;
    int minutes = storedMinutes % 60;
    hourPicker.setValue(hours, true);
    minutePicker.setValue(minutes, true);
    TextBuilder.smallBuilder.appendTimeOfDay(this.hourPicker.currentValue, this.minutePicker.currentValue, true);
    ScrollTextView.updateText(this.titleLabel);
    dialog.setTitle(autoStart ? R.string.dp_auto_timer_starts_at : R.string.dp_auto_timer_stops_at);
    dialog.setButtonWithText(DialogInterface.BUTTON_POSITIVE, R.string.apply, dialog);
    dialog.setNegativeButtonText(R.string.cancel);
    // Always attaches, unlike SelectablePage.canAttach, which can refuse.
    return true;
  }
}
