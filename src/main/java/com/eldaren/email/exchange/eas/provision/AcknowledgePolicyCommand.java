/*
 * Builds the Provision request that acknowledges a received policy. It echoes the policy key,
 * sends the scheme chosen by protocol version in PolicyCommand, and reports the client's apply
 * status.
 */
package com.eldaren.email.exchange.eas.provision;

import com.eldaren.email.exchange.eas.EasCommand.ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;

import java.io.IOException;

public class AcknowledgePolicyCommand extends PolicyCommand {
    private final String policyKey;
    private final ApplyPolicyStatus applyStatus;

    public AcknowledgePolicyCommand(ValidateParams validateParams, final String policyKey, ApplyPolicyStatus applyStatus) {
        super(validateParams);
        this.policyKey = policyKey;
        this.applyStatus = applyStatus;
    }

    @Override
    public byte[] getRequestBody() throws IOException {
        Serializer s = new Serializer();
        // Nesting is 901, then 902, then 903, with the scheme, key and status as data in 903; the
        // three end() calls close the elements innermost first.
        s.start(901).start(902)
                .start(903).data(904, getScheme())
                .data(905, policyKey)
                .data(907, applyStatus.getValue())
                .end().end().end().done();
        return s.toByteArray();
    }

}
