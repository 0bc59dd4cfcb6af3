package com.eldaren.email.eas.sync;

import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.status.PolicyStatus;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Base of the item sync parsers (contacts, tasks, calendar). It reads the frame of a Sync
 * response (status, collection, sync key, MoreAvailable) into an EasResponse and hands every
 * Add, Change, Delete and SoftDelete of the Commands element to the subclass.
 */
public abstract class EasParser extends WbxmlReaderWrapper {
    /** nextEvent value that ends the current element. */
    private static final int END = 2;

    public EasParser(HttpConnection connection) {
        super(connection);
    }

    protected abstract void parseAdd() throws IOException;

    protected abstract void parseDelete() throws IOException;

    protected abstract void parseChange() throws IOException;

    /**
     * SoftDelete entries (items that left the sync window) are passed over unless a subclass
     * keeps them.
     */
    protected void parseSoftDelete() throws IOException {
        skip();
    }

    /**
     * Passes over an element of Commands or Collection that the parser does not handle.
     */
    protected void skipContent() throws UnsupportedEncodingException {
        skip();
    }

    /**
     * Reads the whole Sync response. A top-level or collection status other than success throws:
     * an invalid sync key as PolicyStatus, codes of 100 and above as the common status exception.
     */
    protected EasResponse readResponse() throws EasStatusException, IOException {
        EasResponse response = new EasResponse();
        expectTag(EasTag.AirSync_Sync);
        while (END != nextType()) {
            EasTag tag = getTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse AirSync Sync");
            }
            switch (tag) {
                case AirSync_Status:
                    checkStatus(getValueInt(), response);
                    break;
                case AirSync_Collections:
                    parseCollections(response);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        response.setSuccessful(true);
        return response;
    }

    private void parseCollections(EasResponse response) throws EasStatusException, IOException {
        while (END != nextType()) {
            EasTag tag = getTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse AirSync Collections");
            }
            if (tag == EasTag.AirSync_Collection) {
                parseCollection(response);
            } else {
                skipTag();
            }
        }
    }

    private void parseCollection(EasResponse response) throws EasStatusException, IOException {
        while (END != nextType()) {
            EasTag tag = getTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse AirSync Collection");
            }
            switch (tag) {
                case AirSync_SyncKey:
                    response.setSyncKey(getValue());
                    break;
                case AirSync_CollectionId:
                    response.setCollectionId(getValue());
                    break;
                case AirSync_Status:
                    checkStatus(getValueInt(), response);
                    break;
                case AirSync_MoreAvailable:
                    // an empty element; its presence is the flag
                    skipTag();
                    response.setMoreAvailable(true);
                    break;
                case AirSync_Commands:
                    parseCommands();
                    break;
                case AirSync_Responses:
                    parseResponses(response);
                    break;
                default:
                    skipContent();
                    break;
            }
        }
    }

    /**
     * The Responses element of a collection (results of what the request itself carried, e.g.
     * Fetch); passed over unless a subclass reads it.
     */
    protected void parseResponses(EasResponse response) throws IOException {
        skipContent();
    }

    private void parseCommands() throws IOException {
        while (END != nextType()) {
            EasTag tag = getTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse AirSync Commands");
            }
            switch (tag) {
                case AirSync_Add:
                    parseAdd();
                    break;
                case AirSync_Change:
                    parseChange();
                    break;
                case AirSync_Delete:
                    parseDelete();
                    break;
                case AirSync_SoftDelete:
                    parseSoftDelete();
                    break;
                default:
                    skipContent();
                    break;
            }
        }
    }

    private void checkStatus(int status, EasResponse response) throws EasStatusException {
        response.setStatus(status);
        if (status == 1) {
            return;
        }
        if (CommonStatus.isErrorCode(status)) {
            throw CommonStatus.fromCode(status);
        }
        if (status == 3) {
            throw new PolicyStatus(status, "The sync key is invalid");
        }
        throw new EasStatusException(status, "sync fail");
    }

    // The names under which the subclasses read: next/nextToken/nextType advance, getTag reads
    // the start tag, getValue* read the content, skipTag passes over an element.

    protected int next() throws UnsupportedEncodingException {
        return nextEvent();
    }

    protected int nextToken() throws UnsupportedEncodingException {
        return nextEvent();
    }

    protected int nextType() throws UnsupportedEncodingException {
        return nextEvent();
    }

    protected EasTag getTag() {
        return readTag();
    }

    protected String getValue() throws UnsupportedEncodingException {
        return readString();
    }

    protected int getValueInt() throws EasParseException, UnsupportedEncodingException {
        return readInt();
    }

    /**
     * An EAS date-time value as milliseconds since the epoch.
     */
    protected long getValueAsTime() throws EasParseException, UnsupportedEncodingException {
        return readLong();
    }

    protected void skipTag() throws UnsupportedEncodingException {
        skip();
    }

    // On a parse error (abort, onParseFailed, fail) the failing position is recorded; close,
    // finishParse and finish end the reading of the response in finally.

    protected void abort() {
        logParseFailure();
    }

    protected void onParseFailed() {
        logParseFailure();
    }

    protected void fail() {
        logParseFailure();
    }

    protected void close() {
        closeResponse();
    }

    protected void finishParse() {
        closeResponse();
    }

    protected void finish() {
        closeResponse();
    }
}
