/*
 * Shows the supporters screen by hosting one SupportersFragment in the shared container layout.
 * The action bar is titled from a string resource, and its home button acts as back.
 */
package com.alvatia.alvatia.ui.profile;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragmentActivity;
import com.alvatia.alvatia.ui.FontSpannableString;

public class SupportersActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_DarkActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only a first creation adds the fragment. After recreation the fragment manager already
        // restores the tagged instance, and adding another would stack a duplicate.
        if (getSupportFragmentManager().findFragmentByTag("com.alvatia.alvatia.ui.profile.SupportersFragment.TAG") == null) {
            SupportersFragment fragment = new SupportersFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "com.alvatia.alvatia.ui.profile.SupportersFragment.TAG").commit();
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setLogo(R.drawable.logo_compact_light);
        actionBar.setTitle(new FontSpannableString(this, R.string.supporters_activity_label, R.color.inactive_item));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        // Up is treated as a plain back press and reported as handled; other items go to the
        // superclass.
        case android.R.id.home:
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
