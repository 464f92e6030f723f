/*
 * Builds a dialog listing each installed activity that accepts a plain-text ACTION_SEND, one row
 * per match with the app's label and a 40dp icon. Each row is tagged with its package and activity
 * class names. A tap sends these names as extras in an ACTION_SHARE_SELECTED broadcast through
 * LocalBroadcastManager. The fragment is retained across configuration changes.
 */
package com.alvatia.alvatia.ui.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvatia.alvatia.DisplayUtils;
import com.alvatia.alvatia.R;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ShareDialogFragment extends DialogFragment {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps this fragment instance across activity recreation.
    setRetainInstance(true);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Obtain installed apps
    PackageManager pm = getActivity().getPackageManager();

    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");

    // Flags of 0 add no extra filtering; the result holds one entry per matching activity, so an
    // app with two share targets gets two rows.
    List<ResolveInfo> installedApps = pm.queryIntentActivities(shareIntent, 0);

    LinearLayout container = new LinearLayout(getActivity());
    container.setOrientation(LinearLayout.VERTICAL);

    // With no matches, a single untagged row with a message is shown, and it gets no click
    // listener.
    if (installedApps.isEmpty()) {
      View item = getActivity().getLayoutInflater().inflate(R.layout.share_dialog_item, null);

      TextView textView = (TextView) item.findViewById(R.id.text);
      textView.setText(R.string.share_no_apps_available);

      container.addView(item);
    }
    else {
      for (ResolveInfo resolveInfo : installedApps) {
        String packageName = resolveInfo.activityInfo.packageName;

        // If the package lookup fails, the NameNotFoundException skips that row and the loop moves
        // on to the next match.
        try {
          ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);

          View item = getActivity().getLayoutInflater().inflate(R.layout.share_dialog_item, null);

          TextView textView = (TextView) item.findViewById(R.id.text);
          textView.setText(pm.getApplicationLabel(applicationInfo));

          // Set app's icon
          Drawable icon = pm.getApplicationIcon(applicationInfo);
          // Bounds must be set here because setCompoundDrawables, unlike the intrinsic-bounds
          // variant, draws the drawable at the bounds it already carries.
          int iconSize = (int) DisplayUtils.dpToPx(40, getActivity());
          icon.setBounds(0, 0, iconSize, iconSize);
          textView.setCompoundDrawables(icon, null, null, null);

          // The package name is stored as the pair's name and the activity class as its value;
          // shareClickListener reads them back in that order.
          item.setTag(new BasicNameValuePair(packageName, resolveInfo.activityInfo.name));
          item.setOnClickListener(shareClickListener);

          container.addView(item);
        } catch (PackageManager.NameNotFoundException exception) {
          // Do nothing
        }
      }
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    ScrollView scrollView = new ScrollView(getActivity());

    // Wrapping the rows in a scroll view lets a long list of apps fit inside the dialog.
    scrollView.addView(container);
    builder.setView(scrollView);

    // Dialog settings
    builder.setTitle(getString(R.string.share_with));

    return builder.create();
  }

  @Override
  public void onDestroyView() {
    // Clear the dismiss listener of the retained dialog before its view is destroyed
    if (getDialog() != null && getRetainInstance()) {
      // Without a listener, dismissing the dialog while its view is torn down does not call back
      // into this fragment.
      getDialog().setOnDismissListener(null);
    }

    super.onDestroyView();
  }

  private View.OnClickListener shareClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The tag is the pair set while the rows were built; the message row never gets this
      // listener, so the cast only ever sees a pair.
      BasicNameValuePair appInfo = (BasicNameValuePair) v.getTag();

      Intent selectedIntent = new Intent();
      selectedIntent.putExtra(ExtraKeys.EXTRA_PACKAGE_NAME, appInfo.getName());
      selectedIntent.putExtra(ExtraKeys.EXTRA_CLASS_NAME, appInfo.getValue());
      selectedIntent.setAction(Actions.ACTION_SHARE_SELECTED);

      // The dialog is not dismissed here; only the broadcast is sent, within the app.
      LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(selectedIntent);
    }
  };

  private class Actions {
    public static final String ACTION_SHARE_SELECTED = "com.alvatia.alvatia.ui.ShareDialog.action.SHARE_SELECTED";
  }

  /**
   * Public so code outside this class can read the two extras by these keys.
   */
  public class ExtraKeys {
    public static final String EXTRA_PACKAGE_NAME = "com.alvatia.alvatia.ui.ShareDialog.extra.PACKAGE_NAME";
    public static final String EXTRA_CLASS_NAME = "com.alvatia.alvatia.ui.ShareDialog.extra.CLASS_NAME";
  }
}
