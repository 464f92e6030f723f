/*
 * Compound view that inflates view_heart_rate_curve into itself. For a session, it builds
 * HeartRateCurveData and either hides the plot child or shows it and passes it the data.
 */
package com.alvatia.alvatia.ui.heartrate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvatia.alvatia.R;
import com.alvatia.framework.measurement.StoredSessionData;

public class HeartRateCurveView extends RelativeLayout {
	
	public HeartRateCurveView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    // attachToRoot true adds the inflated views as children of this layout.
	    LayoutInflater.from(context).inflate(R.layout.view_heart_rate_curve, this, true);
	}

	public void setData(StoredSessionData sessionData) {
		
		HeartRateCurveData data = new HeartRateCurveData(sessionData);

		// Visibility is set here because a plot view that is already GONE is not drawn, so it
		// could not make itself visible again.
		if (!data.isValid()) {
			findViewById(R.id.heartrate_curve_plot).setVisibility(View.GONE);
		} else {
			findViewById(R.id.heartrate_curve_plot).setVisibility(View.VISIBLE);

			((HeartRateCurvePlotView)findViewById(R.id.heartrate_curve_plot)).setCurveData(data);
		}
	}

}
