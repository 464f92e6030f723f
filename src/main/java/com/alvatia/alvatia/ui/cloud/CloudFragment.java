/*
 * Container for the cloud screens. It carries the can-skip flag in its arguments and puts
 * WelcomeFragment into its child container the first time its view is created. Later screens
 * replace that child through the child fragment manager, which is the back stack that
 * CloudActivity pops.
 */
package com.alvatia.alvatia.ui.cloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragment;

public class CloudFragment extends BaseFragment {

    private static final String EXTRA_CAN_SKIP = "com.alvatia.alvatia.ui.cloud.CloudFragment.extra.CAN_SKIP";
    /**
     * Used by CloudActivity both to add this fragment and to find it again on back presses.
     */
    protected static final String TAG = "com.alvatia.alvatia.ui.cloud.CloudFragment.TAG";

    public static CloudFragment newInstance(boolean canSkip) {
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_CAN_SKIP, canSkip);

        CloudFragment fragment = new CloudFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cloud, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null list is taken to mean that no child has been added yet, so a child restored after
        // recreation is not replaced by a new welcome screen.
        if (getChildFragmentManager().getFragments() == null) {
            // Defaults to skippable if the argument is missing.
            boolean canSkip = getArguments().getBoolean(EXTRA_CAN_SKIP, true);
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.cloud_container,
                            WelcomeFragment.newInstance(canSkip)).commit();
        }
    }
}
