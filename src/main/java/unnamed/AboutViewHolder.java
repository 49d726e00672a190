/*
 * Builds the text panel of an about dialog. The constructor joins the app version, the native ABI
 * name and two string resources into one text using the shared small TextBuilder, and shows it in
 * a single ScrollTextView with clickable links. Measuring and layout keep that view inside an 8 dp
 * margin on every side, and attaching to a ManagedDialog adds a neutral review button.
 */
package unnamed;

import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.View;

import mdmt.sabp.R;

public final class AboutViewHolder extends ScalableView {
    public final ScrollTextView infoView;

    public AboutViewHolder(View view) {
        super(view);

        ScrollTextView helpView;
        TextBuilder tb = TextBuilder.smallBuilder;
        String text;
        tb.appendString("Simple ABP v");
        try {
            // If the package lookup throws, the error is reported and text is null when it reaches
            // appendString, so the rest of the panel is still built.
            text = AppRuntime.appContext.getPackageManager().getPackageInfo("mdmt.sabp", 0).versionName;
        } catch (Exception ex) {
            DeviceUtils.reportError(ex);
            text = null;
        }
        tb.appendString(text);
        tb.appendChar(' ');
        tb.appendString(AppRuntime.abiName(AppRuntime.abiIndex));
        tb.appendString(".\n\n");
        tb.appendResource(R.string.ffmpeg_msg);
        tb.appendString("\n\n");
        tb.appendResource(R.string.ffmpeg_version);
        tb.appendString(": 4.3.2.");
        // Taking the string also resets the shared builder, so its next user starts from empty.
        text = tb.toStringAndReset();
        helpView = new ScrollTextView(this, 18.0F, 0);
        helpView.setText(text);
        helpView.setMovementMethod(LinkMovementMethod.getInstance());
        helpView.initScrollbars();
        addFullSizeView(helpView);
        infoView = helpView;
    }

    @Override
    public final void layoutChildren(int wr, int hr) {
        int top;
        int left;
        View child;

        // The child sits 8 dp in from the top and left, so at density 2.0 it is laid out from (16,
        // 16).
        left = top = (int) (TouchableGroup.density * 8.0F);
        child = infoView;
        child.layout(left, top, child.getMeasuredWidth() + left, child.getMeasuredHeight() + top);
    }

    @Override
    public final void measureChildren(int w, int h, int wusr, int husr) {
        int mp = (int) (TouchableGroup.density * 16.0F);
        View child = infoView;

        // The 16 dp taken off is the 8 dp margin on both sides. At density 2.0 with w = 720 and h
        // = 1280, the text is exactly 688 px wide and at most 1248 px tall.
        child.measure(w - mp | MeasureSpec.EXACTLY, h - mp | MeasureSpec.AT_MOST);

        // The holder's height wraps the measured text plus both margins instead of using the full
        // h.
        setMeasuredDimension(w, child.getMeasuredHeight() + mp);
    }

    @Override
    public final void setVisible(boolean newVis) {
        // The visibility flag is ignored, and every call opens the market page for the app's
        // package.
        AppRuntime.openMarketPage("mdmt.sabp");
    }

    @Override
    public final boolean canAttach(ManagedDialog dialog) {
        // The dialog itself is passed as the listener of the neutral button.
        dialog.setButtonWithText(DialogInterface.BUTTON_NEUTRAL, R.string.write_a_review, dialog);
        return true;
    }
}
