/*
 * A horizontal swipe-to-dismiss strip that starts scrolled one screen width to the right. When the
 * finger lifts, it snaps to the right end, or to the left end if the user has dragged past the 60%
 * mark, and a left snap fires the dismiss listener. The screen width is read once during
 * construction, which casts the context to an Activity. Every scroll change is also passed to an
 * optional listener.
 */
package com.alvatia.alvatia.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class AlarmDismissScrollView extends HorizontalScrollView {

    public interface DismissListener {

        public void onDismiss();

    }

    public interface OnScrollChangedListener {

        public void onScrollChanged(int l, int t, int oldL, int oldT);
        
        
    }

    private DismissListener dismissListener;

    private OnScrollChangedListener scrollChangedListener;

    private int screenWidth;

    public AlarmDismissScrollView(Context context) {
        super(context);
        init();
    }

    public AlarmDismissScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AlarmDismissScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * In the layout editor nothing here runs, so screenWidth stays 0 and no initial scroll
     * happens. At runtime the context must be an Activity or the cast throws.
     */
    private void init() {
        if (!isInEditMode()) {
            @SuppressWarnings("deprecation")
            Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            setHorizontalScrollBarEnabled(false);
            setVerticalScrollBarEnabled(false);
            setOverScrollMode(OVER_SCROLL_NEVER);
            // Posted so it runs after layout. HorizontalScrollView clamps scrollTo to the child's
            // width, which is 0 before layout, so an immediate call would leave the strip at 0.
            post(new Runnable() {

                @Override
                public void run() {
                    scrollTo(screenWidth, 0);
                }
            });

        }
    }

    public void setListener(DismissListener listener) {
        this.dismissListener = listener;
    }
    
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.scrollChangedListener = listener;
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangedListener != null) {
            scrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // With screenWidth 1080 the threshold is 648: a release at scrollX 500 snaps left and
            // dismisses, and one at 700 snaps back right.
            final int direction = (getScrollX() < screenWidth * .6) ? FOCUS_LEFT : FOCUS_RIGHT;
            // Posted so super.onTouchEvent below handles the release first, and this snap then
            // replaces whatever fling it started.
            post(new Runnable() {

                @Override
                public void run() {
                    fullScroll(direction);
                    // Only a left snap dismisses, and the listener is called right after the
                    // scroll is requested, without waiting for it to finish.
                    if (direction == FOCUS_LEFT && dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                }
            });

        }
        return super.onTouchEvent(ev);
    }

}
