/*
 * Builds menu entries that each show and edit one int in the static values array. The constructor
 * loads strings from resources and, for kinds 2 and above with no summary, formats the current
 * value into the subtitle. setSlotValue writes a new value, reformats it, broadcasts event 26 with
 * the option and asks DatabaseSaver for a save. The two fill methods write fixed defaults into
 * chosen indices of a given array.
 */
package unnamed;

import android.content.res.Resources;

/**
 * Menu entry bound to one slot of the shared values array. Every constructor call registers the
 * entry in valueSlots.
 */
public class MenuOption {
    public static int[] values;
    public static ObjectList<MenuOption>
            valueSlots;

    public final int slotIndex;
    public final int optionKind;

    public final String title;
    public String subtitle;
    public FlagOption menuTarget;

    /**
     * Needs valueSlots and AppRuntime.resources already set. A summary resource of 0 makes kinds 2
     * and above build the subtitle from values, so values must be filled first.
     */
    public MenuOption(int slotIndex, int optionKind, int resTitle, int resSummary) {
        this.slotIndex = slotIndex;
        this.optionKind = optionKind;
        Resources r = AppRuntime.resources;
        title = r.getString(resTitle);
        if(resSummary != 0) {
            subtitle = r.getString(resSummary);
        } else if(optionKind >= 2) {
            updateSubtitle();
        }
        valueSlots.add(this);
    }

    public static void newDisabled(int resTitle) {
        // Kind 0 keeps the constructor from calling updateSubtitle, which reads values[slotIndex]
        // before checking the kind and would otherwise index -1.
        new MenuOption(-1, 0, resTitle, 0);
    }

    public static void newFixed(int slotIndex, int resTitle) {
        new MenuOption(slotIndex, 4, resTitle, 0);
    }

    public static void newStepped(int slotIndex, int resTitle) {
        new MenuOption(slotIndex, 2, resTitle, 0);
    }

    public static void fillDefaultLevels(int[] a) {
        // Short.MIN_VALUE + 1 is -32767. Indices not listed here keep their previous values.
        a[17] = Short.MIN_VALUE+1;
        a[18] = Short.MIN_VALUE+1;
        a[19] = Short.MIN_VALUE+1;
        a[20] = Short.MIN_VALUE+1;
        a[21] = -7;
        a[23] = -7;
        a[22] = 7;
        a[24] = 7;
        a[25] = -7;
        a[26] = -7;
        a[27] = 7;
    }

    public static void fillPresetLevels(int[] t) {
        t[28] = 6;
        t[29] = 8;
        t[30] = 10;
        t[31] = 12;
        t[33] = 20;
        t[34] = 30;
        t[35] = 40;
        t[36] = 50;
    }

    public final void updateSubtitle() {
        TextBuilder m = TextBuilder.smallBuilder;
        int v = values[slotIndex];

        // Kinds 2 and 4 format the same way. Kind 3 splits minutes, so 90 becomes 1 and 30. Any
        // other kind returns and leaves the subtitle unchanged.
        switch(optionKind) {
            default:
                return;
            case 2:
                m.appendCommand(v, true);
                break;
            case 3:
                m.appendTimeOfDay(v/60, v%60, false);
                break;
            case 4:
                m.appendCommand(v, true);
                break;
            case 6:
                m.appendSpeed(v);
                break;
        }
        // smallBuilder is shared, so it is reset here before the next caller uses it.
        subtitle = m.toStringAndReset();
    }

    public final void setSlotValue(int value) {
        values[slotIndex] = value;
        updateSubtitle();
        DualPaneLayout.broadcastEvent(26, this);
        DatabaseSaver.requestSave(false);
    }
}
