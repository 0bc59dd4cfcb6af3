/*
 * Reads S/MIME bodies with BouncyCastle CMS in three forms: signed data checked against
 * precomputed digests, opaque signed data with embedded content, and enveloped (encrypted) data.
 * The signed paths extract the certificate store and signer infos, then verifySignature records
 * the signer certificates and the verification result on the bean's MessageData. The encrypted
 * path tries the cached authorized identities in order until one decrypts, then feeds the
 * plaintext to SmimeMessageBuilder, which fills the given bean or a new one. Failures become
 * ParseSmimeException with a result code, thrown through Lombok's SneakyThrows without being
 * declared.
 */
package com.eldaren.email.smime;

import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Pair;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.protocol.data.MessageData;
import com.eldaren.email.protocol.mail.MessageBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.json.JSONArray;

public class SmimeStreamParser {
    private static final String TAG = SmimeStreamParser.class.getSimpleName();


    public static EmailBean parseSigned(final InputStream in, @NonNull Map<String, byte[]> envelopParams) {
        return parseSignedData(in, envelopParams, new EmailBean());
    }

    /**
     * Reads the whole signature block into memory and builds CMSSignedData from it, with
     * envelopParams supplying precomputed digests of the signed content keyed by digest algorithm
     * in place of the content itself. Only signature data is written to the bean, not message
     * content.
     */
    @SneakyThrows
    public static EmailBean parseSignedData(final InputStream in, @NonNull Map<String, byte[]> envelopParams,
                                            EmailBean emailBean) {
        ByteArrayOutputStream ous = new ByteArrayOutputStream();
        try {
            IOUtils.copy(in, ous);
        } catch (IOException e) {
            throw new ParseSmimeException(ParseSmimeException.ResolveSmimeResult.FILE_BREAKDOWN, e);
        } finally {
            IOUtils.closeQuietly(ous);
        }

        CMSSignedData signedData;
        try {
            signedData = new CMSSignedData(envelopParams, ous.toByteArray());
        } catch (CMSException e) {
            throw new ParseSmimeException(ParseSmimeException.ResolveSmimeResult.FILE_BREAKDOWN, e);
        }

        Pair<CertStore, SignerInformationStore> signatureInfo = extractSignatureInfo(signedData);

        // A null bean is replaced only after the signature data has been extracted, so a malformed
        // block throws before any bean is created.
        emailBean = emailBean != null ? emailBean : new EmailBean();
        verifySignature(signatureInfo, emailBean.getMessageData());
        return emailBean;
    }

    public static EmailBean parseSignedStream(final InputStream input) {
        return parseSignedStreamInto(input, new EmailBean());
    }

    /**
     * Parses opaque signed data in streaming mode. The embedded content goes to
     * SmimeMessageBuilder as it is read, and the signature is checked afterwards against the same
     * bean's MessageData.
     */
    @SneakyThrows
    public static EmailBean parseSignedStreamInto(final InputStream input, EmailBean original) {
        CMSSignedDataParser sp;
        try {
            sp = new CMSSignedDataParser(null, input);
        } catch (CMSException e) {
            throw new ParseSmimeException(ParseSmimeException.ResolveSmimeResult.FILE_BREAKDOWN, e);
        }

        CMSTypedStream cmsTypedStream = sp.getSignedContent();
        // Without embedded content there is nothing to parse, so this fails with
        // OPAQUE_SIGNED_HAS_NO_CONTENT.
        if (cmsTypedStream == null) {
            throw new ParseSmimeException(ParseSmimeException.ResolveSmimeResult.OPAQUE_SIGNED_HAS_NO_CONTENT);
        }

        original = original != null ? original : new EmailBean();
        SmimeMessageBuilder builder = new SmimeMessageBuilder(original, null);
        try {
            builder.parse(cmsTypedStream.getContentStream());
        } catch (IOException e) {
            throw new ParseSmimeException(ParseSmimeException.ResolveSmimeResult.FETCH_CONTENT_FAILED, e);
        }

        // Reading the rest of the content stream lets the streaming parser move on to the
        // certificates and signer infos stored after it, which is why this step comes before
        // extractSignatureInfoFromParser.
        try {
            cmsTypedStream.drain();
        } catch (IOException e) {
            throw new ParseSmimeException(ParseSmimeException.ResolveSmimeResult.FETCH_CONTENT_FAILED, e);
        }

        Pair<CertStore, SignerInformationStore> signatureInfo = extractSignatureInfoFromParser(sp);

        verifySignature(signatureInfo, original.getMessageData());
        return original;
    }


