/*
 * Builds a SpannableString from a string resource and styles the whole text with one span. The
 * span sets a custom font from the app's assets, a small size from resources, subpixel rendering,
 * and either the dark text color or a color the caller supplies.
 */
package com.alvatia.alvatia.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.alvatia.alvatia.R;

public class FontSpannableString extends SpannableString {

    public FontSpannableString(Context context, int resId) {
        super(context.getString(resId));
        // Spans the full text from 0 to length(), so every character gets the font.
        setSpan(new FontSpan(context), 0, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public FontSpannableString(Context context, int resId, int colorResId) {
        super(context.getString(resId));
        FontSpan span = new FontSpan(context);
        // Overrides the dark text default that the span's constructor sets.
        span.setColor(context.getResources().getColor(colorResId));
        setSpan(span, 0, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static class FontSpan extends MetricAffectingSpan {

        private int color;
        private float textSize;
        /**
         * Static, so it is loaded once from the application's assets and shared by every span.
         */
        private static Typeface typeface;

        public FontSpan(Context context) {
            color = context.getResources().getColor(R.color.dark_text);
            textSize = context.getResources().getDimension(R.dimen.font_size_small);
            // Loading is skipped when another span has already created the typeface.
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                        String.format("fonts/%s", "GothamRnd-Medium.otf"));
            }
        }

        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public void updateMeasureState(TextPaint p) {
            applyStyle(p);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            applyStyle(tp);
        }

        private void applyStyle(TextPaint p) {
            p.setTypeface(typeface);
            p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            p.setColor(color);
            p.setTextSize(textSize);
        }
    }
}
