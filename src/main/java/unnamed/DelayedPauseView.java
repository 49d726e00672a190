/*
 * Panel for delayed pause. The constructor loads its two labels and builds a PanelAdapter and the
 * ScrollableListView that shows it. bindValue reacts to value codes in one of three ways: it
 * refreshes four button captions, saves the list scroll, or rebinds the header row. Most codes end
 * in printStatus, which rewrites the title view of the enclosing DualPaneLayout. Text is assembled
 * in the shared TextBuilder.smallBuilder before each updateText call.
 */
package unnamed;

import android.view.View;

import mdmt.sabp.R;

/**
 * Panel that displays the countdown status of delayed pause.
 */
public final class DelayedPauseView extends PanelBase {

    public String delayedPauseLabel, minuteShortLabel;
    public PanelAdapter model;
    public ScrollableListView ticker;

    public DelayedPauseView(View details) {
        super(details, 0);
        delayedPauseLabel = title = AppRuntime.appContext.getString(R.string.delayed_pause);
        minuteShortLabel = AppRuntime.appContext.getString(R.string.minute_short);
        PanelAdapter adapter = model = new PanelAdapter(this);
        ticker = new ScrollableListView(adapter, this);
    }

    /**
     * A negative delay shows the bare label. Otherwise the label is followed by the clock time at
     * which the delay ends; for example, minute of day 605 gives hour 10 and minute 5.
     */
    public static void printRemaining(int remaining, String remainingLabelText, ScrollTextView v) {
        int delay = DeviceUtils.getDelay(remaining);
        if (delay < 0) {
            v.setTextIfChanged(remainingLabelText);
            return;
        }
        long time = System.currentTimeMillis() + delay;
        TextBuilder sb = TextBuilder.smallBuilder;
        sb.appendString(remainingLabelText);
        int minutes = DeviceUtils.minuteOfDay(time);
        sb.appendChar(' ');
        sb.appendChar('(');
        sb.appendTimeOfDay(minutes / 60, minutes % 60, false);
        sb.appendChar(')');
        ScrollTextView.updateText(v);
    }

    public final void printStatus() {
        ScrollTextView v = DualPaneLayout.fromView(this).titleView;
        String remainingLabelText = delayedPauseLabel;
        // A negative result means no delay is pending, so only the plain label is set.
        int remaining = DeviceUtils.minimumDelay();
        if (remaining >= 0) {
            TextBuilder sb = TextBuilder.smallBuilder;
            sb.appendString(remainingLabelText);
            sb.appendString(" :: ");
            DeviceUtils.showCountdown(remaining);
            ScrollTextView.updateText(v);
        } else
            v.setTextIfChanged(remainingLabelText);
    }

    @Override
    public final void bindValue(int valueCode, Object val) {
        switch (valueCode) {
            // The four buttons take their captions from MenuOption.values[33..36]; for example, a
            // value of 1034 prints 10, unit 6 and a '+'.
            case 7:
                ticker.setPendingScroll(2L);
                ActionButton[] views = model.timer.buttons;
                int[] values = MenuOption.values;
                TextBuilder sb = TextBuilder.smallBuilder;
                for (int n = 0; n < 4; n++) {
                    // low 10 bits hold the number, bit 1024 adds a '+' mark
                    int value = values[n + 33];
                    sb.appendInt(value & 0x3ff);
                    sb.appendUnit(6);
                    if (DeviceUtils.hasFlag(value, 1024)) {
                        sb.appendChar('+');
                    }
                    ScrollTextView.updateText(views[n]);
                }
                printStatus();
                break;
            // These codes only save the list scroll position and refresh the title.
            case 12:
            case 15:
            case 24:
            case 36:
                ticker.saveScrollPosition();
                printStatus();
                break;
            case 35:
                AutoTimerRowView header = model.header;
                // Rebinds the header with the value it already holds.
                header.bind(header.currentValue);
                break;
        }
    }

    @Override
    public final void measureChildren(int width, int height, int widthSpec, int heightSpec) {
        // The width is forced exactly, but the height is only an upper bound, so the list can end
        // up shorter than the panel.
        ticker.measure(width | View.MeasureSpec.EXACTLY, height | View.MeasureSpec.AT_MOST);
    }

    @Override
    public final void layoutChildren(int width, int height) {
        View v = ticker;
        int w = v.getMeasuredWidth();
        int h = v.getMeasuredHeight();
        // Pins the list to the bottom of the panel: with a height of 500 and a measured height of
        // 120, it spans 380 to 500.
        v.layout(0, height - h, 0 + w, height);
    }

}
