/*
 * Supplies ViewPager pages, one per stored sleep session date, each a SummaryView loaded with its
 * date. Views removed by destroyItem are kept and handed out again by instantiateItem.
 * notifyDataSetChanged rereads the dates and keeps a copy of the old list. getItemPosition
 * compares a page's date against that copy to report whether the page was removed, moved or
 * unchanged. Page titles use words for today, yesterday and the day after today, and a localized
 * date format for every other day.
 */
package com.alvatia.alvatia.ui.calendar;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.data.DataException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * DayPagerAdapter handles days in application for ViewPager. It takes care of needed views and sets them to
 * proper pager.
 * 
 */
public class DayPagerAdapter extends PagerAdapter {

    private final Context context; // Context for loading views and stuff.
    private final Fragment fragment;
    private final int buttonId;

    /**
     * Reference date for page titles, renewed on each notifyDataSetChanged.
     */
    private CalendarDate today = CalendarDate.now();
    /**
     * Starts empty and stays empty if the first read fails, which gives the pager zero pages.
     */
    private List<CalendarDate> days = new ArrayList<CalendarDate>();
    private List<CalendarDate> previousDays = new ArrayList<CalendarDate>(); // Days before the last notifyDataSetChanged(), used by getItemPosition()
    private List<SummaryView> recycledViews = new ArrayList<SummaryView>();

    /**
     * Create new day pager adapter.
     * 
     */
    public DayPagerAdapter(Context context, Fragment fragment, int buttonId) {
        super();
        this.context = context;
        this.fragment = fragment;
        this.buttonId = buttonId;
        try {
            // On failure days keeps its empty list.
            this.days = AppServices.getMeasurementManager().getSleepSessions();
        } catch (DataException e) {
            Logger.error(e);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SummaryView chartContainer;
        if (recycledViews.isEmpty()) {
            chartContainer = new SummaryView(context, fragment, buttonId);
        } else {
            // Reuses a view released by destroyItem instead of inflating a new one.
            chartContainer = recycledViews.remove(0);
        }
        chartContainer.loadDay(getDay(position));
        // Adds the view at index 0 of the container.
        container.addView(chartContainer.getView(), 0);
        return chartContainer;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        SummaryView chartContainer = (SummaryView) object;
        ((ViewPager) container).removeView(chartContainer.getView());
        // Kept for the next instantiateItem until clearRecycled is called.
        recycledViews.add(chartContainer);
    }

    @Override
    public void notifyDataSetChanged() {
        today = CalendarDate.now(); // Update today's date
        // The copy is taken before rereading, so getItemPosition can compare old and new
        // positions.
        previousDays = new ArrayList<CalendarDate>(days);
        try {
            days = AppServices.getMeasurementManager().getSleepSessions();
        } catch (DataException e) {
            Logger.error(e);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        SummaryView topChart = (SummaryView) object;
        CalendarDate oldDay = topChart.getCurrentDate();
        int prevDayIndex = previousDays.indexOf(oldDay);
        // The old list is cleared after the first lookup, so only the first page checked after a
        // change compares against old positions. Example: a page for day d found at index 2 in the
        // new list gets prevDayIndex 2 and is unchanged if it is checked first; a later page gets
        // prevDayIndex -1 and is reported at index 2.
        previousDays.clear();
        int dayIndex = days.indexOf(oldDay);
        if (dayIndex == -1) {
            // The day has been removed.
            return POSITION_NONE;
        } else if (dayIndex != prevDayIndex) {
            // The day has moved; report its new position so the page keeps showing it.
            return dayIndex;
        } else {
            return POSITION_UNCHANGED;
        }
    }

    public CalendarDate getDay(int position) {
        return days.get(position);
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        
        // Positions past the end get no title.
        if (position >= days.size()) {
            return null;
        }

        CharSequence dateTitle;
        CalendarDate  day = days.get(position);
        // Both neighbours are derived from today as it stood at the last reload.
        CalendarDate yesterday = today.plusDays(-1);
        CalendarDate tomorrow = today.plusDays(1);
        
        if (day.equals(today)) {
            dateTitle = context.getString(R.string.today);
        } else if (day.equals(yesterday)) {
            dateTitle = context.getString(R.string.yesterday);
        } else if (day.equals(tomorrow)) {
            // The day after today gets the naps label rather than a date.
            dateTitle = context.getString(R.string.day_naps);
        } else {
            // The title format uses the language from resources, not the device locale.
            String language = context.getString(R.string.default_locale_language);
            Locale locale = new Locale(language);
            SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.calendar_date_time_format), locale);
            Calendar calendar = day.toCalendar();
            dateTitle = sdf.format(calendar.getTime());
        }
        return dateTitle;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object instanceof SummaryView && view == ((SummaryView) object).getView();
    }
    
    public void clearRecycled() {
        recycledViews.clear();
    }
}
