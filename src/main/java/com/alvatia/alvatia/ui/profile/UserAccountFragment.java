/*
 * Shows the signed-in user and the backup state on the profile screen, or a sign-in button when
 * nobody is signed in. refreshViews alone derives every view from the cloud manager and the
 * network; onResume, the three receivers and signOut all end there. The button either opens
 * CloudActivity or, when signed in, signs out at once or through the dialog held in accountDialog,
 * which onDestroyView dismisses.
 */
package com.alvatia.alvatia.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.BroadcastReceiverProxy;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragment;
import com.alvatia.alvatia.ui.cloud.CloudActivity;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.storage.StorageAccessException;

/**
 * Fragment that presents the currently signed in user or an option to sign in if no user is signed in.
 */
public class UserAccountFragment extends BaseFragment {

	/**
	 * Built once in the static block and never changed afterwards, so every resume registers with
	 * the same pair of sync start/finish actions.
	 */
	private static final IntentFilter syncActionsFilter = new IntentFilter();

	static {
		syncActionsFilter.addAction("com.alvatia.framework.cloud.cloudmanager.CloudManager.action.CLOUD_SYNC_STARTED");
		syncActionsFilter.addAction("com.alvatia.framework.cloud.cloudmanager.CloudManager.action.CLOUD_SYNC_FINISHED");
	}

	/**
	 * Null until onCreate.
	 */
	private Context appContext;
	/**
	 * The last dialog shown; it stays set after the dialog closes, so a later dismiss may reach a
	 * dialog that is already gone.
	 */
	private AlertDialog accountDialog;

	/**
	 * These are set in onCreateView; refreshViews reads them all, so it must not run before the
	 * view exists.
	 */
	private View signedInLayout;
	private View notSignedInLayout;
	private View profileImage;
	private View loadingSpinner;

	private TextView userEmailText;
	private TextView backupStatusText;
	private TextView allBackedUpText;
	private TextView noInternetText;
	private TextView signInButton;

	/**
	 * Lets the "no internet" line follow network changes while the screen is visible.
	 */
	private BroadcastReceiverProxy connectivityReceiver = new BroadcastReceiverProxy() {

		@Override
		public void handleReceive(Context context, Intent intent) {
			refreshViews();
		}
	};

	/**
	 * Redraws when a sync starts and when it finishes, so the spinner and status line follow the
	 * sync.
	 */
	private BroadcastReceiverProxy syncReceiver = new BroadcastReceiverProxy() {

		@Override
		public void handleReceive(Context context, Intent intent) {
			refreshViews();
		}
	};

