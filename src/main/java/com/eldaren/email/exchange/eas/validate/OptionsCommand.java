/*
 * Describes an EAS request that has no command name, no body and no WBXML encoding. It is not
 * retried, and it sends empty strings for the protocol version, content type and policy key;
 * OptionsParser reads the reply headers.
 */
package com.eldaren.email.exchange.eas.validate;

import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.EasCommand.ValidateParams;

public class OptionsCommand extends EasCommand {
    
    public OptionsCommand(ValidateParams params) {
        super(params);
    }
    
    @Override
    protected String getCommandName() {
        // Null here means the request is sent with no command name.
        return null;
    }
    
    @Override
    public boolean isWbxmlRequest() {
        return false;
    }
    
    @Override
    public byte[] getRequestBody() {
        return null;
    }
    
    @Override
    public boolean isRetryable() {
        return false;
    }

    @Override
    public String getProtocolVersion() {
        return "";
    }

    @Override
    public String getContentType() {
        return "";
    }

    @Override
    public String getPolicyKey() {
        return "";
    }
    
}
