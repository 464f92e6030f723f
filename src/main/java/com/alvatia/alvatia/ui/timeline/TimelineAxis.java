/*
 * Maps times to vertical pixel positions for one session and draws hour ticks, hour labels and
 * dashed separators between periods. load must run first: it reads the session's time zone and
 * "sleep_stages" samples, checks their order, and builds the periods. Periods are hour-aligned
 * time ranges, and neighbors with a gap under two hours are joined. getPosition lays the periods
 * end to end with a fixed gap between them; the renderers call it for every y they draw, and
 * drawAxis and getTotalHeight build on it.
 */
package com.alvatia.alvatia.ui.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.Pair;

import com.alvatia.alvatia.DisplayUtils;
import com.alvatia.alvatia.R;
import com.alvatia.framework.measurement.StoredSessionData;
import com.alvatia.framework.data.Channel;
import com.alvatia.framework.data.Sample;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Draws a time axis with horizontal 1-h interval markers and dashed lines
 * separating sleep periods.
 *
 */
public class TimelineAxis {

    private AxisStyle style;

    private Context context;

    /**
     * The one-argument constructor sets this to the device default, and load replaces it with the
     * session's zone. Only drawAxis reads it.
     */
    private TimeZone timeZone;

    private List<Pair<Date, Date>> periods;

    /**
     * Null until load runs; getPosition uses it to tell whether load has happened.
     */
    private List<Sample> sleepStages;

    private Paint labelPaint;

    private Paint linePaint;

    public TimelineAxis(Context context) {
        this(context, new AxisStyle(context));
        // Assigned after the delegated constructor returns, so using the two-argument constructor
        // alone leaves the zone null until load.
        this.timeZone = TimeZone.getDefault();
    }

