package com.eldaren.email.imap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the outcome of a UID COPY: source-to-destination uid pairs, failed uids, and uids with no
 * copy information. The getters return these live collections.
 */
public final class ImapParser$UidCopyResult {
    final Map<String, String> uidMap = new HashMap<String, String>();
    final List<String> failedUids = new ArrayList<String>();
    final List<String> unprocessedUids =  new ArrayList<String>();

    public Map<String, String> getUidMap() {
        return uidMap;
    }

    public List<String> getFailedUids() {
        return failedUids;
    }

    public List<String> getUnprocessedUids() {
        return unprocessedUids;
    }
}
