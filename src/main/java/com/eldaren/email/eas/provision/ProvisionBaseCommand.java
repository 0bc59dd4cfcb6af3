package com.eldaren.email.eas.provision;

import com.eldaren.email.eas.Command;

/**
 * Shared base of the Provision requests (policy request, policy and remote-wipe acknowledgement).
 */
public abstract class ProvisionBaseCommand extends Command {
    /** The policy format for protocol 12.0 and above. */
    private static final String POLICY_TYPE_WBXML = "MS-EAS-Provisioning-WBXML";
    /** The policy format for protocol 2.5. */
    private static final String POLICY_TYPE_XML = "MS-WAP-Provisioning-XML";

    public ProvisionBaseCommand(CommandParams params) {
        super(params);
    }

    @Override
    protected String getCommandName() {
        return "Provision";
    }

    protected String getPolicyType() {
        return getProtocolVersion() >= 120 ? POLICY_TYPE_WBXML : POLICY_TYPE_XML;
    }
}
