/*
 * Reads an ItemOperations response to a body fetch by walking nested levels: the root's children,
 * then Response, Fetch and Properties, each in its own loop that runs until nextEvent reports the
 * close of the element just entered. Unknown tags at every level are skipped, while a null tag
 * aborts with a parse exception. Status values at the top level and in each Fetch are checked as
 * they are met and throw on error. Body and attachment content is handed to AirSyncBaseParser. The
 * response is closed in all cases.
 */
package com.eldaren.email.eas.itemoperations;

import com.eldaren.email.contact.ProgressListener;
import com.eldaren.email.eas.EasException2;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.response.AirSyncBaseParser;
import com.eldaren.email.eas.status.AvailabilityStatus;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.send.dto.SendContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the answer to FetchBodyCommand: one SendContext per fetched item, carrying the item's
 * server id and its body (and the attachments the body lists). The listener, when given, follows
 * the body parts as they are read.
 */
public class FetchBodyParser extends WbxmlReaderWrapper {
    /**
     * Compared with the value nextEvent returns; 2 is taken as the close of the element the
     * current loop is inside.
     */
    private static final int END = 2;
    /**
     * Null when the one-argument constructor is used; passed on unchanged to AirSyncBaseParser.
     */
    private final ProgressListener listener;

    public FetchBodyParser(HttpConnection connection) {
        this(connection, null);
    }

    public FetchBodyParser(HttpConnection connection, ProgressListener listener) {
        super(connection);
        this.listener = listener;
    }

    public List<SendContext> parse() throws EasStatusException, IOException {
        List<SendContext> contexts = new ArrayList<SendContext>();
        try {
            expectTag(EasTag.ItemOperations_ItemOperations);
            while (END != nextEvent()) {
                EasTag tag = readTag();
                if (tag == null) {
                    throw new EasException2.EasParseException("the eas tag is null when parse ItemOperations");
                }
                switch (tag) {
                    case ItemOperations_Status:
                        // A failing top-level Status throws at once, so no contexts are returned
                        // even if some Fetch elements were already read.
                        checkStatus(readInt());
                        break;
                    case ItemOperations_Response:
                        parseResponse(contexts);
                        break;
                    default:
                        skip();
                        break;
                }
            }
            return contexts;
        } catch (EasException2.EasParseException e) {
            logParseFailure();
            throw e;
        } finally {
            // Runs after both a normal return and an exception, so the body stream is released
            // either way.
            closeResponse();
        }
    }

    private void parseResponse(List<SendContext> contexts) throws EasStatusException, IOException {
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasException2.EasParseException("the eas tag is null when parse ItemOperations Response");
            }
            if (tag == EasTag.ItemOperations_Fetch) {
                // Each Fetch adds one context, even one with no ServerId. The list keeps the order
                // of the Fetch elements.
                contexts.add(parseFetch());
            } else {
                skip();
            }
        }
    }

    private SendContext parseFetch() throws EasStatusException, IOException {
        SendContext context = new SendContext();
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasException2.EasParseException("the eas tag is null when parse ItemOperations Fetch");
            }
            switch (tag) {
                case ItemOperations_Status:
                    // A per-item error status throws out of the whole parse. One missing message
                    // therefore discards the contexts already read.
                    checkStatus(readInt());
                    break;
                case AirSync_ServerId:
                    context.setMessageId(readString());
                    break;
                case ItemOperations_Properties:
                    parseProperties(context);
                    break;
                default:
                    skip();
                    break;
            }
        }
        return context;
    }

    private void parseProperties(SendContext context) throws IOException {
        // Built once per Properties element around this same reader, so it continues from the
        // current stream position.
        AirSyncBaseParser parser = new AirSyncBaseParser(this, listener);
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasException2.EasParseException("the eas tag is null when parse ItemOperations Properties");
            }
            switch (tag) {
                case AirSyncBase_Body:
                    parser.parseBody(context);
                    break;
                case AirSyncBase_Attachments:
                    parser.parseAttachments(context);
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    private void checkStatus(int statusCode) throws EasStatusException {
        // Common codes are tested first and thrown as CommonStatus exceptions, before the
        // ItemOperations-specific table is consulted.
        if (CommonStatus.isErrorCode(statusCode)) {
            throw CommonStatus.fromCode(statusCode);
        }
        switch (ItemOperationsStatus.fromCode(statusCode)) {
            case SUCCESS:
                break;
            case INVALID_ID:
            case NOT_FOUND:
                throw new AvailabilityStatus(statusCode, "Not found the message on the server.");
            // Any other non-success code, including ones the table does not name, becomes a plain
            // EasStatusException carrying the code.
            default:
                throw new EasStatusException(statusCode);
        }
    }
}
