package com.alvatia.alvatia.ui;

import android.support.v4.app.FragmentActivity;

/**
 * Base class of the app's activities.
 */
public class BaseFragmentActivity extends FragmentActivity {
}
