/*
 * A row whose title shows text built by `DelayedPauseView.printRemaining`, with a popup item that
 * mirrors flag 13. `onSelected` flips flag 13 and saves it. `onValueChanged` depends on whether
 * the current session is suspended: if not, it marks the session dirty and leaves the pane; if so,
 * it shows a toast or resets the row. Selecting and the unsuspended change path call
 * `DeviceUtils.rescheduleNow` after updating the session.
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

import mdmt.sabp.R;

public final class ToggleOptionView extends TrackView {

	public ScrollTextView titleView;
	public String summaryText;
	
	// ctor
	public ToggleOptionView (View parent) {
		super(parent);
		final ScrollTextView tv = titleView = new ScrollTextView(this, 18f, 0);
		summaryText = AppRuntime.resources.getString(R.string.dp_cur_aci_end);
		addFullSizeView(tv);
		attachThumb();
		state |= 0x100;
	}
	
	@Override
	public final void onSelected (int pos) {
		final PlaybackSession ps = PlaybackSession.current;
		// The dirty mark is cleared before flag 13 is flipped and saved, and the reschedule runs
		// after both.
		ps.dirty = false;
		if (FlagOption.isFlagSet(13))
			FlagOption.setFlagAndSave(13, false);
		else FlagOption.setFlagAndSave(13, true);
		DeviceUtils.rescheduleNow();
	}
	
	@Override
	public final void onValueChanged (Object value) {
		final PlaybackSession ps = PlaybackSession.current;
		if (DeviceUtils.isSuspended(ps)) {
			if (FlagOption.isFlagSet(13)) {
				TextBuilder tb = TextBuilder.smallBuilder;
				tb.appendResource(R.string.always_enabled);
				tb.appendChar('.');
				AppRuntime.showToastText(tb.toStringAndReset(), Toast.LENGTH_SHORT);
				// Returning early here skips the event 36 broadcast at the end.
				return;
			} else {
				ps.dirty = false;
				// Binding the current value again undoes the change shown in the row.
				bind(currentValue); // reset view
			}
		} else {
			ps.dirty = true;
			DeviceUtils.rescheduleNow();
			DualPaneLayout pl = DualPaneLayout.fromView(this);
			pl.goBack();
		}
		DualPaneLayout.broadcastEvent(36, null);
	}
	
	@Override
	public final int computeSize (int width, int widthSpec) {
		ScrollTextView tv = titleView;
		tv.measure(widthSpec, 0);
		final int ret = tv.getMeasuredHeight();
		// The minimum height is 64 density units, e.g. 128 px at density 2 even for a one-line
		// title.
		final int floor = (int)(TouchableGroup.density * 64);
		return ret < floor ? floor : ret;
	}
	
	@Override
	public final void onPopupAttached (DividedList pv) {
		pv.addStringItem(R.string.always_enabled, FlagOption.isFlagSet(13));
	}
	
	@Override
	public final void onBind (Object value) {
		DelayedPauseView.printRemaining(0, summaryText, titleView);
		if (DeviceUtils.isSuspended(PlaybackSession.current)) {
			state |= 4;
		}
	}

	@Override
	public final CharSequence getLabel() {
		return titleView.getText();
	}
	
	@Override
	public final void layoutContent (int left, int top, int right, int bottom) {
		TouchableGroup.layoutVerticallyCentered(titleView, left, top, bottom);
	}

}
