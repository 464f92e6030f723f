/*
 * Fills a vertical band, style.width wide, for each period the time axis reports. Each band runs
 * from the axis position of the period's start to that of its end. The session data passed to draw
 * is not read, so the bands come only from the axis.
 */
package com.alvatia.alvatia.ui.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Pair;

import com.alvatia.alvatia.DisplayUtils;
import com.alvatia.framework.measurement.StoredSessionData;

import java.util.Date;

public class RangeRenderer implements TimelineLayer {

	private Paint paint;
	private RangeStyle style;

	public static class RangeStyle {

		private float width;
		private float offset;
		private int color;

		public RangeStyle(float width, float offset, int color) {
			this.width = width;
			this.offset = offset;
			this.color = color;
		}

		public RangeStyle(Context context) {
			// The default width is 22 dp and the default offset is 50 dp. Timeline adds the offset
			// to the start of this layer's row.
			this(DisplayUtils.dpToPx(22.0f, context), DisplayUtils.dpToPx(50.0f, context), 0xffd0d0d0);
		}
	}

	public RangeRenderer(RangeStyle style) {
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.style = style;
	}

	public RangeRenderer(Context context) {
		this(new RangeStyle(context));
	}

	@Override
	public void draw(Canvas canvas, TimelineAxis timeAxis, float x, StoredSessionData dailyData) throws TimelineException {
		// The shared Paint's colour is set on every draw, so every band uses the style's colour.
		paint.setColor(style.color);

		for (Pair range : timeAxis.getPeriods()) {
			float top = timeAxis.getPosition((Date) range.first);
			float bottom = timeAxis.getPosition((Date) range.second);
			canvas.drawRect(new RectF(x, top, x + style.width, bottom), paint);
		}
	}

	@Override
	public float getWidth() {
		return style.width;
	}

	@Override
	public float getOffset() {
		return style.offset;
	}

}
