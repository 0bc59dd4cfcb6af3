/*
 * Builds the WBXML body of a FolderCreate request. Inside tag 467 it writes a sync key of "0",
 * then the parent id, the display name and a type code of "12", in that order.
 */
package com.eldaren.email.exchange.eas.foldercreate;

import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.Serializer;

import java.io.IOException;

public class FolderCreateCommand extends EasCommand {
    private String parentId;
    private String displayName;

    @Override
    protected String getCommandName() {
        return "FolderCreate";
    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    @Override
    public byte[] getRequestBody() throws IOException {
        Serializer s = new Serializer();
        s.start(467)
                .data(466, "0")
                .data(457, parentId)
                .data(455, displayName)
                .data(458, "12")
                .end().done();
        return s.toByteArray();
    }

    protected FolderCreateCommand() {
        super(null);
    }
}
