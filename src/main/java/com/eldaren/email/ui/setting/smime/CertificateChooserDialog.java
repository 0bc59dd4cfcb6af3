/*
 * Lists certificate names in a selection dialog, optionally followed by a "not use certificate"
 * entry, and maps the chosen item back to its name. setCertificates must run before
 * getSelectedCertificate, because it builds the list that the lookup reads.
 */
package com.eldaren.email.ui.setting.smime;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.dialog.SelectionDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CertificateChooserDialog extends SelectionDialog {
    private List<String> certificates;

    public CertificateChooserDialog() {
        super();
        setTitleRes(R.string.select_certificate_tag);
    }

    /**
     * Item ids are list indexes, so getSelectedId indexes straight into certificates. Example:
     * certs [A, B], hasNone true and a default not in the list give ids 0, 1 and 2 (the empty
     * entry), and id 0 is selected.
     */
    public CertificateChooserDialog setCertificates(String defaultCertificate, Collection<String> certs, boolean hasNone) {
        certificates = new ArrayList<>(certs);
        for (int i = 0; i < certificates.size(); i++) {
            addItem(i, certificates.get(i));
        }

        if (hasNone) {
            // Empty entry stands for not using a certificate
            certificates.add("");
            addItem(certificates.size() - 1, R.string.not_use_certificate_encryption);
        }

        int defaultIndex = certificates.indexOf(defaultCertificate);
        selectItem(defaultIndex != -1 ? defaultIndex : 0);

        return this;
    }

    public String getSelectedCertificate() {
        return certificates.get(getSelectedId());
    }
}
