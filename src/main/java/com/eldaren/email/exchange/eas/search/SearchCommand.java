/*
 * Serializes a mailbox Search request for the Email class, using the query, offset and limit from
 * SearchParams. EasCommand handles the rest of the request with the validation parameters given at
 * construction.
 */
package com.eldaren.email.exchange.eas.search;

import com.eldaren.email.api.protocol.SearchParams;
import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.EasCommand$ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;

import java.io.IOException;

public class SearchCommand extends EasCommand{
    private final SearchParams searchParams;

    public SearchCommand(EasCommand$ValidateParams validateParams, SearchParams searchParams) {
        super(validateParams);
        this.searchParams = searchParams;
    }

    @Override
    protected String getCommandName() {
        return "Search";
    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    @Override
    protected byte[] getRequestBody() throws IOException {
        int offset = this.searchParams.getOffset();
        int limit = this.searchParams.getLimit();
        String queryString = this.searchParams.getQuery();
        Serializer serializer = new Serializer();
        serializer.start(965).start(967);
        serializer.data(968, "Mailbox");
        serializer.start(969).start(979);
        serializer.data(16, "Email");
        serializer.data(981, queryString);
        serializer.end().end();
        serializer.start(970);
        // Tag 985 is written only for the first page, when offset is 0.
        if(offset==0) {
            serializer.tag(985);
        }

        serializer.tag(983);
        // The range is inclusive at both ends, so offset 20 with limit 10 gives "20-29". A limit
        // of 0 gives an end below the start, as in "20-19".
        serializer.data(971, "" + offset + "-" + (offset + limit - 1));
        serializer.start(1093);
        serializer.data(1094, "1");
        serializer.data(1095, "1000");
        serializer.end();
        // Closes 970, 967 and 965 in that order, matching the starts above, and then calls done.
        serializer.end().end().end().done();
        return serializer.toByteArray();
    }
}