    /**
     * Returns the certificate store and signer store as one pair; any failure, including an
     * unavailable "Collection" store type, becomes FETCH_CERT_FAILED.
     */
    private static Pair<CertStore, SignerInformationStore> extractSignatureInfo(CMSSignedData signed) throws ParseSmimeException {
        Pair<CertStore, SignerInformationStore> signatureInfo;
        try {
            CertStore certStore = signed.getCertificatesAndCRLs("Collection", (Provider) null);
            SignerInformationStore signers = signed.getSignerInfos();
            signatureInfo = new Pair<CertStore, SignerInformationStore>(certStore, signers);
        } catch (Exception e) {
            throw new ParseSmimeException(ParseSmimeException.ResolveSmimeResult.FETCH_CERT_FAILED, e);
        }
        return signatureInfo;
    }

    /**
     * Same extraction as extractSignatureInfo, but on the streaming parser, which must already
     * have its content consumed.
     */
    private static Pair<CertStore, SignerInformationStore> extractSignatureInfoFromParser(CMSSignedDataParser signed) throws ParseSmimeException {

        Pair<CertStore, SignerInformationStore> signatureInfo;
        try {
            CertStore certStore = signed.getCertificatesAndCRLs("Collection", (Provider) null);
            SignerInformationStore signers = signed.getSignerInfos();
            signatureInfo = new Pair<CertStore, SignerInformationStore>(certStore, signers);
        } catch (Exception e) {
            throw new ParseSmimeException(ParseSmimeException.ResolveSmimeResult.FETCH_CERT_FAILED, e);
        }
        return signatureInfo;
    }

    /**
     * Encodes each certificate's DER bytes as one Base64 string without line breaks and collects
     * them in a JSON array, so two certificates give a string shaped like ["...","..."]; a
     * certificate that cannot be encoded aborts with CERT_INVALID.
     */
    private static String encodeCertificates(List<X509Certificate> certificates) throws ParseSmimeException {
        JSONArray certJSONArray = new JSONArray();
        for (X509Certificate c : certificates) {
            try {
                certJSONArray.put(Base64.encodeToString(c.getEncoded(), Base64.NO_WRAP));
            } catch (CertificateEncodingException e) {
                throw new ParseSmimeException(ParseSmimeException.ResolveSmimeResult.CERT_INVALID, e);
            }
        }
        return certJSONArray.toString();
    }


