/*
 * Shows a cloud error as a dialog inside its own activity, picking the text from an integer error
 * code passed in the launch intent. Every dialog button and cancelling the dialog finish the
 * activity, and onDestroy dismisses any dialog still showing. Code 106 adds a button that opens
 * the app's store page.
 */
package com.alvatia.alvatia.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alvatia.alvatia.R;

public class ErrorDialogActivity extends BaseFragmentActivity {

    private AlertDialog dialog;
    private int errorCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 is the missing-extra marker; launching without the error code throws instead of
        // showing a dialog.
        errorCode = getIntent().getIntExtra("com.alvatia.alvatia.ui.ErrorDialogActivity.extra.CLOUD_MANAGER_ERROR_CODE", -1);
        if (errorCode == -1) {
            throw new IllegalArgumentException("Expected arguments were not found");
        }
        showErrorDialog();
    }

    @Override
    protected void onDestroy() {
        dismissDialog();
        super.onDestroy();
    }

    private void showErrorDialog() {
        // Drops any dialog that is already showing before building a new one.
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // Code 100 is a network error and 101 a server error. Code 106 still reaches its own case
        // even though default is listed before it; every other code gets the generic
        // unexpected-error message.
        switch (errorCode) {
            case 100: // network error
                builder.setMessage(R.string.cloud_network_error);
                break;
            case 101: // server error
                builder.setMessage(R.string.cloud_server_error);
                break;
            default:
                builder.setMessage(R.string.cloud_unexpected_cloud_error);
                break;
            case 106: // app version not supported
                builder.setNegativeButton(R.string.cloud_go_to_play_store, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String packageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                    + packageName)));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                        }
                        finish();
                    }
                });
                builder.setTitle(R.string.cloud_need_to_update_alvatia);
                builder.setMessage(R.string.cloud_your_app_version_not_suppoerted);
                break;
        }
        dialog = builder.show();
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
