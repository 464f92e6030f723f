/*
 * Asks the cloud service to send a password reset email for an address the user enters.
 * sendResetEmail validates the address, then runs the request on the io scheduler and handles the
 * result on the main thread. Success shows a confirmation dialog whose OK goes back. Codes 105 and
 * 107 show a local message, and other cloud errors go to ErrorDialogLauncher. The subscription and
 * dialog are fields, so a view rebuilt mid-request restores the spinner and any dialog that was
 * showing.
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
import com.alvatia.alvatia.ui.BaseFragment;
import com.alvatia.framework.cloud.cloudapi.model.PasswordResetResponse;
import com.alvatia.framework.cloud.cloudmanager.CloudTaskException;

public class PasswordResetFragment extends BaseFragment {

    private EditText emailField;
    private View spinner;
    private Toast toast;
    private Subscription subscription;
    private AlertDialog dialog;
    private boolean dialogWasShowing;
    /**
     * The confirmation quotes the address returned in the response.
     */
    private Action1<PasswordResetResponse> resetSuccessAction = new Action1<PasswordResetResponse>() {
        public void call(PasswordResetResponse response) {
            spinner.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Pressing OK acts like a back press; in CloudActivity that pops this form off
                    // the child back stack.
                    getActivity().onBackPressed();
                }
            });
            builder.setMessage(String.format(getString(R.string.cloud_email_with_instructions_sent),
                    response.email));
            showDialog(builder);
        }
    };
    private Action1<Throwable> resetErrorAction = new Action1<Throwable>() {
        public void call(Throwable error) {
            spinner.setVisibility(View.GONE);
            // Any error hides the spinner. Only CloudTaskException leads to a message.
            if (error instanceof CloudTaskException) {
                int code = ((CloudTaskException) error).errorCode;
                if (code == 105
                        || code == 107) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(null);
                    builder.setPositiveButton(R.string.ok, null);
                    // 105 shows the "email not found" message, and 107 shows the "sending failed"
                    // message.
                    builder.setMessage(code == 105 ?
                            R.string.cloud_email_not_found
                            : R.string.cloud_email_send_failed);
                    showDialog(builder);
                } else {
                    ErrorDialogLauncher.getInstance().showCloudError((CloudTaskException) error);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_password_reset, container, false);
        spinner = layout.findViewById(R.id.spinner);
        emailField = (EditText) layout.findViewById(R.id.text_email);
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),
                getString(R.string.font_gotham_rounded_light));
        emailField.setTypeface(typeface);

        // The request can outlive the view, so a running subscription keeps the spinner on after a
        // rebuild.
        boolean wasRequesting = subscription != null && !subscription.isUnsubscribed();
        spinner.setVisibility(wasRequesting ? View.VISIBLE : View.GONE);

        View sendButton = layout.findViewById(R.id.btn_send_reset_email);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendResetEmail();
            }
        });

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendResetEmail();
                }
                // Returning false keeps the editor's default handling of the action.
                return false;
            }
        });

        if (dialogWasShowing) {
            // Reopens the same dialog object that dismissDialog closed, keeping its message and
            // buttons.
            dialog.show();
        }
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the dialog with the view and, through dismissDialog, remembers whether it was
        // showing.
        dismissDialog();
    }

    /**
     * Shows a toast for the first problem found, an empty address or one that fails the platform
     * email pattern, and returns false.
     */
    private boolean validateEmail(String email) {
        boolean result = false;
        if (TextUtils.isEmpty(email)) {
            showToast(R.string.cloud_enter_your_email);
        } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToast(R.string.cloud_email_is_incorrect);
        } else {
            result = true;
        }
        return result;
    }

    private void sendResetEmail() {
        String email = emailField.getText().toString();
        if (validateEmail(email)) {
            setKeyboardVisible(false);
            spinner.setVisibility(View.VISIBLE);
            // The stored subscription lets onCreateView tell whether the request is still running.
            subscription = AppServices.getCloudManager().requestPasswordReset(email).execute().subscribeOn(Schedulers.io()).observeOn(
                    AndroidSchedulers.mainThread()).subscribe(resetSuccessAction, resetErrorAction);
        }
    }

    private void showDialog(AlertDialog.Builder builder) {
        // Keeps at most one dialog open.
        dismissDialog();
        dialog = builder.show();
    }

    private void dismissDialog() {
        if (dialog != null) {
            // Captured before dismiss, since dismiss would make it report not showing.
            dialogWasShowing = dialog.isShowing();
            dialog.dismiss();
        }
    }

    private void showToast(int messageId) {
        // Replaces any earlier toast instead of queueing behind it.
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
            imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
        }
    }
}
