package unnamed;

import android.view.View;

/**
 * View sized in density-independent units for hosting by ViewHostAdapter.
 */
public abstract class ScalableView extends TouchableGroup {
    /** Logical base width, multiplied by the density to get pixels. */
    public float baseWidth;
    /** Logical base height, multiplied by the density to get pixels. */
    public float baseHeight;
    /** The host adapter, set just before {@link #canAttach(ManagedDialog)}. */
    public ViewHostAdapter adapter;

    public ScalableView(View view) {
        super(view);
    }

    /**
     * Called with the dialog's confirmed result; does nothing by default.
     */
    public void setVisible(boolean visible) {
    }

    /**
     * Returning false stops ViewHostAdapter from showing.
     */
    public boolean canAttach(ManagedDialog dialog) {
        return true;
    }
}
