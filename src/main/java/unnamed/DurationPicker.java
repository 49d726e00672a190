/*
 * Keypad content for entering a timer length of up to three digits, with a checkbox that adds bit
 * 1024 to the stored value. Key presses reach bindValue, which updates value and redraws the
 * display. canAttach sets the checkbox from the existing or new-timer setting when the dialog
 * opens. setVisible commits either into MenuOption.values[13] or by starting a new timer, and
 * showDurationDialog passes the edit flag under key "0", which canAttach reads back.
 */
package unnamed;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import mdmt.sabp.R;

public final class DurationPicker extends ScalableView {

    public ScrollTextView display;

    /**
     * Twelve keys in row order, each with its key code as view id: 0 to 9 for digits, 10 clear, 11
     * backspace.
     */
    public ActionButton[] digitButtons;

    public CheckBoxRow extendButton;

    /**
     * Short minute label shown after the number.
     */
    public String unitSuffix;

    /**
     * Digits entered so far, kept from 0 to 999 by bindValue; the extend bit is added only when
     * committing.
     */
    public int value;

    /**
     * Set by canAttach from the dialog argument; decides whether setVisible overwrites values[13]
     * or starts a timer.
     */
    public boolean editingExisting;

    public DurationPicker(View owner) {
        super(owner);
        ScrollTextView display = new ScrollTextView(this, 22.0F, 0);
        display.setGravity(Gravity.CENTER_HORIZONTAL);
        this.addFullSizeView(display);
        this.display = display;
        unitSuffix = AppRuntime.resources.getString(R.string.minute_short);
        ActionButton[] buttons = new ActionButton[12];
        TextBuilder builder = TextBuilder.smallBuilder;

        // Keypad in rows of four: digits, then clear, backspace and zero
        for (int index = 0; index < 12; ++index) {
            int symbol;
            int label;
            if (index == 3) {
                symbol = 67;
                label = 10;
            } else if (index == 7) {
                symbol = 8592;
                label = 11;
            } else if (index == 11) {
                symbol = 48;
                label = 0;
            } else {
                int skipped;
                if (index >= 8) {
                    skipped = 2;
                } else if (index >= 4) {
                    skipped = 1;
                } else {
                    skipped = 0;
                }

                // Digit keys skip one code per special key already placed: index 4 gives 4+49-1 =
                // 52, '4', and index 8 gives 8+49-2 = 55, '7', so the rows read 1 2 3 C, 4 5 6 ←,
                // 7 8 9 0; label is the digit value.
                symbol = index + 49 - skipped;
                label = symbol - 48;
            }

            builder.appendChar((char) symbol);
            String text = builder.toStringAndReset();
            ActionButton button = new ActionButton(this, text, 24.0F);
            // The label doubles as the view id that bindValue decodes.
            button.setId(label);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            buttons[index] = button;
        }

        digitButtons = buttons;
        extendButton = new CheckBoxRow(this, R.string.extend_to_chapter_end);
        baseHeight = 8.0F;
    }

    /**
     * The boolean is stored under key "0" and dialog id 13 is requested.
     */
    public static void showDurationDialog(View view, boolean forEdit) {
        Bundle args = new Bundle(1);
        args.putBoolean("0", forEdit);
        ManagedDialog.show(view, 13, null, args);
    }

    @Override
    public final void bindValue(int property, Object value) {
        // Only property 30 is handled, and its value is the pressed key view. Example: 99 then 5
        // gives 995; 995 then 1 would give 9951, above 999, so it stays 995; backspace on 995
        // gives 99, and clear gives 0.
        if (property == 30) {
            int id = ((View) value).getId();
            int previous = this.value;
            int newValue;
            if (id == 11) {
                newValue = previous / 10;
            } else if (id == 10) {
                newValue = 0;
            } else {
                newValue = previous * 10 + id;
                if (newValue > 999) {
                    newValue = previous;
                }
            }

            this.value = newValue;
            this.refreshDisplay();
        }

    }

    @Override
    public final boolean canAttach(ManagedDialog dialog) {
        dialog.setTitle(R.string.duration);
        boolean editing = dialog.pendingArgs.getBoolean("0");
        this.editingExisting = editing;
        int idx = editing ? 13 : 33;
        CheckBoxRow extendButton = this.extendButton;
        // An existing timer is read from values[13] and a new one from values[33]. Bit 1024 holds
        // the extend setting.
        boolean isSet = DeviceUtils.hasFlag(MenuOption.values[idx], 1024);
        extendButton.checkBox.setChecked(isSet);
        dialog.setButtonWithText(DialogInterface.BUTTON_POSITIVE, editing ? R.string.apply : R.string.dp_timer_start, dialog);
        dialog.setNegativeButtonText(R.string.cancel);
        return true;
    }

