/*
 * Draws a heart rate curve: horizontal grid lines with rate labels at the right, local hour labels
 * along the bottom, the segments as one stroked path, and heart markers labelled with the minimum
 * and maximum rates. The order in onDraw matters. drawYAxis sets yMin and yMax and drawXAxis sets
 * xMin and xMax, and xToPixel and yToPixel use them for the curve and markers drawn after. Without
 * valid data the view hides itself instead of drawing.
 */
package com.alvatia.alvatia.ui.heartrate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.alvatia.alvatia.DisplayUtils;
import com.alvatia.alvatia.R;
import com.alvatia.framework.data.Sample;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

public class HeartRateCurvePlotView extends View {

	private Context context;

	private Paint gridPaint;

	private Paint curvePaint;
	private Paint labelPaint;
	private Paint axisPaint;

	private int labelTextSize;
	private int margin;
	private int bottomMargin;
	private int axisTextSize;

	private HeartRateCurveData curveData;

	/**
	 * Plot ranges in rate and time units. The axis methods recompute them on every draw.
	 */
	private double yMin;
	private double yMax;
	private double xMin;
	private double xMax;

	public HeartRateCurvePlotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// Makes sure onDraw is called for this view.
		setWillNotDraw(false);

		// Sizes are set first because initPaints reads the text sizes.
		initSizes();
		initPaints();
	}

	private void initPaints() {

		gridPaint = new Paint();
		gridPaint.setColor(Color.LTGRAY);
		gridPaint.setStrokeWidth(2);

		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setFilterBitmap(true);
		labelPaint.setDither(true);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextSize(labelTextSize);
		labelPaint.setTypeface(Typeface.createFromAsset(context.getAssets(),
				context.getString(R.string.font_gotham_rounded_medium)));

		curvePaint = new Paint();
		curvePaint.setColor(getResources().getColor(R.color.curve));
		curvePaint.setStrokeWidth(6);
		curvePaint.setAntiAlias(true);
		curvePaint.setPathEffect(null);
		curvePaint.setStyle(Paint.Style.STROKE);
		curvePaint.setStrokeJoin(Paint.Join.ROUND);
		curvePaint.setStrokeCap(Paint.Cap.ROUND);
		curvePaint.setPathEffect(new CornerPathEffect(4));

		axisPaint = new Paint();
		axisPaint.setAntiAlias(true);
		axisPaint.setColor(getResources().getColor(R.color.sleep_statistics_text_color));
		axisPaint.setTextSize(axisTextSize);
		axisPaint.setTypeface(Typeface.createFromAsset(context.getAssets(),
				context.getString(R.string.font_gotham_rounded_light)));
	}

	private void initSizes() {

		margin = (int) DisplayUtils.dpToPx(15, context);
		bottomMargin = (int) DisplayUtils.dpToPx(15, context);
		axisTextSize = (int) DisplayUtils.dpToPx(14, context);
		labelTextSize = (int) DisplayUtils.dpToPx(12, context);
	}

	public void setCurveData(HeartRateCurveData data) {
		this.curveData = data;

		// The data is used only while drawing, so a redraw is requested here.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// A view that is GONE gets no further onDraw calls, so only outside code, such as
		// HeartRateCurveView.setData, can make it visible again.
		if (curveData == null || (curveData != null && !curveData.isValid())) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
			super.onDraw(canvas);

			drawYAxis(canvas);
			drawXAxis(canvas);
			drawCurves(canvas);
			drawHeartIcons(canvas);
		}
	}

	private void drawYAxis(Canvas canvas) {

		// Rounds the maximum up and the minimum down to multiples of 10. For example, max 87 and
		// min 52 give 90 and 50, with a middle line at 70.
		yMax = Math.abs(Math.ceil(curveData.getMaxRate() / 10)) * 10;
		yMin = Math.floor(Math.abs(curveData.getMinRate() / 10)) * 10;
		
		double yMiddle = (yMin + yMax) / 2.0;
		
		double[] yAxisLabels = new double[] { yMax, yMiddle, yMin };
		
		for (double label : yAxisLabels) {
			float ypoint = (float) yToPixel(label);
			// Grid lines stop margin plus a third of margin short of the right edge, leaving room
			// for the right-aligned labels.
			canvas.drawLine(0, ypoint, canvas.getWidth() - margin - margin / 3, ypoint, gridPaint);

			String labelAsString = String.valueOf((int) label);
			float textWidth = axisPaint.measureText(labelAsString);
			// Moving the baseline down a third of the text size roughly centres the label on its
			// line.
			canvas.drawText(labelAsString, canvas.getWidth() - textWidth, ypoint
					+ axisTextSize / 3, axisPaint);
		}
	}

	private double xToPixel(double xValue) {
		return (xValue - xMin) / (xMax - xMin) * ((getWidth() - margin));
	}

	private double yToPixel(double yValue) {
		
		// yMax maps to margin/2 (integer division) and yMin to the bottom of the plot area. For
		// example, with height 300, margin 40 and bottomMargin 40, the span is 180 px, so yMax is
		// at 20 and yMin at 200.
		return (yMax - yValue)/(yMax - yMin) * (getHeight() - margin * 2 - bottomMargin) + margin / 2;
	}

	private void drawXAxis(Canvas canvas) {

		if (curveData != null) {

			// Pads each side by at least an hour, or a twelfth of the span if larger. An 8-hour
			// span (28800 s) gets 3600 s of padding, and a 24-hour span gets 7200 s.
			double extraMargin = Math.max(3600, (curveData.getEndTime() - curveData
					.getStartTime()) / 12);

			xMin = curveData.getStartTime() - extraMargin;
			xMax = curveData.getEndTime() + extraMargin;

			// Grid lines fall on the session's local hours, also where its offset from UTC is not a
			// whole hour (e.g. +5:30).
			int zoneOffset = TimeZone.getTimeZone(curveData.getTimeZone()).getOffset((long) xMin * 1000L) / 1000;
			// For example, with offset +19800 s (+5:30) and xMin at local 22:40, the sum divided
			// by 3600 floors to local 22, adding 1 gives 23, and subtracting the offset gives the
			// UTC instant of local 23:00. An xMin exactly on the hour also moves to the next hour.
			int initialGridTime = (((int)xMin + zoneOffset) / 3600 + 1) * 3600 - zoneOffset;  // initial grid time, rounded to the next local hour
			int numberOfLines = (int) ((xMax - initialGridTime) / 3600.0 + 1);

			// Plot label step in hours
			int step = 1;
			// Integer division, so 25 lines give a step of 3 (25/2 = 12, 25/3 = 8).
			while (numberOfLines/step > 11) {
				step += 1;
			}

			Calendar localTimeCalendar = GregorianCalendar
					.getInstance();

			localTimeCalendar.setTimeZone(TimeZone.getTimeZone(curveData
					.getTimeZone()));
			localTimeCalendar.setTimeInMillis(initialGridTime * 1000L);

			int startHour = localTimeCalendar.get(Calendar.HOUR_OF_DAY); // local hour of the first grid line
			// i counts hours after the first grid line. The loop may pass the right edge, and the
			// bounds check below drops those labels.
			for (int i = 0; i <= numberOfLines; i += step) {

				double gridTime = (initialGridTime + i * 3600);
				// A clock change during the night (e.g. to summer time) moves the later labels by
				// the change, so each label still names its grid line's local hour.
				int localHourLabel = startHour + i + (localTimeCalendar.getTimeZone().getOffset((long) gridTime * 1000L)
						- localTimeCalendar.getTimeZone().getOffset(initialGridTime * 1000L)) / 3600000;

				// Wraps past midnight, for example 23 + 3 = 26 becomes 2.
				while (localHourLabel >= 24) {
					localHourLabel -= 24;
				}

				// Converts to 12-hour labels: 0 becomes 12 and 13 becomes 1, while 12 stays 12.
				if (!DateFormat.is24HourFormat(context)) {
					if (localHourLabel == 0) {
						localHourLabel = 12;
					} else if (localHourLabel > 12) {
						localHourLabel -= 12;
					}
				}

				// Locale.US keeps ASCII digits with two places, for example "09".
				String axisLabel = String.format(Locale.US, "%02d", localHourLabel);

				float textWidth = axisPaint.measureText(axisLabel);

				double xPixel = xToPixel(gridTime) - textWidth / 2F;

				// Only labels that fit fully between 0 and width minus margin are drawn.
				if (xPixel >= 0 && xPixel + textWidth <= getWidth() - margin) {

					canvas.drawText(axisLabel, (float) xPixel, (float) canvas
							.getHeight() - bottomMargin / 2, axisPaint);
				}
			}
		}
	}

	private void drawCurves(Canvas canvas) {
		if (curveData == null)
			return;

		Path path = new Path();

		Iterator<LinkedList<Sample>> segmentIterator = curveData.getSegments()
				.iterator();

		while (segmentIterator.hasNext()) {

			LinkedList<Sample> segment = segmentIterator.next();
			// moveTo starts a new subpath, so gaps between segments are not bridged. Segments from
			// HeartRateCurveData are never empty, so getFirst has an element.
			PointF point = toPoint(segment.getFirst());

			path.moveTo(point.x, point.y);

			for (Sample sample : segment) {

				PointF xyPoint = toPoint(sample);
				path.lineTo(xyPoint.x, xyPoint.y);
			}
		}
		canvas.drawPath(path, curvePaint);
	}

	private PointF toPoint(Sample sample) {

		float x = (float) xToPixel(sample.getValue());
		float y = (float) yToPixel(sample.getPayload().doubleValue());

		return new PointF(x, y);
	}

	private void drawHeartIcons(Canvas canvas) {

		if (curveData != null) {
			// The heart bitmap is decoded and scaled once per draw, then shared by both markers.
			Bitmap bitmap = createHeartIcon(canvas.getWidth(), canvas.getHeight());

			drawMarker(canvas, bitmap,
					new Sample(curveData.getMaxRateTime(), curveData.getMaxRate()),
					curveData.getMaxRateText());
			drawMarker(canvas, bitmap,
					new Sample(curveData.getMinRateTime(), curveData.getMinRate()),
					curveData.getMinRateText());

		}
	}

	private void drawMarker(Canvas canvas, Bitmap bitmap, Sample sample, String labelText) {

		PointF point = toPoint(sample);

		float x = point.x;
		float y = point.y;

		int height = bitmap.getHeight();
		int width = bitmap.getWidth();

		// Centres the icon horizontally on the point, with its top a third of its height above it.
		// The label's baseline sits half the label size below the point.
		canvas.drawBitmap(bitmap, x - width * 0.5f, y - height * 0.33f, labelPaint);

		float textWidth = labelPaint.measureText(labelText);

		canvas.drawText(labelText, x - textWidth / 2, y + labelTextSize / 2,
				labelPaint);

	}

	private Bitmap createHeartIcon(int canvasWidth, int canvasHeight) {
		Bitmap icon = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_heart_wide);

		int newSize = (int) DisplayUtils.dpToPx(28, context);
		
		// Scales the icon to 28 dp wide. For example, a 112 px icon with a 56 px target gives a
		// scale of 0.5.
		float scale = (float) newSize / icon.getWidth();

		int height = (int) (icon.getWidth() * scale);
		int width = newSize;

		Bitmap scaledIcon = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(scale, scale, 0, 0);

		Canvas canvas = new Canvas(scaledIcon);
		// The matrix scales the original drawing into the new bitmap, and FILTER_BITMAP_FLAG
		// smooths the result.
		canvas.setMatrix(scaleMatrix);
		canvas.drawBitmap(icon, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaledIcon;
	}
}
