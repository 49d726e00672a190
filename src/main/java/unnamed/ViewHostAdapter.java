/*
 * Wraps a ScalableView as a ManagedDialog: canShow links the adapter, asks the view, and sizes it
 * from its base size times the density; confirmation sets visibility and events go to bindValue.
 */
package unnamed;

public final class ViewHostAdapter extends ManagedDialog {
    public final ScalableView owner;

    public ViewHostAdapter(ScalableView owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    public final boolean canShow() {
        this.owner.adapter = this;
        if (!this.owner.canAttach(this)) {
            return false;
        }
        float dp = TouchableGroup.density;
        // Example: a base of 300 at density 2.5 gives 750 pixels; the cast truncates.
        int w = (int) (this.owner.baseWidth * dp);
        int h = (int) (this.owner.baseHeight * dp);
        setView(this.owner, w, h, w, h);
        return true;
    }

    @Override
    public final void onConfirmed(boolean accepted) {
        this.owner.setVisible(accepted);
    }

    @Override
    public final void onEvent(int varId, Object value) {
        this.owner.bindValue(varId, value);
    }
}
