package com.eldaren.email.eas.search;

import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;

import java.io.UnsupportedEncodingException;

/**
 * A server-side search of the mailbox (Search command, Mailbox store) for the filter's free text,
 * returning the filter's page of results with plain text bodies.
 */
public class SearchCommand extends Command {
    /** Body type of the AirSyncBase BodyPreference: plain text. */
    private static final String BODY_TYPE_PLAIN = "1";
    /** Body text sent with each result. */
    private static final int TRUNCATION_SIZE = 500;

    private final SearchFilter filter;

    public SearchCommand(CommandParams params, SearchFilter filter) {
        super(params);
        this.filter = filter;
    }

    @Override
    protected String getCommandName() {
        return "Search";
    }

    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        int start = filter.getStart();
        int end = start + Math.max(filter.getCount(), 1) - 1;
        WbxmlWriter writer = new WbxmlWriter();
        writer.startTag(EasTag.Search_Search).startTag(EasTag.Search_Store);
        writer.writeTextTag(EasTag.Search_Name, "Mailbox");
        writer.startTag(EasTag.Search_Query).startTag(EasTag.Search_And);
        writer.writeTextTag(EasTag.AirSync_Class, "Email");
        writer.writeTextTag(EasTag.Search_FreeText, filter.getQuery());
        writer.endTag().endTag();
        writer.startTag(EasTag.Search_Options);
        // the first page asks the server to run the query anew
        if (start == 0) {
            writer.startTag(EasTag.Search_RebuildResults).endTag();
        }
        writer.startTag(EasTag.Search_DeepTraversal).endTag();
        writer.writeTextTag(EasTag.Search_Range, start + "-" + end);
        if (getProtocolVersion() >= 120) {
            writer.startTag(EasTag.AirSyncBase_BodyPreference);
            writer.writeTextTag(EasTag.AirSyncBase_Type, BODY_TYPE_PLAIN);
            writer.writeTextTag(EasTag.AirSyncBase_TruncationSize, String.valueOf(TRUNCATION_SIZE));
            writer.endTag();
        }
        writer.endTag();
        writer.endTag().endTag().flush();
        return writer.toByteArray();
    }

    @Override
    public String toString() {
        return String.format("SearchCommand: start:%d, count:%d", filter.getStart(), filter.getCount());
    }
}
