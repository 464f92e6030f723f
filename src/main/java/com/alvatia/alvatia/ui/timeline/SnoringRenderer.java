/*
 * Draws each snoring episode as a column of filled, left-pointing triangles stacked down the axis.
 * An episode sample holds its start time in seconds as its value and its length in seconds as its
 * payload. Both ends are mapped through the TimelineAxis, and the height between them decides how
 * many triangles of style.size fit.
 */
package com.alvatia.alvatia.ui.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.alvatia.alvatia.DisplayUtils;
import com.alvatia.framework.measurement.StoredSessionData;
import com.alvatia.framework.data.Sample;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Renderer for snoring data.
 *
 */
public class SnoringRenderer implements TimelineLayer {

    /**
     * Height of an equilateral triangle whose sides are 1 long.
     */
    private static final double SQRT3_OVER_2 = Math.sqrt(3) / 2;

    private SnoringStyle style;

    public SnoringRenderer(Context context) {
        this(new SnoringStyle(context));
    }

    public SnoringRenderer(SnoringStyle style) {
        this.style = style;
    }

    /**
     * Each triangle has its tip at startX, its base on x = startX + getWidth(), and is size tall,
     * so with that width all three sides equal size. Triangles are stacked downward from startY
     * with no space between them.
     */
    private void drawTriangles(Canvas canvas, float startX, float startY, int count) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1.0f);
        paint.setColor(style.color);
        paint.setStyle(Paint.Style.FILL);
        float y = startY;
        for (int i = 0; i < count; i++) {
            Path path = new Path();
            path.moveTo(startX + this.getWidth(), y);
            path.lineTo(startX, y + style.size / 2);
            path.lineTo(startX + this.getWidth(), y + style.size);
            path.close();
            canvas.drawPath(path, paint);
            y += style.size;
        }
    }

    @Override
    public void draw(Canvas canvas, TimelineAxis axis, float offset, StoredSessionData dailyData) throws TimelineException {
        List<Sample> snoring = TimelineUtils.getEventsOfType(dailyData, "snoring_episodes");
        Calendar calendar = GregorianCalendar.getInstance();
        for (Sample sample : snoring) {
            Date startDate = new Date((long) (sample.getValue() * 1000));
            calendar.setTime(startDate);
            // Adds the duration as whole seconds; intValue drops any fraction in the payload.
            calendar.add(Calendar.SECOND, sample.getPayload().intValue());
            Date endDate = calendar.getTime();
            float startY = axis.getPosition(startDate);
            float endY = axis.getPosition(endDate);
            // Rounds the span height to the nearest number of triangles. With size 9dp, a 40dp
            // span gives floor(4.44 + 0.5) = 4 triangles covering 36dp.
            int count = (int) Math.floor(((endY - startY) / style.size) + 0.5);
            // Episodes shorter than half a triangle still show one triangle.
            if (count == 0) {
                count = 1;
            }
            this.drawTriangles(canvas, offset, startY, count);
        }
    }

    @Override
    public float getWidth() {
        return (float) SQRT3_OVER_2 * style.size;
    }

    @Override
    public float getOffset() {
        return style.offset;
    }

    public static class SnoringStyle {

        private float offset;

        private float size;

        private int color;

        public SnoringStyle(float offset, float size, int color) {
            this.offset = offset;
            this.size = size;
            this.color = color;
        }

        public SnoringStyle(Context context) {
            // Defaults: offset -23dp and size 9dp, which makes the layer about 7.8dp wide, plus an
            // opaque gray color.
            this(DisplayUtils.dpToPx(-23, context), DisplayUtils.dpToPx(9, context), 0xFF757575);
        }
    }
}
