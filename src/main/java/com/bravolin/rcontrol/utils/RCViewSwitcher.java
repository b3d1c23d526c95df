/*
 * ViewSwitcher that lets an optional GestureDetector watch touches on their way to its children
 * without taking them.
 */
package com.bravolin.rcontrol.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ViewSwitcher;

public class RCViewSwitcher extends ViewSwitcher {
    private GestureDetector mGestureDetector;

    public RCViewSwitcher(Context context) {
        super(context);
    }

    public RCViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureDetector(GestureDetector gd) {
        mGestureDetector = gd;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);
        // Events reaching interception are passed to the detector, but returning false means the
        // switcher never claims the gesture, so child views still receive the events. With no
        // detector set, events simply pass through.
        if (mGestureDetector != null) mGestureDetector.onTouchEvent(ev);
        return false;
    }
}
