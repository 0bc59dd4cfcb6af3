/*
 * Serializes a directory search request as WBXML from SearchGalParams. The body holds the search
 * key, a window of results and, when picture limits are given and the protocol allows it, a
 * picture request. The overrides supply the command name, mark the body as WBXML and build it.
 */
package com.eldaren.email.exchange.eas.searchgal;

import com.eldaren.email.exchange.eas.Eas;
import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.EasCommand$ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;

import java.io.IOException;

public class SearchGalCommand extends EasCommand {
    private final SearchGalParams params;

    public SearchGalCommand(EasCommand$ValidateParams validateParams, SearchGalParams params) {
        super(validateParams);
        this.params = params;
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
        int start = this.params.getStart();
        int count = this.params.getCount();
        SearchGalParams.PictureParams picParams = this.params.getPictureParams();
        Serializer s = new Serializer();
        s.start(965).start(967);
        s.data(968, "GAL");
        s.data(969, this.params.getKey());
        s.start(970);
        // The range is inclusive on both ends.
        s.data(971, start + "-" + (start + count - 1));
        // Tag 985 is added only for the first page, when start is 0.
        if (start == 0) {
            s.tag(985);
        }

        s.tag(983);
        // Pictures are only supported from protocol 14.1 on.
        if (picParams != null && Eas.getProtocolVersionDouble(getProtocolVersion()) >= 14.1) {
            s.start(993);
            s.data(994, String.valueOf(picParams.getMaxSize()));
            s.data(995, String.valueOf(picParams.getMaxPictures()));
            s.end();
        }

        // The three ends close 970, 967 and 965 in that order. The picture block closes itself, so
        // the nesting stays balanced whether or not that block was written.
        s.end().end().end().done();
        return s.toByteArray();
    }
}
