/*
 * Keeps reusable IMAP connections for each account in one shared pool, each account owning a
 * last-in-first-out stack and a version number. Callers borrow through getConnection, which either
 * pops and checks a pooled connection or opens and logs in a new one stamped with the account's
 * current version. They give it back through returnConnection. clearPool raises the version, so
 * connections already handed out are closed on return instead of going back on the stack, while
 * removePool drops the account entirely. Both maps are touched only while holding the single lock,
 * and opening and logging in a new connection happens after the lock is released.
 */
package com.eldaren.email.imap;

import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.exception.RetryableException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ImapConnectionPool {
    /**
     * One stack per account. Pushing on return and popping on borrow hands out the most recently
     * returned connection first. Keys are AccountConfig objects, so lookups rely on their equals
     * and hashCode.
     */
    private final Map<AccountConfig, Stack<ImapConnection>> pools;
    /**
     * Generation number per account, set to 0 when the pool entry is created and raised by one in
     * clearPool; a returned connection is pooled again only if its value matches. Every method
     * puts or removes an entry here together with the one in pools, except clearPool, which only
     * updates an existing entry.
     */
    private final Map<AccountConfig, Integer> versions;
    /**
     * Guards both maps. It is released before a new connection is opened and logged in.
     */
    private final Lock lock = new ReentrantLock();
    private static ImapConnectionPool instance;

    private ImapConnectionPool() {
        pools = new HashMap<AccountConfig, Stack<ImapConnection>>();
        versions = new HashMap<AccountConfig, Integer>();
    }

    /**
     * Creates the single shared pool on first use; the static synchronized keeps two first callers
     * from creating separate instances.
     */
    public synchronized static ImapConnectionPool getInstance() {
        if(null == instance) {
            instance = new ImapConnectionPool();
        }

        return instance;
    }

    public ImapConnection getConnection(AccountConfig accountConfig)
            throws LoginException, MailException, StorageException, RemoteException2, ConfigException, BadResponseException, NoResponseException, IOException {
        return getConnection(accountConfig, false);
    }

    /**
     * With newNow true the stack is bypassed and a fresh connection is always opened and logged
     * in, though a missing pool entry and version are still created so the connection can later be
     * returned. Otherwise the connection comes from takePooledConnection. Failures while opening
     * or logging in propagate to the caller.
     */
    public ImapConnection getConnection(AccountConfig accountConfig, boolean newNow)
            throws LoginException, MailException, StorageException, RemoteException2, ConfigException, BadResponseException, NoResponseException, IOException {
        ImapConnection imapConnection;
        if (newNow) {
            int version;
            try {
                lock.lock();
                if(null == pools.get(accountConfig)) {
                    pools.put(accountConfig, new Stack<ImapConnection>());
                    versions.put(accountConfig, 0);
                }
                // The version is captured under the lock, so a clearPool that runs afterwards
                // makes this connection stale when it is returned.
                version = versions.get(accountConfig);
            } finally {
                lock.unlock();
            }

            // Opening happens outside the lock so a slow login does not hold up other callers.
            imapConnection = new ImapConnection(accountConfig, version);
            imapConnection.openAndLogin();
        } else {
            imapConnection = takePooledConnection(accountConfig);
        }

        // Keep-alive set here is cleared again in returnConnection before the connection goes back
        // on the stack.
        if(accountConfig.isLoggedIn()) {
            imapConnection.setKeepAlive(true);
        }

        return imapConnection;
    }

    /**
     * Forgets the account: both map entries go, pooled connections are closed with close errors
     * ignored, and any connection returned later finds no pool and is closed. A later
     * getConnection starts the account again at version 0.
     */
    public void removePool(AccountConfig account) {
        if (Logger2.DEBUG) {
            Logger2.debug("ImapConnectionManager", "%s remove ImapConnection pool", account.getHost());
        }

        try {
            lock.lock();
            versions.remove(account);
            Stack<ImapConnection> pool = pools.remove(account);
            if(pool != null) {
                for(ImapConnection imapConnection : pool) {
                    try {
                        imapConnection.close();
                    } catch (Exception ignore) {
                    }
                }

                pool.clear();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unlike removePool, the emptied stack stays registered and only the version rises, e.g. from
     * 2 to 3, so connections borrowed while it was 2 are closed when returned. With no version
     * entry nothing is raised.
     */
    public void clearPool(AccountConfig account) {
        if (Logger2.DEBUG) {
            Logger2.debug("ImapConnectionManager", "%s clear ImapConnection pool", account.getHost());
        }

        try {
            lock.lock();
            Integer currentVersion = versions.get(account);
            if(currentVersion != null) {
                versions.put(account, currentVersion + 1);
            }

            Stack<ImapConnection> connectionStack = pools.get(account);
            if (connectionStack != null) {
                for(ImapConnection imapConnection : connectionStack) {
                    try {
                        imapConnection.close();
                    } catch (Exception ignore) {
                    }
                }
                connectionStack.clear();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A null or already closed connection is ignored without touching the pool. An open one is
     * pushed back only when the account still has a pool and getTimeout() equals the account's
     * current version; in every other case it is closed here.
     */
    public void returnConnection(ImapConnection imapConnection) {
        if (imapConnection == null) { return; }
        if (!imapConnection.isOpen()) { return; }
        try {
            lock.lock();
            AccountConfig account = imapConnection.getAccount();
            Stack<ImapConnection> imapConnectionPool = pools.get(account);
            if(imapConnectionPool != null) {
                Integer currentVersion = versions.get(account);
                // A mismatch, e.g. 2 after clearPool moved the account to 3, sends the connection
                // to the close branch below.
                if(imapConnection.getTimeout().equals(currentVersion)) {
                    try {
                        // If resetting keep-alive or pushing throws, the catch closes the
                        // connection rather than leaving it in the pool.
                        if (imapConnection.isKeepAlive()) {
                            imapConnection.setKeepAlive(false);
                        }
                        imapConnectionPool.push(imapConnection);
                        if (Logger2.DEBUG) {
                            Logger2.debug("ImapConnectionManager", account.getUsername() + " pool ImapConnection : " + imapConnection.getShortId()+" : ----   Pool Size="+imapConnectionPool.size());
                        }
                    } catch (Exception e) {
                        imapConnection.close();
                        if (Logger2.DEBUG) {
                            Logger2.debug("ImapConnectionManager", account.getUsername() + " pool ImapConnection" + imapConnection.getShortId() + " : ----   connection set keep alive got error. " + e.getMessage());
                        }
                    }
                }else {
                    imapConnection.close();
                    if (Logger2.DEBUG) {
                        Logger2.debug("ImapConnectionManager", account.getUsername() + " pool ImapConnection" + imapConnection.getShortId() + " : ----   connection version is stale");
                    }
                }
            } else {
                imapConnection.close();
                if (Logger2.DEBUG) {
                    Logger2.debug("ImapConnectionManager", account.getUsername() + " pool ImapConnection" + "----   Pool is null. Discard this connection");
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Pops connections until one is usable, closing each that is not, and otherwise opens a new
     * one. A usable connection leaves the labeled block found through break, which skips the reset
     * to null; running out of connections or finding no pool falls through to that reset. The
     * version is read under the lock whichever way the block ends.
     */
    private ImapConnection takePooledConnection(AccountConfig accountConfig)
            throws LoginException, MailException, StorageException, RemoteException2, ConfigException, BadResponseException, NoResponseException, IOException {
        ImapConnection imapConnection = null;
        int version;
        try {
            lock.lock();
            Stack<ImapConnection> pool = pools.get(accountConfig);
            found:
            {
                if (pool != null) {
                    // Rejected connections are never pushed back, so each one shrinks the stack.
                    while (pool.size() > 0) {
                        imapConnection = pool.pop();
                        if (imapConnection.isOpen()) {
                            long idle = System.currentTimeMillis() - imapConnection.getLastUsedTime();
                            // reused as is below 10 seconds idle, checked with a noop below 5 minutes, closed otherwise
                            if (idle < 10000L) {
                                break found;
                            } else if (idle < 300000L) {
                                try {
                                    if (Logger2.DEBUG) {
                                        Logger2.debug("ImapConnectionManager", "%s %s connection try noop...", accountConfig.getUsername(), imapConnection.getShortId());
                                    }
                                    // Between 10 seconds and 5 minutes of idleness, e.g. 45000 ms,
                                    // the connection must survive a flush() with a 10000 ms
                                    // timeout before reuse; the normal timeout is restored only
                                    // when that succeeds.
                                    imapConnection.setTimeout(10000);
                                    imapConnection.flush();
                                    imapConnection.restoreTimeout();
                                    break found;
                                } catch (IOException e) {
                                    if (Logger2.DEBUG) {
                                        Logger2.debug("ImapConnectionManager", "%s %s connection is closed because " +
                                                "noop got exception. Pool size=%d", accountConfig.getUsername(), imapConnection.getShortId(), pool.size());
                                    }
                                    try { imapConnection.close();} catch (Exception ignored) {}
                                } catch (RetryableException e) {
                                    if (Logger2.DEBUG) {
                                        Logger2.debug("ImapConnectionManager", "%s %s connection is closed because noop got BYE response. Pool size=%d", accountConfig.getUsername(), imapConnection.getShortId(), pool.size());
                                    }
                                    try { imapConnection.close(); } catch (Exception ignored) {}
                                } catch (Exception e) {
                                    if (Logger2.DEBUG) {
                                        Logger2.debug("ImapConnectionManager", e, "%s %s connection is closed because noop got unexpected exception. Pool size=%d", accountConfig.getUsername(), imapConnection.getShortId(), pool.size());
                                    }
                                    try { imapConnection.close();} catch (Exception ignored) {}
                                }
                            } else {
                                if (Logger2.DEBUG) {
                                    Logger2.debug("ImapConnectionManager", "%s %s connection is idle for too long time. so close it. Pool size=%d", accountConfig.getUsername(), imapConnection.getShortId(), pool.size());
                                }
                                try { imapConnection.close();} catch (Exception ignored) {}
                            }
                        } else {
                            if (Logger2.DEBUG) {
                                Logger2.debug("ImapConnectionManager", "%s %s is closed. so close it. current Pool size = %d", accountConfig.getUsername(), imapConnection.getShortId(), pool.size());
                            }
                            try { imapConnection.close(); } catch (Exception ignored) {}
                        }
                    }
                } else {
                    // The first use of an account registers an empty stack at version 0, so the
                    // new connection can later be returned.
                    Stack<ImapConnection> newPool = new Stack<ImapConnection>();
                    pools.put(accountConfig, newPool);
                    versions.put(accountConfig, 0);
                }
                // Reached only without a usable connection; clears the last popped, now closed
                // connection so that a new one is opened below.
                imapConnection = null;
            }
            version = versions.get(accountConfig);
        } finally {
            lock.unlock();
        }

        // A new connection is opened and logged in after the lock is released, stamped with the
        // version read above.
        if(null == imapConnection) {
            imapConnection = new ImapConnection(accountConfig, version);
            if (Logger2.DEBUG) {
                Logger2.debug("ImapConnectionManager", accountConfig.getUsername() + " ------ Pool is empty,  new ImapConnection : " + imapConnection.getShortId());
            }
            imapConnection.openAndLogin();
        }else {
            if (Logger2.DEBUG) {
                Logger2.debug("ImapConnectionManager", accountConfig.getUsername() + " ------ got pooled connection  " + imapConnection.getShortId() );
            }
        }

        return imapConnection;
    }
}
