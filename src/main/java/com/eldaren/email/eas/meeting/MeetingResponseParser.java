/*
 * Reads the server's MeetingResponse reply and turns its status into an outcome: parse walks the
 * top-level children, parseResult handles each Result element, and checkStatus either returns for
 * success or throws. Unknown elements at either level are skipped rather than rejected.
 */
package com.eldaren.email.eas.meeting;

import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.UnsupportedEncodingException;

public class MeetingResponseParser extends WbxmlReaderWrapper {

    public MeetingResponseParser(HttpConnection httpConnection) {
        super(httpConnection);
    }

    public boolean parse() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        parseMeetingResponse();

        // Returns true whenever it returns at all; any failed status or malformed reply arrives as
        // an exception instead.
        return true;
    }

    /**
     * closeResponse() runs on every exit, including success and status exceptions. logParseFailure() runs first
     * only when a parse exception is rethrown.
     */
    private void parseMeetingResponse() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        try {
            expectTag(EasTag.MeetingResponse_MeetingResponse);

            while (WbxmlDecoder.END != nextEvent()) {
                final EasTag child = readTag();
                // A tag the decoder cannot map yields null, and the whole parse is failed rather
                // than skipped.
                if (child == null) {
                    throw new EasParseException("the eas tag is null when parse MeetingResponse.");
                }

                switch (child) {
                    case MeetingResponse_Result:
                        parseResult();
                        break;
                    default:
                        skip();
                        break;
                }
            }
        } catch (EasParseException e) {
            logParseFailure();
            throw e;
        } finally {
            closeResponse();
        }
    }

    private void parseResult() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        // Every Result is checked in turn, and the first failing Status throws and stops the loop;
        // a Result with no Status passes without any check.
        while (WbxmlDecoder.END != nextEvent()) {
            final EasTag child = readTag();
            if (child == null) {
                throw new EasParseException("the eas tag is null when parse MeetingResponse Result.");
            }

            switch (child) {
                case MeetingResponse_Status:
                    int status = readInt();
                    checkStatus(status);
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    private void checkStatus(int s) throws EasStatusException {
        // Shared error codes are tested first and raised through CommonStatus, so only the
        // remaining codes reach the MeetingResponse-specific mapping.
        if (CommonStatus.isErrorCode(s)) {
            throw CommonStatus.fromCode(s);
        }

        // Codes outside the enum map to INVALID_STATUS; for example 9 ends in the default branch
        // message, while of the codes that reach here only 1 (SUCCESS) returns normally.
        MeetingResponseStatus status = MeetingResponseStatus.fromCode(s);
        switch (status) {
            case SUCCESS:
                break;
            case INVALID_MEETING_REQUEST:
                throw new EasStatusException(s, "Invalid meeting request.");
            case TRANSIENT_MAILBOX_ERROR:
                throw new EasStatusException(s, "An error occurred on the server mailbox.");
            case SERVER_ERROR:
                throw new EasStatusException(s, "An error occurred on the server.");
            case INVALID_STATUS:
            default:
                throw new EasStatusException(s, "Invalid status " + s + "in the meeting response");
        }
    }
}
