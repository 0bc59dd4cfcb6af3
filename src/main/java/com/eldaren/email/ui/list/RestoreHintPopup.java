/*
 * Bottom-anchored popup that shows a message and a restore button, closed either by that button or
 * by a timeout. showHint marks it showing, clears restoreClicked and schedules dismissRunnable.
 * The restore button records the tap and dismisses, and the dismiss listener clears showing and
 * cancels the pending timeout. Subclasses reuse showing, restoreClicked, handler and
 * dismissRunnable, and may replace the button and dismiss listeners.
 */
package com.eldaren.email.ui.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.widget.PopupWindowCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;

public class RestoreHintPopup extends PopupWindow {
    private Context context;
    private View contentView;

    protected ImageView restoreButton;

    protected boolean showing = false;
    protected boolean restoreClicked = false;

    protected Handler handler = new Handler();

    protected Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the dismiss when the context is an Activity that is finishing; any other
            // context always dismisses.
            if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                dismiss();
            }
        }
    };

    @SuppressLint("InflateParams")
    public RestoreHintPopup(Context context, int messageToast) {
        this.context = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        PopupWindowCompat.setWindowLayoutType(this, 2);

        contentView = LayoutInflater.from(this.context).inflate(
                R.layout.delete_restore_hint, null);
        setContentView(contentView);
        TextView promptText = (TextView) ViewUtils.findChildView(getContentView(),
                R.id.message_toast);
        promptText.setText(messageToast);

        restoreButton = (ImageView) ViewUtils.findChildView(getContentView(),
                R.id.delete_restore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreClicked = true;
                dismiss();
            }
        });

        // A subclass that sets its own dismiss listener replaces this one and must redo both
        // steps.
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showing = false;
                // Cancelling the timeout keeps a stale callback from closing a hint that is shown
                // again later.
                handler.removeCallbacks(dismissRunnable);
            }
        });

        setFocusable(false);
        setTouchable(true);
        setOutsideTouchable(false);
        setBackgroundDrawable(new BitmapDrawable(this.context.getResources(), (Bitmap) null));
    }

    public void showHint() {
        showing = true;
        restoreClicked = false;
        // Centered horizontally at the bottom, 200 pixels up from the edge, and dismissed after
        // 3500 ms unless closed earlier.
        showAtLocation(getContentView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                200);
        handler.postDelayed(dismissRunnable, 3500);
    }

    public boolean isHintShowing() {
        return showing;
    }
}
