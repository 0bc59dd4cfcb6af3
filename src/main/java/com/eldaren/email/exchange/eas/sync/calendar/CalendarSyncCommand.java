package com.eldaren.email.exchange.eas.sync.calendar;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.eas.sync.EasCommand;
import com.eldaren.email.eas.sync.MailboxParams;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.sync.model.SyncOptions;

import java.io.UnsupportedEncodingException;

/**
 * Sync command for a calendar collection. After the initial sync the sync window is sent as the
 * filter (the EAS calendar filter codes equal the window indices: 4 two weeks ... 7 six months,
 * 0 all).
 */
public class CalendarSyncCommand extends EasCommand {
    private final int filterType;

    public CalendarSyncCommand(Command.CommandParams commandParams, CalendarSyncParams syncParams) {
        super(commandParams, syncParams);
        this.filterType = syncParams.filter;
    }

    @Override
    protected String getFolderName() {
        return "Calendar";
    }

    @Override
    protected void buildRequest(WbxmlWriter writer) throws UnsupportedEncodingException {
        if (!isInitialSync()) {
            writeBody(writer, SyncOptions.toCodeString(filterType));
        }
    }

    @Override
    public String toString() {
        return String.format("CalendarSyncCommand: filter:%d, %s", filterType, super.toString());
    }

    /**
     * One calendar folder to sync: the account address (the parser compares attendees with it),
     * the sync window index and the folder.
     */
    public static class CalendarSyncParams extends MailboxParams {
        public final String location;
        public final int filter;

        public CalendarSyncParams(String location, int filter, MessageOptions options) {
            super(options);
            this.location = location;
            this.filter = filter;
        }
    }
}
