/*
 * Reuses the Sync reading of SyncResultParser but takes over the Responses element. Only its Fetch
 * children are read, each into a fresh SendContext through the inherited parseApplicationData. A
 * fetched message is kept in the context field only when its status is success. parse returns it,
 * together with the new sync key, once parseSync has finished. createAirSyncBaseParser hands the
 * listener to the body reader.
 */
package com.eldaren.email.exchange.eas.sync.mail;

import com.eldaren.email.contact.ProgressListener;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.command.ItemStatus;
import com.eldaren.email.eas.response.AirSyncBaseParser;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.sync.EasResponse;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.send.dto.SendContext;

import java.io.IOException;

/**
 * Reads the answer to SyncFetchCommand: the new sync key and the fetched message (null when the
 * server returned none). The listener, when given, follows the body as it is read.
 */
public class SyncFetchParser extends SyncResultParser {
    private static final int END = 2;
    private final ProgressListener listener;
    /**
     * Stays null unless a Fetch with success status was read; if several succeed, the last one is
     * kept.
     */
    private SendContext context;

    public SyncFetchParser(HttpConnection connection, ProgressListener listener) {
        super(connection);
        this.listener = listener;
    }

    /**
     * The context is read only after parseSync has gone through the whole response and closed the
     * connection.
     */
    public SyncFetchResult parse() throws EasStatusException, IOException {
        SyncResult2 result = parseSync();
        return new SyncFetchResult(result.getSyncKey(), context);
    }

    @Override
    protected void parseResponses(EasResponse response) throws IOException {
        while (END != next()) {
            EasTag tag = getTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse AirSync Responses");
            }
            if (tag == EasTag.AirSync_Fetch) {
                parseFetch();
            } else {
                // Anything other than Fetch inside Responses is skipped.
                skipTag();
            }
        }
    }

    private void parseFetch() throws IOException {
        SendContext fetched = new SendContext();
        // Starts as success, so a Fetch without a Status element is kept.
        int status = ItemStatus.SUCCESS.getCode();
        while (END != next()) {
            EasTag tag = getTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse AirSync Fetch");
            }
            switch (tag) {
                case AirSync_ServerId:
                    fetched.setMessageId(getValue());
                    break;
                case AirSync_Status:
                    status = getValueInt();
                    break;
                case AirSync_ApplicationData:
                    parseApplicationData(fetched);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        // A failed status discards this message and leaves any earlier one in place.
        if (status == ItemStatus.SUCCESS.getCode()) {
            context = fetched;
        }
    }

    @Override
    protected AirSyncBaseParser createAirSyncBaseParser() {
        return new AirSyncBaseParser(this, listener);
    }

    /**
     * The sync key after the fetch and the fetched message.
     */
    public static class SyncFetchResult {
        private final String syncKey;
        private final SendContext context;

        public SyncFetchResult(String syncKey, SendContext context) {
            this.syncKey = syncKey;
            this.context = context;
        }

        public String getSyncKey() {
            return syncKey;
        }

        public SendContext getContext() {
            return context;
        }
    }
}
