/*
 * Keeps at most one open POP session per account in a static map so one task can leave a session
 * open for the next. register replaces an entry and closes a different earlier session,
 * takeOrCreate removes the cached session for its caller or builds one through SyncJobFactory, and
 * release removes and closes it.
 */
package com.eldaren.email.sync.pop;

import com.eldaren.email.model.Account2.Pop3Account;
import com.eldaren.email.pop.PopMailbox;
import com.eldaren.email.sync.SyncJobFactory;

import java.util.HashMap;
import java.util.Map;

public class SessionCache {
    private static Map<Pop3Account, PopMailbox> sessions = new HashMap<Pop3Account, PopMailbox>();

    public static void register(Pop3Account account, PopMailbox session) {
        PopMailbox previous = sessions.put(account, session);
        if (previous != null && previous != session) {
            previous.close();
        }
    }

    public static PopMailbox takeOrCreate(Pop3Account account) {
        PopMailbox session = sessions.remove(account);
        if (session == null)
            session = (PopMailbox) SyncJobFactory.createSyncJob(account, true);
        return session;
    }

    public static void release(Pop3Account account) {
        PopMailbox session = sessions.remove(account);
        if (session != null) {
            session.close();
        }
    }
}
