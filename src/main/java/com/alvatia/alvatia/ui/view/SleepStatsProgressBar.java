/*
 * A ProgressBar whose progress drawable is built in code. A fill in the given color is clipped
 * from the left according to progress, a gray 1.5dp outline is drawn on top, and the whole sits
 * over a light gray view background. Each constructor applies black. Each call builds fresh
 * drawables and replaces the previous ones.
 */
package com.alvatia.alvatia.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import com.alvatia.alvatia.DisplayUtils;

public class SleepStatsProgressBar extends ProgressBar {

    public SleepStatsProgressBar(Context context) {
        super(context);
        setProgressColor(0xff000000);
    }

    public SleepStatsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setProgressColor(0xff000000);
    }

    public SleepStatsProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setProgressColor(0xff000000);
    }

    public void setProgressColor(int color) {
        setBackgroundColor(0xffefefef);

        // A ShapeDrawable with no shape draws a plain rectangle over its bounds, here as an
        // outline.
        ShapeDrawable border = new ShapeDrawable();
        border.getPaint().setStyle(Paint.Style.STROKE);
        border.getPaint().setStrokeWidth(DisplayUtils.dpToPx(1.5f, getContext()));
        border.getPaint().setColor(0xffb8b8b8);

        ShapeDrawable filler = new ShapeDrawable();
        filler.getPaint().setStyle(Paint.Style.FILL);
        filler.getPaint().setColor(color);
        // ProgressBar sets this layer's level from progress (0 to 10000 across min to max), so the
        // fill shows from the left edge in proportion. For example, progress 25 of 100 shows the
        // left quarter.
        ClipDrawable clipFiller = new ClipDrawable(filler, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        // The fill is layer 0 and so is drawn first, leaving the border on top of it.
        LayerDrawable progresbarDrawable = new LayerDrawable(new Drawable[] { clipFiller, border });
        // ProgressBar finds the layer to clip by android.R.id.progress. The border, tagged as
        // background, is not clipped and spans the full bar.
        progresbarDrawable.setId(0, android.R.id.progress);
        progresbarDrawable.setId(1, android.R.id.background);
        setProgressDrawable(progresbarDrawable);
    }
}
