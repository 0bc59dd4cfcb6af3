/*
 * Configures an EasCommand sync of the Tasks folder: it names the folder and, except on the
 * initial sync, writes a body carrying the filter from SyncParams as its short code.
 */
package com.eldaren.email.eas.task;

import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.sync.MailboxParams;
import com.eldaren.email.eas.sync.EasCommand;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.sync.model.SyncOptions;

import java.io.UnsupportedEncodingException;

public class TasksSyncCommand extends EasCommand {
    private final int filterType;

    public TasksSyncCommand(Command.CommandParams commandParams, SyncParams syncParams) {
        super(commandParams, syncParams);
        this.filterType = syncParams.filter;
    }

    @Override
    protected String getFolderName() {
        return "Tasks";
    }

    @Override
    protected void buildRequest(WbxmlWriter writer) throws UnsupportedEncodingException {
        // The initial sync writes nothing here; every later sync writes the body with the filter
        // short code.
        if (!isInitialSync()) {
            writeBody(writer, getFilterString());
        }
    }

    private String getFilterString() {
        // SyncOptions.toShortCode turns the numeric filter into the text written in the request.
        return SyncOptions.toShortCode(filterType);
    }

    @Override
    public String toString() {
        return String.format("TasksSyncCommand: filter:%d, %s", filterType, super.toString());
    }
    
    public static class SyncParams extends MailboxParams {
        public final String syncKey;
        public final int filter;

        public SyncParams(String syncKey, int filter, MessageOptions options) {
            super(options);
            this.syncKey = syncKey;
            this.filter = filter;
        }
    }
}
