/*
 * Reads the WBXML body of a Ping reply into a PingResponse and closes the response on every exit.
 * Status codes either become exceptions or set a heartbeat action, and a HeartbeatInterval element
 * records a new interval. A MaxFolders element always fails, and the Folders block supplies the
 * folder ids. IOExceptions are sorted by message: a connection reset after two seconds yields
 * DECREASE, a broken pipe returns whatever was parsed, and anything else is rethrown.
 */
package com.eldaren.email.eas.ping;

import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.ping.PingResponse.HeartbeatAction;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.status.MailboxStatus;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A parser for the response of the Ping command.
 */
public class PingParser extends WbxmlReaderWrapper {
    public PingParser(HttpConnection connection) {
        super(connection);
    }

    public PingResponse parseResponse() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        PingResponse response = new PingResponse();
        // Parse start time, used below to tell whether a connection reset came within two seconds.
        long parseStartTime = System.currentTimeMillis();

        try {
            // The body must open with Ping; the loop then reads its children until Ping's end
            // event.
            expectTag(EasTag.Ping_Ping);

            while(WbxmlDecoder.END != nextEvent()) {
                EasTag tag = readTag();
                if(tag == null) {
                    throw new EasParseException("the eas tag is null when parse Ping.");
                }
                switch(tag) {
                    case Ping_Status:
                        int status = readInt();
                        // Codes shared by all commands become their own exception before the
                        // Ping-specific table is consulted.
                        if(CommonStatus.isErrorCode(status)) {
                            throw CommonStatus.fromCode(status);
                        }
                        // Codes 3, 4 and 8 fail as request errors and 7 as a stale hierarchy. Code
                        // 1 sets INCREASE, while 2, 5, 6 and unknown codes leave the action
                        // unchanged.
                        PingStatus pingStatus = PingStatus.fromCode(status);
                        switch(pingStatus) {
                            case LOSS_PARAMETER:
                            case SYNTAX_ERROR:
                            case SERVER_ERROR:
                                throw new EasStatusException(status, "Syntax error in Ping command request.");
                            case EXPIRED:
                                response.setHeartbeatAction(HeartbeatAction.INCREASE);
                                break;
                            case STALE_FOLDER_HIERARCHY:
                                throw new MailboxStatus(status, "Stale folder hierarchy is detected by Ping");
                            default:
                                break;
                        }
                        break;
                    case Ping_Folders:
                        parseFolders(response);
                        break;
                    case Ping_HeartbeatInterval:
                        // This also sets the action to UPDATE, so an interval that comes after an
                        // EXPIRED status replaces its INCREASE.
                        response.setHeartbeatInterval(readInt());
                        Logger2.info("ping", "Illegal heartbeat, set legal heart beat to %d",
                                response.getHeartbeatInterval());
                        break;
                    case Ping_MaxFolders:
                        // The limit is read only for the message, and the request always fails
                        // with status 6.
                        int maxMailboxCount = readInt();
                        throw new EasStatusException(PingStatus.TOO_MANY_FOLDER.getCode(),
                                "Too many folders to ping, max count of folders to ping is " + maxMailboxCount);
                    default:
                        // Unknown children are skipped whole, so the loop stays at Ping's level.
                        skip();
                        break;
                }
            }
        } catch (EasParseException pe) {
            // On a parse error logParseFailure() runs first, and the closeResponse() in finally still runs
            // before the exception leaves.
            logParseFailure();
            throw pe;
        } catch (IOException ioexcept) {
            String msg = ioexcept.getMessage();
            boolean hasMessage = (msg != null);
            Logger2.warn("ping", "IOException runPingLoop: " + (hasMessage ? msg : "[no message]"));
            // A connection reset lowers the heart beat; any other IOException is fatal unless it is a broken pipe
            if (isConnectionReset(msg)) {
                // For example, a reset 1500 ms after parsing began is rethrown, while one at 3000
                // ms sets DECREASE and the partly filled response is returned.
                long time = System.currentTimeMillis() - parseStartTime;
                if (time < 2 * 1000) {
                    // we'll consider this a more serious error
                    Logger2.warn("ping", "Abort or NAT type return < 2 seconds; throwing IOException");
                    throw ioexcept;
                }
                response.setHeartbeatAction(HeartbeatAction.DECREASE);
                Logger2.warn("ping", "NAT decrease heart beat");
            } else {
                // A broken pipe is handled the same way as a "normal" exit; otherwise, consider it fatal.
                if (hasMessage && msg.contains("broken pipe")) {
                    // treat as normal.
                } else {
                    // This is reached when the message is null or lacks "broken pipe" in that
                    // exact case. A broken pipe instead falls through, and the partly filled
                    // response is returned.
                    throw ioexcept;
                }
            }
        } finally {
            // This runs on every exit, including thrown exceptions and the IOExceptions that are
            // not rethrown.
            closeResponse();
        }

        return response;
    }

    /**
     * Reads the Folders children up to the Folders end event. Each Folder's text is appended in
     * order, duplicates included, and other tags are skipped.
     */
    private void parseFolders(PingResponse response) throws EasParseException, UnsupportedEncodingException {
        while(WbxmlDecoder.END != nextEvent()) {
            EasTag tag = readTag();
            if(tag == null) {
                throw new EasParseException("the eas tag is null when parse Ping Folders.");
            }
            switch(tag) {
                case Ping_Folder:
                    response.addFolderId(readString());
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    /**
     * Returns true only for a non-null message that contains "reset by peer" in that exact case.
     */
    private boolean isConnectionReset(String message) {
        if(message == null) return false;

        if(message.contains("reset by peer")) return true;

        return false;
    }
}
