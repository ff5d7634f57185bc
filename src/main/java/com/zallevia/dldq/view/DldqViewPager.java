/*
 * ViewPager that catches IllegalArgumentException thrown while it handles touch events, which the
 * class comment ties to a pointerIndex out-of-range error when dragging images. Both touch hooks
 * wrap the superclass call in the same way and print the stack trace.
 */
package com.zallevia.dldq.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * <p>解决拖动图片时ViewPager出现的问题<br>
 * <p>java.lang.IllegalArgumentException: pointerIndex out of range
 *
 */
public class DldqViewPager extends ViewPager {                                                                                    

    public DldqViewPager(Context context) {
        super(context);
    }

    public DldqViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean flag = false;
        try {
            // If the call throws, flag stays false and the event is reported as not consumed.
            flag = super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return flag;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean flag = false;
        try {
            // If the call throws, flag stays false, so the pager does not intercept and the
            // children still get the gesture.
            flag = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return flag;
    }
}
