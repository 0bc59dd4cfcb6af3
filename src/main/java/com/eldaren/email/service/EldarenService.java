/*
 * Runs the app's long-lived background service, whose intents are handled one at a time on the
 * BackgroundService worker thread. The first handled intent loads the accounts and registers
 * store, content, certificate and network listeners, plus one AccountWatcher per account;
 * onDestroy undoes these registrations. An intent with no action starts auto sync for all accounts
 * once per service instance. The restart action resyncs one account, and the upgrade action is
 * passed to UpgradeManager. The static start and restartSync methods send these intents.
 */
package com.eldaren.email.service;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.eldaren.email.accountsetup.AccountHelper;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.app.Email;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Entity2;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.platform.security.CertificateVerifier;
import com.eldaren.email.rule.RuleList;
import com.eldaren.email.rule.parser.ParserException;
import com.eldaren.email.event.AccountDeletedEvent;
import com.eldaren.email.event.EventManager;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.StoreListener;
import com.eldaren.email.sync.model.Tag;
import com.eldaren.email.upgrade.download.UpgradeManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <P>EldarenService starts auto sync for all accounts and manages the application level
 * and account level listeners.</P>
 */
public class EldarenService extends BackgroundService {
	private Handler observerHandler;
	/**
	 * Guarded by the service's monitor. Watchers are added in registerListeners and onAccountAdded
	 * and removed in onAccountRemoved.
	 */
	private List<AccountWatcher> accountWatchers;
    private StoreListener accountListener;
    private CertificateVerifier.CertificateListener securityListener;
    private NetworkStatusMonitor.NetworkStateListener networkListener;
    private ContactObserver contactObserver;
    private CalendarObserver calendarObserver;
    /**
     * Set before the first auto sync, so later action-less intents to the same instance do
     * nothing, even if that sync was interrupted.
     */
    private boolean started = false;
 	
    /**
     * Sends an action-less intent, which handleIntent treats as the request to start auto sync.
     */
    public static void start() {
    	Context context = getContext();
    	if(Logger2.DEBUG) {
    		Logger2.debug("EldarenService", "EldarenService start.");
    	}

        context.startService(new Intent(context, EldarenService.class));
    }
    
    /**
     * The id travels as a long extra; handleIntent falls back to an email extra only when this
     * extra is -1.
     */
    public static void restartSync(long id){
    	Context context = getContext();
    	final Intent intent = new Intent(context, EldarenService.class);
    	intent.setAction("eldaren_service_action_restart_sync");
    	intent.putExtra("eldaren_service_action_extra_accountid", id);
    	context.startService(intent);
    }
    
    
    /**
     * Throws instead of returning null, so callers fail at once when the runtime has no context
     * yet.
     */
    private static Context getContext() {
        Context context = AppRuntime.getContext();
        if (context == null) {
            throw new RuntimeException("Can not start EldarenService when app context == null.");
        }
        return context;
    }
	
	public EldarenService() {
		super("EldarenService");
		// Handler() binds to the looper of the constructing thread, so the content observers get
		// their callbacks there and not on the worker thread.
		observerHandler = new Handler();
		accountWatchers = new ArrayList<AccountWatcher>();
	}
	
	@Override
	public void onDestroy() {
		// super.onDestroy quits the worker looper, dropping queued intents; unregisterListeners is
		// synchronized with registerListeners.
		super.onDestroy();
		unregisterListeners();
	}
	
