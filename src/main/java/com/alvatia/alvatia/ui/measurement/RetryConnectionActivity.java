/*
 * Shown after a failed connection, it lets the user retry the measurement or reconfigure through
 * the wizard. Retry starts MeasurementActivity and finishes this screen. A wizard result of 2 also
 * leads to the measurement, and leaving this screen by back or up opens the main screen.
 */
package com.alvatia.alvatia.ui.measurement;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragmentActivity;
import com.alvatia.alvatia.ui.MainActivity;
import com.alvatia.alvatia.ui.wizard.WizardActivity;

public class RetryConnectionActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_retry_connection);

		ActionBar actionBar = getActionBar();
		// The up button arrives as android.R.id.home and is handled as back in
		// onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setLogo(R.drawable.logo_compact);

		findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMeasurement();
			}
		});

		findViewById(R.id.btn_reconfigure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWizard();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only result 2 from the wizard, launched with request 1, continues to the measurement;
		// any other result keeps this screen open.
		if (requestCode == 1 && resultCode == 2) {
			openMeasurement();
		}
	}

	private void openMeasurement() {
		Intent intent = new Intent(this, MeasurementActivity.class);
		startActivity(intent);
		// Finishing removes this screen from the back stack, so back from the measurement does not
		// return here.
		finish();
	}

	private void openWizard() {
		Intent intent = new Intent(this, WizardActivity.class);
		startActivityForResult(intent, 1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventConsumed;

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				eventConsumed = true;
				break;
			default:
				eventConsumed = super.onOptionsItemSelected(item);
		}

		return eventConsumed;
	}

	@Override
	public void onBackPressed() {
		// MainActivity is started after the default back handling, so leaving this screen opens
		// the main screen.
		super.onBackPressed();

		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}
}
