/*
 * Shows the auto-timer setting as a list row and lets the user change it. Binding writes a
 * multi-line summary into the shared TextBuilder.smallBuilder: enabled flag 6, the duration packed
 * in values[13], the start and stop minutes in values[14] and values[15], and the motion-resume
 * flag 9. The popup offers toggles for the two flags plus duration and start/stop pickers.
 * Selections flip and save flags, open dialogs or reschedule DeviceUtils timers.
 */
package unnamed;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import mdmt.sabp.R;

public final class AutoTimerRowView extends TwoLineItemView {
	public String title;
	public String yesText;
	public String noText;

	public AutoTimerRowView(View view) {
		super(view);
		Resources res = AppRuntime.resources;
		title = res.getString(R.string.dp_auto_timer_l1);
		state |= 0x100;
		attachThumb();
		// Lowercased so the summary reads like "Enabled: yes".
		yesText = res.getString(R.string.yes).toLowerCase();
		noText = res.getString(R.string.no).toLowerCase();
	}

	/**
	 * Appends to the shared builder without resetting it, so the caller must consume the text
	 * afterwards. Stored values are minutes since midnight, so 450 splits into 7 and 30 for 7:30.
	 */
	public static void describeTimes() {
		TextBuilder sb = TextBuilder.smallBuilder;
		int[] values = MenuOption.values;
		sb.appendResource(R.string.dp_auto_timer_starts_at);
		sb.appendString(": ");
		int startMinute = values[14];
		sb.appendTimeOfDay(startMinute / 60, startMinute % 60, false);
		sb.appendChar('\n');
		sb.appendResource(R.string.dp_auto_timer_stops_at);
		sb.appendString(": ");
		int stopMinute = values[15];
		sb.appendTimeOfDay(stopMinute / 60, stopMinute % 60, false);
	}

	@Override
	public final void onSelected(int itemId) {
		if(itemId == R.string.duration) {
			DurationPicker.showDurationDialog(this, true);
			return;
		}
		if(itemId == R.string.dp_auto_timer_starts_at || itemId == R.string.dp_auto_timer_stops_at) {
			// Bundle key "0" carries whether the start time (true) or the stop time (false) is
			// being picked.
			boolean startTime = itemId == R.string.dp_auto_timer_starts_at;
			Bundle args = new Bundle(1);
			args.putBoolean("0", startTime);
			ManagedDialog.show(this, 14, null, args);
			return;
		}
		if(itemId == R.string.dp_auto_timer_enabled) {
			// Enabling refreshes the timers. Disabling clears the secondary deadline and repeat
			// flag, then reschedules at once.
			boolean enabled = !FlagOption.isFlagSet(6);
			FlagOption.setFlagAndSave(6, enabled);
			if(enabled) {
				DeviceUtils.refreshTimers();
			} else {
				FlagOption.setFlag(6, false);
				DeviceUtils.secondaryDeadline = 0L;
				DeviceUtils.secondaryRepeating = false;
				DeviceUtils.rescheduleNow();
			}
			return;
		}
		if(itemId == R.string.dp_auto_timer_motion_resume) {
			FlagOption.setFlagAndSave(9, !FlagOption.isFlagSet(9));
			// Rebinds so the summary shows the new yes/no value.
			bind(currentValue);
			return;
		}
	}

	@Override
	public final void onValueChanged(Object value) {
		// Any picked value implicitly turns the timer on before the times are reported.
		if(!FlagOption.isFlagSet(6)) {
			FlagOption.setFlagAndSave(6, true);
			DeviceUtils.refreshTimers();
		}
		TextBuilder sb = TextBuilder.smallBuilder;
		// The builder is filled here and emptied by toStringAndReset for the toast.
		describeTimes();
		AppRuntime.showToastText(sb.toStringAndReset(), Toast.LENGTH_SHORT);
	}

	@Override
	public final void onPopupAttached(DividedList menu) {
		menu.addStringItem(R.string.dp_auto_timer_enabled, FlagOption.isFlagSet(6));
		menu.addTextItem(R.string.duration, R.string.duration, true);
		menu.addTextItem(R.string.dp_auto_timer_starts_at, R.string.dp_auto_timer_starts_at, true);
		menu.addTextItem(R.string.dp_auto_timer_stops_at, R.string.dp_auto_timer_stops_at, true);
		menu.addStringItem(R.string.dp_auto_timer_motion_resume, FlagOption.isFlagSet(9));
	}

	@Override
	public final void onBind(Object object) {
		DelayedPauseView.printRemaining(2, title, titleView);
		TextBuilder sb = TextBuilder.smallBuilder;
		sb.appendResource(R.string.dp_auto_timer_l2);
		int[] values = MenuOption.values;
		sb.appendChar('\n');
		sb.appendChar('\n');
		sb.appendResource(R.string.dp_auto_timer_enabled);
		sb.appendString(": ");
		sb.appendString(FlagOption.isFlagSet(6) ? yesText : noText);
		sb.appendChar('\n');
		sb.appendResource(R.string.duration);
		sb.appendString(": ");
		// The low 10 bits hold minutes (0 to 1023) and bit 0x400 adds a "+". For example, 0x41E
		// shows "30 <min> +".
		int packed = values[13];
		sb.appendInt(packed & 0x3FF);
		sb.appendChar(' ');
		sb.appendString(((DelayedPauseView) DualPaneLayout.fromView(this).currentPane).minuteShortLabel);
		if(DeviceUtils.hasFlag(packed, 0x400)) {
			sb.appendChar(' ');
			sb.appendChar('+');
		}
		sb.appendChar('\n');
		describeTimes();
		sb.appendChar('\n');
		sb.appendResource(R.string.dp_auto_timer_motion_resume);
		sb.appendString(": ");
		sb.appendString(FlagOption.isFlagSet(9) ? yesText : noText);
		ScrollTextView.updateText(subtitleView);
		// Bit 4 is only ever set here during quiet hours, never cleared.
		if(DeviceUtils.isInQuietHours()) {
			state |= 4;
		}
	}
}
