/*
 * A horizontal, centered row of dot images, one per count read from the view's XML attributes,
 * each unchecked at first. Dots get view ids 1..count, and setActive uses those ids to move the
 * checked image from the last active dot to the chosen one.
 */
package com.alvatia.alvatia.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvatia.alvatia.DisplayUtils;
import com.alvatia.alvatia.ProgressBarAttrs;
import com.alvatia.alvatia.R;

public class DottedProgressBar extends LinearLayout {

    private int dotMargin = 5;

    private int dotsCount;

    private int activeIndex;

    public DottedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public DottedProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    /**
     * Stores the count and invalidates; the dot views themselves are built only during
     * construction.
     */
    public void setDotsCount(int count) {
        this.dotsCount = count;
        this.invalidate();
    }

    /**
     * The index is a dot's view id, so it is 1-based. If no view has that id, nothing changes. For
     * example, setActive(2) then setActive(3) unchecks dot 2 and checks dot 3. activeIndex starts
     * at 0, so on the first call there is normally no previous dot to uncheck.
     */
    public void setActive(int index) {
        ImageView previewDotView = (ImageView) findViewById(index);
        if (previewDotView != null) {
            previewDotView = (ImageView) findViewById(activeIndex);
            if (previewDotView != null) {
                previewDotView.setImageResource(R.drawable.radio_unckecked);
            }
            activeIndex = index;
            previewDotView = (ImageView) findViewById(activeIndex);
            previewDotView.setImageResource(R.drawable.radio_ckecked);
            this.invalidate();

        }
    }

    private void readAttributes(AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        setGravity(Gravity.CENTER);
        TypedArray a = getContext().obtainStyledAttributes(attrs, ProgressBarAttrs.DottedProgressBarStyleable.DottedProgressBar, 0, 0);
        // Index 0 of the styleable array is the dot count; it defaults to 0 when absent, giving an
        // empty row.
        this.dotsCount = a.getInteger(0, 0);
        a.recycle();
        if (dotsCount > 0) {
            ImageView dotView;
            for (int i = 0; i < dotsCount; i++) {
                dotView = new ImageView(getContext());
                dotView.setImageResource(R.drawable.radio_unckecked);
                // Ids start at 1 so that dot i+1 matches setActive(i+1).
                dotView.setId((i + 1));
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Each dot gets a 5dp margin on all four sides, converted to pixels for this
                // display.
                int margin = (int) DisplayUtils.dpToPx(dotMargin, getContext());
                params.setMargins(margin, margin, margin, margin);
                dotView.setLayoutParams(params);
                addView(dotView);
            }
        }
    }
}
