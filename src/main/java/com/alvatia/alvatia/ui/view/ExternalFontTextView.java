/*
 * Each constructor lets TextView apply its attributes first, then calls applyFont, which reads the
 * resulting style and swaps in the matching asset font. The abstract path getters run from the
 * constructor, before a subclass's own fields are initialized, so they must not depend on those
 * fields.
 */
package com.alvatia.alvatia.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws with a font from the app's assets, chosen by the text style it is given;
 * subclasses give the asset paths.
 */
public abstract class ExternalFontTextView extends TextView {

    public ExternalFontTextView(Context context) {
        super(context);
        applyFont();
    }

    public ExternalFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public ExternalFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    public abstract String getDefaultFontPath();

    public abstract String getItalicFontPath();

    public abstract String getBoldFontPath();

    public abstract String getBoldItalicFontPath();

    private void applyFont() {
        // No typeface counts as normal.
        int style = getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL;
        String path;
        switch (style) {
            case Typeface.BOLD:
                path = getBoldFontPath();
                break;
            case Typeface.ITALIC:
                path = getItalicFontPath();
                break;
            case Typeface.BOLD_ITALIC:
                path = getBoldItalicFontPath();
                break;
            default:
                path = getDefaultFontPath();
        }
        // Passing the style again lets TextView fake bold or italic when the loaded font lacks it.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), path), style);
    }
}
