/*
 * Shared base for wipe requests; it adds nothing to ProvisionCommand beyond a package-private
 * constructor.
 */
package com.eldaren.email.exchange.eas.provision;

import com.eldaren.email.exchange.eas.EasCommand.ValidateParams;

public abstract class RemoteWipeCommand extends ProvisionCommand {

	RemoteWipeCommand(ValidateParams validateParams) {
		super(validateParams);
	}
}
