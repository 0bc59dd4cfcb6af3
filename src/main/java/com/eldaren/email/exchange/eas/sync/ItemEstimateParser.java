/*
 * Parses a GetItemEstimate response down three levels (root, Response and Collection). One running
 * estimate is threaded through the nested parse methods, so the last Estimate read anywhere is
 * what parse returns. A Status at the root or inside a Response is checked on arrival and throws
 * unless it is 1; a Status inside a Collection is skipped. Unknown elements are skipped at every
 * level, and the response is closed on every exit.
 */
package com.eldaren.email.exchange.eas.sync;

import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.UnsupportedEncodingException;

/**
 * Reads a GetItemEstimate response and returns the estimate of its (single) collection, 0 when
 * none is given. A status other than success throws with its code.
 */
public class ItemEstimateParser extends WbxmlReaderWrapper {
    /**
     * Compared with nextEvent() to detect the close of the element being read; each loop stops
     * there and returns to its caller's level.
     */
    private static final int END = 2;

    public ItemEstimateParser(HttpConnection connection) {
        super(connection);
    }

    public int parse() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        int estimate = 0;
        try {
            expectTag(EasTag.GetItemEstimate_GetItemEstimate);
            while (END != nextEvent()) {
                EasTag tag = readTag();
                if (tag == null) {
                    throw new EasParseException("the eas tag is null when parse GetItemEstimate.");
                }
                switch (tag) {
                    case GetItemEstimate_Status:
                        checkStatus(readInt());
                        break;
                    case GetItemEstimate_Response:
                        // The current estimate is passed in and returned, so a Response without an
                        // Estimate leaves the earlier value (for example the starting 0) in place.
                        estimate = parseResponse(estimate);
                        break;
                    default:
                        skip();
                        break;
                }
            }
            return estimate;
        } catch (EasParseException e) {
            logParseFailure();
            throw e;
        } finally {
            closeResponse();
        }
    }

    private int parseResponse(int estimate) throws EasStatusException, EasParseException, UnsupportedEncodingException {
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse GetItemEstimate Response.");
            }
            switch (tag) {
                case GetItemEstimate_Status:
                    checkStatus(readInt());
                    break;
                case GetItemEstimate_Collection:
                    estimate = parseCollection(estimate);
                    break;
                default:
                    skip();
                    break;
            }
        }
        return estimate;
    }

    private int parseCollection(int estimate) throws EasParseException, UnsupportedEncodingException {
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse GetItemEstimate Collection.");
            }
            if (tag == EasTag.GetItemEstimate_Estimate) {
                // Overwrites rather than adds. A Collection holding 12 then 37 yields 37, and so
                // does a second Response with 37 after a first with 12.
                estimate = readInt();
            } else {
                skip();
            }
        }
        return estimate;
    }

    /**
     * 1 is success; 2 (unknown collection), 3 (sync state not primed), 4 (invalid sync key) and
     * the common codes throw.
     */
    private void checkStatus(int status) throws EasStatusException {
        if (status == 1) {
            return;
        }
        // Example: status 3 is not 1, so unless CommonStatus counts it as a common code it becomes
        // EasStatusException(3, "get item estimate fail").
        if (CommonStatus.isErrorCode(status)) {
            throw CommonStatus.fromCode(status);
        }
        throw new EasStatusException(status, "get item estimate fail");
    }
}
