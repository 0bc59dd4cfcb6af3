/*
 * Builds the email-specific part of a sync request, writing the sync options only after the
 * initial sync. The filter type and item limit arrive through EmailSyncParams, and the protocol
 * version picks which option set is written. Both the window and the limit are turned into strings
 * here before being passed to the serializer.
 */
package com.eldaren.email.exchange.eas.itemsync.email;

import com.eldaren.email.api.model.SyncWindow;
import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.Serializer;
import com.eldaren.email.exchange.eas.itemsync.SyncCommand;
import com.eldaren.email.protocol.data.MailboxData;

import java.io.IOException;

public class EmailSyncCommand extends SyncCommand {
    private final int filterType;
    private final int maxItems;

    public EmailSyncCommand(EasCommand.ValidateParams validateParams, EmailSyncParams syncParams) {
        super(validateParams, syncParams);
        this.filterType = syncParams.filterType;
        this.maxItems = syncParams.maxItems;
    }

    @Override
    protected String getClassName() {
        return "Email";
    }

    @Override
    protected void writeBody(Serializer s) throws IOException {
        // The initial sync request carries no options; everything below is written only for later
        // syncs.
        if (!isInitialSync()) {
            s.data(19, "1");
            s.data(21, "30");
            s.start(23);
            {
                String window = getWindowName();
                // The default window name is replaced by the literal "3"; any other name from
                // SyncWindow.toFilterType is sent as is.
                s.data(24,
                        window.equals(SyncWindow.DEFAULT_WINDOW) ? "3" : window);

                // protocol version 12.0 or later
                boolean eas12Enabled = (getProtocolVersion() + 0.01) >= 12.0;
                if (!eas12Enabled) {
                    s.data(34, "2");
                    s.data(35, "8");
                } else {
                    s.start(1093);
                    s.data(1094, "1");
                    // Integer.MAX_VALUE means no limit, so the item count is omitted; any smaller
                    // value, including 0, is written.
                    if (maxItems < Integer.MAX_VALUE) {
                        s.data(1095, String.valueOf(maxItems));
                    }
                    s.end();
                }
            }
            s.end();
        }
    }

    private String getWindowName() {
        return SyncWindow.toFilterType(filterType);
    }

    public static class EmailSyncParams extends SyncParams {
        public final int filterType;
        public final int maxItems;

        public EmailSyncParams(int filterType, int maxItems, MailboxData mailbox) {
            super(mailbox);
            this.filterType = filterType;
            // Negative or zero limits are stored as 0, so maxItems -5 becomes 0.
            if (maxItems <= 0) {
                maxItems = 0;
            }
            this.maxItems = maxItems;
        }
    }
}
