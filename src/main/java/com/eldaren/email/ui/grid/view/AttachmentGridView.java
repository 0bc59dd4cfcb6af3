/*
 * A RecyclerView preset as a grid whose column count follows screen orientation and whose items
 * get even spacing. Column counts and spacing come from styled attributes once at construction;
 * onConfigurationChanged later re-applies the portrait or landscape count to the same
 * GridLayoutManager.
 */
package com.eldaren.email.ui.grid.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class AttachmentGridView extends RecyclerView {
    private int portraitSpanCount;
    private int landscapeSpanCount;
    private GridLayoutManager gridLayoutManager;

    public AttachmentGridView(Context context) {
        this(context, null);
    }

    public AttachmentGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public AttachmentGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Attributes are read by index: 0 portrait columns (default 3), 1 landscape columns
        // (default 1), 2 the nested-scrolling flag, 3 spacing (default 6 px).
        TypedArray typedArray = context.obtainStyledAttributes(attrs, cn.eldaren.himail.R.styleable.AttachmentGridView);
        boolean isNestedScrollingEnabled = typedArray.getBoolean(2, true);
        portraitSpanCount = typedArray.getInt(0, 3);
        landscapeSpanCount = typedArray.getInt(1, 1);
        float spacing = typedArray.getDimension(3, 6);
        // Recycled only after every read, since the TypedArray cannot be used afterwards.
        typedArray.recycle();

        Configuration configuration = context.getResources().getConfiguration();
        int spanCount = spanCountFor(configuration);

        gridLayoutManager  = new GridLayoutManager(context, spanCount);
        gridLayoutManager.setAutoMeasureEnabled(true);

        setLayoutManager(gridLayoutManager);
        addItemDecoration(new SpacingItemDecoration((int) spacing));
        // With no item animator, data changes appear without animation.
        setItemAnimator(null);

        setNestedScrollingEnabled(!isNestedScrollingEnabled);
    }

    public void setAdapter(Adapter adapter) {
        // Setting the same adapter again is skipped, so its items are not cleared and rebound.
        if (getAdapter() != adapter) {
            super.setAdapter(adapter);
        }
    }

    private int spanCountFor(Configuration configuration) {
        return configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? portraitSpanCount : landscapeSpanCount;
    }

    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        gridLayoutManager.setSpanCount(spanCountFor(newConfig));
    }

    private static class SpacingItemDecoration extends ItemDecoration {
        private int spacing;

        SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            // Each edge gets half the spacing, so neighbours end up spacing apart: 6 gives 3 per
            // side, 6 between items and 3 at the outer edges. Odd values lose a pixel to integer
            // division.
            int halfSpacing = spacing / 2;
            outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
        }
    }
}
