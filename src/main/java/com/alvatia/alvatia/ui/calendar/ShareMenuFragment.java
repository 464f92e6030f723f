/*
 * Abstract base for fragments that add a share action to the options menu. Subclasses supply
 * session data through setShareData and decide whether the item is visible through
 * isShareAvailable; the item is enabled only when the data carries a total_sleep_score value.
 * Choosing the item shows a ShareDialogFragment, which reports the chosen target app as a local
 * broadcast. A receiver registered between onResume and onPause rounds the score and picks a
 * summary text by score band. It then posts through a Facebook share dialog or a plain-text
 * ACTION_SEND to the chosen component. The Facebook UiLifecycleHelper is driven from this
 * fragment's lifecycle callbacks.
 */
package com.alvatia.alvatia.ui.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragment;
import com.alvatia.framework.codec.LogFacade;
import com.alvatia.framework.measurement.StoredSessionData;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

public abstract class ShareMenuFragment extends BaseFragment {

    /**
     * The share dialog broadcasts this action locally, within the app, when a target app is chosen.
     */
    private static final IntentFilter shareSelectedFilter =
            new IntentFilter("com.alvatia.alvatia.ui.ShareDialog.action.SHARE_SELECTED");

    /**
     * Application context used for LocalBroadcastManager, so registering and unregistering go
     * through the same instance without holding the activity.
     */
    private Context appContext;
    /**
     * Tracks the current dialog so a second one is not opened while it shows, and so the receiver
     * can dismiss it after sharing.
     */
    private DialogFragment shareDialog;

    /**
     * Set by subclasses; the receiver reads total_sleep_score from it, so that value must be
     * present whenever a share target is chosen.
     */
    private StoredSessionData shareData;
    private UiLifecycleHelper facebookHelper;

    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Adding 0.5 and flooring rounds half up: 79.5 becomes 80 and lands in the quite-good
            // band, while 79.4 becomes 79.
            int totalSleepScore = (int) Math.floor(shareData
                    .getValue("total_sleep_score")
                    .getValue() + 0.5);
            String diagnosisSummary;
            // Bands are 100 and above, 80 to 99, and everything below 80.
            if (totalSleepScore >= 100) {
                diagnosisSummary = getString(R.string.share_text_very_good);
            } else if (totalSleepScore >= 80) {
                diagnosisSummary = getString(R.string.share_text_quite_good);
            } else {
                diagnosisSummary = getString(R.string.share_text_needs_improvement);
            }

            // Both extras must be present, because packageName is dereferenced right away.
            String packageName = intent.getExtras().getString(
                    "com.alvatia.alvatia.ui.ShareDialog.extra.PACKAGE_NAME");
            String className = intent.getExtras().getString(
                    "com.alvatia.alvatia.ui.ShareDialog.extra.CLASS_NAME");

            // The Facebook app gets a FacebookDialog carrying a name and link instead of an
            // intent, and the helper tracks the pending dialog call.
            if (packageName.equals("com.facebook.katana")) {
                LogFacade.logEvent("Share Facebook");

                FacebookDialog dialog =
                        new FacebookDialog.ShareDialogBuilder(
                                getActivity())
                                .setName(
                                        getString(R.string.share_text_facebook, totalSleepScore,
                                                diagnosisSummary)).setLink(
                                        getString(R.string.share_url)).build();
                facebookHelper.trackPendingDialogCall(dialog.present());

            } else {

                // Any other target, with Twitter matched by a substring of its package name, gets
                // a plain-text send aimed explicitly at the chosen package and class, so no
                // chooser appears.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                if (packageName.contains("twitter")) {
                    LogFacade.logEvent("Share Twitter");
                    shareIntent.putExtra(
                            android.content.Intent.EXTRA_TEXT,
                            getString(R.string.share_text_twitter, totalSleepScore,
                                    diagnosisSummary));
                } else {
                    shareIntent.putExtra(
                            android.content.Intent.EXTRA_TEXT,
                            getString(R.string.share_text, totalSleepScore, diagnosisSummary));
                }

                shareIntent.setType("text/plain");
                shareIntent.setClassName(packageName, className);
                startActivity(shareIntent);
            }

            // The dialog is dismissed after either path.
            shareDialog.dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getActivity().getApplication();
        // A share dialog kept across a configuration change is found again under its tag.
        shareDialog = (DialogFragment) getFragmentManager().findFragmentByTag("com.alvatia.alvatia.ui.ShareDialog.TAG");

        setHasOptionsMenu(true);

        // The helper receives onCreate, onResume, onPause and onDestroy from this fragment, and no
        // session callback is passed to it.
        facebookHelper = new UiLifecycleHelper(getActivity(), null);
        facebookHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.main, menu);
        MenuItem shareMenuItem = menu.findItem(R.id.action_share);
        // Visibility comes from the subclass, while enabling requires share data holding a
        // total_sleep_score value, checked each time the menu is created.
        shareMenuItem.setVisible(isShareAvailable());
        shareMenuItem.setEnabled(shareData != null
                && shareData.getValue("total_sleep_score") != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == R.id.action_share) {
            // Open the share dialog only if it is not already showing.
            if (shareData != null
                    && (shareDialog == null
                    || shareDialog.getDialog() == null || !shareDialog.getDialog()
                    .isShowing())) {
                LogFacade.logEvent("Share menu");

                // commitAllowingStateLoss lets the dialog be added even after state has been
                // saved, at the cost of the dialog being lost if the activity is then restored.
                shareDialog = new ShareDialogFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(shareDialog, "com.alvatia.alvatia.ui.ShareDialog.TAG");
                transaction.commitAllowingStateLoss();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, so a share chosen while the fragment is paused is not
        // handled.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(shareReceiver, shareSelectedFilter);

        facebookHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(shareReceiver);

        facebookHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        facebookHelper.onDestroy();
    }

    /**
     * Stores the data used both for the share text and for enabling the menu item.
     */
    protected void setShareData(StoredSessionData shareData) {
        this.shareData = shareData;
    }

    /**
     * Decides whether the share item is shown at all.
     */
    protected abstract boolean isShareAvailable();
}
