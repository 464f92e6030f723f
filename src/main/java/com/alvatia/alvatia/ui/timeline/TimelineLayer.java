package com.alvatia.alvatia.ui.timeline;

import android.graphics.Canvas;

import com.alvatia.framework.measurement.StoredSessionData;

/**
 * A layer that is drawn onto time axis.
 *
 */
public interface TimelineLayer {

    /**
     * Draws this layer with its left edge at offset, placed vertically by the axis.
     */
    void draw(Canvas canvas, TimelineAxis axis, float offset, StoredSessionData dailyData) throws TimelineException;

    float getWidth();

    float getOffset();
}
