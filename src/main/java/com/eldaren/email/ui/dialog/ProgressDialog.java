/*
 * Shows a progress dialog in one of two shapes: a circular spinner by default, or a horizontal bar
 * chosen with setCircular(false) before the view is created. The circular flag decides the
 * inflated layout, the spinner tint, the top margin and the window width. setProgress writes to
 * the bar once it exists; before that it stores the value, which createCustomView applies to the
 * horizontal bar.
 */
package com.eldaren.email.ui.dialog;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import cn.eldaren.himail.R;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.ViewUtils;

public class ProgressDialog extends BaseDialog {
    private ProgressBar progressBar;
    private boolean circular;
    private int progress;

    public ProgressDialog() {
        super();
        this.circular = true;
        // Neither back press nor an outside touch closes it, so it stays up until it is dismissed
        // in code.
        this.setCancelable(false);
        this.setThemeRes(R.style.JadeTheme_ProgressDialog).
                setCancelOnTouchOutside(false);
    }

    public ProgressDialog setCircular(boolean circular) {
        this.circular = circular;
        return this;
    }

    public void setProgress(int value) {
        if (progressBar != null) {
            progressBar.setProgress(value);
        } else {
            // There is no bar yet, so the value is kept and applied when the horizontal layout is
            // inflated.
            this.progress = value;
        }
    }

    @Override
    protected View createCustomView(LayoutInflater inflater, ViewGroup container) {
        View view;
        if (circular) {
            view = inflater.inflate(R.layout.dialog_progress_circle, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_progress_horizontal, container, false);
        }
        progressBar = ViewUtils.findChildView(view, R.id.progress_bar);
        if (circular) {
            // SRC_IN tints the spinner drawable with the primary color while keeping its shape.
            progressBar.getIndeterminateDrawable().setColorFilter(
                    getContext().getResources().getColor(R.color.primary),
                    PorterDuff.Mode.SRC_IN);
        } else {
            progressBar.setProgress(this.progress);
        }
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base view may be null. Otherwise the title container's top margin is set to 8dp.
        if (view != null) {
            View button = ViewUtils.findChildView(view, R.id.title_container);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
            layoutParams.topMargin = ViewUtils.dpToPx(getContext(), 8.0f);
            button.setLayoutParams(layoutParams);
        }
        return view;
    }

    @Override
    protected int getTopMargin() {
        return circular ? 0 : ViewUtils.dpToPx(getContext(), 18.0f);
    }

    @Override
    protected void layoutWindow(Window window) {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        if (circular) {
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        } else {
            // The horizontal bar's width comes from the screen height, not its width. For example,
            // a 1920px-tall screen gives 1920 × 0.73 = 1401.6, which the cast truncates to 1401px.
            lp.width = (int) (((float) AppRuntime.getScreenHeight()) * 0.73f);
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

}
