/*
 * Paints one session's sleep stages as a vertical bar into an off-screen bitmap, then copies that
 * bitmap onto the target canvas. Stage samples carry a timestamp in seconds as their value. Runs
 * of one stage code become vertical spans whose y positions come from the TimelineAxis, and each
 * span is filled across the whole bar width in its stage's color, with later stages painted over
 * earlier ones. "sleep_cycles" samples are then grouped by the axis periods into spline curves,
 * and the area right of each curve is erased from the bar's right-hand strip. The axis must
 * already be loaded, since every position comes from it.
 */
package com.alvatia.alvatia.ui.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Pair;

import com.alvatia.alvatia.DisplayUtils;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.timeline.Spline.Knot;
import com.alvatia.framework.measurement.StoredSessionData;
import com.alvatia.framework.data.Sample;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Renderer for daily sleep stage data.
 *
 */
public class SleepStageRenderer implements TimelineLayer {

    /**
     * Shared by every drawing step. Each step sets its own color, and drawSleepCycles sets and
     * then clears a transfer mode, so the steps run one after another on one instance.
     */
    private Paint paint;

    private StageStyle style;

    public SleepStageRenderer(Context context) {
        this(new StageStyle(context));
    }

    public SleepStageRenderer(StageStyle style) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.style = style;
    }

    /**
     * Turns runs of one stage code into pairs of start and end y positions. A span starts at the
     * sample indexOfCode finds and ends at the time of the sample indexOfNotCode finds. For
     * example, if indexOfCode gives 1 and indexOfNotCode gives 3, the span runs from sample 1's
     * time to sample 3's time and the next search starts at 4. Throws TimelineException when a
     * time falls outside the axis periods.
     */
    private List<Pair<Float, Float>> getStageSpans(List<Sample> samples, TimelineAxis axis, char stageIdentifier)
            throws TimelineException {
        List<Pair<Float, Float>> result = new ArrayList<Pair<Float, Float>>();
        int startIndex = 0;
        while (startIndex < samples.size()) {
            int stageStartIndex = TimelineUtils.indexOfCode(samples, stageIdentifier, startIndex);
            if (stageStartIndex == -1) {
                break;
            }
            int stageEndIndex = TimelineUtils.indexOfNotCode(samples, stageIdentifier, stageStartIndex);
            if (stageEndIndex == -1) {
                // A run that reaches the end of the list closes on the last sample. If the run
                // also starts there, the span has zero height.
                stageEndIndex = samples.size() - 1;
            }
            // Values are seconds; multiplying by 1000 gives the milliseconds Date expects, and any
            // fraction of a millisecond is dropped.
            Date startDate = new Date((long) (samples.get(stageStartIndex).getValue() * 1000));
            Date endDate = new Date((long) (samples.get(stageEndIndex).getValue() * 1000));
            float startPosition = axis.getPosition(startDate);
            float endPosition = axis.getPosition(endDate);
            result.add(new Pair<Float, Float>(startPosition, endPosition));
            // The search resumes after the sample that closed this span.
            startIndex = stageEndIndex + 1;
        }
        return result;
    }

    /**
     * Builds the shape that drawSleepCycles erases from the bar for one period, inside the strip
     * from x = sectionWidth to x = barWidth (gap pixels wide). With fewer than two samples, the
     * whole strip for the period is covered. Otherwise each sample becomes a knot whose x moves
     * from the strip's right edge at payload 0 to its left edge at payload 1; with a 45dp gap and
     * payload 0.25 the knot sits 33.75dp right of sectionStart. The shape covers the area right of
     * the spline, plus full-width pieces above the first knot and below the last.
     */
    private Path buildPeriodPath(TimelineAxis axis, float offset, SleepPeriod sleepPeriod) throws TimelineException {
        // sectionEnd equals offset + sectionWidth + gap, because StageStyle derives barWidth that
        // way.
        float sectionStart = offset + style.sectionWidth;
        float sectionEnd = offset + style.barWidth;
        float axisStart = axis.getPosition(sleepPeriod.start);
        float axisEnd = axis.getPosition(sleepPeriod.end);
        Path result;
        if (sleepPeriod.stages.size() < 2) {
            result = new Path();
            result.moveTo(sectionStart, axisStart);
            result.lineTo(sectionStart, axisEnd);
            result.lineTo(sectionEnd, axisEnd);
            result.lineTo(sectionEnd, axisStart);
            result.close();
        } else {
            List<Knot> samplePoints = new ArrayList<Knot>();
            for (Sample sample : sleepPeriod.stages) {
                Date sampleDate = new Date((long) (sample.getValue() * 1000));
                float sampleX = (float) (sectionStart + style.gap * (1.0 - sample.getPayload().doubleValue()));
                float sampleY = axis.getPosition(sampleDate);
                samplePoints.add(new Knot(sampleX, sampleY));
            }
            Knot[] sampleArray = samplePoints.toArray(new Knot[samplePoints.size()]);
            // The loop below reads the same index from both control arrays and ends each segment
            // at samplePoints[index + 1], so the arrays must hold at most one entry fewer than the
            // samples.
            Knot[][] controlPoints = Spline.computeControlPoints(sampleArray);
            Knot[] firstControlPoints = controlPoints[0];
            Knot[] secondControlPoints = controlPoints[1];
            float periodStart = samplePoints.get(0).pointX;
            float periodStartY = samplePoints.get(0).pointY;
            float periodEndY = samplePoints.get(samplePoints.size() - 1).pointY;
            // Covers the strip from the period's start hour down to the first sample, which the
            // curve does not reach.
            Path topPath = new Path();
            topPath.moveTo(sectionStart, axisStart);
            topPath.lineTo(sectionStart, periodStartY);
            topPath.lineTo(sectionEnd, periodStartY);
            topPath.lineTo(sectionEnd, axisStart);
            topPath.close();
            // Likewise covers the strip from the last sample down to the period's end.
            Path bottomPath = new Path();
            bottomPath.moveTo(sectionStart, periodEndY);
            bottomPath.lineTo(sectionStart, axisEnd);
            bottomPath.lineTo(sectionEnd, axisEnd);
            bottomPath.lineTo(sectionEnd, periodEndY);
            bottomPath.close();
            result = new Path();
            result.moveTo(periodStart, periodStartY);
            for (int controlPointIndex = 0; controlPointIndex < firstControlPoints.length; controlPointIndex++) {
                result.cubicTo(firstControlPoints[controlPointIndex].pointX,
                               firstControlPoints[controlPointIndex].pointY,
                               secondControlPoints[controlPointIndex].pointX,
                               secondControlPoints[controlPointIndex].pointY,
                               samplePoints.get(controlPointIndex + 1).pointX,
                               samplePoints.get(controlPointIndex + 1).pointY);

            }
            // Bounds the region between the curve and the strip's right edge; the fill joins the
            // last point back to the first knot.
            result.lineTo(sectionEnd, periodEndY);
            result.lineTo(sectionEnd, periodStartY);
            result.lineTo(sectionStart, periodStartY);
            // Adding the top and bottom pieces as separate contours lets one fill cover all three
            // parts.
            result.addPath(topPath);
            result.addPath(bottomPath);
        }
        return result;
    }

    /**
     * Draws 'W' spans in the in-bed color. This step runs first, so every later stage paints over
     * it where they overlap.
     */
    private void drawInBedSpans(Canvas canvas, TimelineAxis axis, float offset, List<Sample> stages)
            throws TimelineException {
        List<Pair<Float, Float>> inBedSpans = getStageSpans(stages, axis, 'W');
        paint.setColor(style.inBedColor);
        for (Pair<Float, Float> span : inBedSpans) {
            float spanStartY = span.first.floatValue();
            float spanEndY = span.second.floatValue();
            RectF spanRect = new RectF(offset, spanStartY, style.barWidth + offset, spanEndY);
            canvas.drawRect(spanRect, paint);
        }
    }

    /**
     * Draws 'A' spans, stretching any span shorter than minHeight so it stays visible, but never
     * past the end of the last period. With minHeight 5dp, a 2dp span starting 3dp above that end
     * is cut to 3dp.
     */
    private void drawAwaySpans(Canvas canvas, TimelineAxis axis, float offset, List<Sample> stages)
            throws TimelineException {
        List<Pair<Float, Float>> awaySpans = getStageSpans(stages, axis, 'A');
        List<Pair<Date, Date>> dataPeriods = axis.getPeriods();
        // Stays null only when the axis has no periods, and draw returns before reaching here in
        // that case.
        Float pathEndY = null;
        if (!dataPeriods.isEmpty()) {
            pathEndY = axis.getPosition(dataPeriods.get(dataPeriods.size() - 1).second);
        }
        paint.setColor(style.awayFromBedColor);
        for (Pair<Float, Float> span : awaySpans) {
            float spanStartY = span.first.floatValue();
            float spanEndY = span.second.floatValue();
            float spanHeight = spanEndY - spanStartY;
            // Zero-height spans, such as a run that starts on the last sample, are left out rather
            // than stretched.
            if (spanStartY == spanEndY) {
                continue;
            }
            if (spanHeight < style.minHeight) {
                spanEndY = spanStartY + style.minHeight;
                if (spanEndY > pathEndY) {
                    spanEndY = pathEndY;
                }
            }
            RectF spanRect = new RectF(offset, spanStartY, style.barWidth + offset, spanEndY);
            canvas.drawRect(spanRect, paint);
        }
    }

    /**
     * 'N' spans are painted in the background color.
     */
    private void drawDeepSleepSpans(Canvas canvas, TimelineAxis axis, float offset, List<Sample> stages)
            throws TimelineException {
        List<Pair<Float, Float>> deepSleepSpans = getStageSpans(stages, axis, 'N');
        paint.setColor(style.backgroundColor);
        for (Pair<Float, Float> span : deepSleepSpans) {
            float spanStartY = span.first.floatValue();
            float spanEndY = span.second.floatValue();
            RectF spanRect = new RectF(offset, spanStartY, style.barWidth + offset, spanEndY);
            canvas.drawRect(spanRect, paint);
        }
    }

    /**
     * 'S' spans use the sleep color.
     */
    private void drawLightSleepSpans(Canvas canvas, TimelineAxis axis, float offset, List<Sample> stages)
            throws TimelineException {
        List<Pair<Float, Float>> sleepSpans = getStageSpans(stages, axis, 'S');
        paint.setColor(style.sleepColor);
        for (Pair<Float, Float> span : sleepSpans) {
            float spanStartY = span.first.floatValue();
            float spanEndY = span.second.floatValue();
            RectF spanRect = new RectF(offset, spanStartY, style.barWidth + offset, spanEndY);
            canvas.drawRect(spanRect, paint);
        }
    }

    /**
     * 'R' spans use the restless color and are painted after every other stage.
     */
    private void drawRemSpans(Canvas canvas, TimelineAxis axis, float offset, List<Sample> stages)
            throws TimelineException {
        List<Pair<Float, Float>> restlessSpans = getStageSpans(stages, axis, 'R');
        paint.setColor(style.restlessColor);
        for (Pair<Float, Float> span : restlessSpans) {
            float spanStartY = span.first.floatValue();
            float spanEndY = span.second.floatValue();
            RectF spanRect = new RectF(offset, spanStartY, style.barWidth + offset, spanEndY);
            canvas.drawRect(spanRect, paint);
        }
    }

    /**
     * Splits the cycle samples among the axis periods, builds one path per period with an x offset
     * of 0, and erases everything under the combined path from the bitmap drawn so far. With
     * SRC_OUT and a fully transparent color the source alpha is zero, so covered pixels become
     * transparent while the rest keeps the stage colors. Matched samples are removed from the
     * given list, so the caller's list is changed.
     */
    private void drawSleepCycles(Canvas canvas, TimelineAxis axis, float offset, List<Sample> stages)
            throws TimelineException {
        List<SleepPeriod> sleepPeriods = new ArrayList<SleepPeriod>();
        for (Pair<Date, Date> period : axis.getPeriods()) {
            long periodStart = period.first.getTime();
            long periodEnd = period.second.getTime();
            List<Sample> samplesInRange = new ArrayList<Sample>();
            // A sample on the shared end of two periods goes only to the first period, because it
            // is removed when first matched. Samples outside every period stay in the list and are
            // not drawn.
            for (int i = 0; i < stages.size(); i++) {
                long sampleTime = (long) (stages.get(i).getValue() * 1000);
                if (periodStart <= sampleTime && sampleTime <= periodEnd) {
                    samplesInRange.add(stages.remove(i));
                    // Steps back so the element that shifted into index i after the removal is
                    // also checked.
                    i--;
                }
            }
            sleepPeriods.add(new SleepPeriod(period.first, period.second, samplesInRange));
        }
        Path outlinePath = new Path();
        for (SleepPeriod sleepPeriod : sleepPeriods) {
            Path sleepPeriodPath = buildPeriodPath(axis, 0, sleepPeriod);
            outlinePath.addPath(sleepPeriodPath);
        }
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        paint.setColor(Color.TRANSPARENT);
        canvas.drawPath(outlinePath, paint);
        // Clears the transfer mode so later drawing with the shared paint blends normally.
        paint.setXfermode(null);
    }

    /**
     * Draws into a bitmap as wide as the bar and as tall as the span from the first period's start
     * to the last period's end, then copies it onto the canvas at x = offset, y = 0. Nothing is
     * drawn when the axis has no periods. The helpers get an offset of 0 because they draw into
     * the bitmap; the layer offset applies only when the bitmap is copied. The cycle curves are
     * erased last, so they cut through every stage.
     */
    @Override
    public void draw(Canvas canvas, TimelineAxis axis, float offset, StoredSessionData dailyData) throws TimelineException {
        List<Pair<Date, Date>> dataPeriods = axis.getPeriods();
        if (dataPeriods.isEmpty()) {
            return;
        }
        float startY = axis.getPosition(dataPeriods.get(0).first);
        float endY = axis.getPosition(dataPeriods.get(dataPeriods.size() - 1).second);
        int width = (int) this.getWidth();
        // The first period's start maps to 0 on the axis, so this height is the y of the last
        // period's end.
        int height = (int) (endY - startY);
        // Bitmap.createBitmap rejects a zero width or height, so both are raised to at least 1.
        if (width == 0) {
            width = 1;
        }
        if (height == 0) {
            height = 1;
        }
        Bitmap offscreen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas offscreenCanvas = new Canvas(offscreen);
        List<Sample> stages = TimelineUtils.getEventsOfType(dailyData, "sleep_stages");
        List<Sample> sleepCycles = TimelineUtils.getEventsOfType(dailyData, "sleep_cycles");
        this.drawInBedSpans(offscreenCanvas, axis, 0, stages);
        this.drawAwaySpans(offscreenCanvas, axis, 0, stages);
        this.drawDeepSleepSpans(offscreenCanvas, axis, 0, stages);
        this.drawLightSleepSpans(offscreenCanvas, axis, 0, stages);
        this.drawRemSpans(offscreenCanvas, axis, 0, stages);
        this.drawSleepCycles(offscreenCanvas, axis, 0, sleepCycles);
        // the target canvas limits bitmap height, so tall bitmaps are drawn in slices
        int maximumHeight = canvas.getMaximumBitmapHeight();
        // Rounds up. With a height of 5000 and a limit of 2048, 2 + min(1, 904) gives 3 slices of
        // 2048, 2048 and 904 rows.
        int bitmapCount = height / maximumHeight;
        bitmapCount += Math.min(1, height % maximumHeight);
        if (bitmapCount == 1) {
            canvas.drawBitmap(offscreen, offset, 0, null);
            return;
        }
        for (int bitmapIndex = 0; bitmapIndex < bitmapCount; bitmapIndex++) {
            int bitmapHeight = maximumHeight;
            // The last slice takes the remaining rows.
            if (bitmapIndex + 1 == bitmapCount) {
                bitmapHeight = height - bitmapIndex * maximumHeight;
            }
            // Each slice is cut from the offscreen bitmap and drawn at the same y it held there.
            Bitmap bitmap = Bitmap.createBitmap(offscreen, 0, bitmapIndex * maximumHeight, width, bitmapHeight);
            canvas.drawBitmap(bitmap, offset, (bitmapIndex) * maximumHeight, null);
        }
    }

    @Override
    public float getWidth() {
        return style.barWidth;
    }

    @Override
    public float getOffset() {
        return style.offset;
    }

    /**
     * Holds the cycle samples that fall in one axis period together with that period's bounds;
     * buildPeriodPath reads all three.
     */
    private static class SleepPeriod {

        final Date start;

        final Date end;

        final List<Sample> stages;

        public SleepPeriod(Date start, Date end, List<Sample> stages) {
            this.start = start;
            this.end = end;
            this.stages = stages;
        }
    }

    /**
     * Sizes and colors for the bar. The strip between sectionWidth and barWidth is where cycle
     * curves are erased, and minHeight is the least height an away span is drawn with.
     */
    public static class StageStyle {

        private float offset;

        private float sectionWidth;

        private float gap;

        private float barWidth;

        private float minHeight;

        private int inBedColor;

        private int awayFromBedColor;

        private int sleepColor;

        private int restlessColor;

        private int backgroundColor;

        public StageStyle(float offset, float sectionWidth, float gap, float minHeight, int inBedColor,
                int awayFromBedColor, int sleepColor, int restlessColor, int backgroundColor) {
            this.offset = offset;
            this.sectionWidth = sectionWidth;
            this.gap = gap;
            // barWidth is derived rather than passed in; with the defaults of 42dp and 45dp it is
            // 87dp.
            this.barWidth = sectionWidth + gap;
            this.minHeight = minHeight;
            this.inBedColor = inBedColor;
            this.awayFromBedColor = awayFromBedColor;
            this.sleepColor = sleepColor;
            this.restlessColor = restlessColor;
            this.backgroundColor = backgroundColor;
        }

        public StageStyle(Context context) {
            // Defaults in dp, converted to pixels: offset -15, section width 42, gap 45 and
            // minimum height 5. Colors come from resources, and deep sleep takes the light
            // background color.
            this(DisplayUtils.dpToPx(-15, context), DisplayUtils.dpToPx(42, context), DisplayUtils.dpToPx(45, context),
                 DisplayUtils.dpToPx(5, context), context.getResources().getColor(R.color.timeline_in_bed),
                 context.getResources().getColor(R.color.timeline_away_from_bed),
                 context.getResources().getColor(R.color.timeline_sleep),
                 context.getResources().getColor(R.color.timeline_restless_sleep),
                 context.getResources().getColor(R.color.light_background));
        }
    }
}
