package com.eldaren.email.app;

import android.app.Application;

import com.eldaren.email.filter.DefaultFilterManager;
import com.eldaren.email.filter.FilterManager;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.event.EventManager;
import com.eldaren.email.notification.NotificationCenter;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.platform.android.AndroidResources;
import com.eldaren.email.platform.android.AndroidStoragePaths;
import com.eldaren.email.platform.calendar.CalendarProviderHolder;
import com.eldaren.email.platform.calendar.CalendarProviderImpl;
import com.eldaren.email.platform.configuration.FileStorage;
import com.eldaren.email.platform.configuration.Platform;
import com.eldaren.email.platform.configuration.PreferencesDelegate;
import com.eldaren.email.platform.configuration.Resources;
import com.eldaren.email.platform.database.DefaultMetaFactory;
import com.eldaren.email.platform.database.EntityDatabase;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.platform.database.StringCache;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.platform.environment.DirectoryUtils;
import com.eldaren.email.platform.index.IndexHelper;
import com.eldaren.email.platform.index.IndexProxy;
import com.eldaren.email.platform.net.HttpConnectionFactory;
import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.platform.security.AuthorizedIdManager;
import com.eldaren.email.platform.security.DefaultSSLSocketFactory;
import com.eldaren.email.platform.security.DefaultSecurityPolicy;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.platform.security.noop.PassThroughStreamWrapper;
import com.eldaren.email.service.EldarenService;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.TopActivityHolder;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.ConnectivityUtils;
import com.eldaren.email.worker.RunnableAlarm;
import com.eldaren.email.worker.WakeLockManager;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * The application. onCreate runs, on the main thread, the one-time initialisers whose getters the
 * rest of the program relies on (each throws or returns null until its init has run). The static
 * helpers load the accounts once per process and keep a small pool of byte buffers.
 */
public class Email extends Application {
    /**
     * Size of the buffers handed out by obtainBuffer() without an argument.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    /**
     * At most this many free buffers are kept per size; further returned buffers are dropped.
     */
    private static final int MAX_POOLED_PER_SIZE = 4;

    private static final Map<Integer, ArrayDeque<byte[]>> bufferPool = new HashMap<>();

    private static boolean accountsLoaded = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // AppRuntime and AndroidPlatform create a Handler, so they are built here on the main
        // thread. The environment holders read the PAID, UMENG_CHANNEL and BUILD_INFO meta-data.
        AppRuntime.getInstance(this);
        EnvironmentUtils.init(this);
        UIEnvironmentUtils.getInstance(this);
        Preferences.init(this);
        AndroidPlatform.init(this);
        AndroidStoragePaths.init(this);
        AndroidResources.init(this);
        WakeLockManager.init(this);
        RunnableAlarm.init(this);
        AppKeyStoreManager.init(this);
        AuthorizedIdManager.init();
        // Platform also builds a Handler on this thread. Configurations serves the device id of
        // every EAS request (eas.ClientInfo) and the network checks of the older callers.
        Platform.init(this);
        Resources.init(this);
        Configurations.init(new PreferencesDelegate(), Platform.getInstance(), Resources.getInstance(),
                ConnectivityUtils.getInstance(), RunnableAlarm.getInstance());
        DirectoryUtils.init(new FileStorage(this));
        // S/MIME signing and decryption, certificate checks and the sync permissions go through
        // SecurityFacade; files are stored unencrypted.
        SecurityFacade.initialize(new PassThroughStreamWrapper(), DefaultSSLSocketFactory.getInstance(),
                AppKeyStoreManager.getInstance(), AuthorizedIdManager.getInstance(), new DefaultSecurityPolicy());
        // HttpsURLConnection then trusts the certificates the user accepted, as the EAS requests do.
        HttpConnectionFactory.initialize();
        // Calendar sync goes through Android's calendar provider instead of the stub factory.
        CalendarProviderHolder.setProvider(new CalendarProviderImpl());
        // The database must be installed before the first MetaManager getter: a getter that runs
        // first installs the empty stores for good.
        MetaManager.init(new EntityDatabase(this), StringCache.getInstance(), new DefaultMetaFactory());
        MetaManager.setInitialized(true);
        // Messages added to the store are indexed (worker.IndexWorker) into the Lucene index that
        // the local search (model.search.LocalSearcher) reads.
        IndexProxy.setDelegate(IndexHelper.getInstance());
        // Loaded messages are tagged (subscriptions, confirmations) by the rules of the filter
        // files that the cloud serves (filter.FilterManager2).
        FilterManager.setInstance(DefaultFilterManager.getDefault());
        AnalyticsTracker.initAnalytics(this);
        // New-mail, failure and sync notifications come from the events NotificationCenter hears
        // (notification.support.NotificationSupport does the same when a notification is tapped).
        EventManager.getInstance().addListener(NotificationCenter.getInstance());
        // Lets receivers find the activity in front (third.RestartAppBroadcastReceiver).
        registerActivityLifecycleCallbacks(new TopActivityHolder());
        // Auto sync, and the store listeners that give each account added later its system account.
        EldarenService.start();
        // Signatures and bodies read as HTML turn into styled text (the composer's signature row).
        com.eldaren.email.platform.html.HtmlUtils.setConverter(new com.eldaren.email.platform.html.SpannedHtmlConverter());
        // A Gmail account signed in with OAuth sends through Gmail's web API (sync.google.GmailSendJob).
        com.eldaren.email.auth.AuthenticatorRegistry.setFactory(com.eldaren.email.google.GmailApiClient::new);
    }

    /**
     * Loads the accounts from the database into the mail store. Only the first call loads; later
     * calls return at once, since the store then keeps itself up to date. Welcome calls this off
     * the UI thread.
     */
    public static synchronized void loadAccounts() {
        if (!accountsLoaded) {
            accountsLoaded = true;
            MailStore.getInstance().reloadAccounts(0);
        }
    }

    public static byte[] obtainBuffer() {
        return obtainBuffer(DEFAULT_BUFFER_SIZE);
    }

    /**
     * Returns a buffer of exactly the given length, reused from the pool when one is free. Its
     * content is whatever the last user left in it.
     */
    public static byte[] obtainBuffer(int size) {
        synchronized (bufferPool) {
            ArrayDeque<byte[]> free = bufferPool.get(size);
            if (free != null && !free.isEmpty()) {
                return free.pop();
            }
        }
        return new byte[size];
    }

    /**
     * Gives a buffer from obtainBuffer back to the pool. A null buffer is ignored. The caller must
     * not use the buffer afterwards.
     */
    public static void recycleBuffer(byte[] buffer) {
        if (buffer == null) {
            return;
        }
        synchronized (bufferPool) {
            ArrayDeque<byte[]> free = bufferPool.get(buffer.length);
            if (free == null) {
                free = new ArrayDeque<>();
                bufferPool.put(buffer.length, free);
            }
            if (free.size() < MAX_POOLED_PER_SIZE) {
                free.push(buffer);
            }
        }
    }

    public static void releaseBuffer(byte[] buffer) {
        recycleBuffer(buffer);
    }
}
