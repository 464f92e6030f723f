/*
 * Supplies font asset paths, taken from string resources, to ExternalFontTextView. The rounded
 * light face serves the regular, bold and bold-italic styles; italic alone uses a separate
 * light-italic face.
 */
package com.alvatia.alvatia.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.alvatia.alvatia.R;

public class GothamRoundedLightTextView extends ExternalFontTextView {

    public GothamRoundedLightTextView(Context context) {
        super(context);
    }

    public GothamRoundedLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GothamRoundedLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getDefaultFontPath() {
        return getContext().getString(R.string.font_gotham_rounded_light);
    }

    @Override
    public String getItalicFontPath() {
        return getContext().getString(R.string.font_gotham_rounded_light_italic);
    }

    /**
     * Bold and bold-italic fall back to the regular light face, so those styles render unbolded
     * unless the base class adds synthetic bolding.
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
