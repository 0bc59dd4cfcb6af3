/*
 * Builds an ItemOperations Fetch request for a message body. FetchBodyParams decides how the item
 * is addressed and which body type and size limit to ask for. encodeRequest() turns these into
 * WBXML, using LongId when one is set and CollectionId plus ServerId otherwise. It adds
 * MIMESupport and TruncationSize only in the cases noted below.
 */
package com.eldaren.email.eas.itemoperations;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.MessageOptions;

import java.io.UnsupportedEncodingException;

public class FetchBodyCommand extends Command {
    private final FetchBodyParams params;

    public FetchBodyCommand(Command.CommandParams commandParams, FetchBodyParams params) {
        super(commandParams);
        this.params = params;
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
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        WbxmlWriter writer = new WbxmlWriter();
        writer.startTag(EasTag.ItemOperations_ItemOperations)
            .startTag(EasTag.ItemOperations_Fetch)
            .writeTextTag(EasTag.ItemOperations_Store, "Mailbox");
        // A null or empty longId selects the CollectionId and ServerId pair; otherwise only LongId
        // is written.
        if (TextUtils2.isEmpty(params.longId)) {
            writer.writeTextTag(EasTag.AirSync_CollectionId, params.collectionId)
                    .writeTextTag(EasTag.AirSync_ServerId, params.serverId);
        } else {
            writer.writeTextTag(EasTag.Search_LongId, params.longId);
        }
        writer.startTag(EasTag.ItemOperations_Options);
        // dataType must be non-null, since equals() is called on it; only the value "4", which
        // FetchMimeBodyParams always sets, adds MIMESupport.
        if (params.dataType.equals("4")) {
            writer.writeTextTag(EasTag.AirSync_MIMESupport, "2");
        }
        writer.startTag(EasTag.AirSyncBase_BodyPreference)
                .writeTextTag(EasTag.AirSyncBase_Type, params.dataType);
        // Integer.MAX_VALUE means no limit, so the element is left out; a size of 0 is still
        // written as "0".
        if (params.truncationSize < Integer.MAX_VALUE) {
            writer.writeTextTag(EasTag.AirSyncBase_TruncationSize, String.valueOf(params.truncationSize));
        }
        // Closes BodyPreference, Options and Fetch; the next endTag() closes ItemOperations before
        // the flush.
        writer.endTag().endTag().endTag();
        writer.endTag().flush();
        return  writer.toByteArray();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FetchBodyCommand: ");
            builder.append("mailboxServerId:").append(params.collectionId);
            builder.append(", messageServerId:").append(params.serverId);
            builder.append(", longId:").append(params.longId);
            builder.append(", dataType:").append(params.dataType);
            builder.append(", truncationSize:").append(params.truncationSize);
        return builder.toString();
    }

    /**
     * Fixes the body type to "4", so the request also carries MIMESupport, and sets no truncation
     * size.
     */
    public static class FetchMimeBodyParams extends FetchBodyParams {
        public FetchMimeBodyParams(final MailMessage message, final MessageOptions options) {
            super(message, options, "4");
        }
    }
    
    public static class FetchBodyParams {
        private final String collectionId;
        private final String serverId;
        private final String longId;
        private final String dataType;
        private final int truncationSize;

        /**
         * Passes Integer.MAX_VALUE, so no TruncationSize element is written.
         */
        public FetchBodyParams(final MailMessage message, final MessageOptions options, final String type) {
            this(message, options, type, Integer.MAX_VALUE);
        }

        /**
         * message and options must be non-null, because their getters are called directly. A
         * negative truncationSize, say -1, is stored as Integer.MAX_VALUE and so also means no
         * limit.
         */
        public FetchBodyParams(final MailMessage message, final MessageOptions options, final String type, int truncationSize) {
            collectionId = options.getSubjectPrefix();
            serverId = message.getMessageId();
            longId = message.getInReplyTo();
            dataType = type;
            if (truncationSize < 0) {
                this.truncationSize = Integer.MAX_VALUE;
            } else {
                this.truncationSize = truncationSize;
            }
        }
    }
}
