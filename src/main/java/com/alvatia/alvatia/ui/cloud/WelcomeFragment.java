/*
 * Shows a welcome screen inside the cloud container that offers sign up, sign in and, if the
 * creation argument allows it, a skip option confirmed by a dialog. Sign up and sign in replace
 * this fragment in R.id.cloud_container and add a back stack entry, so Back returns here and
 * rebuilds the view. The open skip dialog is kept in skipDialog. onDestroyView dismisses it and
 * records whether it was showing, and onCreateView reopens it from that flag. Confirming skip
 * turns off the welcome screen setting and finishes the activity.
 */
package com.alvatia.alvatia.ui.cloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragment;

public class WelcomeFragment extends BaseFragment {
	
	/**
	 * Argument key that onCreate requires, so onCreateView can read the flag without a fallback
	 * default.
	 */
	private static final String EXTRA_CAN_SKIP = "com.alvatia.alvatia.ui.cloud.WelcomeFragment.extra.CAN_SKIP";

	private AlertDialog skipDialog;
	/**
	 * Set by dismissSkipDialog just before it dismisses the dialog, and read by onCreateView. It
	 * is not written to the saved state bundle, so it lasts only as long as this fragment object.
	 */
	private boolean dialogWasShowing;
	
	/**
	 * Create the fragment through this method: onCreate throws if the flag is missing from the
	 * arguments.
	 */
	public static WelcomeFragment newInstance(boolean canSkip) {
		Bundle args = new Bundle();
		args.putBoolean(EXTRA_CAN_SKIP, canSkip);
		WelcomeFragment fragment = new WelcomeFragment();
		fragment.setArguments(args);
        return fragment;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Failing here turns a missing argument into an error at creation, instead of a later
        // failure in onCreateView.
        if (getArguments() == null) {
			throw new IllegalArgumentException("Fragment arguments cannot be null");
		}
		if (!getArguments().containsKey(EXTRA_CAN_SKIP)) {
			throw new IllegalArgumentException("Expected arguments were not found");
		}
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_welcome, container, false);
		
		View skipButton = view.findViewById(R.id.skip);
		boolean canSkip = getArguments().getBoolean(EXTRA_CAN_SKIP);
		if (canSkip) {
			skipButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSkipDialog();
				}
			});
		} else {
			// GONE also removes the button's space from the layout, not just its drawing.
			skipButton.setVisibility(View.GONE);
		}
		
		view.findViewById(R.id.create_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// addToBackStack(null) lets Back pop SignUpFragment and bring this fragment's view
				// back, which runs onCreateView again.
				getFragmentManager().beginTransaction()
						.replace(R.id.cloud_container, new SignUpFragment())
						.addToBackStack(null)
						.commit();
			}
		});
		
		view.findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().beginTransaction()
						.replace(R.id.cloud_container, new SignInFragment())
						.addToBackStack(null)
						.commit();
			}
		});
	
		// restore the dialog that was open when the view was destroyed
		if (dialogWasShowing) {
			showSkipDialog();
		}
		
	    return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		dismissSkipDialog();
	}
	
	private void showSkipDialog() {
		// Closes any earlier dialog first so two skip dialogs never stack.
		dismissSkipDialog();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.cloud_skip_backup);
		builder.setNegativeButton(R.string.no, null);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// Yes ends the welcome without cloud backup and closes the whole activity, not
				// just this fragment.
				AppServices.getUserSettings().setShouldShowWelcomeScreen(false);
				getActivity().finish();
			}
		});
		
		// show() builds and displays the dialog. The reference is kept so onDestroyView can close
		// it together with the view.
		skipDialog = builder.show();
	}
	
	private void dismissSkipDialog() {
		if (skipDialog != null) {
			// Read before dismiss(), because isShowing() is false afterwards. A dialog already
			// closed with No leaves the flag false, so it is not reopened.
			dialogWasShowing = skipDialog.isShowing();
			skipDialog.dismiss();
		}
	}
}
