package com.eldaren.email.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

/**
 * Per-child flags read from FlowLayout_LayoutParams, plus the position and line index FlowLayout
 * writes during measure.
 */
public class FlowLayout$LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Moves the view that follows this one to a new line.
         */
        boolean newLine;
        /**
         * Sets whether the view expanded to the whole line.
         */
        public boolean fullWidth;
        /**
         * Centers the view vertically
         */
        public boolean centered;

        /**
         * Written by onMeasure: left and top are pixel offsets inside the layout, and lineIndex
         * indexes its lineHeights; onLayout may shift top for centered children.
         */
        int left;
        int top;
        int lineIndex;

        public FlowLayout$LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);
            try {
                newLine = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_newLine, false);
                fullWidth = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_fullWidth, false);
                centered = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_centered, false);
            } finally {
                a.recycle();
            }
        }

        /**
         * Params built in code leave all three flags false.
         */
        public FlowLayout$LayoutParams(int w, int h) {
            super(w, h);
        }
    }
