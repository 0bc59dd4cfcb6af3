/*
 * Encodes the Provision request that acknowledges a policy, sending the base command's policy
 * type, the given policy key and an acknowledgement status.
 */
package com.eldaren.email.eas.provision;

import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;

import java.io.UnsupportedEncodingException;

public class AcknowledgePolicyCommand extends ProvisionBaseCommand {
    private final PolicyAckStatus status;
    private final String policyKey;
    
    public AcknowledgePolicyCommand(CommandParams params, String policyKey, PolicyAckStatus status) {
        super(params);
        this.policyKey = policyKey;
        this.status = status;
    }
    
    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        WbxmlWriter writer = new WbxmlWriter();
        writer.startTag(EasTag.Provision_Provision).startTag(EasTag.Provision_Policies);
        writer.startTag(EasTag.Provision_Policy);
        writer.writeTextTag(EasTag.Provision_PolicyType, getPolicyType());
        writer.writeTextTag(EasTag.Provision_PolicyKey, policyKey);
        writer.writeTextTag(EasTag.Provision_Status, status.getValue());
        // The nesting is Provision, Policies, Policy, so the three endTag calls close Policy,
        // Policies and Provision in that order.
        writer.endTag().endTag().endTag().flush();
        return writer.toByteArray();
    }
    
    @Override
    public String toString() {
        // Shows the status's wire value, not its enum name.
        return String.format("AcknowledgePolicyCommand: policyKey:%s, status:%s", policyKey, status.getValue());
    }
}
