/*
 * A settings row that shows a title, an optional subtitle and, for options of kind 1, a checkbox.
 * onBind derives colours, texts, visibilities and state bits from a MenuOption. onValueChanged
 * handles a tap: kind 1 toggles and saves a flag, kind -1 shows a panel, and kinds 2, 3, 4 and 6
 * open a ManagedDialog. onLayoutExtra places the checkbox at the right edge that
 * TwoLineItemView.layoutContent passes in.
 */
package unnamed;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;

import mdmt.sabp.A;

public final class CheckItemView
extends TwoLineItemView {
	public final CheckBox checkBox;

	public CheckItemView(View parent) {
		super(parent);
		this.checkBox = new CheckBox(parent.getContext());
		this.checkBox.setGravity(Gravity.CENTER);
		addFullSizeView(this.checkBox);
	}

	@Override
	public final void onLayoutExtra(int top, int right, int bottom) {
		View box = this.checkBox;
		if (box.getVisibility() == View.VISIBLE) {
			// The box starts at the given right edge and is 32 dp wide, matching the 32 set as
			// offset in onBind; at density 2 it spans 64 px.
			box.layout(right, top, (int) (TouchableGroup.density * 32.0F) + right, bottom);
		}
	}

	@Override
	public final void onValueChanged(Object value) {
		MenuOption option = (MenuOption)value;
		int index = option.slotIndex;
		int kind;
		if ((kind = option.optionKind) == 1) {
			CheckBox box = this.checkBox;
			// The box is toggled before isChecked is read, so the saved flag matches what the box
			// shows.
			box.toggle();
			FlagOption flag = (FlagOption)option;
			boolean checked = box.isChecked();
			flag.enabled = checked;
			FlagOption.setFlagAndSave(index, checked);
			A activity = (A)this.getContext();
			switch (index) {
			case 0: {
				// Turning flag 0 on or off always clears flag 1 and recreates the activity.
				FlagOption.setFlagAndSave(1, false);
				activity.recreate();
				break;
			}
			case 1: {
				// Because of short-circuiting, updateNightMode runs only when the box was just
				// checked; event 27 is broadcast if it was unchecked or the call returns false.
				if (!checked || !A.updateNightMode(activity, true))
					DualPaneLayout.broadcastEvent(27, null);
				break;
			}
			case 3: 
			case 6: {
				DualPaneLayout.broadcastEvent(27, null);
				break;
			}
			// Case 8 falls through into case 16, so both refresh the controller, and case 8 also
			// clears lastItem.
			case 8: {
				PlaybackController.instance.lastItem = null;
			}
			case 16: {
				PlaybackController.refresh();
			}
			}
			return;
		}
		if (kind == -1) {
			PanelBase.show(this, index);
			return;
		}
		// Kind 3 keeps -1; kind 2 maps to -2, kind 4 to -3 and kind 6 to -5, and any other kind
		// returns without a dialog.
		int id = -1;
		switch (kind) {
		case 2: {
			id = -2;
			break;
		}
		case 3: {
			break;
		}
		case 4: {
			id = -3;
			break;
		}
		case 6: {
			id = -5;
			break;
		}
		default:
			return;
		}
		Bundle args = new Bundle(1);
		args.putInt("0", option.slotIndex);
		ManagedDialog.show(this, id, null, args);
	}

	@Override
	public final void onBind(Object value) {
		MenuOption option = (MenuOption)value;
		ScrollTextView titleView = this.titleView;
		ScrollTextView subtitleView = this.subtitleView;
		int kind = option.optionKind;
		boolean checkable = kind == 1;
		FlagOption flag = null;
		if (checkable) {
			flag = (FlagOption)option;
		}
		// Bit 1 marks an enabled row; bit 4 marks a non-checkable row whose nonzero slot equals
		// DeviceUtils.pendingKey.
		int newState = this.state;
		boolean itemEnabled = option.menuTarget == null || option.menuTarget.enabled;
		int titleColor = 3;
		int subtitleColor;
		int checkboxVisibility = View.GONE;
		if (!itemEnabled) {
			// A flag left on under a disabled target is switched off and saved, so it cannot stay
			// enabled there.
			if (checkable && flag.enabled) {
				flag.enabled = false;
				FlagOption.setFlagAndSave(flag.slotIndex, false);
			}
			// Clearing with -2 drops only bit 1 and keeps the other state bits.
			newState &= -2;
			subtitleColor = 3;
		} else {
			newState |= 1;
			int slot;
			if (!checkable && (slot = option.slotIndex) != 0 && slot == DeviceUtils.pendingKey) {
				newState |= 4;
			}
			subtitleColor = 2;
			titleColor = 0;
		}
		titleView.applyColor(titleColor);
		titleView.setTextIfChanged(option.title);
		String subtitle = option.subtitle;
		int subtitleVisibility = View.GONE;
		if (subtitle != null) {
			subtitleView.applyColor(subtitleColor);
			subtitleView.setTextIfChanged(subtitle);
			subtitleVisibility = View.VISIBLE;
		}
		// Visibility is set only when it differs from the current value.
		if (subtitleView.getVisibility() != subtitleVisibility) {
			subtitleView.setVisibility(subtitleVisibility);
		}
		CheckBox box = this.checkBox;
		float checkOffset = 0.0f;
		if (checkable) {
			box.setChecked(flag.enabled);
			checkboxVisibility = View.VISIBLE;
			checkOffset = 32.0f;
		}
		this.offset = checkOffset;
		if (box.getVisibility() != checkboxVisibility) {
			box.setVisibility(checkboxVisibility);
		}
		this.state = newState;
	}
}
