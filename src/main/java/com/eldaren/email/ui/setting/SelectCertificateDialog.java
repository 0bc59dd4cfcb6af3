/*
 * Dialog that lets the user pick one certificate from a list, optionally with a "none" row.
 * newInstance builds the title, buttons and layout, and the constructor copies the certificates.
 * setupView then picks the starting row, creates the adapter and wires the row click listener. The
 * dialog owns selectedIndex, the click listener changes it, and getResult reads it through the
 * adapter.
 */
package com.eldaren.email.ui.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.ui.dialog.DialogBase.DialogParams;
import com.eldaren.email.ui.dialog.DialogBase.ParamsBuilder;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectCertificateDialog extends DialogBase {

    private final List<String> certificates;
    private final String initialCertificate;
    /**
     * Row position of the current choice, or -1 for none chosen; certificates.size() means the
     * none row.
     */
    int selectedIndex;
    SelectCertificateDialog$CertificateAdapter adapter;
    final boolean allowNone;
    /**
     * When true, the none row starts selected instead of the initial certificate's row.
     */
    private final boolean defaultToNone;

    public static SelectCertificateDialog newInstance(Context context, String certificate, @NonNull Collection<String> certificates,
                                                      boolean allowNone, boolean defaultToNone){
        DialogBase.ParamsBuilder builder = new DialogBase.ParamsBuilder(context);
        // Empty title, cancelable, with positive and negative buttons whose labels come from
        // string resources.
        builder.setTitle((CharSequence) "").showPositiveButton(true).setPositiveButtonText(context.getString(2131296710))
                .showNegativeButton(true).setNegativeButtonText(context.getString(2131296546))
                .setCancelable(true).setContentLayout(2130968784);
        return new SelectCertificateDialog(builder.build(), certificate, certificates, allowNone, defaultToNone);
    }

    private SelectCertificateDialog(DialogBase.DialogParams params, String certificate, @NonNull Collection<String> certificates,
                                    boolean allowNone, boolean defaultToNone){
        super(params);
        this.initialCertificate = certificate;
        // Copies the collection into a list so that each certificate has a fixed index that
        // matches its row.
        this.certificates = new ArrayList<>();
        for(String c : certificates){
            this.certificates.add(c);
        }

        this.allowNone = allowNone;
        this.defaultToNone = defaultToNone;
    }

    public CertificateResult getResult() {
        // Until setupView has created the adapter this returns null, the same as no selection.
        return adapter != null ? adapter.getResult() : null;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if(dialog.getWindow() != null){
            // Anchors the dialog to the bottom of the screen; getWindow may return null, so it is
            // checked first.
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }

        return dialog;
    }

    @Override
    protected void setupView(Context context, View rootView) {
        super.setupView(context, rootView);

        ListView listView = (ListView) UiUtilities.findView(rootView, 2131755709);
        listView.setOnItemClickListener(new SelectCertificateDialog$1(this));

        if(defaultToNone){
            // The none row sits just after the last certificate, at index certificates.size().
            selectedIndex = certificates.size();
        }else{
            // If the initial certificate is not in the list, indexOf gives -1 and no row starts
            // selected.
            selectedIndex = certificates.indexOf(initialCertificate);
        }

        adapter = new SelectCertificateDialog$CertificateAdapter(this, certificates);
        listView.setAdapter(adapter);
    }

    static class CertificateResult {
        boolean isNone;
        String certificate;

        CertificateResult() {
        }
    }
}
