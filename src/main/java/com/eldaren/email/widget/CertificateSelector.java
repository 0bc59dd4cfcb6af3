/*
 * Shows the alias of a chosen certificate inside a clickable layout and lets the user pick, change
 * or clear it. A tap with no certificate asks the host callback to open a chooser. A tap with one
 * opens a list dialog whose two actions either reopen the chooser or clear the value through
 * setCertificate(null). Taps do nothing until a host callback is set, and the dialog is shown in
 * the view's context cast to FragmentActivity. The alias survives recreation through SavedState,
 * which parcels it next to the superclass state.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.ListDialog;

public class CertificateSelector extends RelativeLayout implements View.OnClickListener {
    private TextView certificateView;
    /**
     * Null means no certificate; setCertificate keeps the label text in step with this field.
     */
    private String certificate;

    private Context context;

    private HostActivityCallback hostActivity;
    private Fragment fragment;
    private ListDialog dialog;

    /**
     * Ids passed to ListDialog.addAction for the change and delete entries.
     */
    private Integer changeActionId = 1;
    private Integer deleteActionId = 2;

    public CertificateSelector(Context context) {
        super(context);
        this.context = context;
    }

    public CertificateSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CertificateSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHostActivity(HostActivityCallback hostActivity) {
        this.hostActivity = hostActivity;
    }

    public void setFromFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The label must be found here before setCertificate runs, because setCertificate writes
        // to it without a null check.
        certificateView = (TextView) findViewById(R.id.certificate_alias);
        setOnClickListener(this);
        // Starts empty, so the label shows the no-certificate string until a value is set or
        // restored.
        setCertificate(null);
    }

    public void setCertificate(String certificate) {
        Resources res = getResources();

        this.certificate = certificate;
        // Null selects the localized placeholder; any other value is shown as is.
        certificateView.setText(certificate == null ? res.getString(R.string.account_setup_exchange_no_certificate) : certificate);
    }

    public boolean hasCertificate() {
        return certificate != null;
    }

    public String getCertificate() {
        return certificate;
    }

    @Override
    public void onClick(View v) {
        // Without a host there is no way to open the chooser, so taps are ignored.
        if (hostActivity == null) {
            return;
        }

        if (!hasCertificate()) {
            hostActivity.openCertificateChooser();
        } else {
            // Dismisses a dialog still on screen from an earlier tap so two never stack.
            if (dialog != null && dialog.isShowingDialog()) {
                dialog.dismiss();
            }
            dialog = new ListDialog().addAction(changeActionId, R.string.change_certificates_label, new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog d, int which) {
                    hostActivity.openCertificateChooser();
                }
            }).addAction(deleteActionId, R.string.delete_certificates_label, new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog d, int which) {
                    setCertificate(null);
                }
            });
            // The negative button gets no listener. showInActivity needs the view's context to be
            // a FragmentActivity, or the cast throws.
            dialog.setNegativeButton(R.string.dialog_negative_label, null)
                    .showInActivity((FragmentActivity) getContext());
        }
    }

    public static class SavedState extends BaseSavedState {

        /**
         * Parcel's string methods write and read back null as null, so an empty selector restores
         * as empty.
         */
        final String certificate;

        SavedState(Parcelable superState, String certificate) {
            super(superState);
            this.certificate = certificate;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(certificate);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<CertificateSelector.SavedState>() {
                    @Override
                    public CertificateSelector.SavedState createFromParcel(Parcel source) {
                        return new SavedState(source);
                    }

                    @Override
                    public CertificateSelector.SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }

                };

        /**
         * Reads in the same order writeToParcel wrote: superclass state first, then the alias.
         */
        private SavedState(Parcel in) {
            super(in);
            certificate = in.readString();
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState below.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setCertificate(savedState.certificate);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, getCertificate());
    }

    /**
     * openCertificateChooser is called both for the first pick and for the change action in the
     * dialog.
     */
    public interface HostActivityCallback {

        void openCertificateChooser();
    }
}
