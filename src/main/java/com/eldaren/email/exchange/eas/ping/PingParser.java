/*
 * Reads a Ping reply into a PingResult and turns server statuses and connection errors into either
 * exceptions or heartbeat hints. parse requires 837 as the first tag, then handles the status
 * (839), changed folders (841, via parseChanges), a server-set heartbeat (840) and a folder limit
 * (845). IOExceptions are sorted by message: a connection reset after at least two seconds becomes
 * a DECREASE hint, a broken pipe returns what was parsed so far, and anything else is rethrown.
 * The input is closed on every exit.
 */
package com.eldaren.email.exchange.eas.ping;

import com.eldaren.email.exchange.eas.EasParser;
import com.eldaren.email.exchange.eas.commandstatus.CommandStatusException;
import com.eldaren.email.exchange.eas.commandstatus.EasStaleFolderListException;
import com.eldaren.email.log.LogUtils;

import java.io.IOException;
import java.io.InputStream;

public class PingParser extends EasParser {
    public PingParser(InputStream in) {
        super(in);
    }

    public PingResult parse()
            throws CommandStatusException, IOException {
        PingResult result = new PingResult();
        // The start time is taken before parsing so the catch block can tell a reset that came at
        // once from one that came after waiting.
        long start = System.currentTimeMillis();
        try {
            if (seekTag(0) != 837) {
                throw new IOException();
            }

            while (seekTag(0) != 3){
                if (tagCode == 839){
                    // fromCode maps any unknown code to SERVER_ERROR, so an unexpected value such
                    // as 9 ends up in the IOException branch below.
                    PingStatus status = PingStatus.fromCode(readInt());
                    if (LogUtils.DEBUG) {
                        LogUtils.info("ping", "Ping completed, status = %s", status);
                    }

                    // Statuses 7 and 4 throw EasStaleFolderListException carrying the code;
                    // CHANGED and INVALID_HERTBEAT fall through and leave the result unchanged.
                    if (PingStatus.STALE_FOLDER_HIERARCHY == status || PingStatus.SYNTAX_ERROR == status) {
                        throw new EasStaleFolderListException(status.getCode());
                    }
                    else if (PingStatus.LOSS_PARAMETER == status || PingStatus.SERVER_ERROR == status) {
                        // This exception is caught below; its message contains neither "reset by
                        // peer" nor "broken pipe", so it is rethrown.
                        throw new IOException("Server error during ping");
                    }
                    else if (PingStatus.EXPIRED == status) {
                        // EXPIRED (code 1) only hints that the heartbeat can grow; the result is
                        // still returned normally.
                        result.setHeartBeatStatus(PingResult.HeartBeatStatus.INCREASE);
                    }
                } else if (tagCode == 841) {
                    parseChanges(result);
                } else if (tagCode == 840) {
                    // setHeartBeatInterval also sets the status to UPDATE, which replaces an
                    // INCREASE set earlier in the same reply.
                    result.setHeartBeatInterval(readInt());
                    LogUtils.warn("ping", "Illegal heartbeat, set legal heart beat to %d", result.getHeartBeatInterval());
                } else if (tagCode == 845) {
                    int max = readInt();
                    throw new CommandStatusException(PingStatus.TOO_MANY_FOLDER.getCode(), "Too many folders to ping, max count of folders to ping is " + max);
                }
                else {
                    skipElement();
                }
            }
        } catch (IOException e) {
            final String msg = e.getMessage();
            // A null message, as from the bare IOException thrown for a wrong first tag, matches
            // neither check below and is rethrown.
            boolean hasMessage = msg == null ? false : true;
            LogUtils.info("ping", "IOException runPingLoop: " + (hasMessage ? msg : "[no message]"));
            if (isConnectionReset(msg)) {
                long delta = System.currentTimeMillis() - start;
                // For example, a reset after 1500 ms is rethrown, while one after 30000 ms returns
                // the result with DECREASE.
                if (delta < 2000L) {
                    LogUtils.info("ping", "Abort or NAT type return < 2 seconds; throwing IOException");
                    throw e;
                }

                result.setHeartBeatStatus(PingResult.HeartBeatStatus.DECREASE);
                LogUtils.info("ping", "NAT decrease heart beat");
            } else if (hasMessage && msg.contains("broken pipe")) {
                // A broken pipe ends the ping with the result parsed so far.
            } else {
                throw e;
            }
        } finally{
            // The input is closed whether parse returns a result or throws.
            closeInput();
        }
        return result;
    }

    public void parseChanges(PingResult result) {
        // Every 842 value in the 841 element is added in arrival order; duplicates are kept.
        while (seekTag(841) != 3){
            if (tagCode == 842){
                String serverId = readString();
                result.addChangedFolder(serverId);
                if (LogUtils.DEBUG){
                    LogUtils.info("ping", "Changes found in: %s", serverId);
                }
            } else {
                skipElement();
            }
        }
    }

    // True when the message reports a connection reset by the peer.
    private boolean isConnectionReset(String message) {
        return message == null ? false : message.contains("reset by peer");
    }

}
