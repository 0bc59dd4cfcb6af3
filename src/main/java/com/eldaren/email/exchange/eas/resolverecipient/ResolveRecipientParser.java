/*
 * Reads a ResolveRecipients WBXML response into a ResolveRecipientResult, descending from the root
 * through the response, recipient, certificate and picture elements. Each nested method calls
 * seekTag with its own parent tag in a loop that stops when it returns 3. It handles the codes it
 * knows and skips every other element, so unexpected content is passed over rather than failing
 * the parse. The input is closed in a finally block whether parsing ends normally or by exception.
 */
package com.eldaren.email.exchange.eas.resolverecipient;

import com.eldaren.email.exchange.eas.EasParser;
import com.eldaren.email.exchange.eas.EasParser$EasParserException;
import com.eldaren.email.exchange.eas.commandstatus.CommonCommandStatus;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.protocol.mime.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Parses a ResolveRecipients response into one result object. The result is recreated on every
 * parse call.
 */
public class ResolveRecipientParser extends EasParser {
    private static final String TAG = ResolveRecipientParser.class.getSimpleName();
    /**
     * Set fresh by parse and filled by the private helpers, which assume parse has already created
     * it.
     */
    ResolveRecipientResult result = null;
    public ResolveRecipientParser(InputStream in) {
        super(in);
    }

    public ResolveRecipientResult parse() {
        this.result = new ResolveRecipientResult();

        try {
            // The first tag must be 645, otherwise expectStartTag throws.
            this.expectStartTag(645);

            while(this.seekTag(0) != 3) {
                if(this.tagCode == 647) {
                    // Common status codes go to checkCommandStatus, and others are mapped through
                    // Status.fromValue. A code with no match, such as 7, is only logged and leaves
                    // the earlier status in place.
                    int status = this.readInt();
                    if(!CommonCommandStatus.isCommonStatus(status)) {
                        ResolveRecipientResult.Status status1 = ResolveRecipientResult.Status.fromValue(status);
                        if(status1 != ResolveRecipientResult.Status.UNKNOWN) {
                            this.result.setStatus(status1);
                        } else {
                            LogUtils.warn(TAG, "parse() there is a unknown status code %i", new Object[]{Integer.valueOf(status)});
                        }
                    } else {
                        this.checkCommandStatus(status);
                    }
                } else if(this.tagCode == 646) {
                    this.parseResponse();
                } else {
                    this.skipElement();
                }
            }

            return this.result;
        } finally {
            this.closeInput();
        }
    }


    private void parseResponse() {
        // Tag 656 is the same code the request uses for the To value, and it is skipped here. The
        // value under 658 is passed to setIgnoredValue, which discards it.
        while(this.seekTag(646) != 3) {
            if(this.tagCode == 656) {
                this.skipElement();
            } else if(this.tagCode == 647) {
                this.result.setProtocolStatus(this.readInt());
            } else if(this.tagCode == 658) {
                this.result.setIgnoredValue(this.readInt());
            } else if(this.tagCode == 649) {
                this.result.addRecipient(this.parseRecipient());
            } else {
                this.skipElement();
            }
        }

    }

    /**
     * Builds one recipient from its child elements. A type outside 1 and 2 maps to Type.UNKNOWN,
     * and element 662 and any unlisted code are skipped.
     */
    private ResolveRecipientResult.RecipientInfo parseRecipient() {
        ResolveRecipientResult.RecipientInfo recipient = new ResolveRecipientResult.RecipientInfo();

        while(this.seekTag(649) != 3) {
            if(this.tagCode == 648) {
                recipient.setType(this.readInt());
            } else if(this.tagCode == 650) {
                recipient.setDisplayName(this.readString());
            } else if(this.tagCode == 651) {
                recipient.setEmailAddress(this.readString());
            } else if(this.tagCode == 666) {
                recipient.setPicture(this.parsePicture());
            } else if(this.tagCode == 652) {
                this.parseCertificates(recipient);
            } else if(this.tagCode == 662) {
                this.skipElement();
            } else {
                this.skipElement();
            }
        }

        return recipient;
    }

    private void parseCertificates(ResolveRecipientResult.RecipientInfo recipient) {
        // A status under 647 is stored on the recipient. Each 653 element that decodes to a
        // certificate is added, and one that fails to decode is dropped.
        while(this.seekTag(652) != 3) {
            if(this.tagCode == 647) {
                recipient.setStatus(this.readInt());
            } else if(this.tagCode == 653) {
                X509Certificate certificate = parseCertificate();
                if(certificate != null) {
                    recipient.addCertificate(certificate);
                }
            } else {
                this.skipElement();
            }
        }

    }

    /**
     * Returns the certificate decoded from the element's base64 text, or null when the factory
     * cannot be created or the bytes do not form a certificate. The text is read even when the
     * factory is missing, so the element is consumed and the enclosing loop stays aligned.
     */
    private X509Certificate parseCertificate() {
        X509Certificate cer = null;

        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X.509");
        } catch (Exception ex) {
            LogUtils.error(TAG, "Initialize CertificateFactory failed : " + ex.getMessage());
        }
        byte[] dataString = this.readString().getBytes();
        if(cf != null) {
            try {
                InputStream decoded = MimeUtility.decodeStream(new ByteArrayInputStream(dataString), "base64");
                cer = (X509Certificate)cf.generateCertificate(decoded);
            } catch (CertificateException ex) {
                LogUtils.debug(TAG, ex, "Generate X509 certificate failed. " + ex.getMessage());
            }
        }

        return cer;
    }

    private ResolveRecipientResult.Picture parsePicture() {
        ResolveRecipientResult.Picture picture = new ResolveRecipientResult.Picture();

        while(this.seekTag(666) != 3) {
            if(this.tagCode == 647) {
                picture.setStatus(this.readInt());
            } else if(this.tagCode == 668) {
                // Picture bytes are taken as opaque data rather than as text.
                picture.setData(this.getOpaqueBytes());
            } else {
                this.skipElement();
            }
        }

        return picture;
    }

    @Override
    protected void expectStartTag(int tag) {
        try {
            if(this.seekTag(0) != tag) {
                throw new EasParser$EasParserException("Eas start document tag error");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
