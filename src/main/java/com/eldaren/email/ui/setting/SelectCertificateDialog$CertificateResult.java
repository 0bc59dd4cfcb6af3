package com.eldaren.email.ui.setting;

/**
 * isNone marks the "no certificate" row. certificate is set only when isNone is false.
 */
class SelectCertificateDialog$CertificateResult {
    boolean isNone;
    String certificate;

    SelectCertificateDialog$CertificateResult() {
    }
}
