package com.eldaren.email.exchange.eas.provision;

import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.eas.provision.ProvisionBaseCommand;

import java.io.UnsupportedEncodingException;

/**
 * An empty Provision request. The server answers with its provisioning status and, when the
 * device is to be wiped, a RemoteWipe element.
 */
public class VerifyAccountCommand extends ProvisionBaseCommand {
    public VerifyAccountCommand(CommandParams params) {
        super(params);
    }

    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        WbxmlWriter writer = new WbxmlWriter();
        // The request is only an empty root element.
        writer.startTag(EasTag.Provision_Provision).endTag().flush();
        return writer.toByteArray();
    }

    @Override
    public String toString() {
        return "VerifyAccountCommand";
    }
}