	@Override
	protected void handleIntent(Intent intent) {
		// Listeners are registered lazily on the first handled intent; a non-null accountListener
		// marks them as registered. A start from boot, a sync adapter or the app's start may come
		// before the accounts are loaded, so they are loaded first (a no-op once Welcome has) and
		// get their watchers.
		if (accountListener == null) {
			Email.loadAccounts();
			registerListeners();
		}

		if (intent != null) {
			final String action = intent.getAction();
    		if(Logger2.DEBUG) {
    			Logger2.debug("EldarenService", "Service onStartCommand intent action:%s.", action);
    		}
			if ("com.eldaren.email.upgrade.ACTION_DOWNLOAD".equals(action)) {
				// The caller's Binder identity is cleared for the upgrade call and restored in
				// finally, even if that call throws.
				long identity = Binder.clearCallingIdentity();
				try {
					UpgradeManager.getInstance().handleIntent(intent);
				} finally {
					Binder.restoreCallingIdentity(identity);
				}
			} else if ("eldaren_service_action_restart_sync".equals(action)) {
				Bundle b = intent.getExtras();
				if (b != null) {
					// -1 means no id was given, so the account is looked up by the email extra, or
					// by an empty string if that extra is absent. If the lookup fails, id stays -1
					// and is still passed to restartAutoSync.
					long id = b.getLong("eldaren_service_action_extra_accountid", -1);
					if (id == -1) {
						String emailAddress = b.getString("eldaren_service_action_extra_accountemail", "");
						try {
							Folder account = MailStore.getInstance().findAccount(emailAddress);
							id = account.getId();
						} catch (EntityException e) {}
					}
					
					restartAutoSync(id);
				}
			} else if (action == null) {
				Logger2.info("EldarenService", "start service action = null, mStarted: %s", started);
				if(!started) {
					started = true;
					try {
						// Blocks this worker thread until Entity2 reports ready, so no other
						// intent runs meanwhile.
						Entity2.awaitReady();
						startAutoSync();
					} catch (InterruptedException e) {
						Logger2.error("EldarenService", "wait init loading done interrupted! %s", e.getMessage());
					}
				}
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    /**
     * Each account is cast to Account2 below; any other Folder type would throw
     * ClassCastException.
     */
    private void startAutoSync() {
    	Logger2.info("EldarenService", "startAutoSyncForAllAccounts");
        for (Folder account : MailStore.getInstance().getAccounts()) {
        	if(Logger2.DEBUG) {
        		Logger2.debug("EldarenService", "%s autoSync", account.getEmailAddress());
        	}
        	// An account set up before the service ran gets its system account; a present one keeps its switches.
        	if (AccountHelper.findAccount(this, account.getRemoteId()) == null) {
        		AccountHelper.addAccount(this, account);
        	}
        	
        	// Example: now 1000 and next sync 61000, so a wakeup is scheduled in 60000 ms. If the
        	// stored time is now or earlier, the account syncs at once. The sync frequency is
        	// refreshed in both cases.
        	long nextSync = PlatformServices.getInstance().getSyncPreferences().getNextSyncTime(account.getEmailAddress());
        	long now = System.currentTimeMillis();
        	if(now < nextSync){
        		((Account2) account).getWorker().scheduleWakeup(nextSync - now);
        	}else {
        		account.syncAll();
        	}
            
            ((Account2) account).getWorker().refreshSyncFrequency();
        }
    }

	private void restartAutoSync(long id){
		try {
			// An unknown id throws EntityException, which is caught, so nothing happens for it.
			Folder account = MailStore.getInstance().getAccount(id);
			if(account != null){
				if(Logger2.DEBUG) {
					Logger2.debug("EldarenService", "%s restart autoSync", account.getEmailAddress());
				}
				
				// markClean runs before syncAll here, which the initial auto sync path does not
				// do.
				account.markClean();
				account.syncAll();
				((Account2) account).getWorker().refreshSyncFrequency();
			}
		} catch (EntityException e) {}
		
	}

    private synchronized void registerListeners() {
    	MailStore mailStore = MailStore.getInstance();
        // Set only here; handleIntent and unregisterListeners both test whether it is non-null.
        accountListener = new StoreListener() {
			@Override
			public void onAccountAdded(final Folder account) {
				// A new account gets, in order, its system account, scopes if it is selectable, an
				// immediate full sync, its rule list and a watcher. A ParserException from the
				// rule list is ignored.
				AccountHelper.addAccount(EldarenService.this, account);
				
				if(account.isSelectable()) {
					AccountHelper.setAccountScopes(AppRuntime.getContext(), account.getEmailAddress(), 3);
				}

				account.syncAll();
				
				try {
					RuleList.addRuleList(account);
				} catch (ParserException e) {
				}

				AccountWatcher watcher = new AccountWatcher(account);
                account.onAdded(watcher);
                // The lock is taken because this callback may run outside the synchronized
                // registerListeners.
                synchronized (EldarenService.this) {
                    accountWatchers.add(watcher);
                }
			}

			@Override
			public void onAccountRemoved(final Folder account) {
				synchronized (EldarenService.this) {
					for (Iterator<AccountWatcher> iter = accountWatchers.iterator(); iter.hasNext();) {
						AccountWatcher watcher = iter.next();
						// Matched by reference; only the first watcher for the account is detached
						// and removed.
						if (watcher.account == account) {
							account.onRemoved(watcher);
							iter.remove();
							break;
						}
					}
				}

                AccountHelper.removeAccountAsync(EldarenService.this, account.getEmailAddress(), null);

				// If no remaining account reports isRoot and at least one account remains, the
				// first account is made the default.
				boolean noDefaultAccount = true;
				for (Folder f : MailStore.getInstance().getAccounts()) {
					if (f.isRoot()) {
						noDefaultAccount = false;
						break;
					}
				}
				if (noDefaultAccount && MailStore.getInstance().getAccountCount() > 0) {
					((Account2) MailStore.getInstance().getFirstAccount()).setDefault(true);
				}
				
                // Posted last, after the watcher, the system account and the default have been
                // updated.
                AccountDeletedEvent deleteEvent = new AccountDeletedEvent(account);
                EventManager.getInstance().postEvent(deleteEvent);
			}

			@Override
			public void onContactAdded(Tag tag) {}
        };
        mailStore.addListener(accountListener);

        contactObserver = new ContactObserver(observerHandler);
        // Passing true also covers descendant URIs, so changes below the Data URI reach the
        // observer; the calendar registration below works the same way.
        getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, true, contactObserver);
        
        calendarObserver = new CalendarObserver(observerHandler);
        getContentResolver().registerContentObserver(CalendarContract.Events.CONTENT_URI, true, calendarObserver);
        
		// Accounts already in the store when the listeners register get their watchers here; later
		// accounts get them in onAccountAdded.
		for (Folder account : MailStore.getInstance().getAccounts()) {
			AccountWatcher watcher = new AccountWatcher(account);
			account.onAdded(watcher);
			accountWatchers.add(watcher);
		}

        securityListener = new CertificateVerifier.CertificateListener(){
            @Override
            public void onCertificate(String certificateSummary) {
                for(Folder account : MailStore.getInstance().getAccounts()){
                    // The certificate summary is compared, ignoring case, with each account's
                    // receive and send addresses, and every account that matches syncs fully.
                    if(account.getSettingsInfo().getRecvAddress().equalsIgnoreCase(certificateSummary) || account.getSettingsInfo().getSendAddress().equalsIgnoreCase(certificateSummary)){
                        account.syncAll();
                    }
                }
            }
        };
        AppKeyStoreManager.addListener(securityListener);

        // A network change restarts the accounts' sync, so jobs held for a network (or for Wi-Fi) run once it allows them.
        networkListener = new NetworkStatusMonitor.NetworkStateListener() {
            @Override
            public void onNetworkStateChanged(boolean networkAvailable, boolean networkMetered) {
                MailStore.getInstance().setSyncEnabled(networkAvailable);
            }
        };
        NetworkStatusMonitor.getInstance().addListener(networkListener);
    }

    private synchronized void unregisterListeners() {
        // Nothing was registered if no intent has been handled yet.
        if (accountListener == null) {
            return;
        }
        // Each watcher is detached from its account; the list itself is kept.
        for (AccountWatcher watcher : accountWatchers) {
            watcher.account.onRemoved(watcher);
        }
        MailStore.getInstance().removeListener(accountListener);
        getContentResolver().unregisterContentObserver(contactObserver);
        getContentResolver().unregisterContentObserver(calendarObserver);
        AppKeyStoreManager.removeListener(securityListener);
        NetworkStatusMonitor.getInstance().removeListener(networkListener);
    }
}
