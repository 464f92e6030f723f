/*
 * A full-screen progress dialog with no title, shown while a sensor connection is attempted.
 * Touches outside it cannot close it; a back press is reported to its listener before the dialog
 * closes itself.
 */
package com.alvatia.alvatia.ui.wizard;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.alvatia.alvatia.R;

class ConnectDialog extends AlertDialog {

    public interface ConnectDialogListener {
        void onCancelled();
    }

    private ConnectDialogListener listener;

    public ConnectDialog(Context context, ConnectDialogListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before super.onCreate installs the dialog content,
        // because Android rejects the request once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_connect_progress);
        setCancelable(false);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onBackPressed() {
        // The dialog is not cancelable, so the inherited back handling leaves it open; the
        // explicit dismiss below is what closes it.
        super.onBackPressed();
        listener.onCancelled();
        dismiss();
    }
}
