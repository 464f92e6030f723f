/*
 * A ScrollView that reports its new vertical offset to a single callback on each scroll change.
 * The horizontal and previous offsets are dropped.
 */
package com.alvatia.alvatia.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
    public interface ScrollListener {
        void onScrolled(int y);
    }

    private ScrollListener callback;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callback != null) {
            callback.onScrolled(t);
        }
    }

    /**
     * View declares this method protected; this override only widens it to public so outside code
     * can read the content's scroll range.
     */
    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }
    
    public void setCallback(ScrollListener callback) {
        this.callback = callback;
    }
}
