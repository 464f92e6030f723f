/*
 * Shows one tutorial step by inflating the layout id given to newInstance. The id is passed in the
 * arguments bundle, so it is read back when the system creates the fragment again.
 */
package com.alvatia.alvatia.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvatia.alvatia.ui.BaseFragment;

public class TutorialStepFragment extends BaseFragment {

    private final static String ARGUMENT_FRAGMENT_LAYOUT_ID = "com.alvatia.alvatia.ui.wizard.TutorialStepFragment.layoutId";
    /**
     * Marks a missing layout id. onCreate throws if there are no arguments or they lack the key.
     */
    private final int placeholderId = -1;
    private int layoutId = placeholderId;

    public static TutorialStepFragment newInstance(int fragmentLayoutId) {
        TutorialStepFragment fragment = new TutorialStepFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_FRAGMENT_LAYOUT_ID, fragmentLayoutId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Read in onCreate, before onCreateView needs it to inflate.
            layoutId = args.getInt(ARGUMENT_FRAGMENT_LAYOUT_ID, placeholderId);
        }
        if (layoutId == placeholderId) {
            throw new RuntimeException("Trying to create fragment without layout id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutId, container, false);
    }
}
