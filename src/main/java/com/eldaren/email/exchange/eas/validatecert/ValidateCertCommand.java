/*
 * Builds the WBXML body of the ValidateCert request from the certificates in the params. Each
 * certificate is Base64-encoded inside the Certificates element, and a CheckCRL flag is appended.
 * The parent class decides when getRequestBody is called.
 */
package com.eldaren.email.exchange.eas.validatecert;

import android.util.Base64;
import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.EasCommand$ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class ValidateCertCommand extends EasCommand {
    private final ValidateCertCommand$ValidateCertParams params;

    public ValidateCertCommand(final EasCommand$ValidateParams params, ValidateCertCommand$ValidateCertParams certParams) {
        super((params));
        this.params = certParams;
    }

    @Override
    protected boolean isWbxmlRequest() {
        return true;
    }

    @Override
    protected String getCommandName() {
        return "ValidateCert";
    }

    @Override
    protected byte[] getRequestBody() throws IOException {
        // Element nesting comes from the order of start and end calls: ValidateCert opens, then
        // Certificates, one Certificate per chain entry, then Certificates closes.
        Serializer s = new Serializer();
        // ValidateCert, Certificates
        s.start(709);
        s.start(710);
        for(X509Certificate x509Certificate : params.getCertificates()) {
            try {
                // Certificate
                s.data(711,
                        Base64.encodeToString(x509Certificate.getEncoded(), 2));
            } catch (CertificateEncodingException e) {
                // One certificate that cannot be encoded aborts the whole body, so no request is
                // built for a partial chain.
                throw new IOException("a X509Certificate cann't getEncoded");
            }
        }
        // Closing Certificates here makes CheckCRL a sibling of Certificates under ValidateCert
        // rather than a child of it.
        s.end();
        // CheckCRL
        s.data(713,
                "1");
        // This end closes ValidateCert, and done finishes the document before the bytes are read.
        s.end()
        .done();
        return s.toByteArray();
    }
}
