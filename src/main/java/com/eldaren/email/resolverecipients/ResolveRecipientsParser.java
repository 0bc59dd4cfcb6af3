/*
 * Reads a ResolveRecipients WBXML response from an HTTP connection into a
 * ResolveRecipientsResponse. parse() creates the response object, checks the root tag and hands
 * each Response element to parseResponse(). That method calls parseRecipient(), which in turn
 * calls parseCertificates() and parsePicture(). Each of these fills the shared response field or
 * an object it returns to its caller. Unrecognised tags are skipped at every level, and parse()
 * closes the HTTP response whether it returns or throws.
 */
package com.eldaren.email.resolverecipients;

import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.encoding.AttachmentDecoder;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.net.HttpConnection;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * ResolveRecipients command parser
 */
public class ResolveRecipientsParser extends WbxmlReaderWrapper {
    /**
     * Replaced with a fresh instance on each parse() call; the nested parse methods write into
     * it.
     */
    ResolveRecipientsResponse response = null;

    public ResolveRecipientsParser(HttpConnection httpConnection) {
        super(httpConnection);
    }

    @SneakyThrows
    public ResolveRecipientsResponse parse() {
        response = new ResolveRecipientsResponse();
        try {
            // The stream must open with the ResolveRecipients element, and this check happens
            // before any child is read.
            expectTag(EasTag.ResolveRecipients_ResolveRecipients);
            // Every loop in this parser stops when nextEvent() returns 2; the nested parsers use
            // the same test, so each returns to its caller once its own children are read.
            while (WbxmlDecoder.END != nextEvent()) {
                EasTag tag = readTag();
                if (null == tag) {
                    throw new EasParseException("the eas tag is null when parse ResolveRecipients.");
                }

                switch (tag) {
                    case ResolveRecipients_Status:
                        final int commandCode = readInt();
                        // Codes that CommonStatus classes as errors abort the parse by throwing.
                        // Other codes are mapped to the local Status enum, and a code with no
                        // match there is only logged, which leaves commandStatus at UNKNOWN.
                        if (CommonStatus.isErrorCode(commandCode)) {
                            throw CommonStatus.fromCode(commandCode);
                        } else {
                            ResolveRecipientsResponse.Status status =
                                    ResolveRecipientsResponse.Status.fromCode(commandCode);
                            if (ResolveRecipientsResponse.Status.UNKNOWN != status) {
                                response.setCommandStatus(status);
                            } else {
                                Logger2.warn("ResolveRecipientParser", "parse() there is a unknown status code %i",
                                        commandCode);
                            }
                        }
                        break;
                    case ResolveRecipients_Response:
                        // Called once per Response element, so several Response elements all add
                        // their recipients to the same list.
                        parseResponse();
                        break;
                    default:
                        skip();
                }
            }
        } catch (EasParseException e) {
            // Only EasParseException is logged here; other exceptions go straight to the finally
            // block.
            logParseFailure();
            throw e;
        } finally {
            // Runs on success and on every exception, so the connection's response is released
            // either way.
            closeResponse();
        }

        return response;
    }

