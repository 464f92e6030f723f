/*
 * Shows the sleep calendar: a ViewPager with one page per stored sleep session date when any
 * exist, or else a no-measurements screen with a start button. refresh() reads the session list,
 * switches between the two views, and creates or reloads the DayPagerAdapter. Selecting a page
 * starts a background LoadDayTask, and its result feeds the share menu. Two receivers are
 * registered in onCreateView and unregistered in onDestroyView; they refresh the screen after a
 * cloud sync or a change of day. Starting a measurement checks storage first and then Bluetooth,
 * showing a dialog for whichever check fails.
 */
package com.alvatia.alvatia.ui.calendar;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.AlvatiaService;
import com.alvatia.alvatia.BroadcastReceiverProxy;
import com.alvatia.alvatia.DisplayUtils;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.measurement.MeasurementActivity;
import com.alvatia.alvatia.ui.profile.ProfileActivity;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.codec.LogFacade;
import com.alvatia.framework.codec.LogFacade.Attribute;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.measurement.StoredSessionData;
import com.alvatia.framework.data.DataException;
import com.alvatia.sensor.SensorManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarFragment extends ShareMenuFragment {

    /**
     * Set on each page selection and passed to the LoadDayTask for that page.
     */
    private CalendarDate selectedDay; // which day fragment is selected
    private AlertDialog bluetoothDialog;
    /**
     * Set by dismissBluetoothDialog from the dialog's visibility at dismissal, so a dialog closed
     * by onDestroyView is shown again when onCreateView runs next.
     */
    private boolean bluetoothDialogWasShowing;
    private boolean storageDialogWasShowing;
    /**
     * Day the page titles were last computed against; page selection compares it with the current
     * day and calls updateToday when the day, month or year differs.
     */
    private Calendar calendarToday;
    private PagerTabStrip pagerTabStrip;
    private ViewPager viewPager;
    private DayPagerAdapter adapter;
    private View startSleepingButton;
    private View noMeasurementView;
    /**
     * Stays -1 until the first page selection, and no browse event is logged while it is -1.
     */
    private int lastPosition = -1;
    /**
     * Day of the last time broadcast that triggered a refresh; the date receiver refreshes only
     * when the current day differs from it.
     */
    private Date lastDate = new Date();
    /**
     * Only the latest task is kept; the previous one is cancelled on each page selection and on
     * detach.
     */
    private LoadDayTask loadTask;
    /**
     * Compared in onResume with the current cloud user, so a change of account refreshes the
     * calendar.
     */
    private String userId;
    /**
     * Written only by refresh; if reading the sessions throws, it keeps its previous value, which
     * is false before any successful read.
     */
    private boolean hasMeasurements;
    /**
     * Set in onResume and cleared when the profile screen is opened, so repeated taps before the
     * fragment resumes again start only one profile activity.
     */
    private boolean preferencesAllowed;
    /**
     * Application context, used for both registering and unregistering the receivers, so both
     * calls go to the same context regardless of the activity's lifetime.
     */
    private Context context;
    private AlertDialog storageDialog;

    /**
     * The tick action arrives every minute, so the date receiver checks for a new day once a
     * minute, and also right away when the clock or the time zone is changed.
     */
    private final static IntentFilter timeFilter = new IntentFilter();
    static {
        timeFilter.addAction(Intent.ACTION_TIME_TICK);
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
    }

    /**
     * Registered for the cloud sync broadcast. Once any measurement date exists, it clears the
     * first-time-in-no-measurements flag. It refreshes even when reading the dates fails.
     */
    private BroadcastReceiverProxy cloudSyncReceiver = new BroadcastReceiverProxy() {
        @Override
        public void handleReceive(Context context, Intent intent) {
            try {
                if (!AppServices.getMeasurementManager().getSleepSessions().isEmpty()) {
                    AppServices.getUserSettings().setFirstTimeInNoMeasurementsScreen(false);
                }
            } catch (DataException e) {
                Logger.error(e);
            }
            refresh();
        }
    };

    private BroadcastReceiverProxy dateChangeReceiver = new BroadcastReceiverProxy() {
        @Override
        public void handleReceive(Context context, Intent intent) {
            // A null adapter means the empty screen is shown; the broadcast is then ignored and
            // lastDate is not advanced.
            if (adapter == null) {
                return;
            }
            // We want to handle date change only once per day
            if (isDifferentDay(lastDate)) {
                // Advancing lastDate before refresh makes later ticks on the same day do nothing.
                lastDate = new Date();
                refresh();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context outlives the activity, which matters because receivers
        // registered here are unregistered only in onDestroyView.
        context = getActivity().getApplication();

        CloudUserAccessData currentUser = AppServices.getUserSettings().getCloudUserAccessData();
        // Snapshot of the signed-in user, or null when no cloud access data is stored.
        userId = currentUser != null ? currentUser.userId : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        // Reference day for the rollover check in onPageSelected.
        calendarToday = GregorianCalendar.getInstance();
        calendarToday.setTime(new Date());

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        noMeasurementView = view.findViewById(R.id.no_measurement_screen);
        // With saving disabled, the pager does not restore its earlier page; refresh and
        // scrollToMeasurement choose the page.
        viewPager.setSaveEnabled(false);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // The tab strip is looked up inside the pager, where the layout places it.
        pagerTabStrip = (PagerTabStrip) viewPager.findViewById(R.id.pager_tab_strip);
        pagerTabStrip.setTabIndicatorColor(0xFFF57923);
        // Styles the strip's title TextViews; updateDayGaps later sets icons on the middle one,
        // and the drawable padding spaces those icons from the date text.
        for (int i = 0; i < pagerTabStrip.getChildCount(); i++) {
            View tabView = pagerTabStrip.getChildAt(i);
            if (tabView instanceof TextView) {
                TextView tv = (TextView) tabView;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.calendar_date_font_size));
                tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                                getString(R.string.font_gotham_rounded_medium)));
                tv.setGravity(Gravity.BOTTOM);
                tv.setCompoundDrawablePadding((int) DisplayUtils.dpToPx(8, getActivity()));
            }
        }

        startSleepingButton = view.findViewById(R.id.btn_start_sleeping);
        startSleepingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogFacade.logEvent("Start sleeping");
                startSleepTracking(false);
            }
        });

        // Shows again any dialog that was open when the previous view was destroyed.
        if (bluetoothDialogWasShowing) {
            showBluetoothDialog();
        }

        if (storageDialogWasShowing) {
            showStorageDialog();
        }

        // Each registration here is matched by an unregister in onDestroyView.
        dateChangeReceiver.register(context, timeFilter);

        cloudSyncReceiver.register(context, new IntentFilter(
                "com.alvatia.framework.cloud.cloudmanager.CloudManager.action.CLOUD_SYNC_FINISHED"));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First fill of the pager or the empty screen, once the hosting activity exists.
        refresh();
    }

    /**
     * With no sessions, drops the adapter and shows the empty screen. With sessions, it creates
     * the adapter the first time and scrolls to the measurement; otherwise it makes the adapter
     * reread its days. Afterwards it redraws the gap icons, resets the start button's offset, and
     * rebuilds the options menu, so share availability follows hasMeasurements.
     */
    private void refresh() {

        try {
            hasMeasurements = !AppServices.getMeasurementManager().getSleepSessions().isEmpty();
        } catch (DataException e) {
            e.printStackTrace();
        }
        // The home button is usable only with measurements; pressing it calls scrollToMeasurement.
        getActivity().getActionBar().setHomeButtonEnabled(hasMeasurements);
        viewPager.setVisibility(hasMeasurements? View.VISIBLE : View.GONE);
        noMeasurementView.setVisibility(hasMeasurements? View.GONE : View.VISIBLE);

        if (!hasMeasurements) {
            // Dropping the adapter means the next refresh that finds data builds a new one and
            // scrolls to the measurement again.
            adapter = null;
            viewPager.setAdapter(null);
        } else {
            if (adapter == null) {
                adapter = new DayPagerAdapter(getActivity(), this, R.id.btn_start_sleeping);
                viewPager.setAdapter(adapter);

                scrollToMeasurement();
            } else {
                // Reattaches the kept adapter if the pager currently has none.
                if (viewPager.getAdapter() == null) {
                    viewPager.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            }
            updateDayGaps();

            if (viewPager.getAdapter().getCount() == 1) {
                // A single page gets no page change event, so select it here.
                pageChangeListener.onPageSelected(0);
            }
        }

        // Cancelling first stops a running animation from overriding the reset offset.
        startSleepingButton.animate().cancel();
        startSleepingButton.animate().translationY(0);

        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the profile menu item after returning from any screen.
        preferencesAllowed = true;

        CloudUserAccessData currentUser = AppServices.getUserSettings().getCloudUserAccessData();
        String newUserId = currentUser != null ? currentUser.userId : null;
        // TextUtils.equals treats two nulls as equal, so staying signed out does not trigger a
        // refresh.
        if (!TextUtils.equals(userId, newUserId)) {
            userId = newUserId;
            refresh();
        }

        // Coaching marks for the empty screen appear only once, because the flag is cleared before
        // the activity starts; the cloud sync receiver also clears it once sessions exist.
        if (!hasMeasurements && AppServices.getUserSettings().getFirstTimeInNoMeasurementsScreen()) {
            AppServices.getUserSettings().setFirstTimeInNoMeasurementsScreen(false);
            Intent intent = new Intent(getActivity(), CoachingMarksActivity.class);
            intent.putExtras(CoachingMarksActivity.createArguments(CoachingMarksActivity.ScreenType.NO_MEASUREMENTS));
            startActivity(intent);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadTask != null) {
            // Cancelling is not relied on alone: deliverDailyData also drops a result that arrives
            // after the activity is gone.
            loadTask.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here records whether each dialog was visible, and onCreateView uses that to
        // show it again.
        dismissBluetoothDialog();
        dismissStorageDialog();
        dateChangeReceiver.unregister(context);
        if (adapter != null) {
            // Drops the page views held for reuse along with the destroyed view.
            adapter.clearRecycled();
        }

        cloudSyncReceiver.unregister(context);
    }

    /**
     * Passes the day's data to the share menu and rebuilds the menu; null is passed while a day is
     * loading or after a read error.
     */
    private void onDailyDataLoaded(StoredSessionData data) {
        setShareData(data);
        getActivity().invalidateOptionsMenu();
    }
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            if (lastPosition != -1) {
                // If lastPosition = -1, this is not change preceded by user browsing.
                String direction = position < lastPosition ? "backward" : "forward";
                // Example: with 10 days and position 7, daysBrowsed is 10 - 7 - 1 = 2; selecting
                // the last page gives 0, and nothing is logged.
                int daysBrowsed = adapter.getCount() - position - 1; // Note that latest day has number #0.
                if (daysBrowsed > 0) {
                    LogFacade.logEvent("Browse days", new Attribute("direction", direction), new Attribute(
                                    "days_browsed", daysBrowsed));
                }
            }

            selectedDay = adapter.getDay(position);
            lastPosition = position;

            // Clears the share data until the new day's analysis arrives.
            onDailyDataLoaded(null);

            // Cancelling the earlier task keeps a slow load for a previous page from arriving
            // after the current one.
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new LoadDayTask();
            loadTask.execute(selectedDay);

            updateDayGaps();

            Calendar calendarNew = GregorianCalendar.getInstance();
            calendarNew.setTime(new Date());

            // Day, month and year are compared separately, so the same day number in a different
            // month still counts as a change.
            boolean changedDay = calendarNew.get(Calendar.DAY_OF_MONTH) != calendarToday.get(Calendar.DAY_OF_MONTH);
            boolean changedMonth = calendarNew.get(Calendar.MONTH) != calendarToday.get(Calendar.MONTH);
            boolean changedYear = calendarNew.get(Calendar.YEAR) != calendarToday.get(Calendar.YEAR);

            if (changedDay || changedMonth || changedYear) {
                // Reloads the adapter so titles such as today and yesterday follow the new date.
                updateToday();
            }

            startSleepingButton.animate().cancel();
            startSleepingButton.animate().translationY(0);
        }
    };

    /**
     * Shows the Bluetooth-off dialog. Devices without Bluetooth get only a message and a dismiss
     * button; other devices also get a button that asks the system to enable Bluetooth. Any
     * earlier dialog is dismissed first, so the field holds only the visible one.
     */
    private void showBluetoothDialog() {
        dismissBluetoothDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.bluetooth_turned_off);
        builder.setPositiveButton(R.string.cancel, null);
        if (!SensorManager.getInstance().isBluetoothSupported()) {
            // Device does not support Bluetooth.
            builder.setMessage(R.string.bluetooth_not_supported);
        } else {
            // Device supports Bluetooth.
            builder.setMessage(R.string.turn_on_bluetooth);
            builder.setNegativeButton(R.string.bluetooth_turn_on, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(intent);
                }
            });
        }
        bluetoothDialog = builder.show();
    }

    /**
     * Records whether the dialog was still visible before dismissing it; a dialog that its own
     * buttons already closed leaves the flag false.
     */
    private void dismissBluetoothDialog() {
        if (bluetoothDialog != null) {
            bluetoothDialogWasShowing = bluetoothDialog.isShowing();
            bluetoothDialog.dismiss();
        }
    }

    private void showStorageDialog() {
        dismissStorageDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.storage_dialog_title);
        builder.setMessage(R.string.storage_warning_msg);
        builder.setPositiveButton(R.string.storage_btn_continue_anyway, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Retries with the storage check skipped, so the flow moves on to the Bluetooth
                // check.
                startSleepTracking(true);
            }
        });
        builder.setNegativeButton(R.string.storage_btn_settings, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
          }
        });

        storageDialog = builder.show();
    }

    private void dismissStorageDialog() {
        if (storageDialog != null) {
            storageDialogWasShowing = storageDialog.isShowing();
            storageDialog.dismiss();
        }
    }

    /**
     * Checks storage unless told to skip it, then Bluetooth, then opens the measurement screen and
     * finishes the hosting activity. Example: with low storage and Bluetooth off, the storage
     * dialog appears first; choosing continue calls this again with skipStorageCheck true, and the
     * Bluetooth dialog follows.
     */
    private void startSleepTracking(boolean skipStorageCheck) {
        boolean hasStorage = AppServices.getMeasurementManager().hasEnoughStorage();
        if (!skipStorageCheck && !hasStorage) {
            LogFacade.logEvent("Low storage space");
            showStorageDialog();
        } else {
            if (!SensorManager.getInstance().isBluetoothEnabled()) {
                showBluetoothDialog();
            } else {
                getActivity().startActivity(new Intent(getActivity(), MeasurementActivity.class));
                getActivity().finish();
            }
        }
    }

    /**
     * Loads one date's analysis off the main thread and hands it to the share menu; a null result
     * means a read error.
     */
    private class LoadDayTask extends AsyncTask<CalendarDate, Void, StoredSessionData> { // Params, Progress, Result

        @Override
        protected StoredSessionData doInBackground(CalendarDate... dateParam) {
            StoredSessionData data;
            try {
                // Only the first date passed to execute is used.
                data = AppServices.getMeasurementManager().getAnalysis(dateParam[0]);
            } catch (DataException e) {
                Logger.error("Exception thrown while getting daily data", e);
                data = null; // IO error and such, so caller has to be able to handle null values.
            }
            return data;
        }

        @Override
        protected void onPostExecute(StoredSessionData result) {
            deliverDailyData(result);
        }

        /**
         * Delivery is skipped once the fragment has no activity, because onDailyDataLoaded uses
         * the activity.
         */
        protected void deliverDailyData(StoredSessionData result) {
            super.onPostExecute(result);
            if (getActivity() != null) {
                onDailyDataLoaded(result);
            }
        }
    }

    /**
     * Moves the reference day to now and makes the adapter reread its days and its own today date.
     */
    private void updateToday() {
        calendarToday.setTime(new Date());
        viewPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * Starts from the last page, which holds the latest day. Example: with sessions [d1, d2, d3]
     * and a current sleep date of d2, it moves to index 1; a date not in the list leaves index 2.
     */
    public void scrollToMeasurement() {
        //scroll to current measurement date. if current measurement date empty or not stored, scroll to latest measurement available

        int index = viewPager.getAdapter().getCount() - 1;
        CalendarDate currentMeasurementDate = AlvatiaService.getCurrentSleepDate();
        if (currentMeasurementDate != null) {
            try {
                int currentIndex = AppServices.getMeasurementManager().getSleepSessions().indexOf(currentMeasurementDate);
                if (currentIndex >= 0) {
                    index = currentIndex;
                }
            } catch (DataException e) {
                Logger.error(e);
            }
        }
        viewPager.setCurrentItem(index);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            // Guarded by preferencesAllowed, so only one profile screen opens until the fragment
            // resumes.
            case R.id.action_user:
                if (preferencesAllowed) {
                    preferencesAllowed = false;
                    LogFacade.logEvent("Preferences");
                    startActivity(new Intent(getActivity(), ProfileActivity.class));
                }
                break;
            case android.R.id.home:
                scrollToMeasurement();
                break;
        }

        // The superclass result is returned even for handled items.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected boolean isShareAvailable() {
        // Sharing is offered only while sessions exist, as last read by refresh.
        return hasMeasurements;
    }

    /**
     * Sets icons on both sides of the centre tab title. Each side gets the gap icon when the
     * neighbouring page's date has a daysBetween result above one with the centre date, and the
     * blank icon otherwise, including at either end of the list. It relies on PagerTabStrip having
     * exactly three TextView children with the current title in the middle; if that does not hold,
     * it logs a warning and changes nothing.
     */
    private void updateDayGaps() {
        boolean isLayoutKnown = true;
        isLayoutKnown &= pagerTabStrip.getChildCount() == 3;
        for (int i = 0; i < pagerTabStrip.getChildCount(); i++) {
            isLayoutKnown &= pagerTabStrip.getChildAt(i) instanceof TextView;
        }
        if (!isLayoutKnown) {
            // Layout of android.support.v4.view.PagerTabStrip has changed
            Logger.warn("Failed to show calendar gaps because structure of android.support.v4.view.PagerTabStrip has changed.");
            return;
        }

        Drawable blankIcon = getResources().getDrawable(R.drawable.icon_calendar_gap_blank);
        Drawable gapIcon = getResources().getDrawable(R.drawable.icon_calendar_gap);
        Drawable leftIcon = blankIcon;
        Drawable rightIcon = blankIcon;
        int pos = viewPager.getCurrentItem();
        int leftPos = pos - 1;
        int rightPos = pos + 1;

        // Guards an empty adapter, where the current item is 0 but there is no day to read.
        if (pos >= 0 && pos < adapter.getCount()) {
            CalendarDate centerDate = adapter.getDay(pos);

            if (leftPos >= 0 && leftPos < adapter.getCount()) {
                CalendarDate prevDate = adapter.getDay(leftPos);
                if (prevDate.daysBetween(centerDate) > 1) {
                    leftIcon = gapIcon;
                }
            }

            if (rightPos >= 0 && rightPos < adapter.getCount()) {
                CalendarDate nextDate = adapter.getDay(rightPos);
                if (nextDate.daysBetween(centerDate) > 1) {
                    rightIcon = gapIcon;
                }
            }
        }

        ((TextView) pagerTabStrip.getChildAt(1)).setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, rightIcon,
                        null);
    }

    /**
     * Compares calendar fields in the default time zone, so a time zone change alone can make the
     * stored date a different day.
     */
    private boolean isDifferentDay(Date date) {
        Date currentDate = new Date();
        Calendar currentCal = GregorianCalendar.getInstance();
        currentCal.setTime(currentDate);
        Calendar dateCal = GregorianCalendar.getInstance();
        dateCal.setTime(date);
        return currentCal.get(Calendar.YEAR) != dateCal.get(Calendar.YEAR)
                || currentCal.get(Calendar.MONTH) != dateCal.get(Calendar.MONTH)
                || currentCal.get(Calendar.DAY_OF_MONTH) != dateCal.get(Calendar.DAY_OF_MONTH);
    }
}
