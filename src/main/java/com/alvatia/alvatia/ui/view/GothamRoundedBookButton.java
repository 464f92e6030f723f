/*
 * A Button that sets its typeface to the rounded book font in every constructor. The asset path
 * comes from a string resource.
 */
package com.alvatia.alvatia.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.alvatia.alvatia.R;

public class GothamRoundedBookButton extends Button {

    public GothamRoundedBookButton(Context context) {
        super(context);
        applyFont();
    }

    public GothamRoundedBookButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public GothamRoundedBookButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    /**
     * A new Typeface is created from assets on each construction. A wrong path in the string
     * resource makes createFromAsset fail at inflation.
     */
    private void applyFont() {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.font_gotham_rounded_book)));
    }
}