    private void parseResponse() throws IOException {
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag tag = readTag();
            if (null == tag) {
                throw new EasParseException("the eas tag is null when parse ResolveRecipients Response.");
            }
            switch (tag) {
                case ResolveRecipients_Status:
                    // This nested status is stored separately from the command status set in
                    // parse().
                    response.setResponseStatus(readInt());
                    break;
                case ResolveRecipients_RecipientCount:
                    // The count is passed on, but ResolveRecipientsResponse discards it; callers
                    // see only the size of the recipients list.
                    response.setRecipientCount(readInt());
                    break;
                case ResolveRecipients_Recipient:
                    response.addRecipient(parseRecipient());
                    break;
                default:
                    skip();
            }
        }
    }

    private ResolveRecipientsResponse.Recipient parseRecipient() throws IOException {
        // A new Recipient is made for each element and is returned even if none of its children
        // are recognised.
        ResolveRecipientsResponse.Recipient recipient = new ResolveRecipientsResponse.Recipient();
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag tag = readTag();
            if (null == tag) {
                throw new EasParseException("the eas tag is null when parse ResolveRecipients Recipient.");
            }
            switch (tag) {
                case ResolveRecipients_Type:
                    // Type is stored as a Source through fromCode, so 1 gives GAL, 2 gives CONTACT
                    // and anything else gives UNKNOWN.
                    recipient.setSource(readInt());
                    break;
                case ResolveRecipients_DisplayName:
                    recipient.setDisplayName(readString());
                    break;
                case ResolveRecipients_EmailAddress:
                    recipient.setEmailAddress(readString());
                    break;
                case ResolveRecipients_Certificates:
                    // Certificates are added to the recipient directly rather than returned.
                    parseCertificates(recipient);
                    break;
                case ResolveRecipients_Picture:
                    recipient.setPicture(parsePicture());
                    break;
                default:
                    skip();
            }
        }

        return recipient;
    }

    private void parseCertificates(ResolveRecipientsResponse.Recipient recipient) throws IOException {
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag tag = readTag();
            if (null == tag) {
                throw new EasParseException("the eas tag is null when parse ResolveRecipients Certificates.");
            }
            switch (tag) {
                case ResolveRecipients_Status:
                    // A status inside Certificates becomes the recipient's status.
                    recipient.setStatus(readInt());
                    break;
                case ResolveRecipients_Certificate:
                    X509Certificate certificate = parseCertificate();
                    // A certificate that could not be built comes back as null and is left out, so
                    // the list holds only parsed certificates.
                    if (null != certificate) {
                        recipient.addCertificate(certificate);
                    }
                    break;
                default:
                    skip();
            }
        }
    }

    /**
     * Returns the certificate, or null when the factory lookup or the parsing fails. In every case
     * the whole element content is consumed, so the next nextEvent() starts after it.
     */
    private X509Certificate parseCertificate() throws IOException {
        X509Certificate cert = null;
        CertificateFactory certFactory;
        try {
            // The factory is looked up for each certificate; if that fails, the data is still read
            // and discarded.
            certFactory = CertificateFactory.getInstance("X.509");
        } catch (Exception e) {
            Logger2.debug("ResolveRecipientParser", "Initialize CertificateFactory failed : " + e.getMessage());
            certFactory = null;
        }

        InputStream certStream = readStream();
        if (null != certFactory) {
            try {
                // The element text is base64, so it is decoded as a stream and handed to the
                // factory.
                InputStream base64Stream = AttachmentDecoder.decode(certStream, "base64");
                cert = (X509Certificate) certFactory.generateCertificate(base64Stream);
            } catch (CertificateException e) {
                Logger2.error("ResolveRecipientParser", e, "Generate X509 certificate failed. " + e.getMessage());
            } catch (Exception e) {
                Logger2.error("ResolveRecipientParser", e, "Generate X509 certificate failed. " + e.getMessage());
            } finally {
                // drain the rest of the certificate data
                while (-1 != certStream.read());
                // switchPage(2) is repeated in both branches, so the reader is left in the same
                // state whether or not a certificate was built.
                switchPage(2);
            }
        } else {
            while (-1 != certStream.read());
            switchPage(2);
        }
        return cert;
    }

    private ResolveRecipientsResponse.Picture parsePicture()
            throws EasParseException, UnsupportedEncodingException {
        ResolveRecipientsResponse.Picture picture = new ResolveRecipientsResponse.Picture();
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag tag = readTag();
            if (null == tag) {
                throw new EasParseException("the eas tag is null when parse ResolveRecipients Picture.");
            }
            switch (tag) {
                case ResolveRecipients_Status:
                    picture.setStatus(readInt());
                    break;
                case ResolveRecipients_Data:
                    // Picture data is kept as raw bytes; the Picture's isSuccess() reports whether
                    // its status was SUCCESS.
                    picture.setData(readBytes());
                    break;
                default:
                    skip();
            }
        }
        return picture;
    }
}
