/*
 * Provides the shared email-and-password form for the cloud screens; subclasses supply the layout
 * and the CloudTask that authenticates. submit validates the fields, then runs the task on the io
 * scheduler and delivers the outcome on the main thread. On success, the access data is stored in
 * the cloud manager and user settings, a sync starts and the activity finishes. On error, codes
 * 102 and 103 get the local dialog and other cloud errors go to ErrorDialogLauncher. subscription,
 * lastError, dialog and dialogWasShowing are fields, so onCreateView can restore the spinner and
 * reopen the error dialog after the view is rebuilt.
 */
package com.alvatia.alvatia.ui.cloud;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.ErrorDialogLauncher;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.model.UserSettings;
import com.alvatia.alvatia.ui.BaseFragment;
import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.model.CloudAccessToken;
import com.alvatia.framework.cloud.cloudmanager.CloudTaskException;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.alvatia.framework.codec.LogFacade;

public abstract class CloudSignInFragment extends BaseFragment {

    private EditText emailField;
    private EditText passwordField;
    private View spinner;
    private Toast toast;
    private Subscription subscription;
    /**
     * Kept so that showErrorDialog can rebuild the dialog after the view is recreated.
     */
    private CloudTaskException lastError;
    private AlertDialog dialog;
    /**
     * Recorded by dismissDialog when the view is torn down, so onCreateView knows to reopen the
     * dialog.
     */
    private boolean dialogWasShowing;

    private Action1<CloudAccessToken> signInSuccessAction = new Action1<CloudAccessToken>() {
        public void call(CloudAccessToken accessToken) {
            UserSettings settings = AppServices.getUserSettings();
            // The email is read from the field when the response arrives, and the user id and
            // token come from the response.
            CloudUserAccessData data = new CloudUserAccessData(accessToken.user,
                    emailField.getText()
                    .toString(),
                    accessToken.accessToken);
            AppServices.getCloudManager().setUserAccessData(data);
            settings.setCloudUserAccessData(data);
            // A completed sign-in or sign-up turns off the welcome screen, as a final back press
            // in CloudActivity does.
            settings.setShouldShowWelcomeScreen(false);
            AppServices.syncCloud();
            getActivity().finish();

            // Identify the signed-in user for analytics and crash reports
            String userId = (data != null) ? data.userId : null;
            String email = (data != null) ? data.userEmail : null;
            LogFacade.logEvent(userId, email);
            com.a.a.d.d(userId);
            com.a.a.d.e(email);
        }
    };

    private Action1<Throwable> signInErrorAction = new Action1<Throwable>() {
        public void call(Throwable error) {
            // Any error hides the spinner. Errors that are not CloudTaskException do nothing else.
            spinner.setVisibility(View.GONE);
            if (error instanceof CloudTaskException) {
                lastError = (CloudTaskException) error;
                // These are the only two codes showErrorDialog accepts; any other code would make
                // it throw.
                if (lastError.errorCode == 102
                        || lastError.errorCode == 103) {
                    showErrorDialog();
                } else {
                    ErrorDialogLauncher.getInstance().showCloudError(lastError);
                }
            }
        }
    };

    /**
     * Layout inflated by onCreateView. It must contain the spinner, email and password fields and
     * the send button.
     */
    public abstract int getLayoutId();

    /**
     * Builds the request that submit runs. Each subclass chooses the cloud call.
     */
    public abstract CloudTask<CloudAccessToken> authenticate(String email, String password);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View layout = inflater.inflate(getLayoutId(), container, false);
        spinner = layout.findViewById(R.id.spinner);
        emailField = (EditText) layout.findViewById(R.id.text_email);
        passwordField = (EditText) layout.findViewById(R.id.text_password);
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),
                getString(R.string.font_gotham_rounded_light));
        emailField.setTypeface(typeface);
        passwordField.setTypeface(typeface);

        // The subscription outlives the view, so a request still running when the view is rebuilt
        // keeps the spinner visible.
        boolean wasRequesting = subscription != null && !subscription.isUnsubscribed();
        spinner.setVisibility(wasRequesting ? View.VISIBLE : View.GONE);

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });

        View loginButton = layout.findViewById(R.id.btn_send_credentials);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });

        // An exact class comparison, so only SignInFragment itself wires the forgot-password
        // button. Other subclasses' layouts are not searched for it.
        if (this.getClass() == SignInFragment.class) {
            View resetPasswordButton = layout.findViewById(R.id.btn_forgot_password);
            resetPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Added to the back stack so that a back press pops back to this form.
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.cloud_container, new PasswordResetFragment())
                            .addToBackStack(null)
                            .commit();
                }
            });
        }

        if (dialogWasShowing) {
            showErrorDialog();
        }

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here also records through dismissDialog whether the dialog was showing, which
        // drives the reopen in onCreateView.
        dismissDialog();
    }

    /**
     * Checks run in order and stop at the first failure, which shows its own toast. For example,
     * an empty email reports only the email problem, even when the password is also empty.
     */
    private boolean isValidCredentials(String email, String password) {
        boolean result = false;
        if (TextUtils.isEmpty(email)) {
            showToast(R.string.cloud_enter_your_email);
        } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToast(R.string.cloud_email_is_incorrect);
        } else if (TextUtils.isEmpty(password)) {
            showToast(R.string.cloud_enter_your_password);
        } else {
            result = true;
        }
        return result;
    }

    private void submit() {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        if (isValidCredentials(email, password)) {
            setKeyboardVisible(false);
            spinner.setVisibility(View.VISIBLE);
            // The subscription is stored so that a rebuilt view can tell whether the request is
            // still running.
            subscription = authenticate(email, password).execute().subscribeOn(Schedulers.io()).observeOn(
                    AndroidSchedulers.mainThread()).subscribe(signInSuccessAction, signInErrorAction);
        }
    }

    private void showErrorDialog() {
        // Closes any earlier dialog so that only one is shown at a time.
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(null);
        builder.setPositiveButton(R.string.ok, null);
        if (lastError.errorCode == 102) {
            builder.setMessage(R.string.cloud_username_already_exists);
        } else if (lastError.errorCode == 103) {
            builder.setMessage(R.string.cloud_invalid_credentials);
            // For invalid credentials the positive button becomes "retry", replacing the OK set
            // above.
            builder.setPositiveButton(R.string.cloud_retry, null);
            builder.setNegativeButton(R.string.cloud_forgot_password,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.cloud_container, new PasswordResetFragment())
                                    .addToBackStack(null)
                                    .commit();
                        }
                    });
        } else {
            // Reached only if lastError has a code other than 102 or 103.
            throw new IllegalArgumentException(
                    "Cannot show dialog for error with code " + lastError.errorCode);
        }
        dialog = builder.show();
    }

    private void dismissDialog() {
        if (dialog != null) {
            // Read before dismiss, because after dismiss the dialog would no longer report itself
            // as showing.
            dialogWasShowing = dialog.isShowing();
            dialog.dismiss();
        }
    }

    private void showToast(int messageId) {
        // Cancels the previous toast so that repeated validation failures do not queue up.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getActivity(), getString(messageId), Toast.LENGTH_LONG);
        toast.show();
    }

    private void setKeyboardVisible(boolean visible) {
        InputMethodManager imm;
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            imm.showSoftInput(emailField, 0);
        } else {
            // Hiding uses the email field's window token whichever field has focus.
            imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
        }
    }
}
