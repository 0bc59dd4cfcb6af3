/*
 * Header for the certificate details screen showing a spinner while a check runs, then an icon and
 * a coloured status line. setVerifying swaps between spinner and icon. updateStatus ends the
 * verifying state and picks one of three results, with a server-valid result taking precedence
 * over an installed one.
 */
package com.eldaren.email.ui.setting.smime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.LoadingView;

public class CertificateDetailsHeaderView extends FrameLayout {
    private LoadingView loadingView;
    private ImageView statusIcon;
    private TextView statusText;


    public CertificateDetailsHeaderView(Context context) {
        this(context, null);
    }

    public CertificateDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Full width and wrapped height by default; a parent that adds this view with its own
        // params replaces these.
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // attachToRoot is true, so the inflated views become children of this FrameLayout, and the
        // returned view is this frame itself.
        View view = LayoutInflater.from(context).inflate(R.layout.certificate_details_header, this, true);
        // In the layout editor preview the lookups are skipped, leaving the three fields null.
        if (!isInEditMode()) {
            loadingView = (LoadingView) ViewUtils.findChildView(view, R.id.certificate_loading_circle);
            statusIcon = (ImageView) ViewUtils.findChildView(view, R.id.certificate_install_status_icon);
            statusText = (TextView) ViewUtils.findChildView(view, R.id.certificate_install_status_text);
        }
    }

    /**
     * The text is set to the grey "verifying" message whatever the argument, so a caller passing
     * false must set its own text afterwards, as updateStatus does.
     */
    public void setVerifying(boolean isVerifying) {
        loadingView.setSpinning(isVerifying);
        loadingView.setVisibility(isVerifying ? VISIBLE : GONE);
        statusIcon.setVisibility(isVerifying ? GONE : VISIBLE);
        statusText.setText(getContext().getString(R.string.certificate_detail_verifying));
        statusText.setTextColor(getResources().getColor(R.color.secondary_text));
    }

    /**
     * Example: installed=false with serverValid=true still shows the safe icon and the
     * server-valid text in green. Only when both are false does the warning icon appear in the
     * attention colour.
     */
    void updateStatus(boolean installed, boolean serverValid) {
        setVerifying(false);
        if (serverValid) {
            statusIcon.setImageResource(R.drawable.ic_safe);
            statusText.setText(getContext().getString(R.string.certificate_detail_serve_valid));
            statusText.setTextColor(getResources().getColor(R.color.dropdown_green));
        } else if (installed) {
            statusIcon.setImageResource(R.drawable.ic_safe);
            statusText.setText(getContext().getString(R.string.certificate_detail_installed));
            statusText.setTextColor(getResources().getColor(R.color.dropdown_green));
        } else {
            statusIcon.setImageResource(R.drawable.ic_warning);
            statusText.setText(getContext().getString(R.string.certificate_detail_not_installed));
            statusText.setTextColor(getResources().getColor(R.color.attention_color));
        }

        statusIcon.setVisibility(VISIBLE);
    }
}