    public TimelineAxis(Context context, AxisStyle style) {
        this.style = style;

        String typefaceName = context.getString(R.string.font_gotham_rounded_book);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), typefaceName);

        this.context = context;
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(this.style.lineColor);
        labelPaint.setTextSize(this.style.textSize);
        labelPaint.setTypeface(typeface);
        labelPaint.setStrokeWidth(this.style.strokeWidth);
        // Dashes and spaces are each 2dp long.
        float dashLength = DisplayUtils.dpToPx(2.0f, context);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(this.style.lineColor);
        linePaint.setStyle(Paint.Style.STROKE);
        // Separators are drawn three times as thick as the ticks.
        linePaint.setStrokeWidth(3.0f * this.style.strokeWidth);
        linePaint.setPathEffect(new DashPathEffect(new float[] { dashLength, dashLength, dashLength,
                dashLength }, 0));
    }

    /**
     * Must run before getPosition, getTotalHeight and drawAxis. A session without a "sleep_stages"
     * series gets an empty sample list and so no periods, and every later getPosition call then
     * throws TimelineException. Samples with equal or decreasing times raise
     * IllegalArgumentException.
     */
    public void load(StoredSessionData dailyData) {
        this.timeZone = TimeZone.getTimeZone(dailyData.getTimeZone());
        Channel sleepStageChannel = dailyData.getSeries("sleep_stages");
        sleepStages = sleepStageChannel != null ? sleepStageChannel.getSamples() : new ArrayList<Sample>();
        for (int i = 1; i < sleepStages.size(); i++) {
            if (sleepStages.get(i).getValue() <= sleepStages.get(i - 1).getValue()) {
                throw new IllegalArgumentException(
                        "Time values of \"sleep_stages\" must be sorted by time in ascending order");
            }
        }
        periods = buildPeriods(sleepStages);
    }

    /**
     * Periods are laid end to end. The position counts minutes elapsed in earlier periods and in
     * this one, at hourHeight pixels per hour, plus gapHeight for each earlier gap. With 80dp per
     * hour and 140dp per gap, 30 minutes into the second period after a 3-hour first one gives 210
     * × 80 / 60 + 140 = 420dp. Seconds are truncated.
     */
    public float getPosition(Date date) throws TimelineException {
        if (sleepStages == null) {
            throw new IllegalStateException("Daily data is not set");
        }
        // The first period that contains the date, ends included, is used. A date in a gap between
        // periods or outside all of them throws TimelineException.
        Pair<Date, Date> targetPeriod = null;
        int targetPeriodIndex = 0;
        for (int i = 0; i < periods.size(); i++) {
            long startTime = periods.get(i).first.getTime();
            long endTime = periods.get(i).second.getTime();
            if (startTime <= date.getTime() && date.getTime() <= endTime) {
                targetPeriod = periods.get(i);
                targetPeriodIndex = i;
                break;
            }
        }
        if (targetPeriod == null) {
            throw new TimelineException("Date (" + date + ") is out of time axis bounds");
        }
        long delta = 0;
        for (int i = 0; i < targetPeriodIndex; i++) {
            delta += periods.get(i).second.getTime() - periods.get(i).first.getTime();
        }
        delta += date.getTime() - periods.get(targetPeriodIndex).first.getTime();
        long minuteDelta = TimeUnit.MINUTES.convert(delta, TimeUnit.MILLISECONDS);
        return minuteDelta * style.hourHeight / 60.0f + targetPeriodIndex * style.gapHeight;
    }

    public List<Pair<Date, Date>> getPeriods() {
        // Returns a new list, so callers can change it without touching the axis' periods; the
        // pairs themselves are shared.
        return new ArrayList<Pair<Date, Date>>(periods);
    }

    public float getAxisWidth() {
        return style.axisWidth;
    }

    public float getTotalHeight() throws TimelineException {
        if (periods.isEmpty()) {
            return 0.0f;
        }
        // Leaves room for the last hour's label, which drawAxis draws one text size below its
        // tick.
        return getPosition(periods.get(periods.size() - 1).second) + 1.2f * style.textSize;
    }

    /**
     * Draws a tick and a label at every whole hour from each period's start through its end, both
     * included, then a dashed line halfway across each gap. The end of one period and the start of
     * the next differ by gapHeight, so the dash sits gapHeight / 2 below the earlier period's end:
     * 70dp with the defaults.
     */
    public void drawAxis(Canvas canvas) throws TimelineException {
        Calendar day = GregorianCalendar.getInstance();
        for (Pair<Date, Date> period : periods) {
            day.setTime(period.first);
            // Setting the zone after the time keeps the instant and recomputes the calendar
            // fields, so HOUR_OF_DAY gives the hour in the session's zone.
            day.setTimeZone(timeZone);
            while (day.getTime().getTime() <= period.second.getTime()) {
                float y = getPosition(day.getTime());
                canvas.drawLine(0, y, 0 + style.axisWidth, y, labelPaint);
                // The label's baseline sits one text size below its tick.
                canvas.drawText(formatHour(day.get(Calendar.HOUR_OF_DAY)), 0, y + style.textSize, labelPaint);
                day.add(Calendar.HOUR_OF_DAY, 1);
            }
        }
        for (int i = 0; i < periods.size() - 1; i++) {
            float y1 = getPosition(periods.get(i).second);
            float y2 = getPosition(periods.get(i + 1).first);
            float periodDelimiterY = y1 + (y2 - y1) / 2;
            Path dashPath = new Path();
            dashPath.moveTo(0, periodDelimiterY);
            dashPath.lineTo(style.lineLength, periodDelimiterY);
            canvas.drawPath(dashPath, linePaint);
        }
    }

    /**
     * Builds a list of time periods that determine drawable bounds of stage
     * data.
     * 
     * @param sleepStages
     *            list of sleep stage samples
     * @return sleep periods
     */
    public static List<Pair<Date, Date>> buildPeriods(List<Sample> sleepStages) {
        // makePeriod widens each boundary pair to whole hours.
        List<Pair<Sample, Sample>> segments = TimelineUtils.getSegmentBoundaries(sleepStages);
        List<Pair<Date, Date>> result = new ArrayList<Pair<Date, Date>>();
        for (Pair<Sample, Sample> segment : segments) {
            Pair<Date, Date> period = makePeriod(segment.first, segment.second);
            result.add(period);
        }

        // periods whose gap is at most one whole hour (less than two hours) are joined
        for (int i = 0; i < result.size() - 1; i++) {
            Date start1 = result.get(i).first;
            Date end1 = result.get(i).second;
            Date start2 = result.get(i + 1).first;
            Date end2 = result.get(i + 1).second;
            long timeDelta = Math.abs(start2.getTime() - end1.getTime());
            long hourDelta = TimeUnit.HOURS.convert(timeDelta, TimeUnit.MILLISECONDS);
            // A period ending at 03:00 followed by one starting at 04:00 become a single period
            // ending where the second one ends; a gap of 2 hours keeps them apart.
            if (hourDelta <= 1) {
                result.remove(i);
                result.remove(i);
                result.add(i, new Pair<Date, Date>(start1, end2));
                // Steps back so the joined period is compared with the one that now follows it.
                i--;
            }
        }
        return result;
    }

    /**
     * Widens a pair of samples to whole hours in the device's default time zone, rounding the
     * start down and the end up. So 22:17 to 06:05 becomes 22:00 to 07:00, while an end of exactly
     * 06:00:00.000 stays at 06:00.
     */
    public static Pair<Date, Date> makePeriod(Sample start, Sample end) {
        Calendar startDiscreteCalendar = GregorianCalendar.getInstance();
        long startMillis = (long) (start.getValue() * 1000);
        startDiscreteCalendar.setTime(new Date(startMillis));
        int startYear = startDiscreteCalendar.get(Calendar.YEAR);
        int startMonth = startDiscreteCalendar.get(Calendar.MONTH);
        int startDay = startDiscreteCalendar.get(Calendar.DAY_OF_MONTH);
        int startHour = startDiscreteCalendar.get(Calendar.HOUR_OF_DAY);
        // clear() zeroes the seconds and milliseconds, which set() does not touch.
        startDiscreteCalendar.clear();
        startDiscreteCalendar.set(startYear, startMonth, startDay, startHour, 0);
        Date startDate = startDiscreteCalendar.getTime();
        Calendar endDiscreteCalendar = GregorianCalendar.getInstance();
        long endMillis = (long) (end.getValue() * 1000);
        endDiscreteCalendar.setTime(new Date(endMillis));
        int endYear = endDiscreteCalendar.get(Calendar.YEAR);
        int endMonth = endDiscreteCalendar.get(Calendar.MONTH);
        int endDay = endDiscreteCalendar.get(Calendar.DAY_OF_MONTH);
        int endHour = endDiscreteCalendar.get(Calendar.HOUR_OF_DAY);
        endDiscreteCalendar.clear();
        endDiscreteCalendar.set(endYear, endMonth, endDay, endHour, 0);
        // The end moves up an hour only when it lies past the hour.
        if (endDiscreteCalendar.getTime().getTime() < endMillis) {
            endDiscreteCalendar.add(Calendar.HOUR_OF_DAY, 1);
        }
        Date endDate = endDiscreteCalendar.getTime();
        return new Pair<Date, Date>(startDate, endDate);
    }

    /**
     * In 24-hour mode hours print as two digits, so 7 prints as "07". Otherwise 0 prints as "12
     * am", 12 as "12 pm" and 13 as "1 pm".
     */
    private String formatHour(int hour) {
        String result;
        if (DateFormat.is24HourFormat(context)) {
            DecimalFormat decimalFormat = new DecimalFormat("00");
            result = decimalFormat.format(hour);
        } else {
            String amPm = (hour < 12 && hour >= 0) ? " am" : " pm";
            if (hour == 0) {
                hour = 12;
            } else if (hour > 12) {
                hour -= 12;
            }
            DecimalFormat decimalFormat = new DecimalFormat("0");
            result = decimalFormat.format(hour) + amPm;
        }
        return result;
    }

    /**
     * hourHeight is the pixels per hour, and gapHeight the space added for each gap between
     * periods.
     */
    public static class AxisStyle {

        private float hourHeight;

        private float gapHeight;

        /**
         * Length of each hour tick line.
         */
        private float axisWidth;

        /**
         * Length of the dashed separator between periods.
         */
        private float lineLength;

        /**
         * Stroke width of the ticks; separators use three times this value.
         */
        private float strokeWidth;

        private float textSize;

        private int lineColor;

        public AxisStyle(float hourHeight, float gapHeight, float axisWidth, float lineLength, float strokeWidth,
                float textSize, int lineColor) {
            this.hourHeight = hourHeight;
            this.gapHeight = gapHeight;
            this.axisWidth = axisWidth;
            this.lineLength = lineLength;
            this.strokeWidth = strokeWidth;
            this.textSize = textSize;
            this.lineColor = lineColor;
        }

        public AxisStyle(Context context) {
            // Defaults in dp: 80 per hour, 140 per gap, 60 tick length, 135 separator length, 0.75
            // stroke and 14 text size, with a gray line color.
            this(DisplayUtils.dpToPx(80, context), DisplayUtils.dpToPx(140, context), DisplayUtils.dpToPx(60, context),
                    DisplayUtils.dpToPx(135, context), DisplayUtils.dpToPx(0.75f, context), DisplayUtils
                            .dpToPx(14, context), 0xFF767676);
        }
    }
}
