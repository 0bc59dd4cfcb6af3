/*
 * Base for policy requests; it adds the scheme name, which depends on the protocol version
 * reported by getVersion.
 */
package com.eldaren.email.exchange.eas.provision;

import com.eldaren.email.exchange.eas.EasCommand.ValidateParams;

public abstract class PolicyCommand extends ProvisionCommand {
	PolicyCommand(ValidateParams validateParams) {
		super(validateParams);
	}

	protected String getScheme(){
		// For example, versions 12.0 and 14.1 get the WBXML scheme, and 2.5 gets the XML one.
		return getVersion() >= 12.0 ? "MS-EAS-Provisioning-WBXML" : "MS-WAP-Provisioning-XML";
	}
}
