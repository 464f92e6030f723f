/*
 * Click listener that forwards a click to onThrottledClick only when more than 500 ms have passed
 * since the last forwarded click.
 */
package com.alvatia.alvatia.ui;

import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {
    
    private int minIntervalMillis = 500;
    private long lastClickTime;
    
    @Override
    public final void onClick(View v) {
        // With clicks at 1000 and 1300 ms only the first is forwarded; one at 1501 ms is forwarded
        // again.
        if (System.currentTimeMillis() - lastClickTime > minIntervalMillis) {
            lastClickTime = System.currentTimeMillis();
            onThrottledClick(v);
        }
    }

    public abstract void onThrottledClick(View v);
    
}
