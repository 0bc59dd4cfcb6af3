package com.eldaren.email.imap.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for values carried in IMAP response elements.
 */
public class ImapUtility {

    /**
     * Expands a uid set such as "4,7:9" (RFC 4315 COPYUID) into its single uids, in order:
     * "4", "7", "8", "9". A range may be written high:low. Empty or null input gives no uids.
     */
    public static String[] parseUidSet(String uidSet) {
        List<String> uids = new ArrayList<String>();
        if (uidSet == null) {
            return new String[0];
        }
        for (String item : uidSet.split(",")) {
            item = item.trim();
            if (item.length() == 0) {
                continue;
            }
            int colon = item.indexOf(':');
            if (colon < 0) {
                uids.add(item);
                continue;
            }
            long first = Long.parseLong(item.substring(0, colon).trim());
            long last = Long.parseLong(item.substring(colon + 1).trim());
            long step = first <= last ? 1 : -1;
            for (long uid = first; ; uid += step) {
                uids.add(String.valueOf(uid));
                if (uid == last) {
                    break;
                }
            }
        }
        return uids.toArray(new String[uids.size()]);
    }
}
