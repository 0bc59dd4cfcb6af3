/*
 * Scales its text by a global factor from FontScaleManager. Every setTextSize call converts the
 * size to pixels, stores that as the base size and applies base × scale. onMeasure rereads the
 * scale and reapplies the base when the scale has changed, so a new global scale takes effect on
 * the next layout. getTextSize reports the scaled size.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewDebug;
import android.widget.TextView;

import com.eldaren.email.helper.FontScaleManager;
import com.eldaren.email.contact.DimensionUtils;

public class ResizableTextView extends TextView {
    private float scale;
    private float baseTextSize;

    public ResizableTextView(Context context) {
        this(context, null);
    }

    public ResizableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResizableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            return;
        }
        scale = FontScaleManager.getInstance().getScale();
        // Takes the pixel size resolved from the XML attributes as the base and reapplies it so
        // that the current scale is applied.
        baseTextSize = super.getTextSize();
        setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
    }

    @Override
    @ViewDebug.ExportedProperty(category = "text")
    public float getTextSize() {
        // Example: a base of 14 px with scale 1.5 reports 21 px.
        return baseTextSize * scale;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        float newScale = FontScaleManager.getInstance().getScale();
        if (scale != newScale) {
            scale = newScale;
            // Reapplies the stored base so the new scale is applied before the super measure uses
            // the text size.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setTextSize(float size) {
        // A bare size is treated as sp, and it is routed through the unit-aware override so that
        // it is scaled too.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public void setTextSize(int unit, float size) {
        // The converted pixel value becomes the new base, and only the size passed to super is
        // multiplied by the scale.
        float pxValue = DimensionUtils.applyUnit(unit, size);
        baseTextSize = pxValue;
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, pxValue * scale);
    }
}
