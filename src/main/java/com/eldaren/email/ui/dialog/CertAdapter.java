/*
 * Builds one row per certificate alias for the certificate picker and tracks which row's check
 * mark is on. The dialog asks for every row at once. The first time a row's alias matches the
 * delegate's alias, that row's check is clicked in code so it starts checked, and the flag then
 * stops any further automatic clicks. Tapping a check toggles it and turns off the previously
 * checked one, so at most one stays on. Tapping the row body opens the trust screen for that
 * alias's certificate.
 */
package com.eldaren.email.ui.dialog;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.api.exception.CertificateNotTrustException;
import com.eldaren.email.platform.security.AuthorizedIdManager;
import com.eldaren.email.ui.setup.TrustCertificateActivity;
import com.eldaren.email.utils.email.UiUtilities;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * getView casts each item to String, so E must be String in practice even though the type is
 * generic.
 */
class CertAdapter<E> extends BaseAdapter implements View.OnClickListener {
    /**
     * Set by the first check click, whether by the user or by code; after that the delegate's
     * alias no longer selects a row.
     */
    private AtomicBoolean autoSelected;
    private List<E> items;
    private LayoutInflater inflater;
    final SelectCertificateDialog dialog;

    /**
     * The one check view that may hold the selection; null until the first check click.
     */
    private ImageView checkedView;

    public CertAdapter(SelectCertificateDialog dialog, List<E> items) {
        super();
        this.dialog = dialog;
        this.items = items;
        autoSelected = new AtomicBoolean(false);
        // Reads dialogContext from the dialog, so the dialog must already have its context when
        // the adapter is built.
        LayoutInflater inflater = LayoutInflater.from(dialog.dialogContext);
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row.
        View view = inflater.inflate(R.layout.single_item, parent, false);
        View container = UiUtilities.getView(view, R.id.container);
        TextView nameLabel = UiUtilities.getView(view, R.id.cert_name);
        ImageView checkView = UiUtilities.getView(view, R.id.checked);
        // The label is stored on the check view so getSelectedAlias can read the alias back from
        // the checked view alone.
        checkView.setTag(nameLabel);
        String name = (String)getItem(position);
        nameLabel.setText(name);
        checkView.setOnClickListener(this);
        container.setOnClickListener(this);
        // Match is case-insensitive; performClick goes through onClick, so the selection and the
        // auto-selected flag are recorded the same way as a tap. valueDelegate must be non-null
        // here.
        if(!autoSelected.get() && name.equalsIgnoreCase(dialog.valueDelegate.getSelectedAlias())){
            checkView.performClick();
        } else if(name.equals(getSelectedAlias())) {
            // The row was built again, so the check moves over to the newest view of that row.
            checkView.setActivated(true);
            this.checkedView = checkView;
        }
        return view;
    }

    private void markAutoSelected() {
        if(!autoSelected.get()) {
            autoSelected.set(true);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if(id == R.id.checked) {
            markAutoSelected();
            // Tapping an already checked view turns it off, leaving no selection.
            v.setActivated(!v.isActivated());
            if(this.checkedView != v) {
                // Turns off the earlier check so only one row shows as selected.
                if(this.checkedView != null && this.checkedView.isActivated()) {
                    this.checkedView.setActivated(false);
                }
                this.checkedView = (ImageView) v;
            }
        } else if(id == R.id.container) {
            // v is the row container, so the lookup finds the name label inside that row.
            String alias = ((TextView) v.findViewById(R.id.cert_name)).getText().toString();
            X509Certificate certificate = AuthorizedIdManager.getInstance().getCertificate(alias);
            if(certificate != null) {
                // The trust screen is given an exception whose chain holds just this one
                // certificate.
                Intent intent = TrustCertificateActivity.createIntent(dialog.dialogContext, new CertificateNotTrustException("", new X509Certificate[]{certificate}, null));
                if(intent != null) {
                    intent.putExtra("certificate_alias_in_key_store", alias);
                    intent.putExtra("com.eldaren.email.eas.http.trust.flag", 8);
                    dialog.dialogContext.startActivity(intent);
                }
            }
        }
    }

    /**
     * Returns null when no check was ever clicked or the last checked one was toggled off.
     */
    public String getSelectedAlias() {
        if(checkedView != null && checkedView.isActivated()) {
            TextView view = (TextView) checkedView.getTag();
            return view.getText().toString();
        }
        return null;
    }
}
