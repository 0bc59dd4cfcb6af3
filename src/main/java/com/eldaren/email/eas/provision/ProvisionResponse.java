/*
 * Parses a Provision reply and returns the policy key it carries. The top-level Status and each
 * Policy's Status must both pass, or the parse throws. Policies is walked down to each Policy,
 * where only PolicyKey is kept, the policy type is logged and other tags are skipped. The response
 * is closed on every exit.
 */
package com.eldaren.email.eas.provision;

import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.exchange.eas.provision.ProvisionStatus;
import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.UnsupportedEncodingException;

public class ProvisionResponse extends WbxmlReaderWrapper {
    /**
     * Set by parsePolicy, this stays null if no PolicyKey arrives. It is not reset, so it keeps
     * its value across calls on the same instance.
     */
    String policyKey = null;
    
    public ProvisionResponse(HttpConnection inStream) {
        super(inStream);
    }

    public String parse() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        try {
            expectTag(EasTag.Provision_Provision);
        
            while(WbxmlDecoder.END != nextEvent()) {
                EasTag tag = readTag();
                if(tag == null) {
                    throw new EasParseException("the eas tag is null when parse Provision for AcknowledgePolices.");
                }
                switch(tag) {
                    case Provision_Status:
                        int status = readInt();
                        // Shared error codes become their own exception, and any other non-SUCCESS
                        // code fails with the raw code.
                        if(CommonStatus.isErrorCode(status)) {
                            throw CommonStatus.fromCode(status);
                        } else if(ProvisionStatus.SUCCESS != ProvisionStatus.fromCode(status)) {
                            throw new EasStatusException(status);
                        }
                        break;
                    case Provision_Policies:
                        parsePolicies();
                        break;
                    default:
                        skip();
                        break;
                }
            }
            // The key is returned only after the whole body is read, so a later failing Status
            // still throws instead.
            return policyKey;
        } catch (EasParseException pe) {
            // On a parse error logParseFailure() runs, then the closeResponse() in finally.
            logParseFailure();
            throw pe;
        } finally {
            closeResponse();
        }
    }
    
    /**
     * Reads the Policies children up to their end event, descending into each Policy and skipping
     * anything else.
     */
    private void parsePolicies() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        while(WbxmlDecoder.END != nextEvent()) {
            EasTag tag = readTag();
            if(tag == null) {
                throw new EasParseException("the eas tag is null when parse Provision AcknowledgePolicies.");
            }
            switch(tag) {
                case Provision_Policy:
                    parsePolicy();
                    break;
                default:
                    skip();
                    break;
            }
        }
    }
    
    private void parsePolicy() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        while(WbxmlDecoder.END != nextEvent()) {
            EasTag tag = readTag();
            if(tag == null) {
                throw new EasParseException("the eas tag is null when parse Provision AcknowledgePolicy.");
            }
            switch(tag) {
                case Provision_PolicyType:
                    String policyType = readString();
                    Logger2.info(Logger2.LogCategory.EAS, "Policy type: %s", policyType);
                    break;
                case Provision_PolicyKey:
                    // When there are several Policy elements, the last key read wins.
                    this.policyKey = readString();
                    break;
                case Provision_Status:
                    int status = readInt();
                    // Only the literal code 1 passes here, and unlike the top-level check, no
                    // common error mapping is applied.
                    if(status != 1) {
                        throw new EasStatusException(status);
                    }
                    break;
                default:
                    skip();
                    break;
            }
        }
    }
}
