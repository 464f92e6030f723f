/*
 * Hosts the setup wizard: a pager over three pages, a dotted progress bar tracking the current
 * page, and a forward button. Up and back step back one page; on the first page they end the
 * wizard with result 1. The last page clears the action-bar title and hides the forward button, so
 * from there it is left by going back or when that page finishes the activity.
 */
package com.alvatia.alvatia.ui.wizard;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragmentActivity;
import com.alvatia.alvatia.ui.FontSpannableString;
import com.alvatia.alvatia.ui.view.DottedProgressBar;

public class WizardActivity extends BaseFragmentActivity {

    private ViewPager viewPager;
    private TutorialPagerAdapter pagerAdapter;
    private DottedProgressBar progressBar;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The progress bar counts from 1 while pages count from 0; for example, page 2
            // activates dot 3.
            progressBar.setActive(position + 1);
            ActionBar actionBar = getActionBar();
            switch (position) {
            case 0:
            case 1:
                actionBar.setTitle(new FontSpannableString(WizardActivity.this, R.string.tutorial_title,
                        R.color.dark_text));
                findViewById(R.id.navigation_forward).setVisibility(View.VISIBLE);
                break;
            // The selection page has no next page, so the forward button is hidden there.
            case 2:
                actionBar.setTitle("");
                findViewById(R.id.navigation_forward).setVisibility(View.GONE);
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);

        progressBar = (DottedProgressBar) findViewById(R.id.progress_bar);
        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.wizard_pager);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // Set by hand because the page-change listener is not called for the page shown at start.
        progressBar.setActive(1);

        ((Button) findViewById(R.id.navigation_forward)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button is visible only on pages 0 and 1, so this moves at most to page 2.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setLogo(R.drawable.logo_compact);
        actionBar.setTitle(new FontSpannableString(this, R.string.tutorial_title, R.color.dark_text));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
        case android.R.id.home:
            // Up behaves the same as back, stepping back one page instead of leaving at once.
            onBackPressed();
            retValue = true;
            break;
        default:
            retValue = super.onOptionsItemSelected(item);
            break;
        }

        return retValue;
    }

    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() == 0) {
            // Cancel the wizard
            setResult(1);
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }
}
