/*
 * A LinearLayout with no behavior of its own; its protected no-argument constructor passes a null
 * context.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ImageTextButton extends LinearLayout{

    protected ImageTextButton() {
        super(null);
    }

    public ImageTextButton(Context context) {
        super(context);
    }

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
