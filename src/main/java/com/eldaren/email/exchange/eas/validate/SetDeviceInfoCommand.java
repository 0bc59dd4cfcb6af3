/*
 * Builds the WBXML body of a Settings request that reports this device to the server. It nests
 * Settings, DeviceInformation and Set, then writes the device id from Configurations and two
 * user-agent strings from EasConstants.
 */
package com.eldaren.email.exchange.eas.validate;

import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.EasCommand.ValidateParams;
import com.eldaren.email.exchange.eas.EasConstants;
import com.eldaren.email.exchange.eas.Serializer;
import com.eldaren.email.platform.environment.Configurations;

import java.io.IOException;

public class SetDeviceInfoCommand extends EasCommand {

    public SetDeviceInfoCommand(ValidateParams params) {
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
    public byte[] getRequestBody() throws IOException {
        Serializer s = new Serializer();

        // Settings > DeviceInformation > Set
        s.start(1157);
        // DeviceInformation and Set are opened here; the three ends below close them and Settings
        // in reverse order.
        s.start(1174).start(1160);
        s.data(1175, Configurations.getInstance().getDeviceId());
        s.data(1178, EasConstants.userAgent);
        s.data(1184, EasConstants.easUserAgent);
        s.end().end().end().done();

        return s.toByteArray();
    }

    public static class SetDeviceInfoParams {

    }
}
