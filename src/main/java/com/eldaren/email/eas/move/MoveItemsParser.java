/*
 * Parses the MoveItems reply into a map from source message id to MoveResult, one entry per
 * Response element that names its source message and status. parse reads the top level and hands
 * each Response to parseMoveResponse, which fills the shared map. A shared error status aborts the
 * whole parse with an exception, so no partial map is returned in that case.
 */
package com.eldaren.email.eas.move;

import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class MoveItemsParser extends WbxmlReaderWrapper {

    public MoveItemsParser(HttpConnection httpConnection) {
        super(httpConnection);
    }

    /**
     * Results are keyed by source message id. closeResponse() always runs on exit, and logParseFailure() runs
     * first only when a parse exception is rethrown.
     */
    public Map<String, MoveResult> parse() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        try {
            expectTag(EasTag.Move_MoveItems);
            // A HashMap, so a repeated source id keeps only the last Response read for it.
            Map<String, MoveResult> results = new HashMap<String, MoveResult>();

            while (WbxmlDecoder.END != nextEvent()) {
                final EasTag child = readTag();
                if (child == null) {
                    throw new EasParseException("the eas tag is null when parse Move MoverItems");
                }

                switch (child) {
                    case Move_Response:
                        parseMoveResponse(results);
                        break;
                    default:
                        skip();
                        break;
                }
            }

            return results;
        } catch (EasParseException e) {
            logParseFailure();
            throw e;
        } finally {
            closeResponse();
        }
    }

    private void parseMoveResponse(Map<String, MoveResult> results)
            throws EasStatusException, EasParseException, UnsupportedEncodingException {
        String oldServerId = null;
        String newServerId = null;
        // These start null for each Response, so values never carry over from one Response into
        // the next.
        MoveResult.MoveStatus moveStatus = null;

        while (WbxmlDecoder.END != nextEvent()) {
            final EasTag child = readTag();
            if (child == null) {
                throw new EasParseException("the eas tag is null when parse Move Response");
            }

            switch (child) {
                case Move_Status:
                    final int status = readInt();
                    if (CommonStatus.isErrorCode(status)) {
                        // Shared error codes throw here, while other codes, including unknown ones
                        // mapped to INVALID_STATUS, are recorded as the item's status.
                        throw CommonStatus.fromCode(status);
                    }
                    moveStatus = MoveResult.MoveStatus.fromCode(status);
                    break;
                case Move_DstMsgId:
                    newServerId = readString();
                    break;
                case Move_SrcMsgId:
                    oldServerId = readString();
                    break;
                default:
                    skip();
                    break;
            }
        }

        // DstMsgId is optional: a Response with SrcMsgId "a", Status 3 and no DstMsgId stores "a"
        // mapped to MoveResult(null, SUCCESS), but one without SrcMsgId or Status is only logged
        // and dropped.
        if (oldServerId == null || moveStatus == null) {
            Logger2.error("MoveParser", "the serverId or newServerId or status is missing when parse Move Response");
        } else {
            results.put(oldServerId, new MoveResult(newServerId, moveStatus));
        }
    }
}
