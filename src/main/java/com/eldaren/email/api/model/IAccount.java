/*
 * Declares the operations single-account code needs beyond IBaseAccount: finding the account's
 * mailboxes, reading and writing its settings and server details, starting and stopping sync,
 * deleting it and checking server certificates. Change observers are AccountObserver, fixed by the
 * IEntityBase type argument, while job observers are added on their own through addJobObserver.
 * The nested callbacks carry the results of delete and certificate checks, and the nested subtypes
 * add the calls that only EAS or IMAP accounts offer.
 */
package com.eldaren.email.api.model;

import com.eldaren.email.api.job.JobObserver;
import com.eldaren.email.api.job.SearchGalJobHandler;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

/**
 * One mail account (EAS, IMAP or POP3): its settings, host auth, policy, mailboxes and sync.
 */
public interface IAccount extends IBaseAccount, IEntityBase<AccountObserver> {
    /**
     * Mailboxes can be found by id, by name or by type; getInbox and getMailboxOfType give single
     * results, getMailboxesByType the full list.
     */
    IMailbox getMailbox(long id);

    IMailbox getMailboxByName(String name);

    IMailbox getMailboxOfType(int type);

    IMailbox getInbox();

    IHostAuth getIncomingAuth();

    IPolicy getPolicy();

    /**
     * Job observers follow the account's jobs and are kept apart from the AccountObserver set of
     * IEntityBase.
     */
    void addJobObserver(JobObserver observer);

    void removeJobObserver(JobObserver observer);

    /**
     * The outcome comes only through the callback, since delete returns nothing.
     */
    void delete(DeleteCallBack callback);

    /**
     * Three views of the mailboxes: all of them as a collection, the subscribed ones and the
     * folders as lists.
     */
    Collection<? extends IMailbox> getAllMailboxes();

    List<? extends IMailbox> getSubscribedMailboxes();

    List<? extends IMailbox> getFolders();

    List<? extends IMailbox> getMailboxesByType(int type);

    String getSyncState();

    void setEmailAddress(String email);

    int getSyncInterval();

    void setSyncWindow(int syncWindow);

    void setFolderVisible(int folderType, boolean isGlobal);

    int getMaxMessageSize();

    int getUnreadCount();

    void setSyncDays(int days);

    void setServerAddress(String address);

    void setRetentionDays(int days);

    void setIncomingPort(int port);

    String getIncomingServer();

    void setSignature(String signature);

    String getOutgoingServer();

    void setDisplayName(String displayName);

    long getLastSyncTime();

    void setLastSyncTime(long time);

    void syncNow();

    long getStorageUsed();

    boolean isLoggedIn();

    void setAutoSync(boolean autoSync);

    boolean isInitialized();

    void resetSync();

    boolean isWiped();

    void setDefault(boolean isDefault);

    boolean isProvisioned();

    void setPushEnabled(boolean push);

    boolean isOAuth();

    void persist();

    String getServerPath();

    void setPassword(String password);

    String getDeviceId();

    void setIncomingServer(String server);

    boolean isSyncEnabled();

    boolean isNotificationEnabled();

    boolean isDefault();

    void setOutgoingPort(int port);

    void clearCache();

    boolean supportsSmartForward();

    boolean isValid();

    /**
     * Returns a boolean outcome, and syncAuto is passed on to that policy step.
     */
    boolean applyPolicy(boolean syncAuto);

    boolean isDeletable();

    void startSync();

    void stopSync();

    boolean isSearchable();

    void setSslEnabled(boolean enabled);

    boolean isIncomingSecure();

    void setSignatureEnabled(boolean enable);

    String getSignature();

    void setOutgoingServer(String server);

    String getAccountDisplayName();

    void setSenderName(String senderName);

    boolean isPushEnabled();

    boolean isConfigured();

    /**
     * The result arrives through the callback, and interactive is passed along to the check.
     */
    void validateCertChain(X509Certificate[] certificates, QueryCertValidityCallBack callback, boolean interactive);

    /**
     * Told once the account's data is gone, or that deleting it failed.
     */
    interface DeleteCallBack {
        void onDeleteSucceeded();

        void onDeleteFailed();
    }

    /**
     * Gets the outcome of a certificate chain check: valid or not, and whether the user cancelled.
     */
    interface QueryCertValidityCallBack {
        void onCertValidityResult(boolean isValid, boolean isCanceled);
    }

    /**
     * An Exchange ActiveSync account: provisioning and directory (GAL) search.
     */
    interface IEasAccount extends IAccount {
        boolean needsProvisioning();

        /**
         * Returns the handler of the search while results go to the callback, so a caller may keep
         * the handler and still receive results asynchronously.
         */
        SearchGalJobHandler searchGal(String searchText, int limit, SearchGalJobHandler.SearchGalCallback callback);

        /**
         * Takes the host to validate and a Runnable for when validation completes.
         */
        void validateThen(String host, Runnable onComplete);
    }

    /**
     * An IMAP account, which can push the inbox.
     */
    interface IImapAccount extends IAccount {
        boolean isPushInboxEnabled();
    }

    /**
     * A POP3 account.
     */
    interface IPop3Account extends IAccount {
    }
}
