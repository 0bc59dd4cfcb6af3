/*
 * Builds the WBXML body of an EAS FolderCreate request from a CreateParams holder. encodeRequest
 * opens one FolderCreate element and writes four text children in a fixed order: sync key, parent
 * server id, display name, then folder type code. It then closes the element, flushes the writer
 * and returns its bytes. toString prints the same values for logging, but shows the type by its
 * enum name.
 */
package com.eldaren.email.eas.folder;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.eas.foldersync.model.FolderType;

import java.io.UnsupportedEncodingException;

public class FolderCreateCommand extends Command {
    private final CreateParams params;
    public FolderCreateCommand(Command.CommandParams commandParams, CreateParams params) {
        super(commandParams);
        this.params = params;
    }

    @Override
    protected String getCommandName() {
        return "FolderCreate";
    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        //          <FolderCreate xmlns="FolderHierarchy:">
        //          <SyncKey></SyncKey>
        //          <ParentId></ParentId>
        //          <DisplayName></DisplayName>
        //          <Type></Type>
        //          </FolderCreate>
        WbxmlWriter writer = new WbxmlWriter();
        writer.startTag(EasTag.FolderHierarchy_FolderCreate)
                .writeTextTag(EasTag.FolderHierarchy_SyncKey, params.syncKey)
                .writeTextTag(EasTag.FolderHierarchy_ParentId, params.parentServerId)
                .writeTextTag(EasTag.FolderHierarchy_DisplayName, params.displayName)
                .writeTextTag(EasTag.FolderHierarchy_Type, String.valueOf(params.type.getCode()))
                .endTag().flush();
        return writer.toByteArray();
    }

    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("FolderCreateCommand: ");
        builder.append("syncKey:").append(params.syncKey);
        builder.append(", displayName:").append(params.displayName);
        builder.append(", parentServerId:").append(params.parentServerId);
        builder.append(", type:").append(params.type.name());
        return builder.toString();
    }

    /**
     * Immutable holder for the request values. Its private fields are read directly by the
     * enclosing command, which Java allows for nested classes.
     */
    public static class CreateParams {
        private final String syncKey;
        private final String displayName;
        private final String parentServerId;
        private final FolderType type;

        /**
         * No argument is checked here. A null type fails later with a NullPointerException in
         * encodeRequest or toString, since both call methods on it.
         */
        public CreateParams(String syncKey, String displayName, String parentServerId, FolderType type) {
            this.syncKey = syncKey;
            this.displayName = displayName;
            this.parentServerId = parentServerId;
            this.type = type;
        }
    }
}
