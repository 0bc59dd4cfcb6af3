/*
 * Builds the WBXML body of a Settings request that asks for user information. It nests an empty
 * Get inside UserInformation inside Settings; GetUserInfoParser reads the reply.
 */
package com.eldaren.email.exchange.eas.validate;

import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.EasCommand.ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;

import java.io.IOException;

public class GetUserInfoCommand extends EasCommand {
    public GetUserInfoCommand(ValidateParams params) {
        super(params);
    }

    @Override
    protected String getCommandName() {
        return "Settings";
    }

    @Override
    protected boolean isWbxmlRequest() {
        return true;
    }

    @Override
    protected byte[] getRequestBody() throws IOException {
        Serializer s = new Serializer();
        // Settings > UserInformation > Get
        s.start(1157)
            .start(1181);
        // An empty Get element asks for the information without giving any arguments.
        s.tag(1159);
        // Closes UserInformation; the next end closes Settings.
        s.end();
        s.end()
            .done();

        return s.toByteArray();
    }
}
