/*
 * A custom View that draws a vertical time axis, columns of layers to its right, and annotation
 * views placed beside the times they refer to. The axis and the session data may be set in either
 * order, because whichever setter runs second loads the data into the axis; both must be set
 * before measuring or drawing. measureContent, run from onMeasure, sets the content width, top
 * offset and height. onDraw reuses those values and repeats the same downward stacking of
 * annotations, so each annotation starts below the one before it.
 */
package com.alvatia.alvatia.ui.timeline;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.alvatia.alvatia.BroadcastReceiverProxy;
import com.alvatia.alvatia.DisplayUtils;
import com.alvatia.alvatia.ui.timeline.annotation.AnnotationProvider;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.measurement.StoredSessionData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Timeline extends View {

	public static class Margins {
		private float spacing;
		private float labelGap;
		private int leftInset;
		private int rightInset;

		public Margins(float spacing, float labelGap, int leftInset, int rightInset) {
			this.spacing = spacing;
			this.labelGap = labelGap;
			this.leftInset = leftInset;
			this.rightInset = rightInset;
		}

		public Margins(Context context) {
			this(DisplayUtils.dpToPx(6.0f, context), DisplayUtils.dpToPx(6.0f, context), (int) DisplayUtils
					.dpToPx(16.0f, context), (int) DisplayUtils.dpToPx(16.0f, context));
		}
	}

	/**
	 * Pairs an annotation view with its date and orders by the date's milliseconds.
	 * Collections.sort is stable, so entries with equal dates keep the order they were added in.
	 */
	private static class DatedView implements Comparable<DatedView> {
		private Date date;
		private View view;

		public DatedView(Date date, View view) {
			this.date = date;
			this.view = view;
		}

		@Override
		public int compareTo(DatedView other) {
			return Long.valueOf(date.getTime()).compareTo(other.date.getTime());
		}
	}

	private Margins settings;

	// Model
	private View headerView;
	private TimelineAxis timeAxis;
	private StoredSessionData dailyData;
	/**
	 * The TreeMap iterates rows in ascending order. Each row is one horizontal slot, as wide as
	 * the largest width plus offset among its layers.
	 */
	private Map<Integer, List<TimelineLayer>> renderersByRow = new TreeMap<Integer, List<TimelineLayer>>();
	private List<DatedView> entries = new ArrayList<DatedView>();

	// Measurements
	private int desiredHeight;
	private float topOffset;
    private int contentWidth;

	private boolean is24Hour;

	public Timeline(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSettings();
	}

	public Timeline(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSettings();
	}

	public Timeline(Context context) {
		super(context);
		initSettings();
	}

	private void initSettings() {
		setSettings(new Margins(getContext()));
	}

	private void setSettings(Margins settings) {
		this.settings = settings;
	}

	public void setDailyData(StoredSessionData dailyData) {
		this.dailyData = dailyData;
		if (timeAxis != null) {
			timeAxis.load(this.dailyData);
		}
	}

	public void setHeaderView(View header) {
		this.headerView = header;

		int specWidth = MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
		int specHeight = MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);

		// The header is measured once here so measureContent and onDraw can read its measured
		// size.
		headerView.measure(specWidth, specHeight);
	}

	public void setTimeAxis(TimelineAxis timeAxis) {
		this.timeAxis = timeAxis;
		if (dailyData != null) {
			this.timeAxis.load(dailyData);
		}
	}

	public void addRenderer(TimelineLayer renderer, int row) {
		List<TimelineLayer> layers = renderersByRow.get(row);
		if (layers == null) {
			layers = new ArrayList<TimelineLayer>();
			renderersByRow.put(row, layers);
		}
		layers.add(renderer);
	}

	public void addEntries(AnnotationProvider annotationProvider) {
		if (dailyData == null) {
			throw new IllegalArgumentException("Daily data is not set");
		}

		// Entries accumulate across calls. Each pair gives the date to anchor to and the view to
		// show.
		for (Pair annotation : annotationProvider.getAnnotations(getContext(), dailyData)) {
			entries.add(new DatedView((Date) annotation.first, (View) annotation.second));
		}
	}

	private BroadcastReceiverProxy timeFormatReceiver = new BroadcastReceiverProxy() {

		@Override
		public void handleReceive(Context context, Intent intent) {
			// Only a change in the 24-hour setting flips the flag and requests a redraw; other
			// time changes are ignored.
			if (is24Hour != android.text.format.DateFormat.is24HourFormat(context)) {
				is24Hour = !is24Hour;
				invalidate();
			}
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		is24Hour = android.text.format.DateFormat.is24HourFormat(getContext());
		// The receiver is registered on attach with the application context and unregistered on
		// detach with the same context.
		timeFormatReceiver.register(getContext().getApplicationContext(), new IntentFilter(Intent.ACTION_TIME_CHANGED));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		timeFormatReceiver.unregister(getContext().getApplicationContext());
	}

	private void measureContent() throws TimelineException {
		if (timeAxis == null) {
			throw new IllegalArgumentException("Time axis is not set");
		}

		if (dailyData == null) {
			throw new IllegalArgumentException("Daily data is not set");
		}

		float horizontalMargin = 0;

		// Calculate content width

		horizontalMargin += settings.leftInset;
		horizontalMargin += timeAxis.getAxisWidth();

		for (int row : renderersByRow.keySet()) {
			float layoutWidth = 0;
			for (TimelineLayer layer : renderersByRow.get(row)) {
				layoutWidth = Math.max(layoutWidth, layer.getWidth() + layer.getOffset());
			}
			horizontalMargin += layoutWidth;
		}

		horizontalMargin += settings.labelGap;

		// This is the width left for annotations. For example, a desired width of 400 px, left
		// inset 16, axis 40, one row of 72 and label gap 6 leave 400 - 134 - 16 = 250 px.
		contentWidth = (int) (getDesiredWidth() - horizontalMargin - settings.rightInset);

		// Calculate total height

        float translate = topOffset;

        // Sorted first, so the earliest annotation sets the top offset.
        Collections.sort(entries);

        if (!entries.isEmpty()) {
            // Take first annotation into account when calculating top offset
            int specWidth = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
            int specHeight = MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
            entries.get(0).view.measure(specWidth, specHeight);

            float first = timeAxis.getPosition(entries.get(0).date) - entries.get(0).view.getMeasuredHeight() / 2;
            // If the first annotation, centred on its date, would start above zero, the content is
            // pushed down by the overhang. A position of 10 with a 40 px view gives first = -10
            // and translate = 10.
            translate = first < 0 ? -first : 0;
        }

        if (headerView != null) {
            // The header is drawn above the content, so the offset is at least the header's
            // height.
            translate = Math.max(translate, headerView.getMeasuredHeight());
        }

        topOffset = translate;

        float previous = -translate;
		for (DatedView entry : entries) {
			int specWidth = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
			int specHeight = MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
			entry.view.measure(specWidth, specHeight);
			float current = timeAxis.getPosition(entry.date) - entry.view.getMeasuredHeight() / 2;
			// A view starts at its centred position unless that would overlap the previous view.
			// With spacing 6, a view placed at 80 with height 40 makes the next view start no
			// earlier than 126.
			float offset = current < previous ? previous : current;
			previous = offset + entry.view.getMeasuredHeight() + settings.spacing;
		}
		// The height is the larger of the last annotation's lower edge and the axis height. Adding
		// 0.5 and flooring rounds it to the nearest pixel.
		float contentHeight = Math.max(previous - settings.spacing, timeAxis.getTotalHeight());

		desiredHeight = (int) Math.floor(contentHeight + translate + 0.5);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (timeAxis == null) {
			throw new IllegalArgumentException("Time axis is not set");
		}

		if (dailyData == null) {
			throw new IllegalArgumentException("Daily data is not set");
		}

        if (headerView != null) {
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
            headerView.draw(canvas);
        }

		// Everything after this is drawn shifted right by the left inset and down by topOffset.
		// The header above is drawn before this shift.
		canvas.translate(settings.leftInset, topOffset);

		try {
			timeAxis.drawAxis(canvas);
		} catch (TimelineException e) {
			Logger.error(e);
			// If the axis cannot be drawn, the layers and annotations are skipped for this frame.
			return;
		}

		float horizontalMargin = timeAxis.getAxisWidth();

		for (int row : renderersByRow.keySet()) {
			float rowWidth = 0;

			for (TimelineLayer layer : renderersByRow.get(row)) {
				try {
					layer.draw(canvas, timeAxis, horizontalMargin + layer.getOffset(), dailyData);
				} catch (TimelineException e) {
					// A failing layer is only logged. Its width still counts, so later rows keep
					// their positions.
					Logger.error(e);
				}
				float layoutWidth = layer.getWidth() + layer.getOffset();
				rowWidth = Math.max(rowWidth, layoutWidth);
			}

			horizontalMargin += rowWidth;
		}

		float labelXTranslate = horizontalMargin + settings.labelGap;

		Collections.sort(entries);

		// This repeats the stacking from measureContent, so the views land where the height was
		// computed for them.
		float previous = -topOffset;
		for (DatedView entry : entries) {
            int specWidth = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
            int specHeight = MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
            entry.view.measure(specWidth, specHeight);
            entry.view.layout(0, 0, entry.view.getMeasuredWidth(), entry.view.getMeasuredHeight());

			try {
                float current = timeAxis.getPosition(entry.date) - entry.view.getMeasuredHeight() / 2;
                float offset = current < previous ? previous : current;
                previous = offset + entry.view.getMeasuredHeight() + settings.spacing;
                canvas.translate(labelXTranslate, offset);
                entry.view.draw(canvas);
                // Undoes the per-entry shift so the next entry is placed from the same origin.
                canvas.translate(-labelXTranslate, -offset);
            } catch (TimelineException e) {
                Logger.error(e);
            }
		}
	}

	private int getDesiredWidth() {
		Point screenResolution = DisplayUtils.getScreenSize(getContext());
		// The width is the smaller of 400 dp and the shorter screen side, whatever the measure
		// specs passed in.
		return Math.min((int) DisplayUtils.dpToPx(400.0f, getContext()), Math.min(screenResolution.x, screenResolution.y));
	}

	private int getDesiredHeight() {
		return desiredHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			measureContent();
		} catch (TimelineException e) {
			Logger.error(e);
		}
		// A TimelineException is only logged, so the view still reports the last computed height.
		setMeasuredDimension(getDesiredWidth(), getDesiredHeight());
	}

}
