/*
 * Runs the home mail screen. It works out an account container and a mailbox from the launching
 * intent or the saved state, and shows one of three fragments in a single placeholder: the mail
 * list, the attachment list or the task list. It keeps the toolbar dropdown, the unread badge and
 * the overflow menu in step with that selection. resolveIntent or restoreState set account,
 * mailbox and listCategory first. loadData then builds the dropdown, registers the store, mailbox
 * and event listeners and sets pendingStart, so the first onStart hands the selection to the
 * fragments. Later mailbox changes go through switchMailbox, which unregisters the observers for
 * the old mailbox before swapping the fields and registers them again afterwards.
 */
package com.eldaren.email.ui.home;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.device.DeviceUtils;
import com.eldaren.email.notification.NotificationCenter;
import com.eldaren.email.notification.Filter2;
import com.eldaren.email.notification.NotificationKey;
import com.eldaren.email.notification.NotificationKey2;
import com.eldaren.email.event.Event;
import com.eldaren.email.event.EventFilter;
import com.eldaren.email.event.EventListener;
import com.eldaren.email.event.EventManager;
import com.eldaren.email.event.ProvisionStatusChangedEvent;
import com.eldaren.email.sync.model.Attachment;
import com.eldaren.email.sync.model.AttachmentHolder;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.FolderListenerAdapter;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.Observable2;
import com.eldaren.email.sync.model.StoreListener;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.datastore.DataStoreSnapshot;
import com.eldaren.email.ui.dialog.AutostartConfirmDialog;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.guide.GuideOverlay;
import com.eldaren.email.ui.home.viewcustom.HomeCustomizeActivity;
import com.eldaren.email.ui.list.ListType;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.adapter.MessageListAdapter;
import com.eldaren.email.ui.list.drawer.DrawerController;
import com.eldaren.email.ui.list.drawer.HomeDrawerFragment;
import com.eldaren.email.ui.list.info.EmailItemHelper;
import com.eldaren.email.ui.list.info.SortType;
import com.eldaren.email.ui.message.ActivityContexts;
import com.eldaren.email.ui.message.BaseMessageActivity;
import com.eldaren.email.ui.message.ContextLookup;
import com.eldaren.email.ui.new_reader.ReaderActivity;
import com.eldaren.email.ui.search.SearchActivity;
import com.eldaren.email.ui.setting.SettingsActivity;
import com.eldaren.email.ui.setup.SetupActivity;
import com.eldaren.email.ui.subscribe.SubscribeActivity;
import com.eldaren.email.ui.task.editor.TaskEditorActivity;
import com.eldaren.email.ui.task.list.FolderListPresenter;
import com.eldaren.email.ui.task.list.TaskListContract;
import com.eldaren.email.ui.task.list.TaskListFragment;
import com.eldaren.email.ui.widget.MailListWidget;
import com.eldaren.email.ui.writer.ComposeLauncher;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.accountsetup.Permissions;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.AccountHelper;
import com.eldaren.email.contact.ContactNames;
import com.eldaren.email.contact.MailboxUtils;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.widget.CustomOverflowMenu;
import com.eldaren.email.widget.attachment.AttachmentView;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class HomeActivity extends BaseMessageActivity implements EventListener,
        ActivityContexts.MessageListContext,
        AttachmentListFragment.AttachmentActions,
        HomeListFragment.HomeListActions,
        HomeDrawerFragment.MenuCallbacks,
        TaskListFragment.Host
{
    /**
     * Bound to the thread that creates the activity. Work is posted here so it runs after the
     * current callback has returned, for example reapplying the sort type, opening a pending
     * message or handling store events.
     */
    final Handler uiHandler = new Handler();
    /**
     * The mailbox on screen. It is null until resolveIntent or restoreState sets it, and most
     * methods below dereference it without a check, so they rely on one of those having run.
     */
    protected Account3 mailbox = null;
    /**
     * The current list category. Its getValue() is also used as the dropdown position in
     * updateDropdownSelection, so the dropdown's entries must be ordered like these values.
     */
    private ListType listCategory = ListType.ALL_LIST;
    /**
     * -1 means no message is waiting. resolveIntent sets it when the intent carries MESSAGE_ID,
     * and openPendingMail resets it to -1.
     */
    private long pendingMessageId = -1;
    /**
     * Both flags are one-shot: they are read from the intent in resolveIntent and cleared by
     * shouldApplyMailboxSync and shouldShowSecurityPrompt.
     */
    private boolean newAddAccount;
    private boolean securityUpdateFirst = false;

    /**
     * The mailbox whose notification listener is currently registered. registerNotifications
     * compares against it to avoid registering twice, and unregisterNotifications resets it to
     * null.
     */
    private Account3 observedMailbox = null;
	/**
	 * Set by onAttachFragment and by the show methods, and reset to null when removed. Only the
	 * home list is kept hidden rather than removed when another list is shown.
	 */
	private HomeListFragment homeListFragment;
	private AttachmentListFragment attachmentListFragment;
	private TaskListFragment taskListFragment;
    /**
     * Created by onStart after a stop, by applyAccountMailbox and by showTaskList. createPresenter
     * builds one only while this is null.
     */
    private FolderListPresenter taskListPresenter;
    /**
     * All six prompts are created lazily by initBanners and registered or unregistered together in
     * registerNotifications and unregisterNotifications.
     */
    private HomePrompt.ServerDisabledPrompt provisionBanner;
    private HomePrompt.PasswordPrompt passwordPrompt;
    private HomePrompt.OAuthPrompt oauthBanner;
    private HomePrompt.LowStoragePrompt lowStorageBanner;
    private HomePrompt.CertificatePrompt subscriptionBanner;
    private HomePrompt.SyncErrorPrompt upgradeBanner;

    /**
     * True between loadData and the first onStart. It makes that onStart hand account and mailbox
     * to the fragments instead of rebuilding the task presenter and reapplying the sort type.
     */
    private boolean pendingStart;

    private HomeDropdownAdapter spinnerAdapter;
    private AppCompatSpinner dropdownSpinner;
    private EventFilter eventFilter;

    public HomeActivity() {
        className = "HOM";
    }

    /**
     * Returns false when the call is forced, when the item is null or belongs to a mailbox not on
     * screen, when either drawer is open, when the attachment list shows, or when the list is
     * scrolled past position 1. Returns true when there is no list adapter, or when the first
     * visible position is 0 or 1, in which case the listener is first applied to the item and the
     * current account.
     */
    private Filter2.ItemFilter notificationListener = new Filter2.ItemFilter() {

        @Override
        public boolean accept(MessageItem messageItem, boolean force, Filter2.Listener listener) {
            if (force || messageItem == null) {
                return false;
            }
            // The unified inbox accepts an item from any mailbox. Any other mailbox must be the
            // item's own mailbox, compared by identity.
            boolean allowed = getFolder() == MailStore.getInstance().getUnifiedInbox() || getFolder() == messageItem.getMailbox();
            if (!allowed) {
                return false;
            }

            // requireDrawer is called up to three times. The null check comes first, so a screen
            // without a drawer skips this test.
            if (ContextLookup.requireDrawer(HomeActivity.this) != null
                    && (ContextLookup.requireDrawer(HomeActivity.this).isDrawerOpen(Gravity.START)
                    || ContextLookup.requireDrawer(HomeActivity.this).isDrawerOpen(Gravity.END))) {
                return false;
            }

            if (ContextLookup.findListType(HomeActivity.this) == ListType.ATTACHMENT_LIST) {
                return false;
            }

            BaseEmailAdapter contact = ContextLookup.findSelection(HomeActivity.this);
            if (contact != null) {
                // Example: with the first visible position at 1, the listener is applied and the
                // call returns true. With position 5, it returns false.
                if (contact.getFirstVisiblePosition() <= 1) {
                    if (listener != null) {
                        listener.apply(messageItem, account);
                    }
                    return true;
                } else {
                    MessageItem focusedMessage = contact.getFocusedEntity();
                    if (focusedMessage != null && messageItem.getTimestamp() > focusedMessage.getTimestamp()) {
                        return false;
                    } else {
                        return false;
                    }
                }
            }

            return true;
        }
    };

    @Override
    public BaseEmailAdapter getSelectionState() {
        // Null when no home list fragment is attached.
        return getMessageListAdapter();
    }

    @Override
    protected void onStart() {
        // pendingStart is set only by loadData, so only the first start after creation takes this
        // branch. It is cleared before applyAccountMailbox runs.
        if (pendingStart) {
            pendingStart = false;
            applyAccountMailbox(account, mailbox);
        } else {
            // The task list's stop cancelled its presenter (TaskListFragment.onStop): a restart
            // gives it a new one, which loads the tasks again.
            if (taskListFragment != null) {
                taskListPresenter = new FolderListPresenter((AttachmentHolder) mailbox, taskListFragment);
                taskListPresenter.onConfirm();
            }
            final BaseEmailAdapter adapter = ContextLookup.findSelection(this);
            if (adapter != null) {
                // The sort is read for the current account and mailbox and applied in a posted
                // runnable. When setSortType returns false, the adapter is told that its data
                // changed instead.
                final SortType type = AppSettings.getInstance().getSortingType(account, mailbox);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!adapter.setSortType(type)) {
                            adapter.notifyDataChanged();
                        }
                    }
                });
            }
        }
        updateDropdownSelection();
        super.onStart();
        // Called after super.onStart, which the drawer may need to have run first.
        drawer.computeDrawerScroll();
        
        // Pairs with unregisterNotifications in onStop, so the notification filter and the prompts
        // are registered only while the activity is started.
        registerNotifications();
        updateDropdownSelection();
        showOnboarding();
    }

    @Override
    protected void onStop() {
        unregisterNotifications();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removes the store and mailbox observers and the event listener that loadData added. The
        // MailStore singleton would otherwise keep references to this activity through the
        // anonymous listeners.
        releaseListeners();
        EventManager.getInstance().removeListener(this);
        super.onDestroy();
    }
    
    @Override
    protected void initFragment() {
        // A task mailbox opens on the task list, any other mailbox on the home list. The prompts
        // then run whatever initBanners marked as pending from the intent.
        if (mailbox.isTasks()) {
            showTaskList();
        } else {
            showHomeList();
        }

        showXiaomiAutoStartDialog();
        checkStaleApp();
        passwordPrompt.runPending();
        oauthBanner.runPending();
        lowStorageBanner.runPending();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the two contact permission codes are handled here. A grant refreshes the
        // contact-name cache and reapplies the selection so that the list redraws names. Both
        // outcomes are ignored while finishing.
        if (requestCode == Permissions.PermissionType.WRITE_CONTACT.getCode()
                || requestCode == Permissions.PermissionType.READ_CONTACT.getCode()) {
            Permissions.handleGrantResults(permissions, grantResults, new Runnable() {
                public void run() {
                    if (!isFinishing()) {
                        AnalyticsTracker.trackEvent(HomeActivity.this, "system_permission_request", "contact_response_granted");
                        ContactNames.refreshCache();
                        //Update mail list contact name
                        applyAccountMailbox(account, mailbox);
                    }
                }
            }, new Runnable() {
                public void run() {
                    if (!isFinishing()) {
                        AnalyticsTracker.trackEvent(HomeActivity.this, "system_permission_request", "contact_response_reject");
                    }
                }
            });
        }
    }

    @Override
    public boolean closeDrawer() {
        // Returns true when something used the back press: the superclass closing something, the
        // start drawer closing, or the active fragment handling back. Fragments are checked in the
        // order attachment, task, home. With none of them active the result is false, and
        // onBackPressed falls through to the default behaviour.
        boolean isClosed = true;
        if (!super.closeDrawer()) {
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {
                isClosed = attachmentListFragment != null && attachmentListFragment.isActive() ? attachmentListFragment.handleBackPressed() :
                        (taskListFragment != null && taskListFragment.isActive() ? taskListFragment.handleBackPressed() :
                                (homeListFragment.isActive() ? homeListFragment.handleBackPressed() : false)
                        );
            }
        }
        return isClosed;
    }

    @Override
    public void onBackPressed() {
        // The guide overlay is dismissed before drawers or fragments get the back press.
        if (isOnboardingShown()) {
            dismissOnboarding();
        } else if (!closeDrawer()) {
            super.onBackPressed();
        }
    }
	
	@Override
	protected void restoreState(Bundle saved) {
        super.restoreState(saved);
		// These keys are the ones saveState writes. A missing key reads as -1.
		long id = saved.getLong("EXTRA_ACCOUNT_ID", -1);
		long mailboxId = saved.getLong("EXTRA_MAILBOX_ID", -1);

        // An account id equal to MailStore.INVALID_ID restores the combined MailStore with the
        // mailbox its getState returns. -1 leaves the fields as they are. Any other id looks up
        // the account and then its mailbox, and a failed lookup leaves them unchanged.
        if (id == MailStore.INVALID_ID) {
            account = MailStore.getInstance();
            mailbox = MailStore.getInstance().getState();
        } else if (id != -1) {
            try {
                Folder account1 = MailStore.getInstance().getAccountById(id);
                account = account1;
                mailbox = account1.getMessageById(mailboxId);
            } catch (EntityException e) {
                //ignore
            }
        }

        // ensureAccountSelected fills in a missing account or mailbox. A false result means the
        // activity is finishing for first-account setup, so nothing else is restored.
        if ((account == null || mailbox == null) && !ensureAccountSelected()) {
            return;
        }

        // Falls back to ALL_LIST when no category was saved.
        listCategory = ListType.fromValue(saved.getInt("EXTRA_LIST_CATEGORY", ListType.ALL_LIST.getValue()));

        initBanners(saved);
	}
    	
    @Override
    protected void setupToolbar() {
        toolbar = (Toolbar) ViewUtils.findActivityView(this, R.id.toolbar_view);
        toolbar.setNavigationIcon(R.drawable.ic_drawer);
        toolbar.setTitle("");
        // A negative left padding of 16 dp pulls the navigation icon and the dropdown toward the
        // left edge. The other three paddings are kept.
        toolbar.setPadding(
                ViewUtils.dpToPx(this, -16.0F),
                toolbar.getPaddingTop(),
                toolbar.getPaddingRight(),
                toolbar.getPaddingBottom()
        );
        setToolbar(toolbar);
    }

    @Override
    protected void applyFinishAnimation() {}

    @Override
    protected void loadData() {
        super.loadData();

        spinnerAdapter = new HomeDropdownAdapter(this);
        dropdownSpinner = (AppCompatSpinner) ViewUtils.findChildView(toolbar, R.id.dropdown_spinner);
        dropdownSpinner.setAdapter(spinnerAdapter);
        dropdownSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Spinner.setSelection also fires this callback. The category check means that a
                // selection made by updateDropdownSelection, which already set listCategory, does
                // not switch the list a second time.
                HomeDropdownAdapter.DropdownItem item = (HomeDropdownAdapter.DropdownItem) spinnerAdapter.getItem(pos);
                ListType category = HomeDropdownAdapter.DropdownListType.toListType(item.type);
                // Ignored while the task list is shown, since the dropdown applies only to mail
                // categories.
                if (listCategory != ListType.TASK_LIST && category != listCategory) {
                    AnalyticsTracker.trackEvent(HomeActivity.this, "homelist_switch_category", category.toString());
                    switchListCategory(listCategory, category);
                    refreshUnreadCount();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        dropdownSpinner.setVisibility(View.VISIBLE);

        // On an update broadcast the home list reloads, if one is attached.
        registerUpdateReceiver(new Runnable() {
            public void run() {
                if (homeListFragment != null) {
                    homeListFragment.reload();
                }
            }
        });

        // The event, store and mailbox listeners added here are removed in onDestroy through
        // releaseListeners and removeListener.
        EventManager.getInstance().addListener(this);

        registerAccountListener();
        registerMailboxObserver();

        drawer.initHomeFragment();
        // Makes the next onStart apply account and mailbox to the fragments that initFragment
        // created.
        pendingStart = true;

        // Sends the ids of every placed MailListWidget with a custom action. When no widget is
        // placed the array is empty, and the broadcast is still sent.
        ComponentName componentName = new ComponentName(this, MailListWidget.class);
        int[] appWidgetIds = AppWidgetManager.getInstance(this)
                .getAppWidgetIds(componentName);
        Intent intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        intent.setAction("com.eldaren.action.WIDGET_UPDATE_FROM_HOME");
        sendBroadcast(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false while finishing means no menu is shown.
        if (isFinishing()) {
            return false;
        }

        boolean create = super.onCreateOptionsMenu(menu);
        if (toolbar != null) {
            refreshUnreadCount();
            // Before Lollipop the dropdown is moved down by the toolbar height minus 6 dp. For
            // example, a toolbar 168 px tall with dpToPx(6) returning 18 gives an offset of 150
            // px.
            if (!AppRuntime.isLollipopOrLater()) {
                int height = toolbar.getHeight() - ViewUtils.dpToPx(this, 6.0F);
                dropdownSpinner.setDropDownVerticalOffset(height);
            }
        }
        return create;
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_home);
    }

    @Override
    protected void resolveIntent(Intent intent) {
        final long accountId = intent.getLongExtra("ARGUMENT_ACCOUNTID", -1);
        // Compose is posted so that it starts after the intent has been processed. accountId is
        // final so the runnable can use it.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            uiHandler.post(new Runnable() {
                public void run() {
                    AnalyticsTracker.trackEvent(HomeActivity.this, "app_widget", "wdg_compose");
                    ComposeLauncher.startComposeForAccount(HomeActivity.this, accountId, "-{W}");
                }
            });
        } else if ("com.eldaren.action.WIDGET_UMENG_STAT".equals(intent.getAction())) {
            AnalyticsTracker.trackEvent(this, "app_widget", "wdg_item_click");
        }
        // mailboxType defaults to 0 and is used only when neither a message id nor a mailbox id is
        // given.
        int mailboxType = intent.getIntExtra("ARGUMENT_MAILBOXTYPE", 0);
        long messageId = intent.getLongExtra("MESSAGE_ID", -1);
        long mailboxId = intent.getLongExtra("ARGUMENT_MAILBOX", -1);
        String notification = intent.getStringExtra("ARGUMENT_NOTIFICATION_TYPE");

        // A notification click is handed to NotificationCenter, followed by a back dispatch. On a
        // screen that the click creates, resolveIntent runs before loadData makes the drawer:
        // nothing is open yet, so there is nothing to close.
        if (!TextUtils.isEmpty(notification)) {
            NotificationCenter.getInstance().handleNotificationClick(notification);
            if (drawer != null) {
                closeDrawer();
            }
        }

        initBanners(intent.getExtras() != null ? intent.getExtras() : new Bundle());

        try {
            // A message id selects the account and mailbox to open it in, and records it in
            // pendingMessageId. It is opened later by openPendingMail.
            if (messageId != -1) {
                MessageItem message = MailStore.getInstance().getMessageById(messageId);
                // When the intent's mailbox id matches the message's own mailbox, the message
                // opens in that mailbox under the message's account.
                if (-1 != mailboxId && message.getMailbox() != null && message.getMailbox().getId2() == mailboxId) {
                    account = message.getAccount();
                    mailbox = message.getMailbox();
                    pendingMessageId = message.getId();
                } else {
                    // Otherwise the account is chosen like this: without a mailbox id and with the
                    // message in the mailbox already shown, that mailbox's container. With the
                    // unified inbox id, a message in a special mailbox and more than one account,
                    // the combined store. With exactly one account, the message's account.
                    // Otherwise the combined store. Example: mailboxId -1, two accounts, message
                    // elsewhere, so the combined store is used. The mailbox is then whatever
                    // account.getState() returns.
                    if (-1 == mailboxId && message.getMailbox() == mailbox) {
                        account = mailbox.getContainer();
                    } else if (MailStore.getInstance().getUnifiedInbox().getId2() == mailboxId
                            && message.getMailbox() != null
                            && message.getMailbox().isSpecialMailbox()
                            && MailStore.getInstance().getAccountCount() > 1) {
                        account = MailStore.getInstance();
                    } else if (MailStore.getInstance().getAccounts().size() == 1) {
                        account = message.getAccount();
                    } else {
                        account = MailStore.getInstance();
                    }
                    mailbox = account.getState();
                    pendingMessageId = message.getId();
                }
            } else if (-1 != mailboxId) {
                // With only a mailbox id, the account is that mailbox's container.
                mailbox = MailStore.getInstance().getMailboxById(mailboxId);
                account = mailbox.getContainer();
            } else if (accountId == MailStore.getInstance().getId()) {
                account = MailStore.getInstance();
                mailbox = account.getState();
            } else {
                Folder account1 = MailStore.getInstance().getAccountById(accountId);
                account = account1;
                // Otherwise mailboxType indexes the account's mailboxes, and a null result falls
                // back to getState().
                mailbox = account1.getMessageAt(mailboxType);
                if (mailbox == null) {
                    mailbox = account.getState();
                }
            }
        } catch (EntityException e) {
            //ignore
        }

        // A false result means the activity is finishing to set up a first account.
        if ((account == null || mailbox == null) && !ensureAccountSelected()) {
            return;
        }

        AccountHelper.clearAccountCache(account == null ? -1 : account.getId());
        // The category comes from the mailbox type alone, so a previous starred, unread or
        // attachment category is dropped here.
        listCategory = mailbox.isTasks() ? ListType.TASK_LIST : ListType.ALL_LIST;

        // Both default to false when absent.
        newAddAccount = intent.getBooleanExtra("EXTRA_NEW_ADD_ACCOUNT", false);
        securityUpdateFirst = intent.getBooleanExtra("ARGUMENT_UPDATE_SECURITY_FIRSTLY", false);
    }

    private boolean ensureAccountSelected() {
        // Returns false only when there is no account at all. In that case setup starts and the
        // activity finishes. Example: one account with no fallback folder gives the combined store
        // and its getState mailbox, and the result is true.
        boolean init = true;
        if (account != null) {
             // With an account already chosen, its fallback folder is used, or the combined store
             // when it has none.
             mailbox = AccountHelper.getFallbackFolder(account);
             if (mailbox == null) {
                 account = MailStore.getInstance();
                 mailbox = MailStore.getInstance().getState();
             }
         } else {
             int count = MailStore.getInstance().getAccountCount();
             // A count above one opens the combined view. Exactly one account opens that account's
             // fallback folder.
             if (count > 1) {
                 account = MailStore.getInstance();
                 mailbox = MailStore.getInstance().getState();
             } else if (count == 1) {
                 account = MailStore.getInstance().getFirstAccount();
                 mailbox = AccountHelper.getFallbackFolder(account);
                 if (mailbox == null) {
                     account = MailStore.getInstance();
                     mailbox = MailStore.getInstance().getState();
                 }
             } else if (count == 0) {
                 SetupActivity.startFirstAccount(this);
                 finish();
                 init = false;
             }
         }
        return init;
    }

    /**
     * Prompts are created once and reused across intents. Each call resets their pending state
     * from the extras. An absent key gives -1 ids, a null tag, mailbox type -1 and not pending. A
     * present value must be a NotificationKey or NotificationKey2, or the cast throws.
     */
    private void initBanners(Bundle extras) {
        if (provisionBanner == null) {
            provisionBanner = new HomePrompt.ServerDisabledPrompt(this);
        }
        if (passwordPrompt == null) {
            passwordPrompt = new HomePrompt.PasswordPrompt(this);
        }
        // The ids and tags come from the serialized keys that notifications put into the intent.
        // Passing an empty Bundle, as resolveIntent does for an intent with no extras, resets the
        // prompts to not pending.
        Serializable loginFailedInfo = extras.getSerializable("EXTRA_LOGIN_FAILED_INFO");
        boolean loginFailed = loginFailedInfo != null;
        passwordPrompt.loadAccount(loginFailedInfo != null ? ((NotificationKey) loginFailedInfo).getMessageId() : -1L);
        passwordPrompt.setPassword(loginFailedInfo != null ? ((NotificationKey) loginFailedInfo).getTag() : null);
        passwordPrompt.setPending(loginFailed);

        if (oauthBanner == null) {
            oauthBanner = new HomePrompt.OAuthPrompt(this);
        }
        Serializable oauthInfo = extras.getSerializable("EXTRA_OAUTH_REQUIRED_INFO");
        boolean oauthPending = oauthInfo != null;
        oauthBanner.loadAccount(oauthInfo != null ? ((NotificationKey2) oauthInfo).getId() : -1L);
        oauthBanner.setMailboxType(oauthInfo != null ? ((NotificationKey2) oauthInfo).getTag() : -1);
        oauthBanner.setPending(oauthPending);

        if (lowStorageBanner == null) {
            lowStorageBanner = new HomePrompt.LowStoragePrompt(this);
        }
        boolean lowStorage = extras.getBoolean("EXTRA_SHOULD_SHOW_LOW_STORAGE", false);
        lowStorageBanner.setPending(lowStorage);

        // These last two prompts take nothing from the extras and are only created here.
        if (subscriptionBanner == null) {
            subscriptionBanner = new HomePrompt.CertificatePrompt(this);
        }

        if (upgradeBanner == null) {
            upgradeBanner = new HomePrompt.SyncErrorPrompt(this);
        }
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        // The previous selection is captured before resolveIntent overwrites the fields.
        Container oldAccount = getAccount();
        Account3 oldMailbox = getFolder();
        ListType oldListCateory = listCategory;

        resolveIntent(intent);

        // Read straight after resolveIntent. openPendingMail later resets pendingMessageId.
        boolean openPendingMessage = pendingMessageId != -1;
        // With the same account and mailbox only the category can differ. For example, when the
        // unread list is shown and a notification for the same mailbox arrives, resolveIntent
        // resets the category to ALL_LIST and the list switches back to all messages.
        if (account.equals(oldAccount) && mailbox.equals(oldMailbox)) {
            if (listCategory != oldListCateory) {
                switchListCategory(oldListCateory, listCategory);
                refreshUnreadCount();
            }
        } else {
            switchMailbox(account, mailbox);
        }

        closeDrawers();

        // For mail lists the view scrolls to the top. After 300 ms the focused entity is passed to
        // NotificationCenter with the account. A pending message is then opened, with
        // captureVisibleIds() passed as the reload flag.
        if (isMailListCategory(listCategory)) {
            final MessageListAdapter adapter = homeListFragment.getListAdapter();

            if (adapter != null) {
                adapter.scrollTo(0);

                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        NotificationCenter.getInstance().updateReadState(account, adapter.getFocusedEntity());
                    }
                }, 300);

                if (openPendingMessage) {
                    openPendingMail(adapter.captureVisibleIds());
                }
            }
        }

        // The prompts run after the list has been switched, using the pending state that
        // resolveIntent set through initBanners.
        passwordPrompt.runPending();
        oauthBanner.runPending();
        lowStorageBanner.runPending();
	}

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Also called when the framework re-attaches fragments after recreation, so these fields
        // point to the restored instances rather than staying null.
        if (fragment instanceof HomeListFragment) {
            homeListFragment = (HomeListFragment) fragment;
        } else if (fragment instanceof AttachmentListFragment) {
            attachmentListFragment = (AttachmentListFragment) fragment;
        } else if (fragment instanceof TaskListFragment) {
            taskListFragment = (TaskListFragment) fragment;
        }

        super.onAttachFragment(fragment);
    }
	
	@Override
	protected boolean isInitRequired() {
		// Always returns true. The overflow listener is installed, and the entries built for the
		// menu key, only when the superclass reports that no init is needed.
		if (!super.isInitRequired()) {
			overflowMenu.setOverflowListener(new OverflowMenuListener());
			updateToolbarMenu();
		}
		return true;
	}

    private void updateToolbarMenu() {
        // A task mailbox gets the default menu. Otherwise the clear-trash entry shows in the trash
        // while its unread count is above zero.
        if (mailbox.isTasks()) {
            ((HomeOverflowMenu) overflowMenu).buildDefaultMenu();
        } else {
            boolean canRead = mailbox != null && mailbox.isUnreadVisible() && mailbox.getUnreadCount() > 0;
            ((HomeOverflowMenu) overflowMenu).buildMenu(canRead);
        }
    }
	
	@Override
	protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is used by openSettings and openAttachmentSettings. Whatever the result
		// code, returning from settings runs a OneMonthLimitHelper sync for the current account
		// and mailbox.
		if (requestCode == 1) {
            OneMonthLimitHelper helper = new OneMonthLimitHelper(this, account, mailbox);
            helper.onSync();
		}
		super.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void saveState(Bundle outState) {
		super.saveState(outState);
		// The keys and values are read back in restoreState.
		outState.putLong("EXTRA_ACCOUNT_ID", getAccount().getId());
		outState.putLong("EXTRA_MAILBOX_ID", getFolder().getId2());
        outState.putInt("EXTRA_LIST_CATEGORY", listCategory.getValue());
	}

    private void applyAccountMailbox(final Container account, final Account3 mailbox) {
        // Leaves edit mode and gives each attached fragment the selection. Each fragment is
        // null-checked because only the ones currently attached exist. The new task presenter is
        // not confirmed here, unlike in onStart.
        editMode = false;
        if (taskListFragment != null) {
            taskListPresenter = new FolderListPresenter((AttachmentHolder) mailbox, taskListFragment);
        }

        if (attachmentListFragment != null) {
            attachmentListFragment.setAttachments(account);
        }

        if (homeListFragment != null) {
            homeListFragment.setAccountAndMailbox(account, mailbox);
        }
    }
	
	private void updateDropdownSelection() {
        // Task and search mailboxes leave the dropdown untouched.
        if (mailbox.isTasks() || mailbox.isSearchMailbox()) {
            return;
        }

        int position = listCategory.getValue();
        // setSelection runs only on a change, so no needless selection callback fires.
        if (dropdownSpinner.getSelectedItemPosition() != position) {
            dropdownSpinner.setSelection(position);
        }

        // The title text is rewritten on every call for ALL_LIST. For other categories it is
        // rewritten only until the adapter reports that a summary is loaded.
        if (listCategory != ListType.ALL_LIST && spinnerAdapter.isSummaryLoaded()) {
            return;
        }

        String title, subtitle;
        // The combined store gets a fixed title and an empty subtitle. A single account shows the
        // mailbox name over the account name.
        if (getAccount() == MailStore.getInstance()) {
            title = getResources().getString(R.string.mailbox_list_account_selector_combined_view);
            subtitle = "";
        } else {
            title = getFolder().getName();
            subtitle = getAccount().getName();
        }
        spinnerAdapter.updateSummary(title, subtitle);
	}
	
    /**
     * The count the drawer badge shows: all messages for drafts and outbox, unread ones otherwise.
     */
    private static int getBadgeCount(Account3 mailbox) {
        // Example: drafts with 0 unread and 3 messages in total show 3, while an inbox with 4
        // unread shows 4.
        return !mailbox.isDrafts() && !mailbox.isOutbox() ? mailbox.getUnreadCount() : mailbox.getTotalCount();
    }

	private void refreshUnreadCount() {
        int count = getBadgeCount(getFolder());
        updateMenuCount(count);
	}

    private void updateMenuCount(int count) {
        // The badge reads 0 on the starred and attachment lists and while either drawer is open.
        // Example: count 7 on the unread list with drawers closed gives (7, true); on the starred
        // list it gives (0, false).
        boolean isHiddenList = listCategory == ListType.STAR_LIST
                || listCategory == ListType.ATTACHMENT_LIST
                || drawer.isDrawerOpen(Gravity.START)
                || drawer.isDrawerOpen(Gravity.END);
        boolean isDropdown = listCategory == ListType.ALL_LIST || listCategory == ListType.UNREAD_LIST;
        spinnerAdapter.updateUnreadCount(isHiddenList ? 0 : count, isDropdown);
    }

    private boolean isMailListCategory(ListType category) {
        // These three are the categories the home list fragment displays. Attachment and task
        // lists use their own fragments.
        return category == ListType.ALL_LIST
                || category == ListType.STAR_LIST
                || category == ListType.UNREAD_LIST;
    }
	
	private void showHomeList() {
        // The home list is created and committed once with its tag. Later calls show the hidden
        // instance, which keeps its state. The attachment and task fragments are removed because
        // their show methods always build new ones.
        if (homeListFragment == null) {
            homeListFragment = new HomeListFragment();
            commitFragmentOptions(R.id.fragment_placeholder, homeListFragment, "HOME_LIST_FRAGMENT", false, false);
            pushTrack(homeListFragment.getClassName());
        } else {
            showFragment(homeListFragment);
        }

        homeListFragment.setAccountAndMailbox(account, mailbox);

        if (attachmentListFragment != null) {
            removeFragment(attachmentListFragment);
            attachmentListFragment = null;
        }

        if (taskListFragment != null) {
            removeFragment(taskListFragment);
            taskListFragment = null;
        }
	}

	private void showAttachmentList() {
        // A new fragment is built on every call and given its attachments before the commit. The
        // home list is only hidden so that it can be shown again.
        attachmentListFragment = new AttachmentListFragment();
		attachmentListFragment.setAttachments(account);
		commitFragment(R.id.fragment_placeholder, attachmentListFragment, "ATTACHMENT_LIST_FRAGMENT", false);
		pushTrack(attachmentListFragment.getClassName());

        showFragment(attachmentListFragment);

        if (homeListFragment != null) {
            hideFragment(homeListFragment);
        }
        if (taskListFragment != null) {
            removeFragment(taskListFragment);
            taskListFragment = null;
        }
	}

    private void showTaskList() {
        taskListFragment = TaskListFragment.newInstance();
        // The presenter exists before the commit, so a createPresenter call from the fragment
        // returns this presenter instead of building another.
        taskListPresenter = new FolderListPresenter((AttachmentHolder) mailbox, taskListFragment);
        commitFragment(R.id.fragment_placeholder, taskListFragment, "TASK_LIST_FRAGMENT", false);
        pushTrack(taskListFragment.getClassName());

        showFragment((BaseFragment) taskListFragment);

        if (homeListFragment != null) {
            hideFragment(homeListFragment);
        }
        if (attachmentListFragment != null) {
            removeFragment(attachmentListFragment);
            attachmentListFragment = null;
        }
    }

	private void switchListCategory(ListType oldCategory, ListType newCategory) {
        // Does nothing when the category is unchanged. Example: STAR_LIST to UNREAD_LIST only
        // changes the home list's mode, while ATTACHMENT_LIST to ALL_LIST calls showHomeList,
        // which removes the attachment fragment.
        if (oldCategory != newCategory) {
            listCategory = newCategory;
            switch (newCategory) {
                case ATTACHMENT_LIST:
                    showAttachmentList();
                    break;
                case TASK_LIST:
                    showTaskList();
                    break;
                default:
                    if (!isMailListCategory(oldCategory)) {
                        showHomeList();
                    } else {
                        homeListFragment.setListMode(listCategory);
        			}
        			break;
        		}

            updateDropdownSelection();
        }
	}

	private void closeDrawers() {
        // Each side is closed only if it is open.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        }
	}

	private void switchMailbox(Container account, Account3 mailbox) {
        // Null arguments are ignored.
        if (account == null || mailbox == null) {
            return;
        }

		closeDrawers();
		// The notification filter and the mailbox observer are removed while the fields still hold
		// the old mailbox. Removing them after the swap would target the new mailbox and leave the
		// old one's observer attached.
		unregisterNotifications();
		unregisterMailboxObserver();
		releaseSync();

        // Computed before listCategory is overwritten. It is true only when a task mailbox is
        // entered from a non-task category. Moving from one task mailbox to another keeps the
        // fragment and calls switchFolder on the presenter.
        boolean shouldShowTaskList = listCategory != ListType.TASK_LIST && mailbox.isTasks();

        this.account = account;
		this.mailbox = mailbox;
        listCategory = mailbox.isTasks() ? ListType.TASK_LIST : ListType.ALL_LIST;
        if (isMailListCategory(listCategory)) {
            showHomeList();
        } else if (shouldShowTaskList) {
            showTaskList();
        } else {
            taskListPresenter.switchFolder((AttachmentHolder) mailbox);
        }

        // Registration runs after the swap, so it attaches to the new mailbox.
        registerNotifications();
        registerMailboxObserver();

        updateDropdownSelection();

        // Finishes with cache, badge, menu and dropdown refreshes, then runs a OneMonthLimitHelper
        // sync for the new selection.
        AccountHelper.clearAccountCache(this.account.getId());
		refreshUnreadCount();
        updateToolbarMenu();
        updateDropdownSelection();

        OneMonthLimitHelper helper = new OneMonthLimitHelper(HomeActivity.this, HomeActivity.this.account, HomeActivity.this.mailbox);
        helper.onSync();
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        // The navigation icon goes to the drawer only while the end drawer is closed. Otherwise it
        // falls through to the superclass.
        if (id == android.R.id.home && !drawer.isDrawerOpen(Gravity.END)) {
           result = drawer.onOptionsItemSelected(item);
        } else if (id == R.id.home_compose) {
            openCompose();
        } else if (id == R.id.home_search) {
            openSearch();
        } else {
            // The overflow entries are rebuilt before the superclass opens the menu, so the
            // clear-trash entry reflects the current count.
            if (id == R.id.home_more) {
                updateToolbarMenu();
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void openSearch() {
        AnalyticsTracker.trackEvent(this, "homelist_mail_ops", "click_search");
        // Search and compose use the id of the current container, which is the store's own id in
        // the combined view.
        SearchActivity.start(this, getAccount().getId());
    }

    private void openCompose() {
        AnalyticsTracker.trackEvent(this, "homelist_mail_ops", "click_compose_mail");
        ComposeLauncher.startComposeForAccount(this, getAccount().getId(), Breadcrumb.forContext(this));
    }

    private void openAddAccount() {
        SetupActivity.startSetup(this);
    }

    private void openDisplayOptions() {
        HomeCustomizeActivity.start(this, account.getId(), mailbox.getId2());
    }

    private void clearTrash() {
        // The dialog opens only in the trash, while it shows a nonzero unread count.
        if (mailbox == null || !mailbox.isUnreadVisible() || mailbox.getUnreadCount() == 0) {
            return;
        }

        final BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        AnalyticsTracker.trackEvent(HomeActivity.this, "homelist_options_dropdown", "confirm_clear");
                        // Removes the messages returned by mailbox.getThreads() from this mailbox.
                        EmailItemHelper.removeMessages(mailbox.getThreads(), mailbox, false);
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                    case AlertDialog.BUTTON_NEUTRAL:
                        AnalyticsTracker.trackEvent(HomeActivity.this, "homelist_options_dropdown", "cancel_clear");
                        break;
                }
            }
        };

        InfoDialog dialog = new InfoDialog();
        dialog.setTitleRes(R.string.clear_trash_confirm_info);
        dialog.setPositiveButton(R.string.dialog_positive_label, listener).setNegativeButton(R.string.dialog_negative_label, listener);
        dialog.setCancelListener(listener);
        dialog.showInActivity(this);
    }

    /**
     * Request code 1 triggers the OneMonthLimitHelper sync in handleActivityResult when settings
     * return.
     */
    void openSettings() {
        startActivityForResult(SettingsActivity.createIntent(this), 1);
    }

    void openAttachmentSettings() {
        startActivityForResult(SettingsActivity.createClearAttachmentIntent(this), 1);
    }

    private void openFeedback() {
        ComposeLauncher.startFeedback(this, getAccount().getId());
    }

    private void openSubscribe() {
        SubscribeActivity.launch(this);
    }

    public void openPendingMail(boolean reload) {
        Long messageId = null;
        // The id is cleared on every path, so a pending message opens at most once. With reload
        // (the list holds conversations), the message's conversation id is looked up, and a
        // failed lookup drops it.
        if (pendingMessageId != -1) {
            if (reload) {
                MessageItem messageItem = null;
                try {
                    messageItem = MailStore.getInstance().getMessageById(pendingMessageId);
                    // The conversation's getId2() stands in for the message id when reload is set.
                    messageId = ((com.eldaren.email.model.MailMessage) messageItem).getConversationMailbox().getId2();
                } catch (EntityException e) {
                    //ignore
                }
            } else {
                messageId = pendingMessageId;
            }
            pendingMessageId = -1;
        }

        if (messageId != null) {
            final Long id = messageId;
            // Opening is posted and skipped if the activity has started finishing in the meantime.
            uiHandler.post(new Runnable() {
                public void run() {
                    if (!isFinishing()) {
                        openMessageById(id);
                    }
                }
            });
        }
    }

    @Override
    public void openMessageById(Long messageId) {
        // Outbox messages and drafts open in the composer. Others open in the reader with the
        // adapter's snapshot, and nothing happens when there is no snapshot.
        if (getFolder().isOutbox() || getFolder().isDrafts()) {
            ComposeLauncher.startComposeForMessage(this, messageId);
        } else {
            DataStoreSnapshot dataStore = getMessageListAdapter().getFolder();
            if (dataStore != null) {
                ReaderActivity.start(this, dataStore, mailbox, messageId);
            }
        }
    }
    
	public MessageListAdapter getMessageListAdapter() {
		// Null when no home list fragment is attached.
		return homeListFragment != null ? homeListFragment.getListAdapter() : null;
	}
    
    @Override
    public Account3 getFolder() {
    	return this.mailbox;
    }

    @Override
    public Container getAccount() {
        return this.account;
    }

	@Override
	public ListType getListType() {
		return listCategory;
	}

    @Override
    public AppCompatSpinner getSpinner() {
        return dropdownSpinner;
    }

    @Override
    public boolean isEditMode() {
        // Edit mode comes from the fragment for the current category. The task list never reports
        // edit mode.
        switch (listCategory) {
            case ATTACHMENT_LIST:
                return attachmentListFragment != null && attachmentListFragment.isEditMode();
            case TASK_LIST:
                return false;
            default:
                return homeListFragment != null && homeListFragment.isEditMode();
        }
    }

    @Override
    public void onSyncStarted() {
        // Each sync start checks the account limit for the current selection.
        OneMonthLimitHelper helper = new OneMonthLimitHelper(this, account, mailbox);
        helper.checkAccountLimit();
    }

    @Override
    public boolean shouldApplyMailboxSync() {
        // Read-and-clear: true at most once after an intent with EXTRA_NEW_ADD_ACCOUNT, and false
        // on every later call.
        boolean result = newAddAccount;
        newAddAccount = false;
        return result;
    }

    @Override
    public boolean shouldShowSecurityPrompt() {
        boolean result = securityUpdateFirst;
        securityUpdateFirst = false;
        return result;
    }

    @Override
    public boolean isMarkReadAllowed() {
        // Marking as read needs a resumed activity showing a mail list, with no drawer open on
        // either side and the base class's drawerOpen flag clear.
        return resumed
                && isMailListCategory(listCategory)
                && !drawerOpen
                && !drawer.isDrawerOpen(Gravity.END)
                && !drawer.isDrawerOpen(Gravity.START);
    }

    @Override
    public boolean saveAttachments(List<EmailSummary> items, List<AttachmentView> viewList) {
        // A true policy check means a dialog has already explained the block, so the whole batch
        // is refused and false is returned.
        if (checkAttachmentPolicy(items)) {
            return false;
        } else {
            AttachmentUtils.saveAttachmentsWithChooser(this, items);
            for (AttachmentView view : viewList) {
                view.resetProgress();
            }
            return true;
        }
    }

    @Override
    public boolean downloadAttachments(List<EmailSummary> items, List<AttachmentView> viewList) {
        // Besides the policy check, a download needs a network that NetworkStatusMonitor.refresh
        // reports. Each item starts downloading with true, and the toast appears only when at
        // least one item was given; an empty list still returns true.
        if (checkAttachmentPolicy(items)) {
            return false;
        } else if (!NetworkStatusMonitor.getInstance().refresh()) {
            ToastManager.show(R.string.available_network_not_found_message);
            return false;
        } else {
            for (EmailSummary email : items) {
                email.download(true);
            }
            for (AttachmentView view : viewList) {
                view.resetProgress();
            }
            if (!items.isEmpty()) {
                ToastManager.show(R.string.attachment_start_download);
            }
        }
        return true;
    }

    @Override
    public boolean forwardAttachments(List<EmailSummary> items) {
        if (checkAttachmentPolicy(items)) {
            return false;
        } else {
            ComposeLauncher.startSendAttachments(this, items);
            return true;
        }
    }

    @Override
    public void exitAttachments() {
        // The old category is passed as ATTACHMENT_LIST explicitly, so the switch always happens
        // and showHomeList replaces the attachment fragment.
        switchListCategory(ListType.ATTACHMENT_LIST, ListType.ALL_LIST);
        refreshUnreadCount();
    }

    /**
     * The first item whose download is not allowed (by policy or by size) blocks the whole batch.
     * isDeniedByPolicy picks the policy or size message, and a plural form is used when there is
     * more than one item.
     */
    private boolean checkAttachmentPolicy(List<EmailSummary> items) {
        for (EmailSummary email : items) {
            if (!email.isDownloadAllowed()) {
                // Example: two items with the second refused by size gives
                // attachment_download_all_size_limit. A single item refused by policy gives
                // attachment_download_policy_deny.
                int msgId = email.isDeniedByPolicy() ?
                        (items.size() > 1 ? R.string.attachment_download_all_policy_deny : R.string.attachment_download_policy_deny)
                        : (items.size() > 1 ? R.string.attachment_download_all_size_limit : R.string.attachment_download_size_limit);
                new InfoDialog().setTitleRes(msgId).setPositiveButton(R.string.dialog_positive_label, null).showInActivity(this);
                return true;
            }
        }
        return false;
    }

    @Override
    public TaskListContract.Presenter createPresenter(TaskListContract.TaskListView view) {
        // Reuses the presenter that showTaskList, onStart or applyAccountMailbox built. A new one
        // is created only when none exists.
        if (taskListPresenter == null) {
            taskListPresenter = new FolderListPresenter((AttachmentHolder) mailbox, view);
        }
        return taskListPresenter;
    }

    @Override
    public void openTask(Attachment task) {
        TaskEditorActivity.start(this, account.getId(), mailbox.getId2(), task.getId2());
    }

    @Override
    public void createTask() {
        // -1 as the task id asks the editor for a new task.
        TaskEditorActivity.start(this, account.getId(), mailbox.getId2(), -1L);
    }

    @Override
    public void onAccountFolderSelected(Container account, Account3 mailbox) {
        // The favorite account is stored at once, but the switch waits until the drawer has
        // closed, through MailboxClickListener.
        AppSettings.getInstance().setFavoriteAccount(account.getId());
        drawer.closeDrawerWithCallback(Gravity.START, new MailboxClickListener(account, mailbox));
    }

    @Override
    public void onFolderSelected(Account3 mailbox) {
        Container account = mailbox.getContainer();
        AppSettings.getInstance().setFavoriteAccount(account.getId());
        drawer.closeDrawerWithCallback(Gravity.START, new MailboxClickListener(account, mailbox));
    }

    @Override
    public void onAccountMoved(Folder fromAccount, int toPosition) {
        MailStore.getInstance().moveAccount(fromAccount, toPosition);
    }

    @Override
    protected void onItemsDeleting(Collection<MessageDetails> items) {
        // Only non-remote items are subtracted from the badge, and the result is clamped at zero.
        // Example: badge 5, three local and one remote gives 2; badge 2 with three local gives 0.
        int deletedCount = 0;
        for (MessageDetails message : items) {
            if (!message.isRemote()) {
                deletedCount++;
            }
        }
        int count = getBadgeCount(getFolder()) - deletedCount;
        updateMenuCount(count >= 0 ? count : 0);
    }

    @Override
    protected void initToolbarAndStatus() {
        super.initToolbarAndStatus();
        // The badge is filled in as soon as the toolbar exists.
        refreshUnreadCount();
    }

    @Override
    protected void onRestoreState() {
        super.onRestoreState();
        // Both drawers are closed after the superclass restores its state.
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        }
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }
    }

    @Override
    protected void onDrawerClosed(int gravity) {
        // Posted so that it runs after the close completes. The sync notification shows only on
        // mail lists, and homeListFragment is assumed to be attached then.
        uiHandler.post(new Runnable() {
            public void run() {
                if (isMailListCategory(listCategory)) {
                    homeListFragment.showSyncNotification();
                }
            }
        });
    }

    @Override
    public Collection<MessageDetails> filterSelection(Collection<MessageDetails> values) {
        // Delegates to EmailItemHelper.restoreItems with the current account and mailbox.
        return EmailItemHelper.restoreItems(values, account, mailbox);
    }

    @Override
    public Account3 prepareData() {
        return mailbox;
    }

    private class OverflowMenuListener implements CustomOverflowMenu.OverflowItemListener {

        @Override
        public void onOverflowItemSelected(CustomOverflowMenu.OverflowMenuItem item, int pos) {
            // item.index is used as an ordinal into MenuAction.values(), so the menu's indices
            // must follow the enum's order. Actions not listed here do nothing.
            switch (HomeOverflowMenu.MenuAction.values()[item.index]) {
                case HOME_MENU_ADD_ACCOUNT:
                    AnalyticsTracker.trackEvent(HomeActivity.this, "homelist_options_dropdown", "dropdown_add_account");
                    openAddAccount();
                    break;
                case HOME_MENU_DISPLAY_OPTIONS:
                    AnalyticsTracker.trackEvent(HomeActivity.this, "homelist_options_dropdown", "dropdown_change_sorting");
                    openDisplayOptions();
                    break;
                case HOME_MENU_CLEAR_TRASH:
                    AnalyticsTracker.trackEvent(HomeActivity.this, "homelist_options_dropdown", "clear_trash");
                    clearTrash();
                    break;
                case HOME_MENU_SETTING:
                    AnalyticsTracker.trackEvent(HomeActivity.this, "homelist_options_dropdown", "dropdown_setting");
                    openSettings();
                    break;
                case HOME_MENU_FEEDBACK:
                    AnalyticsTracker.trackEvent(HomeActivity.this, "homelist_options_dropdown", "dropdown_feedback");
                    openFeedback();
                    break;
                case HOME_MENU_SUBSCRIBE:
                    AnalyticsTracker.trackEvent(HomeActivity.this, "homelist_options_dropdown", "dropdown_manage_subscribe");
                    openSubscribe();
                    break;
            }
        }

    }

    @Override
    public EventFilter getFilter() {
        // Built once, and subscribes only to PROVISION_STATUS_CHANGED events.
        if (eventFilter == null) {
            eventFilter = new EventFilter(Event.EventType.PROVISION_STATUS_CHANGED);
        }
        return eventFilter;
    }

    @Override
    public void onEvent(final Event event) {
        // Events are handed to uiHandler, and the type is checked again there, along with whether
        // the activity is finishing.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && event.getType() == Event.EventType.PROVISION_STATUS_CHANGED) {
                    onAccountChanged(((ProvisionStatusChangedEvent) event).account);
                }
            }
        });
    }

    private void onAccountChanged(final Folder account) {
    }

    /**
     * Synchronized, and the filter is re-registered only when the shown mailbox differs from
     * observedMailbox. A special mailbox gets a message listener and an ItemListener mailbox gets
     * an account listener; any other mailbox gets neither, but is still recorded. The prompts are
     * registered on every call.
     */
    private synchronized void registerNotifications() {
        if (observedMailbox != getFolder()) {
            observedMailbox = this.getFolder();
            if (getFolder().isSpecialMailbox()) {
                NotificationCenter.getInstance().registerMessageListener(getAccount(), notificationListener);
            } else if (getFolder() instanceof com.eldaren.email.sync.model.ItemListener) {
                NotificationCenter.getInstance().registerAccountListener(getAccount(), notificationListener);
            }
        }

        provisionBanner.register();
        passwordPrompt.register();
        oauthBanner.register();
        lowStorageBanner.register();
        subscriptionBanner.register();
        upgradeBanner.register();
    }

    private void unregisterNotifications() {
        // The listener to remove is picked from observedMailbox's type, not from the current
        // mailbox, so it matches what was registered.
        if (observedMailbox != null) {
            if (observedMailbox.isSpecialMailbox()) {
                NotificationCenter.getInstance().unregisterMessageListener(notificationListener);
            } else if (observedMailbox instanceof com.eldaren.email.sync.model.ItemListener) {
                NotificationCenter.getInstance().unregisterAccountListener(notificationListener);
            }
            observedMailbox = null;
        }

        provisionBanner.unregister();
        passwordPrompt.unregister();
        oauthBanner.unregister();
        lowStorageBanner.unregister();
        subscriptionBanner.unregister();
        upgradeBanner.unregister();
    }

    /**
     * Removes the listeners added in loadData. onDestroy calls it, and so does the
     * last-account-removed path before finishing.
     */
    protected void releaseListeners() {
        unregisterAccountListener();
        unregisterMailboxObserver();
    }

    private StoreListener accountListener = new StoreListener() {
        @Override
        public void onAccountAdded(final Folder account) {
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switchMailbox(account, account.getState());
                    }
                });
            }
        }

        @Override
        public void onAccountRemoved(final Folder account) {
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshUnreadCount();
                        // Example: three accounts showing account B, and B is removed; two remain,
                        // so the view switches to the combined store. With two accounts, the
                        // combined view shown and one removed, the remaining account's fallback
                        // folder is shown instead.
                        int count = MailStore.getInstance().getAccountCount();
                        if (count == 0) {
                            // With no accounts left, the listeners are released before finishing.
                            releaseListeners();
                            finish();
                        } else if (count == 1) {
                            // With one account left, a switch happens only when the removed
                            // account or the combined view was shown. Otherwise only the dropdown
                            // text is refreshed.
                            if (account == HomeActivity.this.getAccount() || HomeActivity.this.getAccount() == MailStore.getInstance()) {
                                Folder firstAccount = MailStore.getInstance().getFirstAccount();
                                Account3 mailbox = AccountHelper.getFallbackFolder(firstAccount);
                                if (mailbox != null) {
                                    switchMailbox(firstAccount, mailbox);
                                } else {
                                    switchMailbox(MailStore.getInstance(), MailStore.getInstance().getState());
                                }
                            } else {
                                updateDropdownSelection();
                            }
                        } else if (account == HomeActivity.this.getAccount()) {
                            switchMailbox(MailStore.getInstance(), MailStore.getInstance().getState());
                        } else {
                            updateDropdownSelection();
                        }
                    }
                });
            }
        }
    };
    
    private void registerAccountListener() {
        MailStore.getInstance().addListener(accountListener);
    }
    
    private void unregisterAccountListener() {
        MailStore.getInstance().removeListener(accountListener);
    }

    private FolderListenerAdapter mailboxObserver = new FolderListenerAdapter(null) {
        @Override
        public void onAdded(Observable2 value) {
            onMailboxUpdated((Message2) value);
        }

        @Override
        public void onRemoved(Observable2 value) {
            onMailboxChanged((Message2) value);
        }

        // A conversation leaving the shown mailbox (e.g. a sent draft) changes the count of
        // drafts and outbox, which count all their messages; no read change reports it.
        @Override
        public void onConversationRemoved(com.eldaren.email.sync.model.Thread child) {
            if (getFolder() instanceof Message2) {
                onMailboxUpdated((Message2) getFolder());
            }
        }

        private void onMailboxUpdated(final Message2 message) {
            if (!isFinishing()) {
                uiHandler.post(new Runnable() {
                    public void run() {
                        // Reacts only when the reporting mailbox is the one shown, or when the
                        // unified inbox is shown, since the observer is then attached to every
                        // account's inbox. It refreshes the dropdown and the badge and stops the
                        // home list's loading state.
                        if (message == getFolder() || getFolder() == MailStore.getInstance().getUnifiedInbox()) {
                            updateDropdownSelection();
                            refreshUnreadCount();
                            if (isMailListCategory(listCategory) && homeListFragment != null) {
                                homeListFragment.setLoading(false);
                            }
                        }
                    }
                });
            }
        }

        private void onMailboxChanged(final Message2 mailbox) {
            if (mailbox == getFolder()) {
                // Waits 500 ms, then checks that the mailbox is still shown before switching to
                // the account's getState mailbox. The toast appears when the removed mailbox no
                // longer syncs.
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (!isFinishing() && mailbox == getFolder()) {
                            switchMailbox(getAccount(), getAccount().getState());
                            if (!mailbox.isSyncEnabled()) {
                                ToastManager.show(R.string.mailbox_has_been_changed);
                            }
                        }
                    }
                }, 500);
            }
        }
    };

    private void registerMailboxObserver() {
        // A Message2 mailbox gets the observer through onAdded. The unified inbox attaches it to
        // each account's getState mailbox and skips nulls. Any other mailbox gets no observer.
        if (mailbox instanceof Message2) {
            ((Message2) mailbox).onAdded(mailboxObserver);
        } else if (mailbox == MailStore.getInstance().getUnifiedInbox()) {
            for (Folder account : MailStore.getInstance().getAccounts()) {
                Message2 inbox = (Message2) account.getState();
                if (inbox != null) {
                    inbox.onAdded(mailboxObserver);
                }
            }
        }
    }

    private void unregisterMailboxObserver() {
        // Mirrors registerMailboxObserver and must run while mailbox still holds the mailbox it
        // was registered for.
        if (mailbox instanceof Message2) {
            ((Message2) mailbox).onRemoved(mailboxObserver);
        } else if (mailbox == MailStore.getInstance().getUnifiedInbox()) {
            for (Folder account : MailStore.getInstance().getAccounts()) {
                Message2 inbox = (Message2) account.getState();
                if (inbox != null) {
                    inbox.onRemoved(mailboxObserver);
                }
            }
        }
    }

    private void showXiaomiAutoStartDialog() {
        // Shown only while not confirmed, on devices where DeviceUtils.isMiui() is true and
        // auto-start is off, and while the prompt setting allows it. The positive button opens the
        // permission settings, or shows a toast when no activity handles that intent. The negative
        // button turns the prompt off for good. Cancel is only tracked.
        if (!AutostartConfirmDialog.isConfirmed() && DeviceUtils.isMiui() && !DeviceUtils.canAutoStart() && AppSettings.getInstance().isPromptToSetAutoStart()) {
            final Context context = this;
            final BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
                public void onButtonClick(BaseDialog dialog, int which) {
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            Intent intent = DeviceUtils.getPermissionSettingsIntent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            if (ViewUtils.hasActivityFor(intent)) {
                                context.startActivity(intent);
                            } else {
                                ToastManager.show(R.string.setting_autostart_error_message);
                            }
                            AnalyticsTracker.trackEvent(context, "xiaomi_auto_start", "autostart_confirm");
                            break;
                        case AlertDialog.BUTTON_NEGATIVE:
                            AppSettings.getInstance().setPromptToSetAutoStart(false);
                            AnalyticsTracker.trackEvent(context, "xiaomi_auto_start", "autostart_reject");
                            break;
                        case AlertDialog.BUTTON_NEUTRAL:
                            AnalyticsTracker.trackEvent(context, "xiaomi_auto_start", "autostart_cancel");
                            break;
                    }
                }
            };
            new AutostartConfirmDialog().setPositiveButton(R.string.setting_autostart_confirm_set, listener)
                    .setNegativeButton(R.string.setting_autostart_confirm_disable, listener).setCancelListener(listener).showInActivity(this);

            AnalyticsTracker.trackEvent(this, "xiaomi_auto_start", "dialog_show");
        }
    }

    private void checkStaleApp() {
        // Runs until the hint is marked as shown. When the package is absent, it is marked without
        // a dialog. The positive button marks it and asks the system to uninstall that package.
        // The negative button marks nothing, so the dialog returns on the next initFragment.
        if (!AppSettings.getInstance().isUninstallHintShown()) {
            if (!isPackageInstalled("com.eldaren.email")) {
                AppSettings.getInstance().markUninstallHintShown();
            } else {
                new InfoDialog().setTitleRes(R.string.hint_uninstall_stale_app).setPositiveButton(R.string.dialog_positive_label, new BaseDialog.DialogClickListener() {
                    public void onButtonClick(BaseDialog dialog, int which) {
                        AppSettings.getInstance().markUninstallHintShown();
                        Uri packageURI = Uri.parse("package:com.eldaren.email");
                        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
                        startActivity(uninstallIntent); 
                    }
                }).setNegativeButton(R.string.dialog_negative_label, null).showInActivity(this);
            }
        }
    }

    public boolean isPackageInstalled(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            // NameNotFoundException from getPackageInfo means the package is not installed.
            pm.getPackageInfo(uri, PackageManager.GET_META_DATA);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    private void showOnboarding() {
        // Called on every onStart. Whether the overlay actually appears is left to GuideOverlay.
        GuideOverlay.show(this);
    }

    private boolean isOnboardingShown() {
        return GuideOverlay.isShowing(this);
    }

    private void dismissOnboarding() {
        GuideOverlay.hide(this);
    }

    private class MailboxClickListener implements DrawerController.DrawerCloseListener {
        private Account3 mailbox;
        private Container account;

        MailboxClickListener(Container account, Account3 mailbox) {
            this.mailbox = mailbox;
            this.account = account;
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // Runs after the start drawer has closed. A different mailbox, compared with equals,
            // is switched to. Picking the same mailbox while the attachment list shows goes back
            // to all messages, and any other case does nothing.
            if (!mailbox.equals(getFolder())) {
                AnalyticsTracker.trackEvent(HomeActivity.this, "drawer_switch_mailbox", MailboxUtils.getFolderTypeKey(mailbox));
                switchMailbox(account, mailbox);
            } else if (listCategory == ListType.ATTACHMENT_LIST) {
                switchListCategory(listCategory, ListType.ALL_LIST);
                refreshUnreadCount();
            }
        }
    }
}
