/*
 * Panel that controls playback loudness with two sliders and a button row. The top slider mirrors
 * the music stream volume from AudioManager, and the second sets a preamplification from -20 to 50
 * stored in MenuOption.values[32]. The minus and plus buttons step through both ranges as one
 * sequence via adjustVolume. Child callbacks arrive in bindValue, getLabel and bindItem: bindItem
 * applies a slider change to the system or to the player, and getLabel formats each slider's value
 * text.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import mdmt.sabp.R;

public final class VolumeControlView extends ScalableView {
   /**
    * Unit text appended after preamplification values and after the middle label's initial text.
    */
   public final String label = AppRuntime.resources.getString(R.string.db);
   public final AudioManager audioManager = (AudioManager)AppRuntime.appContext.getSystemService(Context.AUDIO_SERVICE);
   public final SeekBarView volumeSlider;
   public final SeekBarView preampSlider;
   public final ActionButton minusButton;
   public final ActionButton valueLabel;
   public final ActionButton plusButton;

   public VolumeControlView(View view) {
      super(view);
      // The slider spans 0 to the music stream's maximum index.
      SeekBarView slider = new SeekBarView(this, 0, this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
      slider.progress = Integer.MIN_VALUE;
      this.volumeSlider = slider;
      this.volumeSlider.setLabelPrefix(R.string.volume);
      int streamVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      this.volumeSlider.updateLabels();
      this.volumeSlider.currentValue = streamVolume;
      this.volumeSlider.updateValueLabel();
      this.addFullSizeView(this.volumeSlider);
      // Its starting value is the stored option, not zero.
      this.preampSlider = new SeekBarView(this, -20, 50);
      this.preampSlider.setLabelPrefix(R.string.preamplification);
      int preamp = MenuOption.values[32];
      this.preampSlider.updateLabels();
      this.preampSlider.currentValue = preamp;
      this.preampSlider.updateValueLabel();
      this.addFullSizeView(this.preampSlider);
      this.minusButton = new ActionButton(this, "\u2212", 30.0F);
      TextBuilder text = TextBuilder.smallBuilder;
      text.appendChar('0');
      text.appendChar(' ');
      text.appendString(this.label);
      // The middle label starts as 0 followed by a space and the unit text.
      this.valueLabel = new ActionButton(this, text.toStringAndReset(), 20.0F);
      int padding = TouchableGroup.toPixels(16);
      this.valueLabel.setPadding(padding, 0, padding, 0);
      this.plusButton = new ActionButton(this, "\uff0b", 30.0F);
   }

   @Override
   public final void bindValue(int code, Object source) {
      // Code 24 resyncs the slider from the system volume. Code 30 covers the button row, where
      // any source other than minus or plus resets the preamplification to 0.
      if(code == 24) {
         this.volumeSlider.setValue(this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), false);
      } else if(code == 30) {
         if(source == this.minusButton) {
            this.adjustVolume(false);
         } else if(source == this.plusButton) {
            this.adjustVolume(true);
         } else {
            this.preampSlider.setValue(0, true);
         }
      } else if(code == 32) {
         DatabaseSaver.requestSave(false);
      }
   }

   @Override
   public final String getLabel(SeekBarView slider, int value) {
      TextBuilder text = TextBuilder.smallBuilder;
      if(slider == this.volumeSlider) {
         // A figure space pads one-digit volumes so that 7 and 12 take the same width.
         if(value < 10) {
            text.appendChar('\u2007');
         }

         text.appendInt(value);
         return text.toStringAndReset();
      } else {
         // Examples: -12 gives a minus sign and 12; 7 gives +, one figure space and 7; 0 gives no
         // sign and two figure spaces, the second standing in for the sign. Each ends with a space
         // and the unit text.
         if(value < 0) {
            text.appendChar('\u2212');
            value = -value;
         } else if(value != 0) {
            text.appendChar('+');
         }

         // figure spaces keep the labels aligned
         if(Math.abs(value) < 10) {
            text.appendChar('\u2007');
            if(value == 0) {
               text.appendChar('\u2007');
            }
         }

         text.appendInt(value);
         text.appendChar(' ');
         text.appendString(this.label);
         return text.toStringAndReset();
      }
   }

   @Override
   public final void bindItem(SeekBarView slider, int value) {
      if(slider == this.volumeSlider) {
         // Any exception from setStreamVolume is dropped, so a refused change is simply ignored
         // here.
         try {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
         } catch (Exception ignored) {
         }
      } else {
         // A preamplification change is stored in the option array, posted to the audio player
         // with code 10, and broadcast to the panes as event 4.
         MenuOption.values[32] = value;
         AudioPlayer.instance.postWithArg(10, value);
         DualPaneLayout.broadcastEvent(4, null);
      }
   }

   @Override
   public final void layoutChildren(int width, int height) {
      int padding = TouchableGroup.toPixels(16);
      // Laid out with 16 dp margins: the volume slider at the top, the preamplification slider 16
      // dp below it, and the button row 16 dp below that.
      int volumeBottom = this.volumeSlider.getMeasuredHeight() + padding;
      this.volumeSlider.layout(padding, padding, this.volumeSlider.getMeasuredWidth() + padding, volumeBottom);
      int preampTop = volumeBottom + padding;
      int preampRight = this.preampSlider.getMeasuredWidth() + padding;
      int preampBottom = this.preampSlider.getMeasuredHeight() + preampTop;
      this.preampSlider.layout(padding, preampTop, preampRight, preampBottom);
      int buttonSize = this.minusButton.getMeasuredHeight();
      int buttonTop = preampBottom + padding;
      int buttonBottom = buttonTop + buttonSize;
      this.minusButton.layout(padding, buttonTop, padding + buttonSize, buttonBottom);
      int labelWidth = this.valueLabel.getMeasuredWidth();
      // The label is centred horizontally across the whole width and vertically within the button
      // row.
      int labelLeft = (width >>> 1) - (labelWidth >>> 1);
      int labelHeight = this.valueLabel.getMeasuredHeight();
      int labelTop = (buttonSize - labelHeight >>> 1) + buttonTop;
      this.valueLabel.layout(labelLeft, labelTop, labelWidth + labelLeft, labelHeight + labelTop);
      this.plusButton.layout(width - buttonSize - padding, buttonTop, width - padding, buttonBottom);
   }

   @Override
   public final void measureChildren(int widthSpec, int heightSpec, int exactWidthSpec, int exactHeightSpec) {
      int padding = TouchableGroup.toPixels(32);
      // Sliders get an exact width of the spec minus 32 dp, 16 dp on each side.
      int sliderSpec = widthSpec - padding | View.MeasureSpec.EXACTLY;
      this.volumeSlider.measure(sliderSpec, 0);
      this.preampSlider.measure(sliderSpec, 0);
      // The height adds 32 + 16 dp around the volume slider and 24 dp before the 70 dp button row,
      // so the total is both slider heights plus 142 dp.
      int volumeBottom = this.volumeSlider.getMeasuredHeight() + padding + (int)(TouchableGroup.density * 16.0F);
      int preampBottom = this.preampSlider.getMeasuredHeight() + volumeBottom;
      int buttonsTop = TouchableGroup.toPixels(24) + preampBottom;
      int buttonSize = TouchableGroup.toPixels(70);
      int buttonSpec = buttonSize | View.MeasureSpec.EXACTLY;
      this.minusButton.measure(buttonSpec, buttonSpec);
      this.plusButton.measure(buttonSpec, buttonSpec);
      int labelHeightSpec = TouchableGroup.toPixels(50) | View.MeasureSpec.EXACTLY;
      // The label gets a zero width spec and an exact 50 dp height.
      this.valueLabel.measure(0, labelHeightSpec);
      this.setMeasuredDimension(widthSpec, buttonsTop + buttonSize);
   }

   // Steps the system volume first and uses the preamplification beyond its range.
   public final void adjustVolume(boolean up) {
      SeekBarView volume = this.volumeSlider;
      SeekBarView preamp = this.preampSlider;
      // The current volume is read from the system, not from the slider.
      int streamVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      int maxVolume = volume.maxValue;
      int preampValue = preamp.currentValue;
      if(up) {
         // At stream volume 1, a negative preamplification is raised first, so preamplification
         // below zero sits beneath the lowest system step.
         if(streamVolume == 1 && preampValue < 0) {
            preamp.setValue(preampValue + 1, true);
         } else if(streamVolume < maxVolume) {
            volume.setValue(streamVolume + 1, true);
         } else if(preampValue < preamp.maxValue) {
            preamp.setValue(preampValue + 1, true);
         }
      } else if(streamVolume == maxVolume && preampValue > 0) {
         preamp.setValue(preampValue - 1, true);
      } else if(streamVolume > 1) {
         volume.setValue(streamVolume - 1, true);
      } else if(preampValue > preamp.minValue) {
         preamp.setValue(preampValue - 1, true);
      }
   }
}
