/*
 * Shows an enable checkbox and one SeekBarView per equalizer band, backed by the static
 * presetBands array and by a copy of it stored inside the current book's values array.
 * storeCurrentPreset finds or appends that copy, and its offset becomes presetSlot. Each change
 * from the checkbox or a slider is written to both presetBands and the stored copy at the same
 * relative index, then sent to AudioPlayer as command 9. bindValue reacts to panel events by
 * reloading the sliders or by pruning stored presets whose bands are all zero. presetBands must be
 * set before construction, because the constructor reads the band count and limits from it.
 */
package unnamed;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import mdmt.sabp.R;

public final class EqualizerPanel extends PanelBase {
    /**
     * Holds the band sliders in reverse order, so child 0 is the last band; each slider's id is
     * its band index.
     */
    public final LinearLayout bandsLayout;
    public final String dbUnit;
    public final LockedScrollView scrollContainer;

    public final CheckBoxRow enabledToggle;
    /**
     * Offset in PlaybackSession.currentBook.values where the stored copy of presetBands begins, or
     * -1; bindValue sets it, and onActiveChanged and bindItem write through it.
     */
    public int presetSlot;

    /**
     * Static equalizer data:
     * - value [0] = enabled flag (0/1)
     * - value [1] = minimum band value
     * - value [2] = maximum band value
     * - value [3] = number of EQ bands
     * - values [4..] = frequency + band-value pairs
     */
    public static int[] presetBands;

    /**
     * Builds one slider per band, labelled with its frequency. For example, 250 gives "250 " plus
     * the hz string, and 3600 gives "3.6 " plus the lowercased unit character and the hz string.
     */
    public EqualizerPanel(final View view) {
        super(view, 0);
        this.title = AppRuntime.resources.getString(R.string.equalizer);
        this.enabledToggle = new CheckBoxRow(this, R.string.enabled);
        final int minValue = presetBands[1];
        final int maxValue = presetBands[2];
        final int bandCount = presetBands[3];
        bandsLayout = new LinearLayout(view.getContext());
        bandsLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int i;
        int frequencyHz;
        int wholeThousands;
        int remainder;
        int tenths;
        int nextBand;
        TextBuilder smallBuilder = TextBuilder.smallBuilder;
        Resources resources = AppRuntime.resources;
        String string = resources.getString(R.string.hz);
        dbUnit = resources.getString(R.string.db);
        char filterLabelUnit = (char) CaseInsensitiveComparator.lowerCaseCached(TextBuilder.unitChars[2]);
        i = 0;
        int index = 4;
        while (i < bandCount) {
            frequencyHz = presetBands[index];
            // Pairs run frequency then value, so band i's frequency sits at 4 + 2i.
            index += 2;
            if (frequencyHz < 1000) {
                smallBuilder.appendInt(frequencyHz);
                smallBuilder.appendChar(' ');
            } else {
                wholeThousands = frequencyHz / 1000;
                remainder = frequencyHz % 1000;
                // Tenths are truncated, not rounded: 1050 shows as 1 and 1950 as 1.9.
                tenths = remainder / 100;
                smallBuilder.appendInt(wholeThousands);
                if (tenths != 0) {
                    smallBuilder.appendChar('.');
                    smallBuilder.appendInt(tenths);
                }

                smallBuilder.appendChar(' ');
                smallBuilder.appendChar(filterLabelUnit);
            }

            smallBuilder.appendString(string);
            SeekBarView bandView = new SeekBarView(this, minValue, maxValue);
            nextBand = i + 1;
            String frequencyLabel = smallBuilder.toStringAndReset();
            TextBuilder labelBuilder = TextBuilder.smallBuilder;
            labelBuilder.appendString(frequencyLabel);
            labelBuilder.appendString(": ");
            bandView.label = labelBuilder.toStringAndReset();
            bandView.updateLabels();
            bandView.setId(i);
            bandView.setLayoutParams(layoutParams);
            // Inserting at index 0 reverses the order, which puts the last band at the top.
            bandsLayout.addView(bandView, 0);
            i = nextBand;
        }

        scrollContainer = new LockedScrollView(bandsLayout);
        this.addFullSizeView(this.scrollContainer);
    }

    /**
     * Points presetBands at the current book's stored preset and returns that preset's offset in
     * book.values. When findMatch locates one, its values are copied into presetBands. Otherwise
     * the equalizer is disabled and, with assignIfMissing, all band values are zeroed and the
     * array is appended as a new entry, with values[0] counting the entries. Returns -1 with no
     * book or presetBands, or when nothing matches and assignIfMissing is false.
     */
    public static int storeCurrentPreset(boolean assignIfMissing) {
        Chapter book = PlaybackSession.currentBook;
        int[] bands = EqualizerPanel.presetBands;
        if (book != null && bands != null) {
            int offset = book.findMatch(bands);
            if (offset != -1) {
                System.arraycopy(book.values, offset, bands, 0, bands.length);
            } else {
                bands[0] = 0;
                if (assignIfMissing) {
                    int bandCount = bands[3];
                    int valueIndex = 5;

                    for (int i = 0; i < bandCount; ++i) {
                        bands[valueIndex] = 0;
                        valueIndex += 2;
                    }

                    int[] values = book.values;
                    int length = bands.length;
                    if (values == null) {
                        values = new int[length + 1];
                        // A new values array starts with the entry-count slot, so the first entry
                        // begins at offset 1.
                        offset = 1;
                    } else {
                        offset = values.length;
                        // At 141 or more ints, the entry at offset 1 is removed first, before the
                        // new one is appended.
                        if (offset >= 141) {
                            book.removeEntry(1);
                            values = book.values;
                            offset = values.length;
                        }

                        int[] grown = new int[length + offset];
                        System.arraycopy(values, 0, grown, 0, offset);
                        values = grown;
                    }

                    System.arraycopy(bands, 0, values, offset, length);
                    values[0] += 1;
                    book.values = values;
                }
            }

            return offset;
        } else {
            return -1;
        }
    }

