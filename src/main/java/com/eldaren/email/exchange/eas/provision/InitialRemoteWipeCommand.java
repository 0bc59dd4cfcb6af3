/*
 * Builds the smallest Provision request, an empty 901 element; the command name and WBXML flag
 * come from ProvisionCommand.
 */
package com.eldaren.email.exchange.eas.provision;

import com.eldaren.email.exchange.eas.EasCommand.ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;

import java.io.IOException;

public class InitialRemoteWipeCommand extends RemoteWipeCommand{


	public InitialRemoteWipeCommand(ValidateParams validateParams) {
		super(validateParams);
	}

	@Override
	public byte[] getRequestBody() throws IOException {
		Serializer s = new Serializer();
		s.start(901).end().done();
		return s.toByteArray();
	}

}
