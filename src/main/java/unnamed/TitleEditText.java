/*
 * A text field for a title, limited to 64 characters by a length filter, with text sized at 18dp
 * using the shared density.
 */
package unnamed;

import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import mdmt.sabp.R;

public final class TitleEditText extends EditText {
  public TitleEditText(View parentView) {
    super(parentView.getContext());
    setId(0);
    setHint(R.string.title);
    setFilters(new InputFilter[] { new InputFilter.LengthFilter(64) });
    setTextSize(TypedValue.COMPLEX_UNIT_PX, TouchableGroup.density * 18f);
  }
}