    @Override
    public final void onActiveChanged(boolean enabled) {
        EqualizerPanel.presetBands[0] = enabled ? 1 : 0;
        AudioPlayer.instance.enqueue(9, 0, 0, EqualizerPanel.presetBands);
        PlaybackSession.currentBook.values[this.presetSlot + 0] = enabled ? 1 : 0;
        DualPaneLayout.broadcastEvent(3, null);
    }

    @Override
    public final void bindValue(int event, Object argument) {
        Chapter book = PlaybackSession.currentBook;

        refresh:
        {
            if (event != 7) {
                if (event != 8) {
                    if (event == 14) {
                        this.bindValue(7, null);
                        return;
                    }

                    if (event == 17) {
                        break refresh;
                    }

                    if (event != 23) {
                        if (event != 24) {
                            return;
                        }

                        this.presetSlot = EqualizerPanel.storeCurrentPreset(true);
                        return;
                    }
                }

                // drop stored presets whose band values are all zero
                if (book != null) {
                    // After each removal the scan restarts from entry 0; it ends once nextEntry
                    // returns -1.
                    scan:
                    while (true) {
                        int entry = 0;

                        entries:
                        while (true) {
                            entry = book.nextEntry(entry);
                            if (entry == -1) {
                                // If presetBands no longer matches any stored entry, it is marked
                                // disabled.
                                if (book.findMatch(EqualizerPanel.presetBands) == -1) {
                                    EqualizerPanel.presetBands[0] = 0;
                                }
                                break scan;
                            }

                            int[] values = book.values;
                            // Within an entry, slot 3 holds the band count and the band values sit
                            // at 5, 7, 9 and so on.
                            int bandCount = values[entry + 3];
                            int valueIndex = entry + 5;

                            for (int band = 0; band < bandCount; band++) {
                                int value = values[valueIndex];
                                valueIndex += 2;
                                if (value != 0) {
                                    // Any nonzero band keeps the entry, and the scan moves on to
                                    // the next one.
                                    continue entries;
                                }
                            }

                            book.removeEntry(entry);
                            break;
                        }
                    }
                }

                if (event == 8) {
                    DatabaseSaver.requestSave(false);
                }

                return;
            }
        }

        // Reload path: scrolls to the top, re-stores the preset, then syncs the checkbox and
        // sliders from presetBands.
        scrollContainer.scrollTo(0, 0);
        presetSlot = EqualizerPanel.storeCurrentPreset(true);
        CheckBoxRow toggle = this.enabledToggle;
        boolean enabled;
        if (EqualizerPanel.presetBands != null && EqualizerPanel.presetBands[0] == 1) {
            enabled = true;
        } else {
            enabled = false;
        }

        toggle.checkBox.setChecked(enabled);
        ViewGroup bands = this.bandsLayout;
        int bandCount = EqualizerPanel.presetBands[3];
        int valueIndex = 5;

        // Band 0 maps to the last child, matching the reversed insertion in the constructor.
        for (int band = 0; band < bandCount; ++band) {
            int value = EqualizerPanel.presetBands[valueIndex];
            valueIndex += 2;
            ((SeekBarView) bands.getChildAt(bandCount - band - 1)).setValue(value, false);
        }

    }

    @Override
    public final String getLabel(SeekBarView bandView, int value) {
        TextBuilder builder = TextBuilder.smallBuilder;
        if (value < 0) {
            builder.appendChar('\u2212');
            value = -value;
        } else if (value > 0) {
            builder.appendChar('+');
        }

        builder.appendInt(value);
        builder.appendChar(' ');
        builder.appendString(this.dbUnit);
        return builder.toStringAndReset();
    }

    @Override
    public final void bindItem(SeekBarView bandView, int value) {
        // The slider id is its band index, so band 2 is stored at presetBands[9] and at presetSlot
        // + 9 in the stored copy.
        int pairIndex = bandView.getId() * 2 + 4;
        EqualizerPanel.presetBands[pairIndex + 1] = value;
        AudioPlayer.instance.enqueue(9, 0, 0, EqualizerPanel.presetBands);
        PlaybackSession.currentBook.values[this.presetSlot + pairIndex + 1] = value;
    }

    @Override
    public final void layoutChildren(int width, int height) {
        // Places the toggle at the top-left inset and the scroller two insets below the toggle's
        // bottom.
        int inset = TouchableGroup.toPixels(8);
        int top = this.enabledToggle.getMeasuredHeight();
        View toggle = this.enabledToggle;
        toggle.layout(inset, inset, toggle.getMeasuredWidth() + inset, top + inset);
        top += inset + inset;
        View scroller = this.scrollContainer;
        scroller.layout(inset, top, scroller.getMeasuredWidth() + inset, top + this.scrollContainer.getMeasuredHeight());
    }

    @Override
    public final void measureChildren(int width, int height, int widthSpec, int heightSpec) {
        int inset = TouchableGroup.toPixels(8);
        // Exactly the width less one inset on each side.
        width = width - inset - inset | View.MeasureSpec.EXACTLY;

        enabledToggle.measure(width, 0);
        // At most the height left after the toggle and three insets.
        scrollContainer.measure(width, height - enabledToggle.getMeasuredHeight() - inset * 3 | View.MeasureSpec.AT_MOST);
    }
}
