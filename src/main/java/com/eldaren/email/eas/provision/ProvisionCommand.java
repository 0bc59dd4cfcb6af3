/*
 * Encodes the initial Provision request, which asks for the policy of the base command's policy
 * type.
 */
package com.eldaren.email.eas.provision;

import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.eas.ClientInfo;

import java.io.UnsupportedEncodingException;

public class ProvisionCommand extends ProvisionBaseCommand {
    public ProvisionCommand(CommandParams params) {
        super(params);
    }
    
    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        WbxmlWriter writer = new WbxmlWriter();
        writer.startTag(EasTag.Provision_Provision);
        // Device model, OS name and user agent are added only for protocol values of 141 or more;
        // at 140 the request holds just the Policies block.
        if(getProtocolVersion() >= 141) {
            writer.startTag(EasTag.Settings_DeviceInformation).startTag(EasTag.Settings_Set);
            writer.writeTextTag(EasTag.Settings_Model, PlatformServices.getInstance().getDeviceModel());
            writer.writeTextTag(EasTag.Settings_OS, ClientInfo.OS_NAME);
            writer.writeTextTag(EasTag.Settings_UserAgent, ClientInfo.USER_AGENT);
            writer.endTag().endTag();
        }
        
        writer.startTag(EasTag.Provision_Policies);
        writer.startTag(EasTag.Provision_Policy);
        writer.writeTextTag(EasTag.Provision_PolicyType, getPolicyType());
        // Closes Policy, Policies and Provision in that order.
        writer.endTag().endTag().endTag().flush();
        return writer.toByteArray();
    }

}
