/*
 * TextView subclass with no added behavior, having the constructors needed to create it from code
 * or inflate it from XML.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LastSyncTimeView extends TextView {
    public LastSyncTimeView(Context context) {
        this(context, null);
    }

    public LastSyncTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
