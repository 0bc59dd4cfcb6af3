/*
 * ScrollView that reports every scroll position change to one optional listener, without passing
 * the offsets on; setOnScrollListener replaces it, and null stops the calls.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView2 extends ScrollView{

	public CustomScrollView2(Context context) {
		super(context);
	}

	public CustomScrollView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	OnScrollListener scrollListener;
	public interface OnScrollListener{
		public void onScrolled();
	}
	public void setOnScrollListener(OnScrollListener l){
		scrollListener = l;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		// The superclass runs first; a null listener is skipped.
		if(scrollListener != null)
			scrollListener.onScrolled();
	}

	
}
