/*
 * A plain EditText subclass that exposes the three standard constructors and adds no behavior of
 * its own.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class SearchBoxView  extends EditText {
    public SearchBoxView(final Context context) {
        super(context);
    }

    public SearchBoxView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchBoxView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
}
