/*
 * Parses a Provision reply and returns the policy key it carries, or null when there is none.
 * parse requires 901 as the first tag, checks the top-level status under 907, and descends through
 * 902 and 903 elements. There parsePolicy logs the policy type, requires status 1 and stores the
 * key from 905 in the shared policyKey field. The input is closed whether parsing returns or
 * throws.
 */
package com.eldaren.email.exchange.eas.provision;

import com.eldaren.email.exchange.eas.EasParser;
import com.eldaren.email.exchange.eas.commandstatus.CommandStatusException;
import com.eldaren.email.exchange.eas.commandstatus.CommonCommandStatus;
import com.eldaren.email.exchange.eas.commandstatus.NotAllowPartialPolicyException;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;

import java.io.IOException;
import java.io.InputStream;

public class AcknowledgePoliciesParser extends EasParser {

    /**
     * Written by parsePolicy and returned by parse; if several 903 elements carry a key, the last
     * one read wins.
     */
    String policyKey = null;

    public AcknowledgePoliciesParser(InputStream in) {
        super(in);
    }

    public String parse() throws CommandStatusException, IOException {
        try {
            if (seekTag(0) != 901) {
                throw new IOException();
            }
            while (seekTag(0) != 3) {
                switch (this.tagCode) {
                    case 902:
                        parsePolicies();
                        break;
                    case 907:
                        int status = readInt();
                        // A status of 1 passes. A status of 2 or 3 throws CommandStatusException.
                        // Any other code maps to COMMON_STATUS and is also looked up in
                        // CommonCommandStatus, and only NOT_PROVISIONABLE_PARTIAL then throws the
                        // narrower NotAllowPartialPolicyException.
                        ProvisionStatus pStatus = ProvisionStatus.fromCode(status);
                        if (ProvisionStatus.SUCCESS != pStatus) {
                            if (ProvisionStatus.COMMON_STATUS == pStatus && CommonCommandStatus.fromCode(status) == CommonCommandStatus.NOT_PROVISIONABLE_PARTIAL) {
                                throw new NotAllowPartialPolicyException(status);
                            }
                            throw new CommandStatusException(status);
                        }
                        break;
                    default:
                        skipElement();
                }
            }
        } finally {
            closeInput();
        }
        return policyKey;
    }

    private void parsePolicies() throws CommandStatusException {
        while (seekTag(902) != 3) {
            switch (this.tagCode) {
                case 903:
                    parsePolicy();
                    break;
                default:
                    skipElement();
            }
        }
    }

    private void parsePolicy() throws CommandStatusException {
        while (seekTag(903) != 3) {
            switch (this.tagCode) {
                case 904:
                    String policyType = readString();
                    LogUtils.info(LogCategory.EAS, "Policy type: %s", policyType);
                    break;
                case 907:
                    int status = readInt();
                    // Inside a policy only the literal 1 is accepted, checked directly rather than
                    // through ProvisionStatus.
                    if (status != 1) {
                        throw new CommandStatusException(status);
                    }
                    break;
                case 905:
                    policyKey = readString();
                    break;
                default:
                    skipElement();
            }
        }
    }
}
