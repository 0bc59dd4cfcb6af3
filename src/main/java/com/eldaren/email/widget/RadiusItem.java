/*
 * A LinearLayout whose setLayoutBackgroundRes applies a background resource to backgroundLayout.
 * The call is ignored while that field is null, and this class never assigns it.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RadiusItem extends LinearLayout{
    protected LinearLayout backgroundLayout;
    public void setLayoutBackgroundRes(int res){
        if(backgroundLayout != null){
            backgroundLayout.setBackgroundResource(res);
        }
    }

    protected RadiusItem() {
        super(null);
    }

    public RadiusItem(Context context) {
        super(context);
    }

    public RadiusItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
