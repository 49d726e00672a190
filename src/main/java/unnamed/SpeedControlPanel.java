/*
 * Panel for playback speed: a slider, minus and plus buttons around a centred speed label, four
 * preset buttons and a checkbox for stored flag 2. The slider, the steppers and the presets all
 * call PlaybackSession.current.setSpeed and keep the slider in step. Presets come from
 * MenuOption.values[28..31]. Event 32 moves the current speed to the front of that range and saves
 * it. measureChildren sizes the children, and layoutChildren stacks them top to bottom with 8 dp
 * gaps.
 */
package unnamed;

import android.view.View;

import mdmt.sabp.R;

public final class SpeedControlPanel extends ScalableView {
   public final ActionButton decrementButton;
   public final ActionButton incrementButton;
   public final CheckBoxRow enableCheckBox;

   public final SeekBarView speedSlider;

   public final ActionButton titleLabel;
   public final ActionButton[] presetButtons;

   @Override
   public final void onActiveChanged(final boolean active) {
      // The checkbox stores flag 2 and then broadcasts event 5.
      FlagOption.setFlagAndSave(2, active);
      DualPaneLayout.broadcastEvent(5, null);
   }

   @Override
   public final String getLabel(final SeekBarView seekBar, final int value) {
      // The shared small builder is reset by toStringAndReset, so it is left empty for its next
      // user.
      final TextBuilder tb = TextBuilder.smallBuilder;
      tb.appendSpeed(value);
      return tb.toStringAndReset();
   }

   @Override
   public final void bindItem(final SeekBarView seekBar, final int newValue) {
      PlaybackSession.current.setSpeed(newValue);
   }

   @Override
   public final void layoutChildren(final int width, final int height) {
      // Padding is 8 dp in pixels, e.g. 16 px at density 2.0.
      final int densityPadding = (int) (TouchableGroup.density * 8.0f);

      final SeekBarView speedSlider = this.speedSlider;
      final int speedSliderBottom = speedSlider.getMeasuredHeight() + densityPadding;
      speedSlider.layout(densityPadding, densityPadding, speedSlider.getMeasuredWidth() + densityPadding, speedSliderBottom);

      final ActionButton decrementButton = this.decrementButton;
      final int decrementButtonSize = decrementButton.getMeasuredHeight();
      // The button row starts one padding below the slider; minus and plus are squares whose side
      // is the minus button's measured height.
      final int buttonSpace = speedSliderBottom + densityPadding;
      final int decrementButtonBottom = buttonSpace + decrementButtonSize;
      decrementButton.layout(densityPadding, buttonSpace, densityPadding + decrementButtonSize, decrementButtonBottom);

      final ActionButton titleLabel = this.titleLabel;
      final int titleWidth = titleLabel.getMeasuredWidth();
      // Centred horizontally: width 1080 and label width 200 give a left edge of 540 - 100 = 440.
      final int titleLeft = (width >>> 1) - (titleWidth >>> 1);

      final int titleHeight = titleLabel.getMeasuredHeight();
      // Shift binds looser than minus, so this is (buttonSize - titleHeight) / 2 plus the row top,
      // centring the label in the button row; e.g. 140 and 100 put it 20 px below the row top.
      final int titleTop = (decrementButtonSize - titleHeight >>> 1) + buttonSpace;
      final int titleRight = titleWidth + titleLeft;
      titleLabel.layout(titleLeft, titleTop, titleRight, titleHeight + titleTop);

      final ActionButton incrementButton = this.incrementButton;
      final int incrementRight = width - densityPadding;
      // Plus mirrors minus at the right edge: same row, same size.
      incrementButton.layout(width - decrementButtonSize - densityPadding, buttonSpace, incrementRight, decrementButtonBottom);

      final ActionButton[] presetButtons = this.presetButtons;
      int presetWidthSum = 0;
      for(int index = 0; index < 4; ++index) {
         presetWidthSum += presetButtons[index].getMeasuredWidth();
      }

      // Four presets leave three equal gaps across the content width; e.g. width 1080, padding 16
      // and four 160 px buttons give (1064 - 16 - 640) / 3 = 136.
      final int horizontalStep = (incrementRight - densityPadding - presetWidthSum) / 3;
      final int presetTop = incrementButton.getBottom() + densityPadding;
      int presetLeft = densityPadding;
      for(int index = 0; index < 4; ++index) {
         final ActionButton button = presetButtons[index];
         TouchableGroup.layoutAt(button, presetLeft, presetTop);
         presetLeft = button.getRight() + horizontalStep;
      }

      // The checkbox sits one padding below the preset row, at the left inset.
      TouchableGroup.layoutAt(this.enableCheckBox, densityPadding, presetButtons[0].getBottom() + densityPadding);
   }

