/*
 * Builds a WBXML ItemOperations request that fetches message bodies in a requested body type.
 * FetchBodiesParams checks the message against its mailbox and chooses how the item is identified:
 * a non-empty meeting id is sent alone, otherwise the mailbox server id is sent with the message
 * server id. getRequestBody writes one block per entry of serverIds, which the constructor fills
 * with exactly one, and includes a truncation size only when a positive one was given.
 */
package com.eldaren.email.exchange.eas.itemoperations;

import android.text.TextUtils;
import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.Serializer;
import com.eldaren.email.protocol.data.MailboxData;
import com.eldaren.email.protocol.data.MessageData;

import java.io.IOException;
import java.security.InvalidParameterException;

public class FetchBodyCommand extends EasCommand {
    private final FetchBodiesParams bodiesParams;

    public FetchBodyCommand(EasCommand.ValidateParams params, FetchBodiesParams bodiesParams) {
        super(params);
        this.bodiesParams = bodiesParams;
    }

    @Override
    protected String getCommandName() {
        return "ItemOperations";
    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    @Override
    protected byte[] getRequestBody() throws IOException {
        Serializer serializer = new Serializer();
        String mailboxId = bodiesParams.mailboxId;

        serializer.start(1285);
        for (String serverId : bodiesParams.serverIds) {
            serializer.start(1286);
            serializer.data(1287, "Mailbox");
            // With useClientId set, the meeting id alone identifies the item and mailboxId is not
            // written.
            if (bodiesParams.useClientId) {
                serializer.data(984, serverId);
            } else {
                serializer.data(18, mailboxId);
                serializer.data(13, serverId);
            }
            serializer.start(1288);
            // Body type "4" gets an extra option element with value "2" ahead of the body
            // preference block.
            if (bodiesParams.bodyType.equals("4")) {
                serializer.data(34, "2");
            }
            serializer.start(1093);
            serializer.data(1094, bodiesParams.bodyType);
            // Integer.MAX_VALUE stands for no truncation, so the element is omitted; a size of
            // 20480 is written as "20480".
            if (bodiesParams.truncationSize < Integer.MAX_VALUE) {
                serializer.data(1095, String.valueOf(bodiesParams.truncationSize));
            }
            // Closes, in order, the body preference, options and per-item elements opened in this
            // iteration.
            serializer.end().end().end();
        }
        serializer.end().done();
        return serializer.toByteArray();
    }

    public static class FetchBodiesParams {
        final String mailboxId;
        final String[] serverIds;
        final String bodyType;
        final boolean useClientId;
        final int truncationSize;

        public FetchBodiesParams(MessageData message, MailboxData boxData, String bodyType) {
            // Without an explicit size the body is requested untruncated.
            this(message, boxData, bodyType, Integer.MAX_VALUE);
        }

        public FetchBodiesParams(MessageData message, MailboxData boxData, String bodyType, int truncationSize) {
            // InvalidParameterException from java.security is unchecked, so callers are not forced
            // to catch it.
            if (message == null) {
                throw new InvalidParameterException("Invalid params, null message to construct" + this.getClass().getSimpleName());
            }

            // A supplied mailbox must have the same mailbox id as the message; the ids are
            // compared as long values, so boxed identity does not matter.
            if (boxData != null && message.getMailboxId().longValue() != boxData.getMailboxId().longValue()) {
                throw new InvalidParameterException("Invalid params,  message not in mailbox");
            }

            if (boxData != null) {
                mailboxId = boxData.getServerId();
            } else {
                mailboxId = null;
            }
            serverIds = new String[1];
            // TextUtils.isEmpty treats null and "" alike, and in both cases the message server id
            // is used instead.
            this.useClientId = !TextUtils.isEmpty(message.getMeetingId());
            if (useClientId) {
                serverIds[0] = message.getMeetingId();
            } else {
                serverIds[0] = message.getServerId();
            }
            this.bodyType = bodyType;
            // Zero or negative sizes mean no limit: 0 and -1 both become Integer.MAX_VALUE, which
            // getRequestBody then leaves out of the request.
            if (truncationSize <= 0) {
                this.truncationSize = Integer.MAX_VALUE;
            } else {
                this.truncationSize = truncationSize;
            }
        }
    }
}
