/*
 * Leaves a view's accessibility node info unfilled while its nearest PanelBase ancestor has an
 * open popup, so the content behind the popup stays hidden. Views outside any PanelBase are
 * initialized normally.
 */
package unnamed;

import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;

public final class HierarchyAccessibilityDelegate extends View.AccessibilityDelegate {
	public HierarchyAccessibilityDelegate() {
	}

	public final void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
		ViewParent parent = v.getParent();
		PanelBase panel = null;
		do {
			if (parent instanceof PanelBase) {
				panel = (PanelBase) parent;
				break;
			}
			parent = parent.getParent();
			if (parent == null)
				break;
		} while (true);

		if (panel != null && panel.popup != null) {
			return;
		}
		super.onInitializeAccessibilityNodeInfo(v, info);
	}
}
