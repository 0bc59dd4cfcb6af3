package com.eldaren.email.widget.progress;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Borderless dialog holding only an indeterminate spinner, shown while a short background request
 * runs. Back cancels it, which dismisses it and reaches the dismiss listener.
 */
public class SpinView extends Dialog {
    public SpinView(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCanceledOnTouchOutside(false);
    }

    public void startSpinning() {
        if (!isShowing()) {
            show();
        }
    }
}
