package com.alvatia.alvatia.ui.timeline.annotation;

import android.content.Context;
import android.util.Pair;
import android.view.View;

import com.alvatia.framework.measurement.StoredSessionData;

import java.util.Date;
import java.util.List;

/**
 * Each pair places a view on the timeline at the given time.
 */
public interface AnnotationProvider {
    
    /**
     * Returns the annotation model to a given sleep session model.
     */
    public List<Pair<Date, View>> getAnnotations(Context context, StoredSessionData sleepSession);
}
