package unnamed;

import android.content.DialogInterface;
import android.view.View;

import mdmt.sabp.R;

public abstract class SelectablePage extends ScalableView
{
  public MenuOption selectedItem;
  public int pageIndex;

  @Override
  public final void setVisible(boolean visible)
  {
    if (visible)
      onShown();
  }

  public void onShown()
  {
  }

  @Override
  public final boolean canAttach(ManagedDialog dialog)
  {
    // The slot index comes from the dialog args under key "0"; a missing key yields -1.
    final int slotIndex = dialog.pendingArgs.getInt("0", -1);
    ObjectList slots = MenuOption.valueSlots;
    MenuOption newItem = null;

    if (slots == null) {
      return false;
    } else {
      MenuOption[] options = (MenuOption[]) slots.elements;

      for (int i = 0, max = slots.size; i < max; i++) {
        MenuOption item = options[i];
        // The first match wins; only value items (kind above 1) match, as flags, headers and
        // sub-pane links reuse slot numbers. With no match, or no slots at all, the page does not attach.
        if (item.slotIndex == slotIndex && item.optionKind > 1) {
          newItem = item;
          break;
        }
      }

      if (newItem == null) {
        return false;
      } else {
        selectedItem = newItem;
        dialog.setTitle(newItem.title);
        if (!(this instanceof ListPage)) {
          dialog.setButtonWithText(DialogInterface.BUTTON_POSITIVE, R.string.apply, dialog);
          dialog.setNegativeButtonText(R.string.cancel);
        }

        onItemSelected(newItem);
        return true;
      }
    }
  }

  public void onItemSelected(MenuOption item)
  {
  }

  public SelectablePage(View contentView)
  {
    super(contentView);
  }
}
