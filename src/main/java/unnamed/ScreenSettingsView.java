/*
 * Builds one of three settings pages. The constructor picks a title from `what`, points the static
 * `MenuOption.valueSlots` at the adapter's item list, creates the page's options, and only then
 * gives the adapter to the list. `bindValue` reacts to keyed events on the same list. Key 41
 * scrolls to the option matching `DeviceUtils.pendingKey`. Key 8 saves the scroll position and key
 * 7 restores it. Key 26 rebinds one row, and key 27 keeps the current scroll.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import mdmt.sabp.R;

public final class ScreenSettingsView extends SingleItemPanel {
	
	/**
	 * Written by key 8 from the list's scroll position and applied by key 7 when it differs from
	 * the sentinel.
	 */
	public long pendingPosition = 0x80000000L; // 0x80000000L = no pending position

	// what: 6 = misc settings, 7 = seek buttons, anything else = remote buttons
	public ScreenSettingsView (View prevUi, int what) {
		super(prevUi);
		
		// initialize resources
		title = AppRuntime.resources.getString(
					what == 6 ? R.string.mi_conf
					: what == 7 ? R.string.conf_scr_seek_btns
					: R.string.conf_scr_remote_btns);
		
		final ConfigAdapter adapter = new ConfigAdapter(this);
		
		// This must come before any option below is created, because those constructors' results
		// are discarded; new entries must keep this order.
		MenuOption.valueSlots = adapter.items;
		
		// setup content
		if (what == 6) {
			new FlagOption(4, R.string.conf_auto_advance_to_next_dir, R.string.conf_auto_advance_to_next_dir_desc);
			MenuOption.newDisabled(R.string.conf_cat_buttons);
			new MenuOption(7, -1, R.string.conf_scr_seek_btns, 0);
			new MenuOption(8, -1, R.string.conf_scr_remote_btns, 0);
			MenuOption.newDisabled(R.string.conf_cat_headset);
			FlagOption fo = new FlagOption(3, R.string.conf_hs_pause_on_unplug, 0);
			(new FlagOption(5, R.string.conf_hs_start_on_replug_title, R.string.conf_hs_start_on_replug_summary)).menuTarget = fo;
			MenuOption.newDisabled(R.string.conf_cat_theme);
			new FlagOption(0, R.string.conf_light_theme_short, 0);
			// `fo` is reused, so the day-start and night-start entries below target the auto-theme
			// option.
			fo = new FlagOption(1, R.string.conf_auto_theme_title, 0);
			(new MenuOption(8, 3,
					R.string.conf_day_start, 0)).menuTarget = fo;
			(new MenuOption(9, 3,
					R.string.conf_night_start, 0)).menuTarget = fo;
			MenuOption.newDisabled(R.string.conf_cat_misc);
			new MenuOption(16, 6, R.string.conf_default_book_speed, 0);
			new FlagOption(18, R.string.conf_allow_next_file_to_start_from_nonzero_position, 0);
			new FlagOption(8, R.string.conf_expose_cover_to_os, 0);
			new FlagOption(11, R.string.reduce_seek_back_after_pause, 0);
			new FlagOption(15, R.string.start_playback_on_app_launch, 0);
			// Standard notification style is offered only from M up to, but not including, S.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)) {
				new FlagOption(16, R.string.standard_notification_style, 0);
			}
			new FlagOption(14, R.string.delayed_response_to_back_button, 0);
			// This option is shown only on Q and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				new FlagOption(17, R.string.conf_wait_for_motion_ev_up_for_bottom_buttons, 0);
			}
		} else if (what == 7) {
			MenuOption.newDisabled(R.string.conf_cat_seek_btns_in_app);
			MenuOption.newStepped(0, R.string.conf_button_1);
			MenuOption.newStepped(1, R.string.conf_button_2);
			MenuOption.newStepped(2, R.string.conf_button_3);
			MenuOption.newStepped(3, R.string.conf_button_4);
			// Notification seek buttons, slots 4 to 7, are listed only below S.
			if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)) {
				MenuOption.newDisabled(R.string.conf_cat_seek_btns_in_notif);
				MenuOption.newStepped(4, R.string.conf_button_1);
				MenuOption.newStepped(5, R.string.conf_button_2);
				MenuOption.newStepped(6, R.string.conf_button_3);
				MenuOption.newStepped(7, R.string.conf_button_4);
			}
			MenuOption.newDisabled(R.string.conf_cat_seek_btns_in_widgets);
			MenuOption.newStepped(25, R.string.conf_seek_widget_4_1);
			MenuOption.newStepped(26, R.string.conf_seek_widget_4_2_1);
			MenuOption.newStepped(27, R.string.conf_seek_widget_4_2_2);
		} else {
			// Remote-buttons page: one flag option, a tip header, then fixed entries for slots 10
			// to 12 and 17 to 24.
			new FlagOption(10, R.string.conf_enable_remote_btns_when_inactive_l1, 0);
			MenuOption.newDisabled(R.string.conf_remote_keys_tip);
			MenuOption.newFixed(10, R.string.conf_remote_key_headsethook_1);
			MenuOption.newFixed(11, R.string.conf_remote_key_headsethook_2);
			MenuOption.newFixed(12, R.string.conf_remote_key_headsethook_3);
			MenuOption.newFixed(17, R.string.conf_remote_key_play);
			MenuOption.newFixed(18, R.string.start_pause);
			MenuOption.newFixed(19, R.string.conf_remote_key_pause);
			MenuOption.newFixed(20, R.string.conf_remote_key_stop);
			MenuOption.newFixed(21, R.string.conf_remote_key_prev);
			MenuOption.newFixed(22, R.string.conf_remote_key_next);
			MenuOption.newFixed(23, R.string.conf_remote_key_rewind);
			MenuOption.newFixed(24, R.string.conf_remote_key_fast_forward);
		}
		
		// The adapter is attached only after all options exist, so the list first sees the
		// complete set.
		final ScrollableListView lv = itemHolder;
		lv.setAdapter(adapter);
		addFullSizeView(lv);
	}
	
	@Override
	public void bindValue(int key, Object value) {
		final ScrollableListView lv = itemHolder;
		switch (key) {
			case 41: {
				// Ignored unless this view's id is 8.
				if (getId() != 8) break;
				// find the option for the pending key
				final int selectedItem = DeviceUtils.pendingKey;
				final ObjectList items = ((ConfigAdapter) lv.getAdapter()).items;
				int k = 0;
				final int count = items.size;
				final Object[] elements = items.elements;
				// This is a linear search for the first option whose `slotIndex` equals the
				// pending key. If none matches, the key is not marked consumed and nothing
				// scrolls.
				for (; k < count; ++k) {
					MenuOption option = (MenuOption)elements[k];
					if (option.slotIndex != selectedItem) continue;
					DeviceUtils.keyConsumed = true;
					ViewGroup tv = lv.findViewFor(option);
					// If the row has a view whose bottom is above the list's height, it is already
					// visible, so only the scroll position is kept.
					if (tv != null && tv.getBottom() < lv.getHeight()) {
						// just stay where we are and let the item update
						lv.saveScrollPosition();
						break;
					}
					// Otherwise the list scrolls so the previous row is on top. For example, k = 5
					// scrolls to row 4, and k = 0 stays at 0.
					lv.setPendingScroll(Math.max(0, k-1));
					break;
				}
				break;
			}
			case 8: {
				pendingPosition = lv.getScrollPosition();
				break;
			}
			case 26: {
				final TrackView itemView = lv.findViewFor(value);
				if (itemView != null) {
					itemView.bind(value);
				}
				break;
			}
			case 27: {
				lv.saveScrollPosition();
				break;
			}
			case 7: {
				// `valueSlots` is static, so it is set back to this page's items before any saved
				// scroll is applied.
				MenuOption.valueSlots = ((ConfigAdapter) lv.getAdapter()).items;
				final long position = pendingPosition;
				if (position != 0x80000000L) {
					lv.setPendingScroll(position);
				}
				break;
			}
		}
	}

}
