/*
 * Drawer layout whose touch handling swallows any RuntimeException thrown by the base
 * DrawerLayout, so a failure while processing a gesture does not propagate out of the view.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/*
 * Drawer layout that ignores runtime exceptions thrown while handling touch events.
 */
public class SafeDrawerLayout extends DrawerLayout {

    public SafeDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SafeDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeDrawerLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (RuntimeException e) {
            // Returning true reports the failed event as consumed, so it is not passed on to other
            // handlers.
            return true;
        }
    }
}
