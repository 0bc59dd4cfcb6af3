package com.eldaren.email.sync.model;

import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.SyncException;
import com.eldaren.email.exception.ValidationException;
import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.sync.session.Pager;
import com.eldaren.email.sync.session.SyncState;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.task.TaskStatusChecker;

import java.util.Collection;
import java.util.List;

/**
 * A Container that is also an observable entity with AbstractNodeListener listeners. Its id comes
 * from Entity2.
 */
public interface Folder extends Container, Observable2<AbstractNodeListener> {

    void stop();

    boolean isRunning();

    boolean isEnabled();

    String getDisplayName();

    String getSenderName();

    boolean isSelectable();

    boolean isSystem();

    boolean isDirty();

    void reload();

    boolean isRoot();

    boolean isHidden();

    boolean isLoaded();

    boolean isSubscribed();

    void markDirty();

    void markClean();

    boolean isSyncable();

    boolean isTaskSyncSupported();

    boolean isSearchable();

    boolean isDeletable();

    boolean isMovable();

    String getServerId();

    String getPath();

    EncryptionAlgorithm getPolicy();

    HashAlgorithm getSyncState();

    int getUnreadCount();

    SyncConfig getSyncFrequencyConfig();

    int addMessages(Collection<? extends MessageItem> items);

    int moveMessages(Collection<MessageItem> items,
                     Message2 target);

    /**
     * Returns a TaskStatusChecker for the started fetch. The loadable is typed with FolderError.
     */
    TaskStatusChecker fetchMessages(String key,
                                    Message2 parent,
                                    Loadable<FolderError> loadable);

    Message2 getMessageAt(int position);

    Message2 getMessageById(long folderId);

    Message2 getMessageByName(String name);

    void setFlag(int flag,
                 boolean result);

    /**
     * Set observer who will be informed on update
     */
    void setObserver(TaskListener observer);

    void setConfig(Account2 account);

    void setSettings(ProvisionCallback settings);

    void setSyncStateValue(HashAlgorithm state);

    void setPolicyValue(DownloadSizeLimit limit);

    void setEnabled(boolean enable);

    void setSyncEngine(SyncConfig syncEngine);

    void setSyncInfo(EncryptionAlgorithm syncInfo);

    void setCallback(SimpleCallback callback);

    int getTotalCount();

    void createMessage(String remoteId,
                       String subject,
                       String previewText,
                       int priority,
                       OAuthAuthenticator oauth);

    boolean isValid();

    List<HashAlgorithm> getSyncStates();

    List<EncryptionAlgorithm> getSyncInfos();

    DownloadSizeLimit getSyncPolicy();

    int removeThreads(Collection<Thread> threads);

    int moveThreads(Collection<Thread> threads,
                    Message2 target);

    MessageItem getMessageByKey(String key);

    Collection<? extends Message2> getMessages();

    void setCount(int count);

    void removeById(long messageId);

    /**
     * Counterpart of setObserver for the same TaskListener.
     */
    void removeObserver(TaskListener taskObserver);

    void setVisible(boolean visible);

    List<? extends Message2> getChildren();

    void setOrder(int i);

    void setProtocolVersion(String protocolVersion);

    void setSelected(boolean selected);

    Message2 getParent();

    void setDepth(int depth);

    void setDisplayName(String displayName);

    void setHidden(boolean hidden);

    List<? extends MessageItem> getMessageList();

    void setSize(int size);

    void setEmailAddress(String emailAddress);

    boolean applyFlag(boolean flag);

    /**
     * The account's inbox mailbox, null while it has none.
     */
    Message2 getInbox();

    List<? extends Message2> getSubfolders();

    void setUnread(int unreadCount);

    void setPath(String fullPath);

    void setSubscribed(boolean subscribed);

    String getProtocolVersion();

    void setPriority(int priority);

    void setSignature(String signature);

    String getSignature();

    void setDirty(boolean dirty);

