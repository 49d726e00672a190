/*
 * Base for the app's dialogs, with a static factory that maps an id to either a dialog subclass or
 * a ScalableView panel wrapped in ViewHostAdapter. The factory applies dialogFlags, then shows the
 * dialog or restores it from saved state, and records it as the activity's pendingAction after
 * dismissing the previous one. onStop sets dismissed and clears pendingAction; after that, key,
 * touch and click input is dropped. Throwables raised while dispatching input are passed to
 * DeviceUtils.reportError and the event counts as handled.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import mdmt.sabp.A;

/**
 * Base class of the application's dialogs. The activity keeps track of the dialog that is
 * currently shown.
 */
public abstract class ManagedDialog extends AlertDialog implements DialogInterface.OnClickListener {
  public static final int DEFAULT_STYLE = 0;
  
  /**
   * Assigned by show only after the dialog is shown, so it stays 0 during canShow and the first
   * creation.
   */
  public int dialogId;
  
  /** Set once the dialog has stopped; further input is ignored. */
  public boolean dismissed;
  
  /**
   * Set before canShow runs, so subclasses can read the arguments both there and while building
   * their content.
   */
  public Bundle pendingArgs;
  
  /**
   * The caller's context must be an A activity, or the cast fails.
   */
  public final A activity;
  
  /** Bit 1: not cancelable. Bit 2: show the soft keyboard. */
  public int dialogFlags;
  
  public ManagedDialog(View caller) {
    super(caller.getContext());
    activity = (A) caller.getContext();
  }

  /**
   * Creates and shows the dialog with the given id, replacing the activity's current dialog.
   * If {@code savedInstanceState} is not null, the dialog state is restored from it instead of
   * showing the dialog.
   */
  public static void show(
      View parent, int dialogId, Bundle savedInstanceState, Bundle args) {
    // An id with no case leaves both variables null and returns with no effect, keeping the
    // current dialog.
    ManagedDialog dialog = null;
    ScalableView panel = null;
    switch (dialogId) {
      case -5:
        panel = new SpeedPage(parent);
        break;
      case -3:
        panel = new ListPage(parent);
        break;
      case -2:
        panel = new TimePickerPage(parent, 0);
        break;
      case -1:
        panel = new TimePickerPage(parent, 1);
        break;
      case 1:
        dialog = new DeleteDialog(parent, 0);
        break;
      case 2:
        dialog = new DeleteDialog(parent, 1);
        break;
      case 3:
        panel = new VolumeControlView(parent);
        break;
      case 6:
        // Id 6 builds a page only while a pending bookmark exists; otherwise nothing is shown.
        if (StorageAccessPage.pendingBookmark != null) {
          panel = new StorageAccessPage(parent, 1);
        }
        break;
      case 7:
        panel = new SpeedControlPanel(parent);
        break;
      case 8:
        dialog = new WarningDialog(parent, 0);
        break;
      case 10:
        panel = new AboutViewHolder(parent);
        break;
      case 11:
        panel = new ExportBookmarksPage(parent);
        break;
      case 12:
        panel = new StorageAccessPage(parent, 0);
        break;
      case 13:
        panel = new DurationPicker(parent);
        break;
      case 14:
        panel = new TimerTimePage(parent);
        break;
      case 15:
        dialog = new DownloadDialog(parent);
        break;
      case 16:
        panel = new SearchAction(parent);
        break;
      case 17:
        dialog = new ConfirmDialog(parent);
        break;
      case 19:
        dialog = new WarningDialog(parent, 1);
        break;
    }
    if (panel != null) {
      // Panels go inside a ViewHostAdapter, so every result can be handled as a ManagedDialog from
      // here on.
      dialog = new ViewHostAdapter(panel);
    }
    if (dialog == null) return;
    dialog.pendingArgs = args;
    boolean isDialogShown = false;
    // When canShow is false, nothing is shown and the activity keeps its previous dialog.
    if (dialog.canShow()) {
      isDialogShown = true;
      int flags = dialog.dialogFlags;
      // Bit 1 turns off both outside-touch and back-key cancelling.
      if ((flags & 1) == 1) {
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
      }
      boolean isEditTextAllowed = (flags & 2) == 2;
      // Bit 2 asks for the keyboard to be shown; for example, flags 3 give a non-cancelable dialog
      // with the keyboard open, while flags 0 only resize the window for input.
      int softInputMode = isEditTextAllowed
          ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
              | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
          : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
      Window w = dialog.getWindow();
      w.setSoftInputMode(softInputMode);
      w.setWindowAnimations(android.R.style.Animation);
      if (savedInstanceState != null) {
        // The platform's Dialog restore path shows the dialog again if the saved state records it
        // as showing.
        dialog.onRestoreInstanceState(savedInstanceState);
      } else {
        dialog.show();
      }
    }
    if (isDialogShown) {
      dialog.dialogId = dialogId;
      A activity = (A) parent.getContext();
      AlertDialog previousDialog = activity.pendingAction;
      if (previousDialog != null) {
        // The previous dialog is dismissed while it is still pendingAction, so its onStop finds
        // itself current before this line replaces it.
        try {
          previousDialog.dismiss();
        } catch (Exception e) {
          // Ignored.
        }
      }
      activity.pendingAction = dialog;
    }
  }

