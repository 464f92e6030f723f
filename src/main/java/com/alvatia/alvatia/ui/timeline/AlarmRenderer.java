/*
 * Draws a small filled triangle in this layer's column at the axis position of each alarm episode.
 * draw collects "alarm_event" samples from the session data, groups them into episodes and uses
 * the first sample of each episode as its time. drawTriangle then paints a left-pointing triangle
 * whose vertical base sits at the column's right edge.
 */
package com.alvatia.alvatia.ui.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.alvatia.alvatia.DisplayUtils;
import com.alvatia.framework.measurement.StoredSessionData;
import com.alvatia.framework.data.Sample;

import java.util.Date;
import java.util.List;

public class AlarmRenderer implements TimelineLayer {

	private static class AlarmStyle {
		private float offset;
		private float height;
		private int color;

		public AlarmStyle(Context context) {
			this(DisplayUtils.dpToPx(2.0f, context), DisplayUtils.dpToPx(18.0f, context), 0xffe7820f);
		}

		public AlarmStyle(float offset, float height, int color) {
			this.offset = offset;
			this.height = height;
			this.color = color;
		}
	}

	/**
	 * Multiplying the triangle's height by this ratio gives the width of an equilateral triangle,
	 * so a height of 18 dp gives a width of about 15.6 dp.
	 */
	private static final double triangleHeightRatio = Math.sqrt(3) / 2;

	private AlarmStyle style;

	public AlarmRenderer(AlarmStyle style) {
		this.style = style;
	}

	public AlarmRenderer(Context context) {
		this(new AlarmStyle(context));
	}

	@Override
	public void draw(Canvas canvas, TimelineAxis timeAxis, float x, StoredSessionData dailyData) throws TimelineException {
		for (List<Sample> alarmEvent : TimelineUtils.groupEpisodes(TimelineUtils.getEventsOfType(dailyData, "alarm_event"))) {
			// The sample value is read as seconds and scaled to milliseconds for Date. Subtracting
			// half the height centres the triangle on that time.
			drawTriangle(canvas, x, timeAxis.getPosition(new Date((long) (alarmEvent.get(0).getValue() * 1000.0)))
					- style.height / 2);
		}
	}

	private void drawTriangle(Canvas canvas, float xPos, float yPos) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(1.0f);
		paint.setColor(style.color);
		paint.setStyle(Paint.Style.FILL);

		Path path = new Path();
		path.moveTo(xPos + getWidth(), yPos);
		path.lineTo(xPos, yPos + style.height / 2);
		path.lineTo(xPos + getWidth(), yPos + style.height);
		path.lineTo(xPos + getWidth(), yPos);
		path.close();

		canvas.drawPath(path, paint);
	}

	@Override
	public float getWidth() {
		return (float) triangleHeightRatio * style.height;
	}

	@Override
	public float getOffset() {
		return style.offset;
	}

}
