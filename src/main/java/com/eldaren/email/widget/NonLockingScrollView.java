/*
 * A ScrollView that keeps scrolling while a touch starts over one of its WebView descendants, yet
 * still lets that web view receive the gesture. Web views are collected once after inflation. Each
 * intercept call checks whether the touch falls inside one of them; if so, the scroll view feeds
 * the event to its own onTouchEvent while returning false. The intercepting flag holds this mode
 * until the finger lifts.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;

import java.util.ArrayList;

public class NonLockingScrollView extends ScrollView {
	
	/**
	 * Reused by every call and every instance; its contents have meaning only inside one
	 * isTouchInside call.
	 */
	private static final Rect hitRect = new Rect();
	private ArrayList<View> webViews = new ArrayList<>();
	private boolean intercepting;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		try {
			// Any exception from the ScrollView touch handling is printed, and the event is
			// reported as unhandled.
			result = super.onTouchEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercept;
		final boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
		// On lift after a shared scroll, the up event is taken and also passed to onTouchEvent so
		// the scroll can finish.
		if (up && intercepting) {
			intercepting = false;
			intercept = true;
			onTouchEvent(event);
		}else if(!intercepting && !isTouchInsideScrolled(event)){
			intercept = super.onInterceptTouchEvent(event);
		}else{
			// Records whether ScrollView would take the gesture. If so, it scrolls here, but false
			// is returned so the child keeps getting events.
			intercept = intercepting = super.onInterceptTouchEvent(event);
			if(intercept)
				onTouchEvent(event);
			intercept = false;
		}
		
		return intercept;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Only web views present at inflation are tracked.
		collectWebViews(this);
	}

	private void collectWebViews(View view) {
		if (view instanceof WebView) {
			webViews.add(view);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			int length = group.getChildCount();
			for (int i = 0; i < length; i++) {
				collectWebViews(group.getChildAt(i));
			}
		}
	}

	private boolean isTouchInsideScrolled(MotionEvent event) {
		MotionEvent scrolled = MotionEvent.obtain(event);
		// A copy of the event is shifted by the scroll offset into content coordinates, where the
		// hit rectangles are compared. The copy is recycled and the original is left unchanged.
		scrolled.offsetLocation(getScrollX(), getScrollY());
		boolean inside = isTouchInside(scrolled, webViews);
		scrolled.recycle();
		return inside;
	}

	private static boolean isTouchInside(MotionEvent event, ArrayList<View> views) {
		final int index = event.getActionIndex();
		final float x = event.getX(index);
		final float y = event.getY(index);
		boolean insideAny = false;
	
		final Rect hitRect = NonLockingScrollView.hitRect;
		for (View view : views) {
			if (isVisibleOrAnimating(view)) {
				view.getHitRect(hitRect);
				if (hitRect.contains((int) x, (int) y)) {
					insideAny = true;
					break;
				}
			}
		}
	
		return insideAny;
	}

	private static boolean isVisibleOrAnimating(View view) {
		return view.getVisibility() == VISIBLE || view.getAnimation()!=null;
	}

	protected NonLockingScrollView() {
		super(null);
	}

	public NonLockingScrollView(Context context) {
		super(context);
	}

	public NonLockingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