    String getPathKey();

    void setSenderName(String senderName);

    void setLoading(boolean loading);

    int getAttempts();

    long getLastSync();

    void setLastError(String message);

    void setReadOnly(boolean readOnly);

    Rule getSettingsInfo();

    void setDescription(String description);

    Account2 getServerPolicy();

    String getRemoteId();

    String getEmailAddress();

    int getUnreadTotal();

    int getCalendarWindow();

    int getSyncInterval();

    void refresh();

    long getSyncTime();

    void setSyncTime(long syncTime);

    boolean isLocal();

    boolean isOpen();

    void open();

    void close();

    /**
     * The system calendar provider changed: the account syncs its calendars.
     */
    void onCalendarChanged();

    /**
     * The system contacts provider changed: the account syncs its contacts.
     */
    void onContactsChanged();

    boolean isEmptyState();

    boolean isBusy();

    void reset();

    /**
     * Writes the account and its changed settings to the store.
     */
    void save();

    /**
     * Syncs the folder list from the server; the listener hears when the task finishes.
     */
    void syncFolders(TaskListener listener);

    void setProtocolCommand(String protocolCommand);

    /**
     * Callback with separate success and failure notifications, set through setCallback.
     */
    interface SimpleCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Marker subtype that adds no members to Folder.
     */
    public interface FolderView extends Folder {
    }

    /**
     * Result of a certificate check: whether it is valid, and whether the check was complete.
     */
    public interface StateListener {
        void onResult(boolean valid,
                      boolean checked);
    }

    /**
     * Handle of a server search started through search(...); results arrive at the FolderListener.
     */
    public interface SearchHandle {
        String getQuery();

        void cancel();
    }

    /**
     * Receives the Pager of results for a search query.
     */
    public interface FolderListener {

        void onSearchResult(String searchQuery,
                            Pager pager);

    }

    /**
     * Folder whose sync and load return TaskStatusChecker handles and report through
     * RemoteFolderCallback.
     */
    public interface RemoteFolder extends Folder {

        TaskStatusChecker save(SyncState syncState,
                               RemoteFolderCallback onFetched);

        TaskStatusChecker load(boolean isCheckingWiFi,
                               RemoteFolderCallback callback);

        /**
         * Server search for a query, one page of count results from offset; results arrive at the
         * FolderListener.
         */
        SearchHandle search(String query,
                            int offset,
                            int count,
                            boolean isRefresh,
                            FolderListener listener);

        void post(String name,
                  Runnable onFetched);

        void clearPending() throws ProtocolException2, SyncException, ValidationException;

        boolean hasPending();

        /**
         * A fetch ends in exactly one of: onSuccess with the SyncState, onFailure with the
         * Throwable, or onCancel.
         */
        interface RemoteFolderCallback {
            void onCancel();

            void onSuccess(SyncState syncState);

            void onFailure(Throwable throwable);
        }

    }

    public interface OperationCallback {

        void onComplete();

        String getKey();

    }

    /**
     * Failure reasons for folder operations. fetchMessages and the Message2 load methods carry
     * them through Loadable<FolderError>.
     */
    public enum FolderError {
        REQUEST_ERROR,
        EMPTY_NAME, TOO_LONG_NAME, ILLEGAL_FOLDER_NAME, FOLDER_ALREADY_EXIST, FOLDER_ALREADY_EXIST_OR_SYSTEM_FOLDER, FOLDER_NOT_EXIST, PARENT_NOT_EXIST, SUBFOLDER_DISABLE, REFUSED_BY_SERVER, ILLEGAL_OPERATION, NETWORK_ERROR, UNKNOWN_ERROR
    }

    boolean supportsSmartForward();

    /**
     * An IMAP folder that may push through IDLE; the Aliyun server is the one known exception.
     */
    public interface SpecialFolder extends Folder {
        boolean usesIdle();

        boolean isAliyunServer();
    }
}
