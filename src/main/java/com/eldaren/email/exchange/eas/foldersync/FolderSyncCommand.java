/*
 * Builds the WBXML body of a FolderSync request: outer tag 470 wrapping tag 466, whose text is the
 * stored sync key.
 */
package com.eldaren.email.exchange.eas.foldersync;

import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.EasCommand.ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;

import java.io.IOException;

public class FolderSyncCommand extends EasCommand{
    private final String syncKey;
    public FolderSyncCommand(final ValidateParams params, final String syncKey) {
        super(params);
        this.syncKey = syncKey;
    }

    @Override
    protected String getCommandName() {
        return "FolderSync";
    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    @Override
    public byte[] getRequestBody() throws IOException {
        Serializer s = new Serializer();
        s.start(470)
                .start(466)
                .text(getScheme())
                .end();
        // Closes tag 470. done() finishes the document before toByteArray reads the buffer.
        s.end().done(); // end command
        return s.toByteArray();
    }

    /**
     * A null key is sent as "0", and any other key passes through unchanged. For example, a key of
     * "5" is sent as "5".
     */
    private String getScheme() {
        return syncKey == null ? "0" : syncKey;
    }

    /**
     * Declares an empty nested class with no members.
     */
    public static class FolderSyncParams {
    }
}