  public abstract boolean canShow();
  
  @Override public final boolean dispatchKeyEvent(KeyEvent event) {
    if (dismissed) return true;
    int keyCode = event.getKeyCode();
    if (keyCode != KeyEvent.KEYCODE_BACK) {
      // Volume keys go to a hosted VolumeControlView, which adjusts once per accepted press, and
      // every such event is consumed.
      if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
          && this instanceof ViewHostAdapter) {
        ScalableView panel = ((ViewHostAdapter) this).owner;
        if (panel instanceof VolumeControlView) {
          VolumeControlView volumeView = (VolumeControlView) panel;
          if (DualPaneLayout.isFirstKeyPress(event)) {
            volumeView.adjustVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
          }
          return true;
        }
      }
      try {
        return super.dispatchKeyEvent(event);
      } catch (Throwable e) {
        DeviceUtils.reportError(e);
        return true;
      }
    }
    // With option 14 set, the back key goes through normal dialog dispatch instead of the custom
    // handling below.
    if (FlagOption.isFlagSet(14)) {
      return super.dispatchKeyEvent(event);
    }
    // Otherwise onBackPressed runs once per press that isFirstKeyPress accepts, and every back
    // event is consumed.
    if (DualPaneLayout.isFirstKeyPress(event)) {
      onBackPressed();
    }
    return true;
  }

  /** Receives dialog events; does nothing by default. */
  public void onEvent(int messageType, Object data) {}
  
  @Override public final boolean dispatchTouchEvent(MotionEvent event) {
    if (dismissed) return true;
    try {
      return super.dispatchTouchEvent(event);
    } catch (Throwable e) {
      DeviceUtils.reportError(e);
      return true;
    }
  }
  
  /** Handles a button click; {@code which} is the positive button if the action was accepted. */
  @Override public final void onClick(DialogInterface dialog, int which) {
    // Only the positive button counts as accepted; negative and neutral both yield false.
    boolean accepted = which == DialogInterface.BUTTON_POSITIVE;
    if (dismissed) return;
    try {
      // If onBeforeConfirm throws, onConfirmed is skipped and the error is reported.
      onBeforeConfirm();
      onConfirmed(accepted);
    } catch (Exception e) {
      DeviceUtils.reportError(e);
    }
  }
  
  public final void setButtonWithText(int which, int textId, DialogInterface.OnClickListener listener) {
    Resources res = AppRuntime.resources;
    setButton(which, res.getText(textId), listener);
  }
  
  public final void setNegativeButtonText(int textId) {
    // A null listener means this dialog's onClick is not called for the negative button.
    setButtonWithText(DialogInterface.BUTTON_NEGATIVE, textId, null);
  }
  
  /**
   * Called when a button is clicked, before {@link #onConfirmed(boolean)}.
   */
  public void onBeforeConfirm() {}
  
  /**
   * Called when a button is clicked, after {@link #onBeforeConfirm()}.
   */
  public void onConfirmed(boolean whichButton) {}

  @Override public void onStop() {
      // Set first so that any input arriving during teardown is ignored.
      dismissed = true;
      onEvent(32, null);
      A activity = this.activity;
      // A mismatch is reported as error 23, but pendingAction is cleared either way.
      if (activity.pendingAction != this) {
        // The activity's current dialog should be this one.
        DeviceUtils.reportError(23);
      }
      activity.pendingAction = null;
  }
}
