/*
 * Shows one of two warnings chosen by kind. Kind 0 asks to confirm deleting the files described by
 * the static pendingDelete, showing their count and scaled size. A positive answer starts a
 * DeleteFilesTask on that file list, and onStop then clears pendingDelete. Every other kind shows
 * a store message, and only kind 1 acts on confirm, by opening a market page and recreating the
 * activity.
 */
package unnamed;

import android.view.View;

import java.io.File;

import mdmt.sabp.R;

public final class WarningDialog extends ManagedDialog {
    public final int kind;
    public WarningDialog(View targetView, int kind) {
        super(targetView);
        this.kind = kind;
    }
    @Override public final boolean canShow() {
        switch (kind) {
        default:
            dialogFlags = 1;
            setMessage(AppRuntime.resources.getText(R.string.d_update_free_version_to_copy_db));
            setButtonWithText(BUTTON_POSITIVE, R.string.open_in_store, this);
            return true;
        case 0:
            Holder info = pendingDelete;
            // Kind 0 can't show without a pending deletion, so pendingDelete must be set before
            // the dialog is shown.
            if (info == null) return false;
            setTitle(R.string.warning);

            TextBuilder tb = TextBuilder.smallBuilder;
            tb.appendInt(info.secondInt);
            CharSequence fileCount = tb.toStringAndReset();
            tb.appendScaledNumber(info.longValue);
            CharSequence size = tb.toStringAndReset();

            String msg = AppRuntime.resources.getString(R.string.d_delete_dir_warning, fileCount, size);
            setMessage(msg);

            setButtonWithText(BUTTON_POSITIVE, R.string.mi_delete, this);
            setNegativeButtonText(R.string.cancel);
            return true;
        }
    }

    /**
     * secondInt is read as the file count, longValue as the total size and first as an ObjectList
     * of File.
     */
    public static Holder pendingDelete;

    @Override public final void onBeforeConfirm() {
        switch (kind) {
        case 1:
            String uri = "mdmt.sabp.free";
            AppRuntime.openMarketPage(uri);
            activity.recreate();
            return;
        default: return;
        }
    }

    @Override public final void onConfirmed(boolean positive) {
        switch (kind) {
        default: return;
        case 0:
            Holder info = pendingDelete;
            if (positive) {
                if (info != null) {
                    @SuppressWarnings("unchecked")
                    ObjectList<File> files = (ObjectList<File>) info.first;
                    new DeleteFilesTask(files);
                }
            }
            return;
        }
    }

    @Override public final void onStop() {
        switch (kind) {
        default:
            super.onStop();
            return;
        case 0:
            super.onStop();
            // Cleared whenever a kind 0 dialog stops, whether or not it was confirmed.
            pendingDelete = null;
            return;
        }
    }
}