   @Override
   public final void measureChildren(final int width, final int height, final int widthSpec, final int heightSpec) {
      final int densityPadding = (int) (TouchableGroup.density * 8.0f);

      // The content width excludes padding on both sides; the slider and the checkbox are measured
      // to exactly this width.
      final int contentWidth = width - (densityPadding + densityPadding);
      final int measuredWidth = contentWidth | View.MeasureSpec.EXACTLY;

      final SeekBarView speedSlider = this.speedSlider;
      // A height spec of 0 is UNSPECIFIED with size 0, so the child picks its own height.
      speedSlider.measure(measuredWidth, 0);

      final int totalHeight = speedSlider.getMeasuredHeight() + densityPadding;

      // Minus and plus are exact toPixels(70) squares; layout reuses this size for the row height.
      final int buttonSize = TouchableGroup.toPixels(70);
      final int buttonSpec = buttonSize | View.MeasureSpec.EXACTLY;
      this.decrementButton.measure(buttonSpec, buttonSpec);

      this.incrementButton.measure(buttonSpec, buttonSpec);

      final int labelSpec = TouchableGroup.toPixels(50) | View.MeasureSpec.EXACTLY;
      // The label gets an unspecified width and an exact toPixels(50) height.
      this.titleLabel.measure(0, labelSpec);

      final View checkbox = this.enableCheckBox;
      checkbox.measure(measuredWidth, 0);

      // Running height: slider plus padding, the button row, then checkbox plus padding.
      final int afterButtonHeight = checkbox.getMeasuredHeight() + densityPadding + (totalHeight + buttonSize);

      final ActionButton[] presetButtons = this.presetButtons;
      // Presets are 80 dp squares, shrunk to a quarter of the content width when that is smaller,
      // so the four always fit; e.g. content 600 px at density 3 gives min(240, 150) = 150.
      final int presetWidth = Math.min((int) (TouchableGroup.density * 80.0f), contentWidth / 4);
      final int presetSpec = presetWidth | View.MeasureSpec.EXACTLY;
      for(int index = 0; index < 4; ++index) {
         presetButtons[index].measure(presetSpec, presetSpec);
      }

      // Adds the preset row and three paddings. Layout places the presets above the checkbox, but
      // the total height is the same.
      this.setMeasuredDimension(width, presetButtons[0].getMeasuredHeight() + densityPadding + afterButtonHeight +
          densityPadding + densityPadding);
   }

   public SpeedControlPanel(final View parent) {
      super(parent);

      this.decrementButton = new ActionButton(this, "\u2212", 30.0f);

      {
         // The label text starts as getLabel for value 0; the seek bar argument is unused there.
         final String speedLabel = this.getLabel(null, 0);
         final ActionButton button = new ActionButton(this, speedLabel, 20.0f);
         this.titleLabel = button;
         button.setId(0);
         final int padding = TouchableGroup.toPixels(16);
         button.setPadding(padding, 0, padding, 0);
      }
      this.incrementButton = new ActionButton(this, "\uff0b", 30.0f);

      final CheckBoxRow enableCheckBox = new CheckBoxRow(this, R.string.d_speed_scale_time);
      this.enableCheckBox = enableCheckBox;
      final boolean isEnabled = FlagOption.isFlagSet(2);
      enableCheckBox.checkBox.setChecked(isEnabled);

      final int initialSpeed = PlaybackSession.currentBook.speed;
      final SeekBarView speedSlider = new SeekBarView(this, -10, 50);
      this.speedSlider = speedSlider;
      speedSlider.setLabelPrefix(R.string.speed);
      speedSlider.updateLabels();
      // The value is set directly, so updateValueLabel is needed to refresh the shown text.
      speedSlider.currentValue = initialSpeed;
      speedSlider.updateValueLabel();
      this.addFullSizeView(speedSlider);

      final ActionButton[] buttons = new ActionButton[4];
      final TextBuilder tb = TextBuilder.smallBuilder;
      final int[] menuOptionValues = MenuOption.values;

      for(int index = 0; index < 4; ++index) {
         // Presets live in MenuOption.values[28..31]; each button's id is its speed, which event
         // 30 applies on click.
         final int speedValue = menuOptionValues[index + 28];
         tb.appendSpeed(speedValue);
         final String presetLabel = tb.toStringAndReset();
         final ActionButton button = new ActionButton(this, presetLabel, 16.0f);
         button.setId(speedValue);
         buttons[index] = button;
      }
      this.presetButtons = buttons;
   }

   @Override
   public final void bindValue(final int eventType, final Object eventData) {
      // Events 17 and 22 break out of the switch to resync the slider with the current book's
      // speed; every other event type returns early.
      final int currentSpeed;
      final SeekBarView seekBar = this.speedSlider;
      currentSpeed = seekBar.currentValue;
      switch(eventType) {
      default:
         return;
      case 17:
      case 22:
         break;
      case 30: {
         int newSpeed;
         // Plus and minus step the slider value by 1; any other source is a preset button whose id
         // is its speed, e.g. id 15 sets speed 15.
         if(eventData == this.incrementButton) {
            newSpeed = currentSpeed + 1;
         }
         else if(eventData == this.decrementButton) {
            newSpeed = currentSpeed - 1;
         }
         else {
            newSpeed = ((View) eventData).getId();
         }

         PlaybackSession.current.setSpeed(newSpeed);
         // The session gets the new speed first, then the slider is moved to match.
         seekBar.setValue(newSpeed, false);
         return;
      }

      case 32: {
         // Speed 0 is never recorded among the presets.
         if(currentSpeed == 0) {
            return;
         }

         final int[] menuOptionValues = MenuOption.values;
         // position of the current speed among the presets, last one if missing
         int optionPosition = 3;
         for(int index = 28; index <= 31; ++index) {
            if(menuOptionValues[index] == currentSpeed) {
               optionPosition = index - 28;
               break;
            }
         }

         // move the current speed to the front of the presets
         if(optionPosition != 0) {
            // Shifts the presets before the found slot right by one; e.g. [a, b, c, d] with the
            // current speed equal to c (position 2) becomes [c, a, b, d]. A speed not found drops
            // d instead.
            System.arraycopy(menuOptionValues, 28, menuOptionValues, 29, optionPosition);
            menuOptionValues[28] = currentSpeed;
            // The presets are saved only when their order actually changed.
            DatabaseSaver.requestSave(false);
         }
         return;
      }
      }

      // Resync path for events 17 and 22: shows the current book's stored speed.
      seekBar.setValue(PlaybackSession.currentBook.speed, false);
   }
}
