/*
 * Drives the main mail list screen: it shows one account's mailbox, or the unified inbox, as
 * either a message list fragment or an attachment list fragment, and switches between them from
 * the drawer, the action bar spinner and new intents. The current account and mailbox live in
 * messageAdapter; the account and mailbox fields only carry the choice made by handleIntent or
 * restoreState until loadMailbox builds an adapter from it. switchAccountMailbox is the central
 * path: it unregisters the entity, refresh and sync observers of the old mailbox, loads the new
 * one and registers again. Entity observers keep the list, drawer and badge current, and
 * EldarenService observers raise password, server-disabled and OAuth dialogs whose outcomes store
 * prompt deadlines in Preferences.
 */
package com.eldaren.email.ui.list;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.eldaren.email.Preferences;
import com.eldaren.email.R;
import com.eldaren.email.autoconfig.ServerDisabledInfo;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.Conversation;
import com.eldaren.email.model.EntityAddObserver;
import com.eldaren.email.model.EntityBase;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.model.EntityObserver;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.oauth.IOAuthAuthenticator;
import com.eldaren.email.oauth.OAuthHelper;
import com.eldaren.email.protocol.ServerDisabledException;
import com.eldaren.email.service.INotificationObserver;
import com.eldaren.email.service.EldarenService;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.EmailActivity;
import com.eldaren.email.ui.context.IActivityContext;
import com.eldaren.email.ui.context.IEmailItemListDelegate;
import com.eldaren.email.ui.dialog.AutoStartConfirmDialog;
import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.ui.dialog.EditPwdDialog;
import com.eldaren.email.ui.dialog.InformationDialog;
import com.eldaren.email.ui.dialog.InformationHelpDialog;
import com.eldaren.email.ui.list.adapter.ActionbarSpinnerAdapter;
import com.eldaren.email.ui.list.adapter.AttachmentFlowAdapter;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.adapter.MessageAdapter;
import com.eldaren.email.ui.list.drawer.AccountMenuAdapter;
import com.eldaren.email.ui.list.drawer.HomeDrawerFragment;
import com.eldaren.email.ui.list.item.EmailItem;
import com.eldaren.email.ui.search.SearchActivity;
import com.eldaren.email.ui.setting.SettingsActivity;
import com.eldaren.email.ui.setup.AccountSettingsUtils;
import com.eldaren.email.ui.setup.SetupActivity;
import com.eldaren.email.ui.subscribe.SubscribeActivity;
import com.eldaren.email.ui.writer.ComposeHelper;
import com.eldaren.email.utils.common.ConnectivityUtils;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.utils.device.Device;
import com.eldaren.email.utils.email.AccountUtil;
import com.eldaren.email.utils.email.AttachmentUtilities;
import com.eldaren.email.utils.email.ContactUtils;
import com.eldaren.email.utils.email.MailboxUtil;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.utils.email.WeakObserverUtil;
import com.eldaren.email.widget.attachment.AttachmentView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HomeActivity extends EmailActivity implements IActivityContext.MessageListActivityContext,
    IEmailItemListDelegate, AttachmentListFragment.AttachmentListDelegate, HomeDrawerFragment.DrawerMenuDelegate {
    private static final String TAG = HomeActivity.class.getSimpleName();
    /**
     * Created in setupFragments and replaced in onAttachFragment whenever a HomeListFragment is
     * attached, so after recreation it points at the attached instance.
     */
    HomeListFragment listFragment;
    /**
     * Created lazily by showAttachmentFragment or picked up in onAttachFragment; null until then,
     * which handleBackPressed and showAllListFragment check.
     */
    private AttachmentListFragment attachmentListFragment;
    /**
     * True while the message list rather than the attachment list is shown. It is saved in
     * saveState, decides which adapter isSelectionMode asks, and decides which fragment
     * restoreCurrentFragment brings back.
     */
    private boolean isCurrentFragmentList = true;

    /**
     * Holds the current account and mailbox: getAccount and getMailbox read them from it and
     * return null until loadMailbox builds the first adapter. Each later loadMailbox destroys the
     * previous adapter.
     */
    MessageAdapter messageAdapter;
    private AttachmentFlowAdapter attachmentFlowAdapter;
    /**
     * Current spinner category; its getValue is also used as the navigation item position in
     * setSelectedNavigationItem.
     */
    ListCategory listCategory = ListCategory.ALL_LIST;
    /**
     * Target picked by handleIntent, restoreState or resolveAccountAndMailbox and loaded by
     * setupActionBar. switchAccountMailbox does not write it, so after a drawer switch it can
     * differ from getAccount.
     */
    private IAccount account = null;
    private IMailbox mailbox = null;
    AccountMenuAdapter accountMenuAdapter;
    ActionbarSpinnerAdapter actionbarSpinnerAdapter;
    private ActionBar.OnNavigationListener navigationListener;

    /**
     * Set from intent extras in handleIntent and acted on in setupFragments or onNewIntent.
     */
    private boolean shouldShowEditPwdDialog;
    private boolean shouldShowOAuthRequired;
    /**
     * Ids restored from saved state; loadMailbox hands them once to the next adapter and then
     * clears the field.
     */
    private long[] holdList;

    private BaseFragment currentFragment;

    /**
     * Created during construction, so it uses that thread's looper, and every Runnable the
     * observers below post runs on that thread.
     */
    final Handler handler = new Handler();
    /**
     * Holds the conversation id that handleIntent finds for a MESSAGE_ID extra; -1 means nothing
     * is pending. The id is opened and then reset in setupFragments or onNewIntent.
     */
    private long pendingMailboxId = -1L;
    /**
     * Mailbox whose new-message or outbox observer is registered with EldarenService, or null.
     * registerSyncObservers compares against it so the same mailbox is not registered twice in a
     * row.
     */
    private IMailbox observedMailbox = null;

    /**
     * Accepts a reported message when the unified inbox is shown, or when the message's mailbox is
     * the shown one (compared by reference). It rejects every message while action mode is on.
     */
    private INotificationObserver messageNotificationObserver = new INotificationObserver() {
        @Override
        public boolean accept(Object o) {
            return isRelevantMessage((Message) o);
        }

        public boolean isRelevantMessage(Message message) {
            return (getMailbox() == UnitedAccount.getInstance().getUnifiedInbox()
                || (message != null && getMailbox() == message.getMailbox()))
                && !isInActionMode();
        }
    };

    /**
     * Handles wrong-password notifications: for the account on screen, compared by reference, it
     * posts the password dialog and returns true; for any other account it returns false and shows
     * nothing.
     */
    private INotificationObserver accountNotificationObserver = new INotificationObserver() {

        @Override
        public boolean accept(Object o) {
            return handleAccountNotification((Account) o);
        }

        public boolean handleAccountNotification(final Account account) {
            boolean result;
            if (account == getAccount()) {
                // Posting through handler moves the dialog onto the handler's thread, whatever
                // thread called accept.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showEditPwdDialog(account, true);
                    }
                });
                result = true;
            } else {
                result = false;
            }

            return result;
        }
    };

    /**
     * Follows the same pattern for server-disabled notifications; a null info, or info for another
     * account, returns false.
     */
    private INotificationObserver serverDisabledNotificationObserver = new INotificationObserver() {
        @Override
        public boolean accept(Object o) {
            return handleServerDisabledNotification((ServerDisabledInfo) o);
        }

        public boolean handleServerDisabledNotification(final ServerDisabledInfo info) {
            boolean result;
            if (info != null && info.getAccount() == getAccount()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showServerDisabledDialog(info.getAccount(), info.getException());
                    }
                });
                result = true;
            } else {
                result = false;
            }

            return result;
        }
    };
    /**
     * Follows the same pattern for OAuth-required notifications, showing the OAuth dialog for the
     * account on screen.
     */
    private INotificationObserver accountChangedObserver = new INotificationObserver() {
        @Override
        public boolean accept(Object o) {
            return handleAccountNotification((Account) o);
        }

        public boolean handleAccountNotification(final Account account) {
            boolean result;
            if (account == getAccount()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showOAuthDialog(account);
                    }
                });
                result = true;
            } else {
                result = false;
            }

            return result;
        }
    };

    /**
     * Recreated for each mailbox by registerRefreshObservers and kept here so that the removal
     * calls receive the same instances.
     */
    private IMailbox.RefreshObserver pullToRefreshObserver;
    private IMailbox.RefreshObserver loadMoreObserver;

    /**
     * When an account is added, it observes the account, the account's future mailboxes and its
     * existing mailboxes. Then, on the UI thread, it closes the drawer, reloads the drawer menu
     * and switches to that account's inbox. Nothing happens once the activity is finishing.
     */
    private EntityAddObserver accountAddObserver = new EntityAddObserver() {
        @Override
        public void onEntityAdded(EntityBase entity) {
            final Account account = (Account) entity;
            handleAccountAdded(account);
        }

        public void handleAccountAdded(final Account account) {
            if (!isFinishing()) {
                WeakObserverUtil.addObserver(account, accountObserver);
                WeakObserverUtil.addMailboxAddObserver(account, mailboxAddObserver);
                final List<Mailbox> list = (List<Mailbox>) account.getMailboxes();
                for (Mailbox m : list) {
                    WeakObserverUtil.addObserver(m, mailboxObserver);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawer.closeDrawer(Gravity.START);
                        accountMenuAdapter.reload(true);
                        switchAccountMailbox(account, account.getInbox());
                    }
                });
            }
        }
    };

    /**
     * Observes each conversation added to the shown conversation mailbox and appends it to
     * messageAdapter.
     */
    private EntityAddObserver conversationAddObserver = new EntityAddObserver() {
        @Override
        public void onEntityAdded(EntityBase entity) {
            Conversation c = (Conversation) entity;
            handleConversationAdded(c);
        }

        public void handleConversationAdded(final Conversation c) {
            if (!isFinishing()) {
                c.addObserver(conversationObserver);
                messageAdapter.addItem(c);
            }
        }
    };

    /**
     * Observes each message added to the shown message mailbox and appends it to messageAdapter.
     */
    private EntityAddObserver messageAddObserver = new EntityAddObserver() {
        @Override
        public void onEntityAdded(EntityBase entity) {
            Message m = (Message) entity;
            handleMessageAdded(m);
        }

        public void handleMessageAdded(final Message m) {
            if (!isFinishing()) {
                m.addObserver(messageObserver);
                messageAdapter.addItem((EntityBase) m);
                // In a mailbox of type 4 every message is held: new ones here and existing ones in
                // loadMailbox. releaseHeldMessages undoes this before a switch.
                if (getMailbox().getType() == 4) {
                    holdMessage(m);
                }
            }
        }
    };

    /**
     * A mailbox added to an observed account is observed as well, and the drawer menu is refreshed
     * through the handler.
     */
    private EntityAddObserver mailboxAddObserver = new EntityAddObserver() {
        @Override
        public void onEntityAdded(EntityBase entity) {
            Mailbox m = (Mailbox) entity;
            handleMailboxAdded(m);
        }

        public void handleMailboxAdded(final Mailbox m) {
            if (!isFinishing()) {
                m.addObserver(mailboxObserver);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        accountMenuAdapter.refresh();
                    }
                });
            }
        }
    };

    /**
     * Watches every mailbox of every account, as registered by registerAccountObservers and
     * accountAddObserver.
     */
    EntityObserver mailboxObserver = new EntityObserver() {
        @Override
        public void onEntityUpdated(EntityBase entity) {
            Mailbox m = (Mailbox) entity;
            handleMailboxUpdated(m);
        }

        @Override
        public void onEntityDeleted(EntityBase entity) {
            Mailbox m = (Mailbox) entity;
            handleMailboxDeleted(m);
        }

        public void handleMailboxDeleted(final Mailbox m) {
            if (!isFinishing()) {
                m.removeObserver(mailboxObserver);
                // If the deleted mailbox is the one shown, the check is repeated 500 ms later and
                // acts only if that mailbox is still shown, so a switch made in between is kept.
                // It then moves to the account's default mailbox and shows a toast.
                if (m == getMailbox()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (m == getMailbox()) {
                                // Action mode is told that the data changed before the list is
                                // replaced under it.
                                if(isInActionMode()) {
                                    onDataChanged();
                                }
                                switchAccountMailbox(getAccount(), getAccount().getDefaultMailbox());
                                ToastManager.showToast(R.string.email_cannot_sync_changed);
                            }
                        }
                    }, 500);
                } else {
                    // A deleted mailbox that is not shown only changes the drawer menu.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            accountMenuAdapter.refresh();
                        }
                    });
                }
            }
        }

        public void handleMailboxUpdated(final Mailbox m) {
            if (!isFinishing()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The title, badge and list are redrawn when the updated mailbox is the
                        // one shown, or whenever the unified inbox is shown.
                        if (m == getMailbox() || getMailbox() == UnitedAccount.getInstance().getUnifiedInbox()) {
                            updateActionBarTitle();
                            refreshActionBarIcon();
                            refreshList();
                        }
                    }
                });
            }
        }
    };

    /**
     * Watches the conversations of the shown mailbox, as registered in registerEntityObservers.
     */
    EntityObserver conversationObserver = new EntityObserver() {
        @Override
        public void onEntityUpdated(EntityBase entity) {
            Conversation c = (Conversation) entity;
            handleConversationUpdated(c);
        }

        @Override
        public void onEntityDeleted(EntityBase entity) {
            Conversation c = (Conversation) entity;
            handleConversationDeleted(c);
        }

        public void handleConversationDeleted(final Conversation c) {
            if (!isFinishing()) {
                c.removeObserver(conversationObserver);
                getMessageAdapter().removeItem(c);
            }
        }

        public void handleConversationUpdated(final Conversation c) {
            if (!isFinishing()) {
                // A conversation that no longer belongs to the shown mailbox is unobserved and
                // dropped from the list instead of being updated.
                if (getMailbox().contains(c)) {
                    getMessageAdapter().updateItem(c);
                } else {
                    c.removeObserver(conversationObserver);
                    getMessageAdapter().removeItem(c);
                }
            }
        }

    };

    @Override
    public BaseEmailAdapter getEmailAdapter() {
        return getMessageAdapter();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Moves from a single account that has become unavailable to the unified inbox. This
        // happens only when the shown account is not already the unified one and more than one
        // account exists.
        if (getAccount() != UnitedAccount.getInstance() && UnitedAccount.getInstance().getAccountCount() > 1 &&
            AccountUtil.isUnavailable((Account) getAccount())) {
            switchAccountMailbox(UnitedAccount.getInstance(), UnitedAccount.getInstance().getUnifiedInbox());
            if(isInActionMode()) {
                onDataChanged();
            }
        }
    }

    /**
     * Needs messageAdapter to exist, because getAccount and getMailbox are dereferenced. It
     * registers the sync observers that onStop removes and re-selects the current account and
     * mailbox in the drawer menu.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AccountSettingsUtils.refresh();
        drawer.syncState();
        registerSyncObservers();
        updateActionBarTitle();
        accountMenuAdapter.setSelection(
                getAccount().getId(),
                getMailbox().getId()
        );
    }

    @Override
    protected void onStop() {
        unregisterSyncObservers();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        releaseObservers();
        super.onDestroy();
    }

    /**
     * Adds the list fragment and shows the start-up dialogs; ContactUtils later runs a callback
     * that reloads the current mailbox into a fresh adapter. Pending password, OAuth and
     * conversation requests from handleIntent are handled last, and the pending conversation id is
     * reset so it opens only once.
     */
    @Override
    protected void setupFragments() {
        listFragment = new HomeListFragment();
        addFragment(R.id.container, listFragment, "HOME_LIST_FRAGMENT", true);
        currentFragment = listFragment;
        showAutoStartDialog();
        promptUninstallOldVersion();
        ContactUtils.loadContacts(this, new Runnable() {
            @Override
            public void run() {
                loadMailbox(getAccount(), getMailbox());
            }
        });

        if (shouldShowEditPwdDialog) {
            checkEditPwdDialog();
        }

        if (shouldShowOAuthRequired) {
            checkOAuthRequired();
        }

        if (pendingMailboxId != -1) {
            openItem(pendingMailboxId);
            pendingMailboxId = -1L;
        }
    }

    /**
     * The base class gets the first chance to handle back. Otherwise the visible fragment handles
     * it, with the attachment list taking priority over the message list.
     */
    @Override
    public boolean handleBackPressed() {
        boolean handled = super.handleBackPressed();
        if (!handled) {
            if (attachmentListFragment != null && attachmentListFragment.isVisible()) {
                handled = attachmentListFragment.onBackPressed();
            } else if (listFragment.isVisible()) {
                handled = listFragment.onBackPressed();
            }
        }

        return handled;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // -1 marks an id that was never saved.
        long accountId = savedInstanceState.getLong("EXTRA_ACCOUNT_ID", -1);
        long mailboxId = savedInstanceState.getLong("EXTRA_MAILBOX_ID", -1);
        // id of the unified account
        if (accountId == 1152921504606846976L) {
            account = UnitedAccount.getInstance();
            mailbox = UnitedAccount.getInstance().getUnifiedInbox();
        } else if (accountId != -1) {
            // If getAccount throws, account keeps its previous value; if getMailbox throws,
            // account is already set but mailbox keeps its previous value. The exception is
            // swallowed in both cases.
            try {
                Account restoredAccount = UnitedAccount.getInstance().getAccount(accountId);
                account = restoredAccount;
                mailbox = restoredAccount.getMailbox(mailboxId);
            } catch (EntityNotFoundException e) {
            }
        }
        // When either field is still null, a fallback is chosen. For example, if the account is
        // found but its mailbox is null, resolveAccountAndMailbox keeps the account and takes its
        // default mailbox.
        if (account == null || mailbox == null) {
            resolveAccountAndMailbox();
        }
        // A missing category defaults to ALL_LIST.
        listCategory = ListCategory.fromValue(savedInstanceState.getInt("EXTRA_LIST_CATEGORY",
            ListCategory.ALL_LIST.getValue()));
        holdList = savedInstanceState.getLongArray("EXTRA_HOLD_LIST");
        // Defaults to the message list when the flag was never saved.
        isCurrentFragmentList = savedInstanceState.getBoolean("EXTRA_IS_CURRENT_FRAGMENT_LIST", true);
    }

    /**
     * Builds the category spinner, the first message adapter and the drawer menu. It reads the
     * account and mailbox fields directly, so handleIntent or restoreState must have left both
     * non-null.
     */
    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        actionbarSpinnerAdapter = new ActionbarSpinnerAdapter(this);
        navigationListener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int position, long itemId) {
                ActionbarSpinnerAdapter.CategoryMenuItem item =
                    (ActionbarSpinnerAdapter.CategoryMenuItem) actionbarSpinnerAdapter.getItem(position);
                // Reselecting the current category does nothing, but the listener still returns
                // true.
                if (item.category != listCategory) {
                    switchCategory(item.category);
                    refreshActionBarIcon();
                }
                return true;
            }
        };

        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getActionBar().setListNavigationCallbacks(actionbarSpinnerAdapter, navigationListener);
        // The spinner starts on the category chosen by the intent or the saved state.
        getActionBar().setSelectedNavigationItem(listCategory.getValue());

        attachmentFlowAdapter = new AttachmentFlowAdapter(this);

        // loadMailbox must come before registerRefreshObservers, because those observers attach to
        // getMailbox, which is null until the adapter exists.
        registerAccountObservers();
        loadMailbox(account, mailbox);
        registerRefreshObservers();

        accountMenuAdapter = new AccountMenuAdapter(this, account.getId(), mailbox.getId(), this);
        accountMenuAdapter.refresh();
        drawer.setMenuAdapter(accountMenuAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isFinishing()) {
            return false;
        }
        boolean handled = super.onCreateOptionsMenu(menu);
        if (getActionBar() != null) {
            refreshActionBarIcon();
        }
        return handled;
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // An absent extra gives -1 for the ids and 0 for the mailbox type.
        long accountId = intent.getLongExtra("ARGUMENT_ACCOUNTID", -1);
        int mailboxType = intent.getIntExtra("ARGUMENT_MAILBOXTYPE", 0);
        long messageId = intent.getLongExtra("MESSAGE_ID", -1);

        shouldShowEditPwdDialog = intent.getBooleanExtra("SHOULD_SHOW_EDITPWD_DIALOG", false);
        shouldShowOAuthRequired = intent.getBooleanExtra("EXTRA_SHOULD_SHOW_OAUTH_REQUIRED", false);
        // Reset before parsing, so an intent without a usable MESSAGE_ID leaves no conversation
        // pending.
        pendingMailboxId = -1L;
        // The message's conversation is queued for opening. The message's own account is shown
        // when it is the favorite account or the only account; for example, with two accounts and
        // a non-favorite one, the unified inbox is shown. A failed lookup leaves pendingMailboxId
        // at -1 and the fields unchanged.
        if (messageId != -1) {
            try {
                Message message = UnitedAccount.getInstance().getMessage(messageId);
                long conversationId = Conversation.getConversationKey(message);
                Conversation conversation = UnitedAccount.getInstance().getConversation(conversationId);
                pendingMailboxId = conversation.getId();
                if (Preferences.getInstance(this).isFavoriteAccount(message.getAccount().getId()) ||
                    UnitedAccount.getInstance().getAccounts().size() == 1) {
                    account = message.getAccount();
                    mailbox = account.getDefaultMailbox();
                } else {
                    account = UnitedAccount.getInstance();
                    mailbox = UnitedAccount.getInstance().getUnifiedInbox();
                }
            } catch (EntityNotFoundException e) {
            }
        } else if (accountId != -1) {
            // id of the unified account
            if (accountId == 1152921504606846976L) {
                account = UnitedAccount.getInstance();
                mailbox = UnitedAccount.getInstance().getUnifiedInbox();
            } else {
                try {
                    Account intentAccount = UnitedAccount.getInstance().getAccount(accountId);
                    account = intentAccount;
                    // The mailbox is looked up by the intent's type; a null result falls through
                    // to resolveAccountAndMailbox.
                    mailbox = intentAccount.getMailboxByType(mailboxType);
                } catch (EntityNotFoundException e) {
                }
            }
        }
        if (account == null || mailbox == null) {
            resolveAccountAndMailbox();
        }
        listCategory = ListCategory.fromValue(intent.getIntExtra("ARGUMENT_LISTCATEGORY",
            ListCategory.ALL_LIST.getValue()));
    }

    /**
     * With account set, its default mailbox is used, or the unified inbox if it has none. Without
     * an account, the account count decides: more than one gives the unified inbox; exactly one
     * gives that account's default mailbox, with the same fallback; zero starts initial setup and
     * finishes the activity, leaving both fields null.
     */
    private void resolveAccountAndMailbox() {
        if (account != null) {
            mailbox = account.getDefaultMailbox();
            if (mailbox == null) {
                account = UnitedAccount.getInstance();
                mailbox = UnitedAccount.getInstance().getUnifiedInbox();
            }
        } else {
            int count = UnitedAccount.getInstance().getAccountCount();
            if (count > 1) {
                account = UnitedAccount.getInstance();
                mailbox = UnitedAccount.getInstance().getUnifiedInbox();
            } else if (count == 1) {
                account = UnitedAccount.getInstance().getFirstAccount();
                mailbox = account.getDefaultMailbox();
                if (mailbox == null) {
                    account = UnitedAccount.getInstance();
                    mailbox = UnitedAccount.getInstance().getUnifiedInbox();
                }
            } else if (count == 0) {
                SetupActivity.startInitialSetup(this);
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents carrying ARGUMENT_LAUNCH_FROM_WELCOME are ignored here.
        if (!intent.getBooleanExtra("ARGUMENT_LAUNCH_FROM_WELCOME", false)) {
            resetState();
            // The shown account, mailbox and category are captured before handleIntent overwrites
            // the fields, so the old and new choices can be compared.
            IAccount acc = getAccount();
            IMailbox mailbox = getMailbox();
            ListCategory category = listCategory;
            handleIntent(intent);
            boolean needOpenConversation = (pendingMailboxId != -1);
            // With the same account and mailbox, only the category may change. Otherwise a full
            // switch runs, and switchAccountMailbox resets the category to ALL_LIST, replacing the
            // intent's category.
            if (account.equals(acc) && this.mailbox.equals(mailbox)) {
                if (listCategory != category) {
                    switchCategory(listCategory);
                    refreshActionBarIcon();
                    updateActionBarTitle();
                }
            } else {
                switchAccountMailbox(account, this.mailbox);
            }
            // Action mode is refreshed only when no conversation is about to open.
            if(isInActionMode() && pendingMailboxId == -1) {
                onDataChanged();
            }

            if (needOpenConversation) {
                openItem(pendingMailboxId);
                pendingMailboxId = -1L;
            }

            if (shouldShowEditPwdDialog) {
                checkEditPwdDialog();
            }

            if (shouldShowOAuthRequired) {
                checkOAuthRequired();
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Keeps the fields pointing at the attached instances, which the framework re-attaches
        // when the activity is recreated.
        if (fragment instanceof HomeListFragment) {
            listFragment = (HomeListFragment) fragment;
        } else if (fragment instanceof AttachmentListFragment) {
            attachmentListFragment = (AttachmentListFragment) fragment;
        }
        super.onAttachFragment(fragment);
    }

    @Override
    protected boolean prepareMenu(Menu menu) {
        return false;
    }

    @Override
    protected boolean showOverflowMenu() {
        // When the base class reports false, the menu is cleared and its clicks go to
        // HomeActivity$CustomCallback; the method returns true in either case.
        if (!super.showOverflowMenu()) {
            overflowMenu.clear();
            overflowMenu.setOnOverflowItemClickListener(new HomeActivity$CustomCallback(this));
        }
        return true;
    }

    /**
     * Replaces messageAdapter first, so getAccount and getMailbox return the new values from then
     * on; every getMailbox call below refers to the mailbox just passed in.
     */
    private void loadMailbox(IAccount acc, IMailbox mailbox) {
        if (messageAdapter != null) {
            messageAdapter.destroy(true);
        }
        messageAdapter = new MessageAdapter(this, acc, mailbox);
        messageAdapter.setLoadCallback(new BaseEmailAdapter.LoadCallback() {
            @Override
            public void onLoaded() {
                // After a load, the list jumps to the top only when the fragment asks for it and
                // there is at least one row.
                if (listFragment != null && listFragment.shouldScrollToTop() &&
                    messageAdapter.getCount() > 0) {
                    listFragment.scrollToTop();
                }
            }
        });
        // Observers are attached to the new mailbox; callers must already have removed those of
        // the old one, as switchAccountMailbox does.
        registerEntityObservers();

        // Both animation flags are consumed here, so only the next load animates.
        boolean animateUpdate = animateNextUpdate || animateNextReload;
        animateNextUpdate = false;
        animateNextReload = false;
        // Conversation mailboxes feed conversations. Other mailboxes feed a copy of the message
        // list, and for type 4 each message is held.
        if (MailboxUtil.isConversationMailbox(getMailbox())) {
            messageAdapter.setConversations(getMailbox().getConversations(), animateUpdate);
        } else {
            List<Message> messages = new ArrayList<>(getMailbox().getMessages());
            messageAdapter.setMessages(messages, animateUpdate);
            if (getMailbox().getType() == 4) {
                for (Message m : messages) {
                    holdMessage(m);
                }
            }
        }
        if (holdList != null) {
            messageAdapter.setHoldList(holdList);
            holdList = null;
        }
        // A list fragment whose view is not yet created is not given the adapter here. When the
        // attachment list is shown, only the attachment adapter's account is updated.
        if (isCurrentFragmentList) {
            if (listFragment != null && listFragment.isViewCreated()) {
                listFragment.setEmailAdapter(messageAdapter);
            }
        } else {
            attachmentFlowAdapter.setAccount(getAccount());
        }
        updateActionBarTitle();
    }

    /**
     * Changes only the ALL_LIST label. For a type 0 mailbox it is the unified inbox label under
     * the unified account and the account name otherwise; for any other type it is the mailbox
     * name.
     */
    final void updateActionBarTitle() {
        if (listCategory == ListCategory.ALL_LIST) {
            String allString;
            if (getMailbox().getType() == 0) {
                if (getAccount() == UnitedAccount.getInstance() ) {
                    allString = getResources().getString(R.string.account_activity_unified_inbox_label);
                } else {
                    allString = getAccount().getDisplayName();
                }
            } else {
                allString = getMailbox().getDisplayName();
            }
            // The navigation callbacks are set again only when the label actually changed, for
            // example when switching between two mailboxes of one account.
            if (!allString.equals(actionbarSpinnerAdapter.getAllLabel())) {
                actionbarSpinnerAdapter.setAllLabel(allString);
                getActionBar().setListNavigationCallbacks(actionbarSpinnerAdapter, navigationListener);
            }
        }
    }

    final void refreshActionBarIcon() {
        setActionBarIcon(getMailbox().getUnreadCount());
    }

    private void setActionBarIcon(int unreadCount) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The unread badge appears only for a non-zero count, outside the star list and
            // outside action mode; otherwise the fixed icon resource is set.
            if (unreadCount != 0 && listCategory != ListCategory.STAR_LIST && !isInActionMode()) {
                actionBar.setIcon(UiUtilities.createUnreadIcon((Context) this, unreadCount));
            } else {
                actionBar.setIcon(2130837694);
            }
        }
    }

    /**
     * Shows the list fragment and hides the attachment list, unless the list is already the
     * current fragment.
     */
    private void showAllListFragment() {
        isCurrentFragmentList = true;
        if (currentFragment != listFragment) {
            showFragment(listFragment);
            if (attachmentListFragment != null) {
                hideFragment(attachmentListFragment);
            }
        }
        currentFragment = listFragment;
    }

    /**
     * Creates and adds the attachment fragment on first use, then swaps visibility. The attachment
     * adapter is always given the current account first.
     */
    private void showAttachmentFragment() {
        isCurrentFragmentList = false;
        attachmentFlowAdapter.setAccount(getAccount());
        if (attachmentListFragment == null) {
            attachmentListFragment = new AttachmentListFragment();
        }
        if (!attachmentListFragment.isAdded()) {
            addFragment(R.id.container, attachmentListFragment, "ATTACHMENT_LIST_FRAGMENT", false);
        }
        if (currentFragment != attachmentListFragment) {
            showFragment(attachmentListFragment);
            if (listFragment != null) {
                hideFragment(listFragment);
            }
        }
        currentFragment = attachmentListFragment;
    }

    /**
     * Every category except ATTACHMENT_LIST uses the message list, after resetting list mode. The
     * adapter is notified in both cases.
     */
    private void switchCategory(ListCategory category) {
        listCategory = category;
        if (listCategory != ListCategory.ATTACHMENT_LIST) {
            resetListMode();
            showAllListFragment();
        } else {
            showAttachmentFragment();
        }
        messageAdapter.onCategoryChanged();
        updateActionBarTitle();
    }

    /**
     * Order matters here. The category reset and all unregister calls run while getMailbox still
     * returns the old mailbox; loadMailbox then swaps in the new adapter, and the registrations
     * that follow attach to the new mailbox. Moving a register or unregister call across
     * loadMailbox would leave observers on the wrong mailbox.
     */
    void switchAccountMailbox(IAccount account, IMailbox mailbox) {
        switchCategory(ListCategory.ALL_LIST);
        unregisterEntityObservers();
        releaseHeldMessages();
        unregisterRefreshObservers();
        unregisterSyncObservers();
        loadMailbox(account, mailbox);
        onMailboxSwitched();
        registerSyncObservers();
        registerRefreshObservers();
        showAllListFragment();
        // Stores the chosen account id and mailbox type as the last ones used.
        Preferences.getInstance(this).setLastAccountUsed(getAccount().getId());
        MailboxUtil.setLastMailboxType(this, getMailbox().getType());
        refreshActionBarIcon();
        showOverflowMenu();
        accountMenuAdapter.setSelection(
                getAccount().getId(),
                getMailbox().getId()
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.search:
                startSearch();
                break;
            case R.id.compose:
                startCompose();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void startSearch() {
        // Search is scoped to the current account id.
        SearchActivity.start(this, getAccount().getId());
    }

    private void startCompose() {
        UmengStatistics.onEvent(this, "compose");
        ComposeHelper.compose(this, getAccount().getId());
    }

    final void openAccountSetup() {
        SetupActivity.startAddAccount(this);
    }

    final void openSettings() {
        UmengStatistics.onEvent(this, "setting_from_sliding_menu");
        SettingsActivity.start(this);
    }

    final void openCompose() {
        ComposeHelper.composeNew(this, getAccount().getId());
    }

    final void openSubscribe() {
        SubscribeActivity.start(this);
    }

    @Override
    public void onItemClick(EmailItem item) {
        // In a mailbox of type 3, a click opens the item as a draft by id; in any other mailbox it
        // opens the item.
        if (getMailbox().getType() == 3) {
            ComposeHelper.editDraft(this, item.getId());
        } else {
            openItem(item.getId());
        }
    }

    public MessageAdapter getMessageAdapter() {
        return messageAdapter;
    }

    @Override
    protected ListView getListView() {
        return listFragment.listView;
    }

    @Override
    public IMailbox getMailbox() {
        // Returns null before the first loadMailbox.
        return messageAdapter != null ? messageAdapter.getMailbox() : null;
    }

    @Override
    public IAccount getAccount() {
        return messageAdapter != null ? messageAdapter.getAccount() : null;
    }

    @Override
    public ListCategory getListCategory() {
        return listCategory;
    }

    @Override
    public AttachmentFlowAdapter getAttachmentFlowAdapter() {
        return attachmentFlowAdapter;
    }

    @Override
    public boolean isSelectionMode() {
        // With the attachment list shown, selection mode means the attachment adapter's edit mode;
        // otherwise it means the message adapter's selection mode. A missing adapter counts as
        // false.
        boolean edit;
        if (!isCurrentFragmentList) {
            edit = (attachmentFlowAdapter != null && attachmentFlowAdapter.isEditMode());
        } else {
            edit = getMessageAdapter() != null && getMessageAdapter().isSelectionMode();
        }
        return edit;
    }

    @Override
    public void onShareAttachments(List attachments, List attachmentViews) {
        // Each view is refreshed after sharing so it redraws its state.
        AttachmentUtilities.shareAttachments(attachments);
        for (AttachmentView view : (List<AttachmentView>) attachmentViews) {
            view.refresh();
        }
    }

    @Override
    public void onSaveAttachments(List attachments, List attachmentViews) {
        // Without connectivity, nothing is marked and only a toast appears.
        if (!ConnectivityUtils.isConnected()) {
            ToastManager.showToast(2131230868);
        } else {
            // Each attachment is flagged for saving and its view is redrawn; the toast is skipped
            // for an empty list.
            for (Attachment attachment : (List<Attachment>) attachments) {
                attachment.setSaveRequested(true);
            }
            for (AttachmentView av : (List<AttachmentView>) attachmentViews) {
                av.refresh();
            }
            if (!attachments.isEmpty()) {
                ToastManager.showToast(R.string.saving_attachment_to_device);
            }
        }
    }

    @Override
    public void onDeleteAttachments(List attachments) {
        // Collects the attachment ids in list order and passes them to composeWithAttachments with
        // the current account id.
        int count = attachments.size();
        long[] ids = new long[count];
        for (int i = 0; i < count; ++i) {
            ids[i] = ((Attachment) attachments.get(i)).getId();
        }
        ComposeHelper.composeWithAttachments(this, ids, getAccount().getId());
    }

    @Override
    public void onCancelEdit() {
        // Selecting the ALL_LIST item fires navigationListener, which switches the category if it
        // differs.
        getActionBar().setSelectedNavigationItem(ListCategory.ALL_LIST.getValue());
    }

    @Override
    public void onAccountSelected(IAccount account) {
        // Both selection paths mark the account as favorite and defer the switch to
        // HomeActivity$DrawerMenuListener, which runs once the drawer has closed. An account pick
        // targets that account's default mailbox.
        Preferences.getInstance(this).setFavoriteAccount(account.getId());
        drawer.closeDrawerWithCallback(Gravity.START,
            new HomeActivity$DrawerMenuListener(this, account, account.getDefaultMailbox()));
    }

    @Override
    public void onMailboxSelected(IMailbox mailbox) {
        IAccount account = mailbox.getAccount();
        Preferences.getInstance(this).setFavoriteAccount(account.getId());
        drawer.closeDrawerWithCallback(Gravity.START, new HomeActivity$DrawerMenuListener(this, account, mailbox));
    }

    @Override
    public void updateAccount(Account account, int position) {
        // Moves the account to the given position in the unified account order.
        UnitedAccount.getInstance().setAccountOrder(account, position);
    }

    /**
     * The badge shows the mailbox's unread count minus the unread items in the selection, floored
     * at 0. For example, 5 unread with 2 unread selected shows 3, and 1 unread with 2 counted
     * shows 0. Items whose entity can no longer be found are skipped.
     */
    @Override
    protected void onSelectionChanged(Collection items) {
        int unreadCount = 0;
        for (EmailItem i : (Collection<EmailItem>) items) {
            try {
                if (i.isConversation()) {
                    if (!i.requireConversation().isRead()) {
                        ++unreadCount;
                    }
                } else if (!i.requireMessage().isRead()) {
                    ++unreadCount;
                }
            } catch (EntityNotFoundException e) {
            }
        }
        unreadCount = getMailbox().getUnreadCount() - unreadCount;
        setActionBarIcon(unreadCount >= 0 ? unreadCount : 0);
    }

    @Override
    protected void onUpdateUi() {
        super.onUpdateUi();
        refreshActionBarIcon();
    }

    @Override
    protected void restoreCurrentFragment() {
        // A saved attachment view forces ATTACHMENT_LIST, so the category matches the fragment.
        super.restoreCurrentFragment();
        if (!isCurrentFragmentList) {
            listCategory = ListCategory.ATTACHMENT_LIST;
            showAttachmentFragment();
        } else {
            showAllListFragment();
        }
    }

    @Override
    public void onListChanged(List items) {
        super.onListChanged(items);
        // Swipe state is reset whenever the list items change.
        if (listFragment != null) {
            listFragment.resetSwipe();
        }
    }

    @Override
    public void onListContentChanged() {
        super.onListContentChanged();
        refreshActionBarIcon();
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        // The badge refresh is posted, so it runs after the current call has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshActionBarIcon();
            }
        });
    }

    /**
     * Saves the ids, category, fragment flag and held ids that restoreState reads back. getAccount
     * and getMailbox are dereferenced, so messageAdapter must exist.
     */
    @Override
    protected void saveState(Bundle outState) {
        super.saveState(outState);
        outState.putLong("EXTRA_ACCOUNT_ID", getAccount().getId());
        outState.putLong("EXTRA_MAILBOX_ID", getMailbox().getId());
        outState.putInt("EXTRA_LIST_CATEGORY", listCategory.getValue());
        outState.putBoolean("EXTRA_IS_CURRENT_FRAGMENT_LIST", isCurrentFragmentList);
        outState.putLongArray("EXTRA_HOLD_LIST", messageAdapter.getHoldList());
    }

    /**
     * Undoes the per-message hold of a type 4 mailbox and then calls onHeldMessagesReleased; other
     * mailbox types are left alone.
     */
    private void releaseHeldMessages() {
        if (getMailbox().getType() == 4) {
            for (Message m : (List<Message>) getMailbox().getMessages()) {
                unholdMessage(m);
            }
            onHeldMessagesReleased();
        }
    }

    /**
     * Creates new pull-to-refresh and load-more observers for the current mailbox and attaches
     * them through WeakObserverUtil.
     */
    private void registerRefreshObservers() {
        pullToRefreshObserver = new HomeActivity$PullToRefreshObserver(this, getMailbox());
        loadMoreObserver = new HomeActivity$LoadMoreObserver(this, getMailbox());
        WeakObserverUtil.addRefreshObserver(getMailbox(), pullToRefreshObserver);
        WeakObserverUtil.addLoadMoreObserver(getMailbox(), loadMoreObserver);
    }

    /**
     * Removes the observers by instance from the mailbox still shown; does nothing before the
     * first adapter exists.
     */
    private void unregisterRefreshObservers() {
        IMailbox mailbox = getMailbox();
        if(mailbox != null) {
            mailbox.removeRefreshObserver(pullToRefreshObserver);
            mailbox.removeLoadMoreObserver(loadMoreObserver);
        }
    }

    /**
     * Mailbox-specific observers are registered only when the mailbox has changed since the last
     * call: type 0 gets the new-message observer, type 4 gets the outbox observer, and other types
     * get neither. The three service-wide observers are registered on every call.
     */
    private synchronized void registerSyncObservers() {
        if (observedMailbox != getMailbox()) {
            observedMailbox = getMailbox();
            if (getMailbox().getType() == 0) {
                EldarenService.getInstance().registerNewMessageObserver(getAccount(), messageNotificationObserver);
            } else if (getMailbox().getType() == 4) {
                EldarenService.getInstance().registerOutboxObserver(getAccount(), messageNotificationObserver);
            }
        }
        EldarenService.getInstance().registerWrongPasswordObserver(accountNotificationObserver);
        EldarenService.getInstance().registerServerDisabledObserver(serverDisabledNotificationObserver);
        EldarenService.getInstance().registerOAuthRequiredObserver(accountChangedObserver);
    }

    /**
     * Uses observedMailbox for the type test but getAccount for the account, so it must run before
     * the adapter changes, as it does in switchAccountMailbox. Clearing observedMailbox lets the
     * next register call add the mailbox observer again.
     */
    private void unregisterSyncObservers() {
        if (observedMailbox != null) {
            if (observedMailbox.getType() == 0) {
                EldarenService.getInstance().unregisterNewMessageObserver(getAccount(), messageNotificationObserver);
            } else if (observedMailbox.getType() == 4) {
                EldarenService.getInstance().unregisterOutboxObserver(getAccount(), messageNotificationObserver);
            }
            observedMailbox = null;
        }
        EldarenService.getInstance().unregisterWrongPasswordObserver(accountNotificationObserver);
        EldarenService.getInstance().unregisterServerDisabledObserver(serverDisabledNotificationObserver);
        EldarenService.getInstance().unregisterOAuthRequiredObserver(accountChangedObserver);
    }

    /**
     * Called from onDestroy and when the last account is deleted; the sync observers are left to
     * onStop.
     */
    protected void releaseObservers() {
        unregisterAccountObservers();
        unregisterRefreshObservers();
        unregisterEntityObservers();
    }

    /**
     * Observes account additions, plus each existing account, its mailbox additions and each of
     * its mailboxes; unregisterAccountObservers walks the same accounts and mailboxes.
     */
    private void registerAccountObservers() {
        WeakObserverUtil.addAccountAddObserver(accountAddObserver);
        for (Account a : (Collection<Account>) UnitedAccount.getInstance().getAccounts()) {
            WeakObserverUtil.addObserver(a, accountObserver);
            WeakObserverUtil.addMailboxAddObserver(a, mailboxAddObserver);
            for (Mailbox m : (List<Mailbox>) a.getMailboxes()) {
                WeakObserverUtil.addObserver(m, mailboxObserver);
            }
        }
    }

    private void unregisterAccountObservers() {
        UnitedAccount.getInstance().removeAccountAddObserver(accountAddObserver);
        for (Account a : (Collection<Account>) UnitedAccount.getInstance().getAccounts()) {
            a.removeObserver(accountObserver);
            a.removeMailboxAddObserver(mailboxAddObserver);
            for (Mailbox m : (List<Mailbox>) a.getMailboxes()) {
                m.removeObserver(mailboxObserver);
            }
        }
    }

    /**
     * Watches every account so the drawer menu and title follow account updates and deletions.
     */
    EntityObserver accountObserver = new EntityObserver() {
        @Override
        public void onEntityUpdated(EntityBase entity) {
            Account a = (Account) entity;
            handleAccountUpdated(a);
        }

        @Override
        public void onEntityDeleted(EntityBase entity) {
            Account a = (Account) entity;
            handleAccountDeleted(a);
        }

        public void handleAccountDeleted(final Account a) {
            if (!isFinishing()) {
                // The deleted account and its mailboxes are unobserved at once; the UI work then
                // runs on the UI thread.
                a.removeObserver(accountObserver);
                for (Mailbox m : (List<Mailbox>) a.getMailboxes()) {
                    m.removeObserver(mailboxObserver);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshActionBarIcon();
                        // The remaining account count decides what happens. With 0, observers are
                        // released and the activity finishes. With 1, the screen stays as it is
                        // only when another real account is shown; otherwise the first account's
                        // inbox opens. With more, deleting the shown account moves to the unified
                        // inbox.
                        int count = UnitedAccount.getInstance().getAccountCount();
                        if (count == 0) {
                            releaseObservers();
                            finish();
                        } else if (count == 1) {
                            // For example, with two accounts and the unified inbox shown, deleting
                            // one makes getAccount the unified account, so the remaining account's
                            // inbox is opened.
                            if (a != getAccount() && getAccount() != UnitedAccount.getInstance()) {
                                accountMenuAdapter.refresh();
                                updateActionBarTitle();
                            } else {
                                Account d = UnitedAccount.getInstance().getFirstAccount();
                                switchAccountMailbox(d, d.getInbox());
                            }
                        } else {
                            if (a == getAccount()) {
                                switchAccountMailbox(UnitedAccount.getInstance(),
                                    UnitedAccount.getInstance().getUnifiedInbox());
                            } else {
                                accountMenuAdapter.refresh();
                                updateActionBarTitle();
                            }
                        }
                    }
                });
            }
        }

        public void handleAccountUpdated(final Account a) {
            if (!isFinishing()) {
                // The drawer menu and title are redrawn on the UI thread after any account update.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        accountMenuAdapter.refresh();
                        updateActionBarTitle();
                    }
                });
            }
        }
    };

    /**
     * Conversation mailboxes are watched for added and changed conversations, other mailboxes for
     * added and changed messages; unregisterEntityObservers uses the same branch.
     */
    private void registerEntityObservers() {
        if (MailboxUtil.isConversationMailbox(getMailbox())) {
            WeakObserverUtil.addConversationAddObserver(getMailbox(), conversationAddObserver);
            for (Conversation c : (List<Conversation>) getMailbox().getConversations()) {
                WeakObserverUtil.addObserver(c, conversationObserver);
            }
        } else {
            WeakObserverUtil.addMessageAddObserver(getMailbox(), messageAddObserver);
            for (Message m : (List<Message>) getMailbox().getMessages()) {
                WeakObserverUtil.addObserver(m, messageObserver);
            }
        }
    }

    /**
     * Checks for a null mailbox because it can run before any adapter exists.
     */
    private void unregisterEntityObservers() {
        IMailbox mailbox = getMailbox();
        if (mailbox != null) {
            if (MailboxUtil.isConversationMailbox(mailbox)) {
                mailbox.removeConversationAddObserver(conversationAddObserver);
                for (Conversation c : (List<Conversation>) mailbox.getConversations()) {
                    c.removeObserver(conversationObserver);
                }
            } else {
                mailbox.removeMessageAddObserver(messageAddObserver);
                for (Message m : (List<Message>) mailbox.getMessages()) {
                    m.removeObserver(messageObserver);
                }
            }
        }
    }

    /**
     * The prompt appears only if it has not been shown, Device reports a matching device without
     * auto start granted, and the prompt is enabled in Preferences. Confirm opens the device
     * intent when something can handle it; reject turns the prompt off; each choice records an
     * event.
     */
    private void showAutoStartDialog() {
        if (!AutoStartConfirmDialog.hasShown() &&
            Device.isMiui() &&
            !Device.isAutoStartGranted() &&
            Preferences.getInstance(this).isAutoStartPromptEnabled()) {
            AutoStartConfirmDialog dialog = AutoStartConfirmDialog.newInstance(this, null,
                new DialogBase.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        Intent intent = Device.getAutoStartIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        if (UiUtilities.isIntentAvailable(intent)) {
                            startActivity(intent);
                        } else {
                            ToastManager.showToast(R.string.device_not_supported);
                        }
                        UmengStatistics.onEvent(HomeActivity.this, "miui_autostart_confirm");
                    }

                    @Override
                    public void onReject() {
                        Preferences.getInstance(HomeActivity.this).setAutoStartPromptEnabled(false);
                        UmengStatistics.onEvent(HomeActivity.this, "miui_autostart_reject");
                    }

                    @Override
                    public void onCancel() {
                        UmengStatistics.onEvent(HomeActivity.this, "miui_autostart_cancel");
                    }
                }, null, getResources().getString(R.string.autostart_dialog_content),
                getResources().getString(R.string.autostart_dialog_content_rescue)
            );
            dialog.showDialog();
        }
    }

    /**
     * Returns when the check is already recorded, and records it at once when the named package is
     * not installed. Otherwise a dialog offers to uninstall that package: confirm records the
     * check and starts the uninstall, while reject and cancel record nothing, so the dialog
     * returns on the next setupFragments.
     */
    private void promptUninstallOldVersion() {
        if (Preferences.getInstance(this).isOldVersionChecked()) {
            return;
        }

        if (!isPackageInstalled("com.eldaren.email")) {
            Preferences.getInstance(this).setOldVersionChecked();
            return;
        }

        InformationDialog dialog = InformationDialog.newInstance(this, null,
            new DialogBase.DialogCallback() {
                @Override
                public void onConfirm() {
                    Preferences.getInstance(HomeActivity.this).setOldVersionChecked();
                    Uri packageUri = Uri.parse("package:com.eldaren.email");
                    Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                    startActivity(uninstallIntent);
                }

                @Override
                public void onReject() {
                }

                @Override
                public void onCancel() {
                }
            }, getString(R.string.old_version_tip_msg), true, true);
        dialog.showDialog();
    }

    /**
     * A NameNotFoundException from PackageManager means the package is not installed.
     */
    public boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Kept so that only one server-disabled dialog shows at a time; each callback clears it.
     */
    InformationDialog serverDisabledDialog;

    /**
     * Every outcome suppresses the dialog for this account for 24 hours, and the reject button
     * also opens the exception's detail URL.
     */
    protected void showServerDisabledDialog(final Account account, final ServerDisabledException e) {
        if (serverDisabledDialog == null || !serverDisabledDialog.isShowing()) {
            final long delay = TimeUnit.HOURS.toMillis(24);
            serverDisabledDialog = InformationDialog.newInstance(this, null,
                new DialogBase.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        suppressDialog(account.getId(), delay);
                        serverDisabledDialog = null;
                    }

                    @Override
                    public void onReject() {
                        UiUtilities.openUrl(HomeActivity.this, e.getDetailUrl());
                        suppressDialog(account.getId(), delay);
                        serverDisabledDialog = null;
                    }

                    @Override
                    public void onCancel() {
                        suppressDialog(account.getId(), delay);
                        serverDisabledDialog = null;
                    }
                }, getString(R.string.server_disabled_dialog_content, e.getServer().toString()),
                getString(R.string.server_disabled_dialog_see_detail),
                getString(R.string.server_disabled_dialog_go_web_page));
            serverDisabledDialog.showDialog();
        }
    }

    /**
     * Stores the current time plus delay; for example, a delay of 86,400,000 ms sets the deadline
     * one day ahead.
     */
    private void suppressDialog(long accountId, long delay) {
        long deadline = System.currentTimeMillis() + delay;
        Preferences.getInstance(this).setServerDisabledDeadline(accountId, deadline);
    }

    /**
     * Shows the dialog only when the current account is an Account instance; otherwise nothing is
     * shown.
     */
    private void checkEditPwdDialog() {
        if (getAccount() instanceof Account) {
            showEditPwdDialog((Account) getAccount(), true);
        }
    }

    private EditPwdDialog editPwdDialog;
    /**
     * Shows one password dialog at a time and clears that account's wrong-password notification
     * once it is shown; wrongPassword picks the title. Each outcome stores the account's auth
     * prompt deadline, the same preference that showOAuthDialog reads.
     */
    protected void showEditPwdDialog(final Account account, final boolean wrongPassword) {
        if (editPwdDialog == null || !editPwdDialog.isShowing()) {
            editPwdDialog = EditPwdDialog.newInstance(this, null, new DialogBase.DialogCallback() {
                @Override
                public void onConfirm() {
                    String newPwd = EditPwdDialog.getPassword();
                    // An empty entry keeps the stored password, but validation still runs when the
                    // device is online.
                    if (!TextUtils.isEmpty(newPwd)) {
                        HostAuth auth = account.getHostAuth().copy();
                        auth.setPassword(newPwd);
                        account.getHostAuth().update(auth);
                    }
                    long deadline;
                    // Online, the deadline is set one minute ahead and validation starts; offline,
                    // it is set to 0 and a toast is shown.
                    if (ConnectivityUtils.isConnected()) {
                        deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
                        validateAccount(account);
                    } else {
                        deadline = 0L;
                        ToastManager.showToast(2131230868);
                    }
                    Preferences.getInstance(HomeActivity.this).setAuthPromptDeadline(account.getId(), deadline);
                }

                // Reject and cancel both push the prompt deadline 24 hours out.
                @Override
                public void onReject() {
                    Preferences.getInstance(HomeActivity.this).setAuthPromptDeadline(account.getId(),
                        System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24));
                }

                @Override
                public void onCancel() {
                    Preferences.getInstance(HomeActivity.this).setAuthPromptDeadline(account.getId(),
                        System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24));
                }
            }, wrongPassword ?
                    getString(R.string.wrong_password_dialog_title, account.getDisplayName())
                    : getString(R.string.edit_password_dialog_title, account.getDisplayName()),
                "", true, true);
            editPwdDialog.showDialog();

            EldarenService.getInstance().cancelWrongPasswordNotification(account.getId());
        }
    }

    private InformationDialog informationHelpDialog;
    /**
     * Like checkEditPwdDialog, this acts only when the current account is an Account instance.
     */
    private void checkOAuthRequired() {
        if (getAccount() instanceof Account) {
            showOAuthDialog((Account) getAccount());
        }
    }
    /**
     * Shows one OAuth dialog at a time, and only when the account's deadline is 0 or already past;
     * for example, after a cancel the same account stays silent for 24 hours. Confirm starts
     * reauthorization and sets a one-minute deadline when online, or sets 0 and shows a toast when
     * offline; reject stores nothing.
     */
    protected void showOAuthDialog(final Account account) {
        if (informationHelpDialog == null || !informationHelpDialog.isShowing()) {
            long deadline = Preferences.getInstance(this).getAuthPromptDeadline(account.getId());
            if (deadline != 0 && deadline > System.currentTimeMillis()) {

            } else {
                informationHelpDialog = InformationHelpDialog.newInstance(this, null, new DialogBase.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        long deadline;
                        if (ConnectivityUtils.isConnected()) {
                            deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
                            SetupActivity.startReauthorize(HomeActivity.this, account.getEmailAddress());
                        } else {
                            deadline = 0L;
                            ToastManager.showToast(2131230868);
                        }
                        Preferences.getInstance(HomeActivity.this).setAuthPromptDeadline(account.getId(), deadline);
                    }

                    @Override
                    public void onReject() {

                    }

                    @Override
                    public void onCancel() {
                        Preferences.getInstance(HomeActivity.this).setAuthPromptDeadline(account.getId(),
                                System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24));
                    }
                }, getString(R.string.oauth_required_dialog_title), true, false);
                informationHelpDialog.showDialog();

                // Once the dialog is shown, the service notification is cleared and the account's
                // OAuth authenticator, if one exists, is prepared with this activity.
                EldarenService.getInstance().cancelOAuthRequiredNotification(account.getId());

                final IOAuthAuthenticator authenticator =
                    OAuthHelper.getAuthenticator(account.getHostAuth().getOAuthType());
                if (authenticator != null) {
                    authenticator.prepare(this);
                }
            }
        }
    }

    /**
     * Validates the account's host settings and shows progress until the result arrives; a result
     * that arrives while the activity is finishing is ignored.
     */
    private void validateAccount(final Account account) {
        account.getHostAuth().validate(new HostAuth.ValidateCallback() {
            @Override
            public void onValidateStart() {

            }

            @Override
            public void onValidateResult(HostAuth.ValidateResult result) {
                if (!HomeActivity.this.isFinishing()) {
                    hideProgress();
                    // Success requests a sync and shows a checkmark toast; a server-disabled
                    // result opens that dialog; a wrong password reopens the password dialog with
                    // wrongPassword false; any other code shows a failure toast.
                    switch (result.code) {
                        case SUCCESS:
                            EldarenService.requestSync(account.getId());
                            ToastManager.showIconToast(R.drawable.toast_checkmark,
                                R.string.password_validation_successfully);
                            break;
                        case SERVER_DISABLED:
                            showServerDisabledDialog(account, result.serverDisabledException);
                            break;
                        case WRONG_PASSWORD:
                            showEditPwdDialog(account, false);
                            break;
                        default:
                            ToastManager.showIconToast(R.drawable.toast_cross, R.string.password_validation_failed);
                            break;
                    }
                }
            }
        }, true);
        showProgress();
    }
}
