/*
 * Builds the first Provision request, asking for policies. The request holds the scheme under 902
 * and 903 within 901. For protocol version 14.1 or later, a block under 1174 and 1160 comes first,
 * carrying the device id and two user agent strings.
 */
package com.eldaren.email.exchange.eas.provision;

import com.eldaren.email.exchange.eas.EasCommand.ValidateParams;
import com.eldaren.email.exchange.eas.EasConstants;
import com.eldaren.email.exchange.eas.Serializer;
import com.eldaren.email.platform.environment.Configurations;

import java.io.IOException;

public class InitialPolicyCommand extends PolicyCommand {

	public InitialPolicyCommand(ValidateParams validateParams) {
		super(validateParams);
	}

	@Override
	public byte[] getRequestBody() throws IOException {
		Serializer s = new Serializer();
		s.start(901);
		// For example, version 14.0 omits the device block and version 14.1 includes it.
		if (getVersion() >= 14.1) {
			s.start(1174).start(1160);
			s.data(1175, Configurations.getInstance().getDeviceId());
			s.data(1178, EasConstants.userAgent);
			s.data(1184, EasConstants.easUserAgent);
			s.end().end();
		}
		s.start(902).start(903);
		s.data(904, getScheme());
        s.end().end().end().done();
		return s.toByteArray();
	}

}
