/*
 * Builds the WBXML body of a GetItemEstimate request for a single collection. The sync key and
 * collection id come from the MailboxParams-based request, and the filter text comes from the
 * request's own field. The element layout depends on the protocol version reported by the base
 * command. At 140 and above, the filter sits inside an Options element after the key and id. Below
 * 140, the Class, id, filter and key are written flat in that order.
 */
package com.eldaren.email.exchange.eas.sync;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.eas.sync.MailboxParams;
import com.eldaren.email.send.dto.MessageOptions;

import java.io.UnsupportedEncodingException;

/**
 * GetItemEstimate for one email folder: how many items a Sync with the given filter would bring.
 */
public class ItemEstimateCommands extends Command {
    private final ItemEstimateRequest request;

    public ItemEstimateCommands(CommandParams params, ItemEstimateRequest request) {
        super(params);
        this.request = request;
    }

    @Override
    protected String getCommandName() {
        return "GetItemEstimate";
    }

    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        WbxmlWriter writer = new WbxmlWriter();
        writer.startTag(EasTag.GetItemEstimate_GetItemEstimate);
        writer.startTag(EasTag.GetItemEstimate_Collections);
        writer.startTag(EasTag.GetItemEstimate_Collection);
        if (getProtocolVersion() >= 140) {
            writer.writeTextTag(EasTag.AirSync_SyncKey, request.getSyncKey());
            writer.writeTextTag(EasTag.GetItemEstimate_CollectionId, request.getCollectionId());
            writer.startTag(EasTag.AirSync_Options);
            // filterType is written as given; it is not checked or converted here, so whatever
            // code the caller chose reaches the request unchanged.
            writer.writeTextTag(EasTag.AirSync_FilterType, request.filterType);
            writer.endTag();
        } else {
            // 2.5 and 12.x name the class and give the filter and key without Options
            writer.writeTextTag(EasTag.GetItemEstimate_Class, "Email");
            writer.writeTextTag(EasTag.GetItemEstimate_CollectionId, request.getCollectionId());
            writer.writeTextTag(EasTag.AirSync_FilterType, request.filterType);
            writer.writeTextTag(EasTag.AirSync_SyncKey, request.getSyncKey());
        }
        // Closes Collection, Collections and GetItemEstimate in that order. Options was already
        // closed inside its branch, so both branches leave exactly these three elements open.
        writer.endTag().endTag().endTag().flush();
        return writer.toByteArray();
    }

    @Override
    public String toString() {
        return String.format("ItemEstimateCommands: filter:%s, %s", request.filterType, request);
    }

    /**
     * The folder and the filter (sync window code) to estimate.
     */
    public static class ItemEstimateRequest extends MailboxParams {
        /**
         * Sent verbatim as the FilterType text in both version layouts.
         */
        public final String filterType;

        public ItemEstimateRequest(MessageOptions mailbox, String filterType) {
            super(mailbox);
            this.filterType = filterType;
        }
    }
}
