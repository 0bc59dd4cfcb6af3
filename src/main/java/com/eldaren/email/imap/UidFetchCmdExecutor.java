/*
 * Base for UID FETCH handling. A subclass supplies parseItem, and execute sends one command, reads
 * responses up to the tagged one matching its tag, and passes the item parsed from each FETCH
 * response to the optional callback. runForEach runs a list of batch commands in order on the same
 * connection.
 */
package com.eldaren.email.imap;

import android.util.Pair;
import android.text.TextUtils;
import com.eldaren.email.imap.elements.ImapList;
import com.eldaren.email.imap.elements.Response;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapParseException;
import com.eldaren.email.log.LogUtils;

import java.io.IOException;
import java.util.List;

public abstract class UidFetchCmdExecutor<T> {
    protected ImapConnection connection;
    protected CommandCallback<T> callback;

    public UidFetchCmdExecutor(ImapConnection connection, CommandCallback<T> callback) {
        this.connection = connection;
        this.callback = callback;
    }

    /**
     * Batches run one after another; an exception in one stops the rest.
     */
    public void runForEach(List<Pair<String, String[]>> commands) throws ImapConnectionClosedException, ImapParseException, IOException {
        for(Pair<String, String[]> pair : commands) {
            execute(pair.first);
        }
    }

    public void execute(String command) throws ImapConnectionClosedException, ImapParseException, IOException {
        String tag = connection.sendCommand(command);
        Response response;
        ImapList fetchList;
        String uid;
        while (true) {
            response = connection.readResponse();
            if (response.isTagged()) {
                // Tagged replies with another tag are skipped, and the loop ends at this command's
                // own tag.
                if (tag.equals(response.getTag())) {
                    break;
                } else {
                    continue;
                }
            }

            fetchList = extractFetchList(response);
            if(fetchList != null) {
                uid = extractUid(fetchList);
                // An empty UID skips the item; a null item or a null callback delivers nothing.
                if(!TextUtils.isEmpty(uid)) {
                    try {
                        final T item = parseItem(uid, fetchList);
                        if(item != null) {
                            if(callback != null) {
                                callback.onResult(item);
                            }
                        }
                    } catch (IOException e) {
                        LogUtils.error(LogUtils.LogCategory.IMAP, "parse message fail: " + e);
                        throw e;
                    } catch (Exception e) {
                        LogUtils.error(LogUtils.LogCategory.IMAP, "parse message fail: " + e);
                        throw new IOException("parse message fail", e);
                    }
                }
            }

            // The parser is closed after every untagged response, before the next read.
            connection.closeParser();
        }
    }

    private String extractUid(ImapList fetchList) {
        return fetchList.getStringNamed("UID").getText();
    }

    private ImapList extractFetchList(Response response) {
        if (response.matchesAt(2, "FETCH")) {
            return response.getList(3);
        }

        return null;
    }

    public abstract T parseItem(String uid, ImapList fetchList) throws IOException;
}
