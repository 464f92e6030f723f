/*
 * Supplies font asset paths, taken from string resources, to ExternalFontTextView. The rounded
 * bold face serves the regular, bold and bold-italic styles, and a separate bold-italic face
 * serves italic only.
 */
package com.alvatia.alvatia.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.alvatia.alvatia.R;

public class GothamRoundedBoldTextView extends ExternalFontTextView {

    public GothamRoundedBoldTextView(Context context) {
        super(context);
    }

    public GothamRoundedBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GothamRoundedBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getDefaultFontPath() {
        return getContext().getString(R.string.font_gotham_rounded_bold);
    }

    @Override
    public String getItalicFontPath() {
        return getContext().getString(R.string.font_gotham_rounded_bold_italic);
    }

    /**
     * Bold requests reuse the default path because the default face is already bold, and no
     * heavier face is given.
     */
    @Override
    public String getBoldFontPath() {
        return getDefaultFontPath();
    }

    @Override
    public String getBoldItalicFontPath() {
        return getDefaultFontPath();
    }
}
