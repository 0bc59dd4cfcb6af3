/*
 * Parses the reply to the empty Provision request into one boolean. It requires a Provision root,
 * walks that root's children until the root closes, and returns true once a RemoteWipe child has
 * been seen. A Status child is checked as it arrives, so a failing status throws even if
 * RemoteWipe came earlier. The response is closed on every exit, and only parse errors are logged
 * before being rethrown.
 */
package com.eldaren.email.exchange.eas.provision;

import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.UnsupportedEncodingException;

/**
 * Reads the answer to VerifyAccountCommand: true when it carries a RemoteWipe element. Any
 * status other than success throws.
 */
public class VerifyAccountResponse extends WbxmlReaderWrapper {
    public VerifyAccountResponse(HttpConnection connection) {
        super(connection);
    }

    public boolean parse() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        boolean remoteWipe = false;
        try {
            expectTag(EasTag.Provision_Provision);
            while (WbxmlDecoder.END != nextEvent()) {
                EasTag tag = readTag();
                if (tag == null) {
                    throw new EasParseException("the eas tag is null when parse Provision for VerifyAccount.");
                }
                switch (tag) {
                    case Provision_Status:
                        int status = readInt();
                        // Common codes map to their shared exception first; any other code that
                        // ProvisionStatus does not resolve to SUCCESS throws with the raw number.
                        if (CommonStatus.isErrorCode(status)) {
                            throw CommonStatus.fromCode(status);
                        } else if (ProvisionStatus.SUCCESS != ProvisionStatus.fromCode(status)) {
                            throw new EasStatusException(status);
                        }
                        break;
                    case Provision_RemoteWipe:
                        // Only the element's presence matters, so its content is skipped.
                        skip();
                        remoteWipe = true;
                        break;
                    default:
                        skip();
                        break;
                }
            }
            return remoteWipe;
        } catch (EasParseException pe) {
            logParseFailure();
            throw pe;
        } finally {
            closeResponse();
        }
    }
}
