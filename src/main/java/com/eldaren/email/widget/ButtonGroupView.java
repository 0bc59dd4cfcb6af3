/*
 * Adds nothing to RadioGroup except its constructors; the protected no-argument one passes a null
 * Context to the superclass.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class ButtonGroupView extends RadioGroup {

    protected ButtonGroupView() {
        super(null);
    }

    public ButtonGroupView(Context context) {
        super(context);
    }

    public ButtonGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
