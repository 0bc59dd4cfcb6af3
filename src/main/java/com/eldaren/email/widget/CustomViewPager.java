/*
 * ViewPager whose touch handling catches any exception thrown by the superclass, logs it under the
 * reader category, and reports the event as unhandled instead of letting it crash the app.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.eldaren.email.log.Logger2;

public class CustomViewPager extends ViewPager{
    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Stays false when the superclass throws, so the event counts as not consumed.
        boolean returnValue = false;
        try {
            returnValue = super.onTouchEvent(ev);
        } catch (Exception e) {
        	Logger2.e(Logger2.LogCategory.READER, "ViewPager onTouchEvent Error " + e);
        }
        return returnValue;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	// After a failure the pager does not intercept, which leaves the touch to its children.
    	boolean returnValue = false;
        try {
        	returnValue = super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
        	Logger2.e(Logger2.LogCategory.READER, "ViewPager onInterceptTouchEvent Error " + e);
        }
        return returnValue;
    }
}
