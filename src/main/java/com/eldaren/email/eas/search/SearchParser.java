/*
 * Turns a Search response into one SearchResponse page. Nested loops walk Search, then Response,
 * then Store, then each Result; each loop runs until next() reports the end of its own element.
 * Statuses at the top level and in the store throw on anything but success, except that the
 * store's end-of-range status is let through. Each Result's Properties are read into a new
 * SendContext by the inherited email mapping.
 */
package com.eldaren.email.eas.search;

import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.exchange.eas.sync.mail.SyncResultParser;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.send.dto.SendContext;

import java.io.IOException;

/**
 * Reads a Search response. Each result's properties are an email's values, read with the same
 * mapping as the items of an email Sync (hence the parent class); the result's LongId is kept as
 * the summary's inReplyTo, which FetchBodyParams reads back as the long id.
 */
public class SearchParser extends SyncResultParser {
    /**
     * The event value that ends the current element; every loop below stops on it.
     */
    private static final int END = 2;
    /** Store status: the requested range lies past the last result. */
    private static final int STATUS_END_OF_RANGE = 12;

    private final String query;

    public SearchParser(HttpConnection connection, String query) {
        super(connection);
        this.query = query;
    }

    public SearchResponse parse() throws EasStatusException, IOException {
        SearchResponse response = new SearchResponse();
        try {
            expectTag(EasTag.Search_Search);
            while (END != next()) {
                EasTag tag = getTag();
                if (tag == null) {
                    throw new EasParseException("the eas tag is null when parse Search for " + query);
                }
                switch (tag) {
                    case Search_Status:
                        // A top-level status other than 1 throws before any result is read.
                        checkStatus(getValueInt());
                        break;
                    case Search_Response:
                        parseSearchResponse(response);
                        break;
                    default:
                        skipTag();
                        break;
                }
            }
            return response;
        } catch (EasParseException e) {
            // The failing position is logged before the parse error is rethrown; close in finally
            // runs after success and after any exception.
            abort();
            throw e;
        } finally {
            close();
        }
    }

    private void parseSearchResponse(SearchResponse response) throws EasStatusException, IOException {
        while (END != next()) {
            EasTag tag = getTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Search Response");
            }
            if (tag == EasTag.Search_Store) {
                parseStore(response);
            } else {
                skipTag();
            }
        }
    }

    private void parseStore(SearchResponse response) throws EasStatusException, IOException {
        while (END != next()) {
            EasTag tag = getTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Search Store");
            }
            switch (tag) {
                case Search_Status:
                    int status = getValueInt();
                    // Status 12 means the asked range lies past the last result; it is not treated
                    // as an error, so the page returns with whatever items and total were read.
                    if (status != STATUS_END_OF_RANGE) {
                        checkStatus(status);
                    }
                    break;
                case Search_Result:
                    SendContext context = parseResult();
                    // An empty Result yields null and is not added, so a search with no matches
                    // gives an empty item list.
                    if (context != null) {
                        response.getItems().add(context);
                    }
                    break;
                case Search_Range:
                    // Only the end of the "start-end" range is kept: "10-19" puts the dash at
                    // index 2, and "19" becomes the offset. A value without a dash gives indexOf
                    // -1, so substring(0) parses the whole value, e.g. "5" gives 5.
                    String range = getValue();
                    int dash = range.indexOf('-');
                    response.setOffset(Integer.parseInt(range.substring(dash + 1).trim()));
                    break;
                case Search_Total:
                    response.setTotal(getValueInt());
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    /**
     * Null for an empty Result, which the server sends when nothing matched.
     */
    private SendContext parseResult() throws IOException {
        SendContext context = null;
        String longId = null;
        while (END != next()) {
            EasTag tag = getTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Search Result");
            }
            switch (tag) {
                case Search_LongId:
                    longId = getValue();
                    break;
                case Search_Properties:
                    context = new SendContext();
                    parseApplicationData(context);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        // The LongId is applied after the loop, so it is kept whether it comes before or after
        // Properties; with no LongId, inReplyTo is set to null.
        if (context != null) {
            context.getMessage().setInReplyTo(longId);
        }
        return context;
    }

    private void checkStatus(int status) throws EasStatusException {
        if (status == 1) {
            return;
        }
        // Codes that CommonStatus counts as errors throw its own exception; any other code throws
        // a plain EasStatusException carrying that code.
        if (CommonStatus.isErrorCode(status)) {
            throw CommonStatus.fromCode(status);
        }
        throw new EasStatusException(status, "search fail");
    }
}
