/*
 * A list row with timer text above five equal buttons. Buttons 0–3 go back and apply preset
 * timers, and button 4 ("…") opens the duration dialog. bindValue reacts only to event 30, reading
 * the id of the source view, which matches the ids 0–4 given to the buttons. Choosing the row
 * itself cancels an active timer and rebinds, or opens the duration dialog when none runs.
 * computeSize and layoutContent use the same 16dp paddings and the same button size.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import mdmt.sabp.R;

public final class TimerPanel extends TrackView
{
	public ScrollTextView timerText;
	public ActionButton buttons[];
	public String label;

	public TimerPanel(View grandpa)
	{
		super(grandpa);
		ScrollTextView timerText = new ScrollTextView(this, 18.0f, 0);
		this.label = AppRuntime.resources.getString(R.string.dp_timer);
		this.timerText = timerText;
		addFullSizeView(timerText);
		ActionButton buttons[] = new ActionButton[5];
		for (int i = 0; i < 5; i++)
		{
			ActionButton button = new ActionButton(this, "", 16.0f);
			button.setId(i);
			button.triggersOnUp = false;
			buttons[i] = button;
		}
		buttons[4].setText("…");
		this.buttons = buttons;
		state |= 1 << 8;
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev)
	{
		// A touch at or below the button row's top clears a pending bit 1 with a redraw, counts a
		// click and goes straight to the children. Touches above use the row's normal handling.
		if (ev.getY() >= buttons[0].getTop())
		{
			int state = this.state;
			boolean longClickPending = DeviceUtils.hasFlag(state, 1 << 1);
			if (longClickPending)
			{
				this.state = state & ~(1 << 1);
				invalidate();
			}
			clickCount++;
			return superDispatchTouchEvent(ev);
		}
		else
			return super.dispatchTouchEvent(ev);
	}

	@Override
	public final void bindValue(int event, Object source)
	{
		if (event != 30)
			return;
		int id = ((View)source).getId();
		if (id == 4)
			DurationPicker.showDurationDialog(this, false);
		else
		{
			DualPaneLayout.fromView(this).goBack();
			// Button ids 0–3 map to MenuOption.values entries 33–36.
			DeviceUtils.applyTimer(MenuOption.values[33 + id]);
		}
	}

	@Override
	public final void onValueChanged(Object value)
	{
		if (DeviceUtils.isTimerActive())
		{
			DeviceUtils.resetTimers();	
			bind(currentValue);
		}
		else
			DurationPicker.showDurationDialog(this, false);
	}

	@Override
	public final int computeSize(int width, int widthSpec)
	{
		float density = TouchableGroup.density;
		View timerText = this.timerText;
		timerText.measure(widthSpec, MeasureSpec.UNSPECIFIED);
		// The button size is the smaller of 80dp and (width + 12dp) / 5: at density 2 and width
		// 700 that is min(160, 724 / 5 = 144) = 144. The height is 16dp + text height + 16dp +
		// button size + 16dp.
		int buttonSize = Math.min((int)(80.0f * density), (width + ((int)(12.0f * density))) / 5);
		ActionButton buttons[] = this.buttons;
		width = MeasureSpec.EXACTLY | buttonSize;
		for (ActionButton button : buttons)
			button.measure(width, width);
		buttonSize += (int)(16.0f * density);
		buttonSize += timerText.getMeasuredHeight();
		return buttonSize + (int)(16.0f * density);
	}

	@Override
	public final void layoutContent(int left, int top, int right, int bottom)
	{
		float density = TouchableGroup.density;
		int padding = (int)(16.0f * density);
		View timerText = this.timerText;
		TouchableGroup.layoutAt(timerText, left, top + padding);
		int buttonTop = timerText.getBottom() + padding;
		int x = (int)(2.0f * density);
		ActionButton buttons[] = this.buttons;
		int buttonSize = buttons[0].getMeasuredWidth();
		// spread the five buttons evenly across the row
		int margin = ((int)(12.0f * density) + right - left - buttonSize * 5) / 4;
		for (ActionButton button : buttons)
		{
			TouchableGroup.layoutAt(button, x, buttonTop);
			x = button.getRight() + margin;
		}
	}

	@Override
	public final void onBind(Object value)
	{
		DelayedPauseView.printRemaining(1, label, timerText);
		// onBind only sets bit 2 while a timer runs and never clears it.
		if (DeviceUtils.isTimerActive())
			state |= 1 << 2;
	}

	@Override
	public final CharSequence getLabel()
	{
		return timerText.getText();
	}
}
