package com.obvotra.shenyang;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pager that leaves a horizontal drag to the page the touch started on while that page can still
 * scroll in the drag's direction.
 */
public class PhotoViewPager extends ViewPager {

    /** The page view the current touch went down on, or null. */
    View activeView;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Children are laid out along the scroll range, so scroll is added to the touch. With
            // the second page at left 1080 and scrollX 1080, a touch at x 100 gives 1180.
            int x = (int) ev.getX() + getScrollX();
            // Reset on every down so a touch outside all pages never reuses the last one.
            activeView = null;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (x >= child.getLeft() && x < child.getRight()) {
                    activeView = child;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // A drag of dx scrolls content by -dx. Returning true stops the pager from taking the drag
        // while the active page can still move that way.
        if (v == this && activeView != null && activeView.canScrollHorizontally(-dx)) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
