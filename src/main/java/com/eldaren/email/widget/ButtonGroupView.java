package com.eldaren.email.widget;

import android.widget.RadioGroup;

/**
 * A RadioGroup with no added behaviour, constructed with a null context.
 */
public class ButtonGroupView extends RadioGroup {

    protected ButtonGroupView() {
        super(null);
    }
}
