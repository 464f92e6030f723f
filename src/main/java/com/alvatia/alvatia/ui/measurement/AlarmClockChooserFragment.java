package com.alvatia.alvatia.ui.measurement;

import com.alvatia.alvatia.ui.BaseFragment;

/**
 * The measurement screen's alarm part.
 */
public class AlarmClockChooserFragment extends BaseFragment {
}
