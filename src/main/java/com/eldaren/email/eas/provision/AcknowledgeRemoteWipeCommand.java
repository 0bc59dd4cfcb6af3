/*
 * Encodes a Provision request holding a RemoteWipe element whose Status carries the given wipe
 * result.
 */
package com.eldaren.email.eas.provision;

import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;

import java.io.UnsupportedEncodingException;

public class AcknowledgeRemoteWipeCommand extends ProvisionBaseCommand {
    private final RemoteWipeStatus status;

    public AcknowledgeRemoteWipeCommand(CommandParams params, RemoteWipeStatus status) {
        super(params);
        this.status = status;
    }
    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        WbxmlWriter writer = new WbxmlWriter();
        writer.startTag(EasTag.Provision_Provision);
        writer.startTag(EasTag.Provision_RemoteWipe);
        writer.writeTextTag(EasTag.Provision_Status, status.getValue());
        // Closes RemoteWipe, then Provision, and flushes before the bytes are taken.
        writer.endTag().endTag().flush();
        return writer.toByteArray();
    }
    
    @Override
    public String toString() {
        return String.format("AcknowledgeRemoteWipeCommand: status:%s", status.getValue());
    }
}
