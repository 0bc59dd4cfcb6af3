package com.eldaren.email.widget;

import android.widget.LinearLayout;

/**
 * LinearLayout subclass that adds nothing beyond its base class.
 */
public class ImageTextButton extends LinearLayout{

    protected ImageTextButton() {
        super(null);
    }
}
