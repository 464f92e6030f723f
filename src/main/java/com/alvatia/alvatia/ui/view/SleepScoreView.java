/*
 * Draws a score from 0 to 100 as a pie in a fixed 200dp square at the view's top-left corner. A
 * blue wedge sweeps clockwise from 12 o'clock for the score, and a gray wedge covers the rest. For
 * most scores, thin background-colored gaps separate the two. setScore clamps the value and
 * redraws.
 */
package com.alvatia.alvatia.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.alvatia.alvatia.DisplayUtils;
import com.alvatia.alvatia.R;

public class SleepScoreView extends View {

    private Paint paint;

    private int score;

    private RectF arcBounds;

    public SleepScoreView(Context context) {
        super(context);
        init();
    }

    public SleepScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SleepScoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The square is fixed at 200dp and ignores the view's measured size.
        float oval = DisplayUtils.dpToPx(200, getContext());
        arcBounds = new RectF(0, 0, oval, oval);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isInEditMode()) {
            int background = getContext().getResources().getColor(R.color.light_background);
            // The arithmetic is integer before the float conversion, so the angle is whole
            // degrees. For example, a score of 37 gives 13320 / 100 = 133.
            float scoreAngle = score * 360 / 100;
            float spaceAngle = 0;
            // Gaps of 3.6 degrees, one score point each, are drawn only for scores 3 to 97. At 0–2
            // and 98–100 the two wedges meet directly.
            if (score > 2 && score < 98) {
                spaceAngle = 3.6f;
            }

            // For score 37 the rest is 360 - 133 - 7.2 = 219.8. The slices then run: blue from -90
            // to 43, gap to 46.6, gray to 266.4, gap to 270, closing the circle at the top.
            float restAngle = 360 - scoreAngle - 2 * spaceAngle;

            paint.setColor(0xff4cb3cd);
            // -90 degrees is 12 o'clock, and useCenter true draws a filled wedge rather than an
            // arc outline.
            canvas.drawArc(arcBounds, -90, scoreAngle, true, paint);

            float currentAngle = -90 + scoreAngle;
            if (spaceAngle != 0) {
                paint.setColor(background);
                canvas.drawArc(arcBounds, currentAngle, spaceAngle, true, paint);
                currentAngle += spaceAngle;
            }
            paint.setColor(0xff8d9d9f);
            canvas.drawArc(arcBounds, currentAngle, restAngle, true, paint);
            currentAngle += restAngle;
            if (spaceAngle != 0) {
                paint.setColor(background);
                canvas.drawArc(arcBounds, currentAngle, spaceAngle, true, paint);
                currentAngle += spaceAngle;
            }
        }
    }

    /**
     * Clamps to 0..100 and requests a redraw, so the new score shows at once.
     */
    public void setScore(int score) {
        if (score < 0) {
            score = 0;
        }
        if (score > 100) {
            score = 100;
        }
        this.score = score;
        invalidate();
    }
}