    /**
     * Checks only the first signer. With no signers, the message is marked unverified and no
     * certificates are stored. Otherwise the certificates matching the signer's id are stored, and
     * the signature is verified against the first of them using the BC provider.
     */
    private static void verifySignature(Pair<CertStore, SignerInformationStore> signatureInfo,
                                        MessageData messageData) throws ParseSmimeException {
        CertStore certStore = signatureInfo.first;
        SignerInformationStore signerStore = signatureInfo.second;

        Collection<SignerInformation> signers = signerStore.getSigners();
        if (signers.size() <= 0) {
            LogUtils.i(TAG, "a signature mail without signers");
            messageData.setSignatureVerified(false);
        } else {
            SignerInformation signer = signers.iterator().next();
            try {
                Collection<? extends Certificate> certsCollection = certStore.getCertificates(signer.getSID());
                ArrayList<X509Certificate> certificates = new ArrayList();

                for (Certificate certificate : certsCollection) {
                    if (certificate != null)
                        certificates.add((X509Certificate) certificate);
                }

                // Null entries were skipped, so finding no matching certificate fails the parse
                // with CERT_NOT_FOUND_IN_SIGNED_MESSAGE rather than marking the message
                // unverified.
                if (certificates.size() < 1) {
                    throw new ParseSmimeException(ParseSmimeException.ResolveSmimeResult.CERT_NOT_FOUND_IN_SIGNED_MESSAGE);
                }

                String certificatesStr = encodeCertificates(certificates);

                // Certificates are stored before verification, so they are present even when the
                // signature check fails.
                messageData.setSignerCertificates(certificatesStr);

                try {
                    boolean isVerified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certificates.get(0)));
                    messageData.setSignatureVerified(isVerified);
                } catch (Exception e) {
                    messageData.setSignatureVerified(false);
                }
            } catch (CertStoreException e) {
                throw new ParseSmimeException(ParseSmimeException.ResolveSmimeResult.FETCH_CERT_FAILED, e);
            }
        }
    }

    public static EmailBean parseEncrypted(final InputStream input) {

        EmailBean emailBean = new EmailBean();
        return parseEncryptedInto(input, emailBean);
    }

    public static EmailBean parseEncryptedInto(final InputStream input, EmailBean emailBean) {
        // Only the identity list of the snapshot is used; its version number plays no part here.
        Pair<Integer, List<Pair<PrivateKey, X509Certificate>>> authorizedIds = AuthorizedIdManager.getSnapshot();
        return decryptAndParse(input, emailBean, authorizedIds.second);
    }

    @SneakyThrows
    public static EmailBean decryptAndParse(final InputStream input, EmailBean emailBean, List<Pair<PrivateKey, X509Certificate>> identities) {
        InputStream decryptedInput = decryptStream(input, identities);

        emailBean = emailBean != null ? emailBean : new EmailBean();
        MessageBuilder builder = new SmimeMessageBuilder(emailBean, null);
        try {
            builder.parse(decryptedInput);
            return emailBean;
        } catch (IOException e) {
            throw new ParseSmimeException(ParseSmimeException.ResolveSmimeResult.FETCH_CONTENT_FAILED, e);
        }
    }

    @SneakyThrows
    public static InputStream decryptStream(final InputStream input, List<Pair<PrivateKey, X509Certificate>> identities) {
        // A null or empty identity list fails at once with NO_PROPER_ID, before any input is read.
        if (identities == null || identities.size() == 0) {
            throw new ParseSmimeException(ParseSmimeException.ResolveSmimeResult.NO_PROPER_ID);
        }
        CMSEnvelopedDataParser envelopedDataParser;
        Collection<RecipientInformation> recipients = null;
        // Any error while reading the envelope or its recipient list is reported as
        // FILE_BREAKDOWN.
        try {
            envelopedDataParser = new CMSEnvelopedDataParser(input);
            RecipientInformationStore recipientInformationStore = envelopedDataParser.getRecipientInfos();
            recipients = recipientInformationStore.getRecipients();
        } catch (Throwable e) {
            throw new ParseSmimeException(ParseSmimeException.ResolveSmimeResult.FILE_BREAKDOWN);
        }

        CMSTypedStream toReturn = null;
        for (Pair<PrivateKey, X509Certificate> id : identities) {
            for (RecipientInformation recipientInfo : recipients) {
                boolean decryped = false;
                // A recipient with an id is tried only when that id matches the identity's
                // certificate; one without an id is tried with every key. Example: identities [A,
                // B] and recipients [r1 for B, r2 for A] give A skipping r1 and opening r2, and B
                // is never tried.
                if (recipientInfo.getRID() != null) {
                    if (!recipientInfo.getRID().match(id.second))
                        continue;
                    try {
                        toReturn = recipientInfo.getContentStream(new JceKeyTransEnvelopedRecipient(id.first));
                        decryped = true;
                    } catch (Throwable t) {
                        continue;
                    }

                } else {
                    try {
                        toReturn = recipientInfo.getContentStream(new JceKeyTransEnvelopedRecipient(id.first));
                        decryped = true;
                    } catch (Throwable t) {
                        continue;
                    }
                }

                if (decryped)
                    break;
            }
            if (toReturn != null)
                break;
        }

        // Ending with no recipient opened, or with a null content stream, both result in
        // NO_PROPER_ID.
        if (toReturn != null) {
            InputStream contentStream = toReturn.getContentStream();
            if (contentStream != null) {
                return contentStream;
            }
        }

        throw new ParseSmimeException(ParseSmimeException.ResolveSmimeResult.NO_PROPER_ID);
    }


}
