/*
 * Array adapter that turns a list of certificate alias strings into rows for the fragment's
 * certificate list. Each row shows the alias and an overdue icon when the fragment's
 * certificateMap holds expired data for it. The fragment builds the adapter and calls getView
 * itself for each position. Each row gets this adapter as its click listener and its position as a
 * tag. A click reads the tag back, looks up that alias's CertificateData and opens
 * CertificateActivity for it.
 */
package com.eldaren.email.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.List;

class EncryptionSignSettingFragment$ListItemAdapter extends ArrayAdapter<String> implements View.OnClickListener {
    final EncryptionSignSettingFragment fragment;

    EncryptionSignSettingFragment$ListItemAdapter(EncryptionSignSettingFragment fragment, Context context, List<String> certAliases) {
        // The row layout and its certificate_name TextView are handed to ArrayAdapter, so
        // super.getView inflates or reuses the row before the text is set again here.
        super(context, R.layout.signature_cert_item2, R.id.certificate_name, certAliases);
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        final String cert = getItem(position);
        View cellView = super.getView(position, view, parent);
        // onClick uses this position tag to find the alias again.
        cellView.setTag(position);
        TextView tv = (TextView) UiUtilities.findView(cellView, R.id.certificate_name);
        tv.setText(cert);
        View overDueIcon = UiUtilities.findView(cellView, R.id.over_due_icon);
        CertificateData certificateData = ((EncryptionSignSettingFragment)this.fragment).certificateMap.get(cert);
        // Map values stay null until the fragment finishes loading certificate details, so the
        // icon stays hidden for those aliases until the list is redrawn.
        overDueIcon.setVisibility((certificateData != null && certificateData.isExpired()) ? View.VISIBLE : View.GONE);
        cellView.setOnClickListener(this);

        return cellView;
    }

    @Override
    public void onClick(View v) {
        // Views whose tag is not an Integer are ignored.
        if (v.getTag() instanceof Integer) {
            final String alias = getItem((Integer) v.getTag());
            if (alias != null) {
                final CertificateData certificateData = ((EncryptionSignSettingFragment)this.fragment).certificateMap.get(alias);
                // An alias with no loaded details opens nothing and logs no event.
                if (certificateData != null) {
                    UmengStatistics.trackEvent(((EncryptionSignSettingFragment)this.fragment).activity, "certificate_details", certificateData.isExpired() ? "view_certificate_details_over_due_date" : "view_certificate_details_settings");
                    Intent intent = CertificateActivity.createIntent(((EncryptionSignSettingFragment)this.fragment).activity, certificateData);
                    this.fragment.startActivity(intent);
                }
            }
        }
    }
}
