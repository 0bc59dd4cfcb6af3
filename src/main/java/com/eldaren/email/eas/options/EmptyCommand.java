/*
 * Command that supplies nothing of its own: user name, device id and device type are empty
 * strings, the command name is null, and it reports no body, no WBXML and a null encoded request.
 */
package com.eldaren.email.eas.options;

import com.eldaren.email.eas.Command;

public class EmptyCommand extends Command {

    public EmptyCommand(CommandParams commandParams) {
        super(commandParams);
    }

    @Override
    public String getUserName() {
        return "";
    }

    @Override
    public String getDeviceId() {
        return "";
    }

    @Override
    public String getDeviceType() {
        return "";
    }

    @Override
    protected String getCommandName() {
        return null;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public boolean isWbxmlRequest() {
        return false;
    }

    @Override
    public byte[] encodeRequest() {
        return null;
    }
}
