/*
 * Base for one card in a day's summary: the constructor inflates the subclass's view once, and
 * bindData later fills that view with one session's data.
 */
package com.alvatia.alvatia.ui.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.alvatia.framework.measurement.StoredSessionData;

public abstract class CalendarSection {

    private final View view;
    private final Context context;

    /**
     * createView runs inside this constructor, before any subclass field initialisers, so
     * implementations must not depend on their own fields.
     */
    public CalendarSection(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = createView(inflater);
    }

    protected View getView() {
        return view;
    }

    protected Context getContext() {
        return context;
    }

    protected abstract View createView(LayoutInflater inflater);

    public abstract void bindData(StoredSessionData sessionData);
}
