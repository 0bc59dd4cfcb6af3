/*
 * Encodes one GAL directory search as the WBXML body of a Search command, asking the store for the
 * inclusive range of entries that makes up the request's page.
 */
package com.eldaren.email.exchange.eas.itemsearch;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;

import java.io.UnsupportedEncodingException;

/**
 * Searches the server's global address list (Search command, GAL store) for one page of
 * entries.
 */
public class ItemSearchCommand extends Command {
    private final ItemSearchRequest request;

    public ItemSearchCommand(CommandParams params, ItemSearchRequest request) {
        super(params);
        this.request = request;
    }

    @Override
    protected String getCommandName() {
        return "Search";
    }

    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        // The range includes both ends: page 2 of size 25 gives start 50 and end 74, sent as
        // "50-74"; a size below 1 still asks for one entry, so size 0 gives "0-0".
        int start = request.getPageIndex() * request.getPageSize();
        int end = start + Math.max(request.getPageSize(), 1) - 1;
        WbxmlWriter writer = new WbxmlWriter();
        writer.startTag(EasTag.Search_Search).startTag(EasTag.Search_Store);
        writer.writeTextTag(EasTag.Search_Name, "GAL");
        writer.writeTextTag(EasTag.Search_Query, request.getQuery());
        writer.startTag(EasTag.Search_Options);
        writer.writeTextTag(EasTag.Search_Range, start + "-" + end);
        writer.endTag();
        // Closes Store and then Search; Options was closed just above.
        writer.endTag().endTag().flush();
        return writer.toByteArray();
    }

    @Override
    public String toString() {
        return String.format("ItemSearchCommand: requestId:%s, page:%d", request.getRequestId(), request.getPageIndex());
    }
}
