/*
 * ScrollView wrapping one LinearLayout, with overscroll effects and the vertical scrollbar off.
 * Because touchLocked is set true and is final, onInterceptTouchEvent always returns false, so
 * touch events pass to the child views instead of being taken by the scroll view.
 */
package unnamed;

import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class LockedScrollView extends ScrollView {
    public final boolean touchLocked;

    public LockedScrollView(LinearLayout content) {
        super(content.getContext());
        this.setOverScrollMode(OVER_SCROLL_NEVER);
        this.setVerticalScrollBarEnabled(false);
        this.addView(content);
        this.touchLocked = true;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.touchLocked) {
            return false;
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }
}
