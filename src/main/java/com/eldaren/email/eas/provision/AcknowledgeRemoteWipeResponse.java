/*
 * Parses the server's reply to a remote wipe acknowledgement and reports whether it carried a
 * successful Provision status. The response is closed on every exit.
 */
package com.eldaren.email.eas.provision;

import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.exchange.eas.provision.ProvisionStatus;
import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.UnsupportedEncodingException;

public class AcknowledgeRemoteWipeResponse extends WbxmlReaderWrapper {

    public AcknowledgeRemoteWipeResponse(HttpConnection inStream) {
        super(inStream);
    }

    public boolean parse() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        // Stays false when no Status element appears, so a reply without one returns false rather
        // than throwing.
        boolean success = false;
        try {
            expectTag(EasTag.Provision_Provision);
            while(WbxmlDecoder.END != nextEvent()) {
                EasTag tag = readTag();
                if(tag == null) {
                    throw new EasParseException("the eas tag is null when parse Provision for AcknowledgeRemoteWipe.");
                }
                switch(tag) {
                    case Provision_Status:
                        int status = readInt();
                        // Common error codes become their shared exception. Any other code that
                        // does not map to ProvisionStatus.SUCCESS fails with the code attached.
                        if(CommonStatus.isErrorCode(status)) {
                            throw CommonStatus.fromCode(status);
                        } else if(ProvisionStatus.SUCCESS != ProvisionStatus.fromCode(status)) {
                            throw new EasStatusException(status, "acknowledge wipe fail.");
                        }
                        success = true;
                        break;
                    default:
                        // Other children of Provision are skipped whole, so the loop stays at
                        // Provision's level.
                        skip();
                        break;
                }
            }
        } catch (EasParseException pe) {
            // On a parse error logParseFailure() runs, then the closeResponse() in finally.
            logParseFailure();
            throw pe;
        } finally {
            closeResponse();
        }
        return success;
    }

}
