/*
 * Bottom-anchored dialog listing certificate aliases from AuthorizedIdManager so the user can pick
 * one. Its params give an empty title and two buttons, labelled for a missing certificate and for
 * importing one from the SD card. initView fills the body with one CertAdapter row per alias,
 * added straight into a LinearLayout, so every row is built at once. The delegate must be set
 * before initView runs, because the adapter reads the preferred alias while building rows.
 */
package com.eldaren.email.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.eldaren.email.R;
import com.eldaren.email.platform.security.AuthorizedIdManager;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.List;

public class SelectCertificateDialog extends DialogBase {
    private CertAdapter<String> adapter;
    private LinearLayout container;
    /**
     * Read by CertAdapter while it builds rows, so it must be set before initView.
     */
    PrivateValueDelegate valueDelegate;

    public static DialogParams createParams(Context context) {
        final ParamsBuilder builder = new ParamsBuilder(context);
        builder.setTitle((CharSequence) "")
                .setNegativeButtonEnabled(true)
                .setNegativeButtonText(context.getResources().getString(R.string.cant_find_certificate))
                .setPositiveButtonEnabled(true)
                .setPositiveButtonText(context.getResources().getString(R.string.import_certificate_from_sdcard))
                .setCancelable(true)
                .setContentLayout(R.layout.select_certificate);
        return builder.build();
    }

    public void setValueDelegate(PrivateValueDelegate delegate) {
        this.valueDelegate = delegate;
    }

    public SelectCertificateDialog(DialogParams params) {
        super(params);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return dialog;
    }

    @Override
    protected void initView(Context context, View view) {
        super.initView(context, view);

        this.container = UiUtilities.getView(view, R.id.body);
        loadCertificates();
    }

    private void loadCertificates() {
        // Clears earlier rows so loading again does not duplicate them.
        container.removeAllViews();
        List<String> list = AuthorizedIdManager.getInstance().getCertificateAliases();
        adapter = new CertAdapter<String>(this, list );
        for (int i = 0; i < list.size(); i++) {
            // A null convertView is passed, so each row is new.
            container.addView(adapter.getView(i, null, container));
        }
    }

    /**
     * Valid only after initView has built the adapter; returns null when no alias is checked.
     */
    public String getSelectedAlias() {
       return adapter.getSelectedAlias();
    }
}
