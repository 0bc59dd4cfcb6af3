/*
 * Builds the WBXML body of a Settings request that reports this device: a Set element inside
 * DeviceInformation inside Settings, holding the model, OS name and user agent.
 */
package com.eldaren.email.eas.settings;

import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.eas.ClientInfo;
import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.Command.CommandParams;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;

import java.io.UnsupportedEncodingException;

public class DeviceInfoCommand extends Command{

    public DeviceInfoCommand(CommandParams params) {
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
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        final WbxmlWriter writer = new WbxmlWriter()
                .startTag(EasTag.Settings_Settings)
                .startTag(EasTag.Settings_DeviceInformation)
                .startTag(EasTag.Settings_Set);
        // The model comes from the PlatformServices singleton; the OS and user agent come from
        // fixed ClientInfo constants.
        writer.writeTextTag(EasTag.Settings_Model, PlatformServices.getInstance().getDeviceModel());
        writer.writeTextTag(EasTag.Settings_OS, ClientInfo.OS_NAME);
        writer.writeTextTag(EasTag.Settings_UserAgent, ClientInfo.USER_AGENT);
        // The three endTag calls close Set, DeviceInformation and Settings, the reverse of the
        // order they were opened. Dropping one would leave the encoded document unbalanced.
        writer.endTag().endTag().endTag().flush();
        return writer.toByteArray();
    }
}
