/*
 * Parses a Sync reply into an ItemOperations value that is built up while the stream is read. Each
 * Collection becomes one ItemOperationResponse stored under its CollectionId, carrying the sync
 * key, the collection status and the per-item results from Responses. The parse descends through
 * root, Collections, Collection and Responses, then calls one method per Add, Change or Delete.
 * Each loop ends at the close of its own element and skips anything it does not know. Only the
 * root Status can abort the parse; every exit closes the response, and parse errors are logged
 * before being rethrown.
 */
package com.eldaren.email.exchange.eas.sync;

import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.command.ItemOperations;
import com.eldaren.email.eas.command.ItemOperations.ItemOperationResponse;
import com.eldaren.email.eas.command.ItemOperations.ItemOperationResult;
import com.eldaren.email.eas.command.ItemStatus;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.UnsupportedEncodingException;

/**
 * Reads the answer to an up-sync: per collection its status, new sync key and the Responses
 * element (results of Add, Change and Delete). Server changes in Commands are not expected
 * (the request asks for none) and are passed over. A failed collection is reported through its
 * status; only a failed request as a whole throws.
 */
public class SyncResponseParser extends WbxmlReaderWrapper {
    /**
     * Compared with nextEvent() to detect the close of the element each loop is reading.
     */
    private static final int END = 2;

    public SyncResponseParser(HttpConnection connection) {
        super(connection);
    }

    public ItemOperations parse() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        ItemOperations operations = new ItemOperations();
        try {
            expectTag(EasTag.AirSync_Sync);
            while (END != nextEvent()) {
                EasTag tag = readTag();
                if (tag == null) {
                    throw new EasParseException("the eas tag is null when parse Sync response");
                }
                switch (tag) {
                    case AirSync_Status:
                        int status = readInt();
                        // Shared error codes are turned into their common exceptions before the
                        // generic check. Any other code not equal to SUCCESS throws with the given
                        // number.
                        if (CommonStatus.isErrorCode(status)) {
                            throw CommonStatus.fromCode(status);
                        }
                        if (status != ItemStatus.SUCCESS.getCode()) {
                            throw new EasStatusException(status, "sync fail");
                        }
                        break;
                    case AirSync_Collections:
                        parseCollections(operations);
                        break;
                    default:
                        skip();
                        break;
                }
            }
            // Returned even when no Collection was read, in which case no responses were added to
            // it.
            return operations;
        } catch (EasParseException e) {
            logParseFailure();
            throw e;
        } finally {
            closeResponse();
        }
    }

    private void parseCollections(ItemOperations operations) throws EasParseException, UnsupportedEncodingException {
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Sync Collections");
            }
            if (tag == EasTag.AirSync_Collection) {
                parseCollection(operations);
            } else {
                skip();
            }
        }
    }

    private void parseCollection(ItemOperations operations) throws EasParseException, UnsupportedEncodingException {
        ItemOperationResponse response = new ItemOperationResponse();
        String collectionId = null;
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Sync Collection");
            }
            switch (tag) {
                case AirSync_SyncKey:
                    response.setSyncKey(readString());
                    break;
                case AirSync_CollectionId:
                    collectionId = readString();
                    break;
                case AirSync_Status:
                    // Stored, not thrown: a collection that failed still reaches the caller with
                    // its status and with any results read for it.
                    response.setStatus(ItemStatus.fromCode(readInt()));
                    break;
                case AirSync_Responses:
                    parseResponses(response);
                    break;
                default:
                    skip();
                    break;
            }
        }
        // A Collection without a CollectionId is dropped along with everything parsed for it,
        // since there is no key to store it under. Several Collections with the same id each go
        // through addResponse.
        if (collectionId != null) {
            operations.addResponse(collectionId, response);
        }
    }

    private void parseResponses(ItemOperationResponse response) throws EasParseException, UnsupportedEncodingException {
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Sync Responses");
            }
            switch (tag) {
                case AirSync_Add:
                    // Add results are keyed by the client id sent in the request. Change and
                    // Delete results are keyed by server id and go into separate tables chosen by
                    // the delete flag.
                    parseAdd(response);
                    break;
                case AirSync_Change:
                    parseStatus(response, false);
                    break;
                case AirSync_Delete:
                    parseStatus(response, true);
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    private void parseAdd(ItemOperationResponse response) throws EasParseException, UnsupportedEncodingException {
        String clientId = null;
        String serverId = null;
        // An Add without a Status element counts as SUCCESS; an Add without a ClientId is read and
        // then discarded.
        ItemStatus status = ItemStatus.SUCCESS;
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Sync Responses Add");
            }
            switch (tag) {
                case AirSync_ClientId:
                    clientId = readString();
                    break;
                case AirSync_ServerId:
                    serverId = readString();
                    break;
                case AirSync_Status:
                    status = ItemStatus.fromCode(readInt());
                    break;
                default:
                    skip();
                    break;
            }
        }
        if (clientId != null) {
            // Example: ClientId c1, ServerId 5:12 and no Status give results under c1 of (SUCCESS,
            // 5:12). serverId stays null when the server omits it.
            response.getResults().put(clientId, new ItemOperationResult(status, serverId));
        }
    }

    private void parseStatus(ItemOperationResponse response, boolean delete) throws EasParseException, UnsupportedEncodingException {
        String serverId = null;
        // Same default as Add: a Change or Delete reported without a Status is taken as SUCCESS.
        ItemStatus status = ItemStatus.SUCCESS;
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Sync Responses item");
            }
            switch (tag) {
                case AirSync_ServerId:
                    serverId = readString();
                    break;
                case AirSync_Status:
                    status = ItemStatus.fromCode(readInt());
                    break;
                default:
                    skip();
                    break;
            }
        }
        if (serverId != null) {
            // The flag chosen in parseResponses decides the table; an entry without a ServerId is
            // dropped.
            if (delete) {
                response.getDeleteStatuses().put(serverId, status);
            } else {
                response.getChangeStatuses().put(serverId, status);
            }
        }
    }
}
