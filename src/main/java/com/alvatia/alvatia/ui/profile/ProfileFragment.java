/*
 * Builds the profile card: a header with links to the licenses and supporters screens and the app
 * version, a stack of child fragments for the account, the sleep-time goal and the coaching tips,
 * and a configure button that opens the wizard. Static build info is read once in onCreate. The
 * children are attached once the activity exists. The sensor-dependent parts are refreshed on
 * every onResume, so they pick up changes made while another screen was on top.
 */
package com.alvatia.alvatia.ui.profile;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragment;
import com.alvatia.alvatia.ui.ThrottledClickListener;
import com.alvatia.alvatia.ui.wizard.WizardActivity;
import com.alvatia.framework.codec.AppInfo;
import com.alvatia.sensor.SensorIdentifier;

public class ProfileFragment extends BaseFragment {

    private String buildNumber;

    private String versionName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once per instance; the hosting activity refreshes the screen by replacing this
        // fragment with a new one.
        buildNumber = AppInfo.getBuildNumber(getActivity());
        versionName = AppInfo.getVersionName(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        view.findViewById(R.id.licenses).setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                startActivity(new Intent(getActivity(), LicensesActivity.class));
            }
        });

		view.findViewById(R.id.thanks_supporters).setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
                startActivity(new Intent(getActivity(), SupportersActivity.class));
			}
		});

        // The format string takes the version name first and the build number second.
        String version = String.format(getString(R.string.version), versionName, buildNumber);
        TextView versionTextView = (TextView) view.findViewById(R.id.version);
        versionTextView.setText(version);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child fragment manager restores these children after recreation, so each is added
        // only when its tag is missing. All three go into one transaction, in the order account,
        // sleep goal, tips.
        Fragment userAccountFragment = getChildFragmentManager().findFragmentByTag("com.alvatia.alvatia.ui.profile.UserAccountFragment.TAG");
        Fragment sleepTimeGoalFragment = getChildFragmentManager().findFragmentByTag("com.alvatia.alvatia.ui.profile.SleepTimeGoalFragment.TAG");
        Fragment sleepCouchingTipsFragment = getChildFragmentManager().findFragmentByTag("com.alvatia.alvatia.ui.profile.SleepCouchingTipsFragment.TAG");
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (userAccountFragment == null) {
            transaction.add(R.id.container, new UserAccountFragment(), "com.alvatia.alvatia.ui.profile.UserAccountFragment.TAG");
        }
        if (sleepTimeGoalFragment == null) {
            transaction.add(R.id.container, new SleepTimeGoalFragment(), "com.alvatia.alvatia.ui.profile.SleepTimeGoalFragment.TAG");
        }
        if (sleepCouchingTipsFragment == null) {
            transaction.add(R.id.container, new SleepCouchingTipsFragment(), "com.alvatia.alvatia.ui.profile.SleepCouchingTipsFragment.TAG");
        }
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the button label and the sensor line follow the last used
        // sensor, which can change while another screen is on top.
        Button reconfigureButton = (Button) getView().findViewById(R.id.reconfigure);
        reconfigureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(getActivity(), WizardActivity.class);
                getActivity().startActivity(intent);
            }
        });
        // The font is loaded from assets, using the file name stored in a string resource.
        reconfigureButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getActivity().getString(R.string.font_gotham_rounded_book)));

        SensorIdentifier sensorIdentifier = AppServices.getUserSettings().getLastUsedSensor();
        // With a known sensor, the line reads the current-sensor label plus the sensor name, and
        // the button offers to reconfigure. Without one, the line is removed from the layout and
        // the button offers initial configuration.
        if (sensorIdentifier != null) {
            TextView currentSensorTextView = (TextView) getView().findViewById(R.id.current_sensor);
            String text = getResources().getString(R.string.current_sensor) + " " + sensorIdentifier.name;
            currentSensorTextView.setText(text);
            currentSensorTextView.setVisibility(View.VISIBLE);
            reconfigureButton.setText(R.string.reconfigure);
        } else {
            getView().findViewById(R.id.current_sensor).setVisibility(View.GONE);
            reconfigureButton.setText(R.string.configure);
        }
    }
}
