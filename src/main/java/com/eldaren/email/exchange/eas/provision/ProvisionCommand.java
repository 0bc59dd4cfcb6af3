/*
 * Shared base for every Provision request: it fixes the command name to "Provision" and marks the
 * body as WBXML, leaving the body to subclasses.
 */
package com.eldaren.email.exchange.eas.provision;

import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.EasCommand.ValidateParams;

public abstract class ProvisionCommand extends EasCommand {

	public ProvisionCommand(ValidateParams validateParams) {
		super(validateParams);
	}

	@Override
	protected String getCommandName() {
		return "Provision";
	}

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }
}
