/*
 * Holds dimension tables for an email list row and applies the value for the current zoomState to
 * a given view's padding, layout params or text size. A single shared instance is created lazily.
 * Each apply or get call reads zoomState, inherited from ZoomInOutObserver, at call time, so
 * calling the methods again after the state changes refreshes a view. Lengths go through
 * getScaledValue, while title, subtitle and text-view sizes go through getValueForState.
 */
package com.eldaren.email.ui.list.view;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.utils.common.ZoomInOutManager.ResizableObject;
import com.eldaren.email.utils.common.ZoomInOutManager.ZoomInOutObserver;

class EmailItemViewScaleObserver extends ZoomInOutObserver {
    /**
     * Created lazily by getInstance. The constructor is private, so getInstance is the only way to
     * obtain an instance.
     */
    private static EmailItemViewScaleObserver instance;
    /**
     * Each ResizableObject pairs a leading int with four entries. The value used is whatever
     * getScaledValue or getValueForState returns for zoomState.
     */
    private ResizableObject paddingTopSize = new ResizableObject(
            1,
            new int[]{2, 2, 3, 4});
    private ResizableObject paddingBottomSize = new ResizableObject(
            1,
            new int[]{3, 3, 4, 5});

    /**
     * Shared by applyIconSize and applyContainerHeight, so changing it moves both the icon size
     * and the computed container height.
     */
    private ResizableObject iconSize = new ResizableObject(
            1,
            new int[]{14, 14, 16, 18});
    private ResizableObject iconMargin = new ResizableObject(
            1,
            new int[]{1, 1, 2, 2});

    private ResizableObject containerPaddingTop = new ResizableObject(
            1,
            new int[]{3, 3, 2, 3});
    private ResizableObject titleTextSize = new ResizableObject(
            2,
            new int[]{13, 13, 15, 17});
    private ResizableObject subtitleTextSize = new ResizableObject(
            2,
            new int[]{16, 16, 18, 20});

    private ResizableObject squareSize = new ResizableObject(
            1,
            new int[]{15, 15, 17, 19});

    private ResizableObject textViewSize = new ResizableObject(
            2,
            new int[]{11, 11, 12, 13});

    private ResizableObject textHorizontalPadding = new ResizableObject(
            1,
            new int[]{3, 3, 4, 5});
    private ResizableObject textVerticalPadding = new ResizableObject(
            1,
            new int[]{0, 0, 1, 1});
    private ResizableObject textSpacing = new ResizableObject(
            2,
            new int[]{9, 9, 10, 11});

    private ResizableObject iconMarginValue = new ResizableObject(
            2,
            new int[]{13, 13, 15, 17});
    private ResizableObject dividerHeight = new ResizableObject(
            1,
            new int[]{-1, -1, -1, -1});
    private ResizableObject bottomPaddingSize = new ResizableObject(
            1,
            new int[]{3, 3, 3, 5});

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	static synchronized EmailItemViewScaleObserver getInstance() {
		if (instance == null) {
			instance = new EmailItemViewScaleObserver();
		}
		return instance;
	}

	private EmailItemViewScaleObserver() {
	}

	/**
	 * Replaces only the top and bottom padding and keeps the view's current left and right
	 * padding.
	 */
	void applyVerticalPadding(@NonNull View view){
        int paddingTop = paddingTopSize.getScaledValue(zoomState);
        int paddingBottom = paddingBottomSize.getScaledValue(zoomState);
        view.setPadding(view.getPaddingLeft(), paddingTop,
                view.getPaddingRight(), paddingBottom);
    }

	/**
	 * Casts the existing layout params to LinearLayout.LayoutParams, so the view must already
	 * carry params of that type or the cast fails. The icon is made square and given equal top and
	 * bottom margins.
	 */
	void applyIconSize(@NonNull View view) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        int newSize = iconSize.getScaledValue(zoomState);
        int margin = iconMargin.getScaledValue(zoomState);
        params.width = newSize;
        params.height = newSize;
        params.topMargin = margin;
        params.bottomMargin = margin;
        view.setLayoutParams(params);
	}

	/**
	 * Sets the top padding, then derives the height from it: paddingTop plus rows of (icon size +
	 * 2 × margin), two rows in SIMPLIFY and three otherwise. Example: values 3, 14 and 1 give 3 +
	 * (14 + 2) × 3 = 51 by default and 35 in SIMPLIFY.
	 */
	void applyContainerHeight(@NonNull View view){
        int paddingTop = containerPaddingTop.getScaledValue(zoomState);
        view.setPadding(view.getPaddingLeft(), paddingTop,
                view.getPaddingRight(), view.getPaddingBottom());

        ViewGroup.LayoutParams params = view.getLayoutParams();
		int size = iconSize.getScaledValue(zoomState);
		int margin = iconMargin.getScaledValue(zoomState);
        switch (zoomState){
            case SIMPLIFY:
                params.height = paddingTop
                        + (size + margin * 2) * 2;
                break;
            default:
                params.height = paddingTop
                        + (size + margin * 2) * 3;
        }
        view.setLayoutParams(params);
	}

    void applyTitleTextSize(@NonNull TextView view){
        view.setTextSize(titleTextSize.getValueForState(zoomState));
    }

    void applySubtitleTextSize(@NonNull TextView view){
        view.setTextSize(subtitleTextSize.getValueForState(zoomState));
    }

    /**
     * Sets the text size as well as equal left/right padding and equal top/bottom padding.
     */
    void applyTextViewPadding(@NonNull TextView view){
        view.setTextSize(textViewSize.getValueForState(zoomState));
        int paddingLeft = textHorizontalPadding.getScaledValue(zoomState);
        int paddingTop = textVerticalPadding.getScaledValue(zoomState);
        view.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
    }

    /**
     * These getters return values for callers to apply themselves, read at the current zoomState.
     */
    int getIconMargin(){
        return iconMarginValue.getScaledValue(zoomState);
    }

    int getTextSpacing(){
        return textSpacing.getScaledValue(zoomState);
    }

    int getDividerHeight(){
        return dividerHeight.getScaledValue(zoomState);
    }

    /**
     * Width and height receive the same value, so the view becomes square.
     */
    void applySquareSize(@NonNull View view){
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = params.width = squareSize.getScaledValue(zoomState);
        view.setLayoutParams(params);
    }

    void applyBottomPadding(@NonNull View view){
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                view.getPaddingRight(), bottomPaddingSize.getScaledValue(zoomState));
    }
}
