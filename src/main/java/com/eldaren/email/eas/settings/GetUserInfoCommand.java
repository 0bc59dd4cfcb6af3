/*
 * Builds the WBXML body of a Settings request asking for user information: an empty Get inside
 * UserInformation inside Settings, with no parameters.
 */
package com.eldaren.email.eas.settings;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.Command.CommandParams;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;

public class GetUserInfoCommand extends Command {
    public GetUserInfoCommand(CommandParams params) {
        super(params);
    }

    @Override
    protected String getCommandName() {
        return "Settings";
    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    @Override
    public byte[] encodeRequest() {
        WbxmlWriter writer = new WbxmlWriter()
                .startTag(EasTag.Settings_Settings).startTag(EasTag.Settings_UserInformation).startTag(EasTag.Settings_Get);
        // Closes Get, UserInformation and Settings in reverse order. Nothing is written between
        // opening and closing Get, so that element is sent empty.
        writer.endTag().endTag().endTag().flush();
        return writer.toByteArray();
    }
}
