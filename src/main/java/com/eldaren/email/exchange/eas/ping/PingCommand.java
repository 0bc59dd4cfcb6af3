/*
 * Builds a Ping request that asks the server to watch a set of folders for one heartbeat period.
 * PingParams maps each mailbox with a non-empty server id to its type, and the constructor rejects
 * a null or empty map. getRequestBody writes the heartbeat, then one entry per folder, with each
 * type turned into a class name through Tags.getFolderClass. The socket timeout comes from the
 * same heartbeat value.
 */
package com.eldaren.email.exchange.eas.ping;

import android.text.TextUtils;
import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.EasCommand.ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;
import com.eldaren.email.exchange.eas.Tags;
import com.eldaren.email.protocol.data.MailboxData;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PingCommand extends EasCommand {
    private final long heartbeatSeconds;
    private final Map<String, Integer> folderTypes;

    public PingCommand(ValidateParams validateParams, final PingParams params) {
        super(validateParams);

        folderTypes = params.folderTypes;
        // A collection whose mailboxes all lack a server id yields an empty map and fails here
        // with InvalidParameterException before any body is built.
        if (null == folderTypes || folderTypes.isEmpty()) {
            throw new InvalidParameterException("no mailbox to ping");
        }

        heartbeatSeconds = params.heartbeatSeconds;
    }

    @Override
    public String getPolicyKey() {
        // Every ping reports an empty policy key, whatever the base class would return.
        return "";
    }

    @Override
    public int getTimeout() {
        // Heartbeat in milliseconds plus five seconds, e.g. 480 s gives 480000 + 5000 = 485000 ms,
        // so the request may wait slightly longer than the heartbeat.
        return (int) (TimeUnit.SECONDS.toMillis(heartbeatSeconds) + 5000L);
    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    @Override
    protected String getCommandName() {
        return "Ping";
    }

    @Override
    public byte[] getRequestBody() throws IOException {
        Serializer s = new Serializer();
        // The heartbeat is written inside 837 as decimal text, e.g. "480".
        s.start(837).data(840, Long.toString(heartbeatSeconds));
        if (!folderTypes.isEmpty()) {
            s.start(841);
            // The map is a HashMap, so folders are written in no defined order.
            for (String mailboxId : folderTypes.keySet()) {
                String type = Tags.getFolderClass(folderTypes.get(mailboxId));
                s.start(842).data(843, mailboxId)
                        .data(844, type).end();
            }
            s.end();
        }
        s.end().done();
        return s.toByteArray();
    }

    public static class PingParams {
        public final Map<String, Integer> folderTypes;
        public final long heartbeatSeconds;

        /**
         * The mailbox collection must not be null because it is iterated directly; if two
         * mailboxes share a server id, the later one's type replaces the earlier.
         */
        public PingParams(Collection<MailboxData> mailboxes, long heartbeatInSeconds) {
            heartbeatSeconds = heartbeatInSeconds;

            folderTypes = new HashMap<String, Integer>();
            for (MailboxData i : mailboxes) {
                if (!TextUtils.isEmpty(i.getServerId())) {
                    folderTypes.put(i.getServerId(), i.getType());
                }
            }
        }
    }
}
