/*
 * Builds the Provision request that reports the outcome of a remote wipe: only the apply status
 * value is sent, inside 908 within 901, with no policy key or scheme.
 */
package com.eldaren.email.exchange.eas.provision;

import com.eldaren.email.exchange.eas.EasCommand.ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;

import java.io.IOException;

public class AcknowledgeRemoteWipeCommand extends RemoteWipeCommand {

	private final ApplyWipeStatus wipeStatus;

	public AcknowledgeRemoteWipeCommand(ValidateParams validateParams, ApplyWipeStatus applyWipeStatus) {
		super(validateParams);
		this.wipeStatus = applyWipeStatus;
	}

	@Override
	public byte[] getRequestBody() throws IOException {
		Serializer s = new Serializer();
		s.start(901).start(908)
				.data(907, wipeStatus.getValue())
				.end().end().done();
		return s.toByteArray();
	}

}
