/*
 * Walks the Search response from Search through Response, Store and Result down to Properties, and
 * fills one Pager with the entries found, plus the page position and page count taken from Range
 * and Total. The pageSize given to the constructor turns the server's entry offsets and totals
 * into page numbers, so it has to match the size the request used. Status elements are checked on
 * the way down: a failing status throws EasStatusException, and any unknown element is skipped
 * whole. The response is closed in every case, and parse failures are logged before they are
 * rethrown.
 */
package com.eldaren.email.exchange.eas.itemsearch;

import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.sync.session.Pager;
import com.eldaren.email.sync.session.ServerConfig;

import java.io.UnsupportedEncodingException;

/**
 * Reads a GAL Search response into a Pager. Each entry keeps the values that
 * Contact.createFromCardInfo reads: e-mail address (mailbox), display name (userName), company
 * (protocol) and phone (label).
 */
public class ItemSearchParser extends WbxmlReaderWrapper {
    /**
     * Each loop below reads child elements until nextEvent returns this value, which ends the loop
     * for the current element.
     */
    private static final int END = 2;
    /** Store status: the requested range lies past the last entry. */
    private static final int STATUS_END_OF_RANGE = 12;

    private final int pageSize;

    public ItemSearchParser(HttpConnection connection, int pageSize) {
        super(connection);
        this.pageSize = pageSize;
    }

    public Pager parse() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        Pager pager = new Pager();
        try {
            expectTag(EasTag.Search_Search);
            while (END != nextEvent()) {
                EasTag tag = readTag();
                if (tag == null) {
                    throw new EasParseException("the eas tag is null when parse GAL Search.");
                }
                switch (tag) {
                    case Search_Status:
                        // The outer status has no end-of-range exemption: only 1 passes.
                        checkStatus(readInt());
                        break;
                    case Search_Response:
                        parseResponse(pager);
                        break;
                    default:
                        skip();
                        break;
                }
            }
            return pager;
        } catch (EasParseException e) {
            logParseFailure();
            throw e;
        } finally {
            closeResponse();
        }
    }

    private void parseResponse(Pager pager) throws EasStatusException, EasParseException, UnsupportedEncodingException {
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse GAL Search Response.");
            }
            if (tag == EasTag.Search_Store) {
                parseStore(pager);
            } else {
                skip();
            }
        }
    }

    private void parseStore(Pager pager) throws EasStatusException, EasParseException, UnsupportedEncodingException {
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse GAL Search Store.");
            }
            switch (tag) {
                case Search_Status:
                    int status = readInt();
                    // Status 12 is not treated as an error here, so asking for a page past the
                    // last entry gives a Pager with no items rather than an exception.
                    if (status != STATUS_END_OF_RANGE) {
                        checkStatus(status);
                    }
                    break;
                case Search_Result:
                    // A null entry is dropped, so a search with no matches leaves the Pager with
                    // no items.
                    ServerConfig entry = parseResult();
                    if (entry != null) {
                        pager.addItem(entry);
                    }
                    break;
                case Search_Range:
                    // The Pager counts pages of the asked size: this page's index, and (Total) the
                    // pages that all matches fill. Its offset is the first entry's, 0 on page 0.
                    String range = readString();
                    // Only the first offset is read; with page size 25, "50-74" gives offset 50
                    // and page index 50 / 25 = 2.
                    int dash = range.indexOf('-');
                    int first = Integer.parseInt(range.substring(0, dash).trim());
                    pager.setPage(first, first / pageSize);
                    break;
                case Search_Total:
                    // Rounds up to whole pages: 60 matches with page size 25 give (60 + 24) / 25 =
                    // 3, and 0 matches give 0.
                    pager.setTotalCount((readInt() + pageSize - 1) / pageSize);
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    /**
     * Null for an empty Result, which the server sends when nothing matched.
     */
    private ServerConfig parseResult() throws EasParseException, UnsupportedEncodingException {
        ServerConfig entry = null;
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse GAL Search Result.");
            }
            if (tag == EasTag.Search_Properties) {
                // If a Result holds more than one Properties element, the last one read is
                // returned.
                entry = parseProperties();
            } else {
                skip();
            }
        }
        return entry;
    }

    private ServerConfig parseProperties() throws EasParseException, UnsupportedEncodingException {
        // Properties not listed below are skipped, so an entry may have some of its fields left
        // unset.
        ServerConfig entry = new ServerConfig();
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse GAL Search Properties.");
            }
            switch (tag) {
                case GAL_EmailAddress:
                    entry.setMailbox(readString());
                    break;
                case GAL_DisplayName:
                    entry.setUserName(readString());
                    break;
                case GAL_Company:
                    entry.setProtocol(readString());
                    break;
                case GAL_Phone:
                    entry.setLabel(readString());
                    break;
                default:
                    skip();
                    break;
            }
        }
        return entry;
    }

    private void checkStatus(int status) throws EasStatusException {
        // 1 is success; codes that CommonStatus counts as common errors throw its exception, and
        // any other code throws a generic EasStatusException.
        if (status == 1) {
            return;
        }
        if (CommonStatus.isErrorCode(status)) {
            throw CommonStatus.fromCode(status);
        }
        throw new EasStatusException(status, "GAL search fail");
    }
}