	/**
	 * Redraws on each personal info change broadcast.
	 */
	private BroadcastReceiverProxy personalInfoReceiver = new BroadcastReceiverProxy() {

		@Override
		public void handleReceive(Context context, Intent intent) {
			refreshViews();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fails fast because signOut() casts the host activity to ProfileActivity.
		if (!(getActivity() instanceof ProfileActivity)) {
			throw new RuntimeException("Fragment must be contained within " + ProfileActivity.class.getName());
		}

		// Receivers register and unregister on the application context, so the same context is
		// used in onResume and onPause.
		appContext = getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching; the container attaches the returned view.
		View contentView = inflater.inflate(R.layout.fragment_profile_sign_in, container, false);

		signedInLayout = contentView.findViewById(R.id.layout_signed_in);
		notSignedInLayout = contentView.findViewById(R.id.layout_not_signed_in);

		profileImage = contentView.findViewById(R.id.profile_image);
		loadingSpinner = contentView.findViewById(R.id.spinner);

		userEmailText = (TextView) contentView.findViewById(R.id.text_user_email);
		backupStatusText = (TextView) contentView.findViewById(R.id.text_backup_status);
		allBackedUpText = (TextView) contentView.findViewById(R.id.text_all_data_backed_up);
		noInternetText = (TextView) contentView.findViewById(R.id.text_no_internet_connection);
		signInButton = (TextView) contentView.findViewById(R.id.btn_sign_in);

		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button toggles. When signed in, it signs out directly only if nothing is
				// syncing and no data is pending; otherwise the user must confirm first.
				if (isSignedIn()) {
					// Two separate checks: a sync running now, and data stored but not yet synced.
					boolean syncing = AppServices.getCloudManager().isSyncPending();
					boolean dataWaitingToBeBackedUp = false;

					// If the storage check fails, data is treated as pending, so the user confirms
					// the sign-out first.
					try {
						dataWaitingToBeBackedUp = AppServices.getCloudManager().needsSync();
					} catch (StorageAccessException e) {
						Logger.error("Failed to check if there is unsynced data", e);
						dataWaitingToBeBackedUp = true;
					}
					if (syncing || dataWaitingToBeBackedUp) {
						confirmAccountSwitch();
					} else {
						signOut();
					}
				} else {
					// Started without waiting for a result; the new account state shows through
					// the refresh in onResume when this screen comes back.
					Intent intent = new Intent(getActivity(), CloudActivity.class);
					intent.putExtra("com.alvatia.alvatia.ui.cloud.CloudActivity.extra.CAN_SKIP", false);
					startActivity(intent);
				}
			}
		});

		return contentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Keeps the account dialog from outliving the view it was shown over.
		dismissAccountDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes before registering to pick up changes made while paused. Receivers are active
		// only between resume and pause.
		refreshViews();
		// The connectivity and personal info filters are built fresh on each resume; the sync
		// filter is the shared static one.
		connectivityReceiver.register(appContext, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// syncActionsFilter holds only the start and finish actions, so no other cloud manager
		// broadcast reaches syncReceiver.
		syncReceiver.register(appContext, syncActionsFilter);
		personalInfoReceiver.register(appContext, new IntentFilter("com.alvatia.alvatia.AlvatiaContext.action.PERSONAL_INFO_CHANGED"));
	}

	@Override
	public void onPause() {
		super.onPause();
		connectivityReceiver.unregister(appContext);
		syncReceiver.unregister(appContext);
		personalInfoReceiver.unregister(appContext);
	}

	private boolean isSignedIn() {
		// Signed in means only that access data is present.
		return AppServices.getCloudManager().getUserAccessData() != null;
	}

	private void signOut() {
		// Clears data first, so the refresh and the activity's profile both see the signed-out
		// state.
		AppServices.clearUserData();
		refreshViews();
		((ProfileActivity) getActivity()).refreshProfile();
	}

	/**
	 * Each isSignedIn() call re-queries the cloud manager. The status text is set only while it is
	 * visible, and syncing takes priority over waiting data.
	 */
	private void refreshViews() {
		// Signed in shows the signed-in layout, the image and the e-mail and gives the button the
		// sign-out label; signed out shows only the other layout and the sign-in label.
		signedInLayout.setVisibility(isSignedIn() ? View.VISIBLE : View.GONE);
		notSignedInLayout.setVisibility(isSignedIn() ? View.GONE : View.VISIBLE);

		profileImage.setVisibility(isSignedIn() ? View.VISIBLE : View.GONE);
		userEmailText.setVisibility(isSignedIn() ? View.VISIBLE : View.GONE);

		signInButton.setText(isSignedIn() ? R.string.profile_sign_out : R.string.profile_sign_in);

		if (isSignedIn()) {
			CloudUserAccessData userAccessData = AppServices.getCloudManager().getUserAccessData();
			// The access data is read again here, and the null check covers it being cleared since
			// isSignedIn returned.
			userEmailText.setText(userAccessData != null ? userAccessData.userEmail : null);
		}

		boolean syncing = AppServices.getCloudManager().isSyncPending();
		boolean dataWaitingToBeBackedUp = false;

		try {
			// Unlike the button's check, a failed check here leaves the flag false, so without a
			// running sync the screen shows all data as backed up.
			dataWaitingToBeBackedUp = AppServices.getCloudManager().needsSync();
		} catch (StorageAccessException e) {
			Logger.error("Failed to check if there is unsynced data", e);
		}

		// "All backed up" and the status line are mutually exclusive. "No internet" appears only
		// when data is pending and there is no connected network.
		allBackedUpText.setVisibility(!syncing && !dataWaitingToBeBackedUp ? View.VISIBLE : View.GONE);
		backupStatusText.setVisibility(syncing || dataWaitingToBeBackedUp ? View.VISIBLE : View.GONE);
		// For example, not syncing, data pending and no network shows the waiting text plus the no
		// internet line; syncing with nothing pending shows the being backed up text and hides no
		// internet even when offline.
		noInternetText.setVisibility(dataWaitingToBeBackedUp && !isNetworkAvailable() ? View.VISIBLE : View.GONE);
		if (syncing) {
			backupStatusText.setText(R.string.cloud_data_is_being_backed_up);
		} else if (dataWaitingToBeBackedUp) {
			backupStatusText.setText(R.string.cloud_data_waiting_to_be_backed_up);
		}

		// Only a running sync shows the spinner.
		loadingSpinner.setVisibility(syncing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Uses getActivity(), so the fragment must be attached when this runs.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network counts as offline.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Sync state is checked again at show time. During a sync the dialog offers only OK and never
	 * signs out; otherwise Proceed signs out.
	 */
	private void confirmAccountSwitch() {
		// Keeps at most one account dialog on screen.
		dismissAccountDialog();

		// Built on the activity, so the fragment must be attached here.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (AppServices.getCloudManager().isSyncPending()) {
			builder.setTitle(R.string.alert_sync_is_in_progress);
			builder.setMessage(R.string.wait_until_sync_completes);
			// A null listener means OK only closes the dialog.
			builder.setPositiveButton(R.string.ok, null);
		} else {
			builder.setTitle(R.string.confirm_switching_account);
			builder.setMessage(R.string.alert_data_waiting_to_be_backed_up);
			// Cancel closes the dialog and leaves the account signed in.
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Proceed signs out even though data is still waiting to be backed up.
					signOut();
				}
			});
		}

		// show() builds and displays the dialog at once; the reference is kept for
		// dismissAccountDialog.
		accountDialog = builder.show();
	}

	/**
	 * Does nothing if no dialog has been shown yet.
	 */
	private void dismissAccountDialog() {
		if (accountDialog != null) {
			accountDialog.dismiss();
		}
	}
}
