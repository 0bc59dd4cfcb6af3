/*
 * Builds the WBXML body of a ValidateCert command from a certificate chain. The chain wrapper
 * rejects an empty array. encodeRequest writes each certificate as Base64 text inside a
 * Certificates element, adds a CheckCRL value after it, and returns the writer's bytes.
 */
package com.eldaren.email.eas.cert;

import com.eldaren.email.codec.Base64Codec;
import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

public class ValidateCertRequest extends Command {
    private final CertificateChain chain;

    /**
     * Holds the certificates to send. The array is kept as given, not copied, and must hold at
     * least one entry.
     */
    public static class CertificateChain {
        X509Certificate[] certificates;

        public CertificateChain(X509Certificate[] certificates){
            if(certificates.length == 0){
                throw new IllegalArgumentException("certificate chain length : 0");
            }
            this.certificates = certificates;
        }

        public List<X509Certificate> getCertificates(){
            return Arrays.asList(certificates);
        }
    }

    public ValidateCertRequest(CommandParams params, CertificateChain chain){
        super(params);
        this.chain = chain;
    }

    @Override
    public boolean isWbxmlRequest(){
        return true;
    }

    @Override
    protected String getCommandName() {
        return "ValidateCert";
    }

    @Override
    public byte[] encodeRequest() throws IOException{
        WbxmlWriter writer = new WbxmlWriter();
        writer.startTag(EasTag.ValidateCert_ValidateCert);
        writer.startTag(EasTag.ValidateCert_Certificates);
        // Certificates are written in chain order. If any certificate's encoded form cannot be
        // produced, the whole request fails with an IOException.
        for(X509Certificate certificate : chain.getCertificates()){
            try {
                String base64EncodedCert = Base64Codec.encodeToString(certificate.getEncoded(), 2);
                writer.writeTextTag(EasTag.ValidateCert_Certificate, base64EncodedCert);
            } catch (CertificateEncodingException e) {
                throw new IOException("certificate get encoded form fail");
            }
        }
        // Closes Certificates, so CheckCRL with the value "1" becomes its sibling under
        // ValidateCert. The last endTag closes the root, and the writer is flushed before its
        // bytes are taken.
        writer.endTag();
        writer.writeTextTag(EasTag.ValidateCert_CheckCRL, "1");
        writer.endTag().flush();
        return writer.toByteArray();
    }
}