    /**
     * Places the display at the top, a centred four-by-three key grid below it and the checkbox
     * row under the last key. The shift binds after the subtraction, so the left edge is (parentW
     * - 4*cell) / 2, e.g. 1000 wide with 200-pixel keys starts at 100.
     */
    @Override
    public final void layoutChildren(int parentW, int parentH) {
        View display = this.display;
        TouchableGroup.layoutAt(display, 0, 0);
        int spacing = (int) (TouchableGroup.density * 8.0F);
        int y = display.getBottom() + spacing;
        ActionButton[] buttons = this.digitButtons;
        int cellSize = buttons[0].getMeasuredWidth();
        int left = parentW - (cellSize << 2) >> 1;
        Button button = null;

        for (int row = 0; row < 3; row++) {
            int first = row * 4;
            int x = left;
            for (int col = 0; col < 4; col++) {
                button = buttons[first + col];
                TouchableGroup.layoutAt(button, x, y);
                x += cellSize;
            }
            y += cellSize;
        }

        // After the loops button is buttons[11], the last key placed.
        TouchableGroup.layoutAt(extendButton, 0, button.getBottom() + spacing);
    }

    /**
     * Keys are square, sized as the smallest of a quarter of the width, a third of the height left
     * after the display, checkbox and two spacings, and 80 dp. Example at density 2.5, 1000 by
     * 1400 with 400 fixed: min(250, 333, 200) = 200, and the measured height is 3*200 + 400 =
     * 1000.
     */
    @Override
    public final void measureChildren(int width, int height, int widthHint, int heightHint) {
        int spacing = (int) (TouchableGroup.density * 8.0F);
        View display = this.display;
        int exactWidth = width | View.MeasureSpec.EXACTLY;
        // A zero height spec lets the display and checkbox row take their natural height.
        display.measure(exactWidth, 0);
        ViewGroup extendButton = this.extendButton;
        extendButton.measure(exactWidth, 0);
        int fixedHeight = display.getMeasuredHeight() + spacing + spacing;
        fixedHeight = extendButton.getMeasuredHeight() + fixedHeight;
        ActionButton[] buttons = this.digitButtons;
        int buttonSize = Math.min(Math.min(width / 4, (height - fixedHeight) / 3), (int) (TouchableGroup.density * 80.0F));
        int buttonSpec = View.MeasureSpec.EXACTLY | buttonSize;

        for (int index = 0; index < 12; index++) {
            buttons[index].measure(buttonSpec, buttonSpec);
        }

        this.setMeasuredDimension(width, buttonSize * 3 + fixedHeight);
    }

    @Override
    public final void onActiveChanged(boolean changed) {
        this.refreshDisplay();
    }

    /**
     * Commits the entry and ignores its argument; zero is rejected with a toast. A checked extend
     * box adds 0x400, e.g. 45 becomes 1069. Editing stores it, refreshes timers and saves;
     * otherwise the pane goes back and the timer starts.
     */
    @Override
    public final void setVisible(boolean accepted) {
        int value = this.value;
        if (value == 0) {
            AppRuntime.showToast(R.string.invalid_value, Toast.LENGTH_SHORT);
            return;
        }

        CheckBox checkBox = extendButton.checkBox;
        boolean isChecked = checkBox.isChecked();
        if (isChecked) {
            value |= 0x400;
        }

        int[] values = MenuOption.values;
        if (editingExisting) {
            values[13] = value;
            DeviceUtils.refreshTimers();
            DatabaseSaver.requestSave(false);
        } else {
            DualPaneLayout.fromView(this).goBack();
            DeviceUtils.applyTimer(value);
        }
    }

    /**
     * Shows nothing for zero; else the number, a '+' when extend is checked, a space and the unit.
     * The text is left in TextBuilder.smallBuilder, and ScrollTextView.updateText is passed only
     * the view.
     */
    public final void refreshDisplay() {
        ScrollTextView display = this.display;

        int value = this.value;
        if (value == 0) {
            display.setTextIfChanged("");
        } else {
            TextBuilder builder = TextBuilder.smallBuilder;
            builder.appendInt(value);
            if (extendButton.checkBox.isChecked()) {
                builder.appendChar('+');
            }

            builder.appendChar(' ');
            builder.appendString(unitSuffix);
            ScrollTextView.updateText(display);
        }
    }
}
