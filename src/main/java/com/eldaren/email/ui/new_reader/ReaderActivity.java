/*
 * Hosts the single-message reader. It reads a data store identity, item id and optional mailbox id
 * from the launching intent or saved state, builds the store and a ReaderPresenter, and attaches
 * them to a ReaderFragment tagged "READER". A new intent to the running activity reads these
 * arguments again and updates the same presenter, while saveState writes them back with the
 * presenter's current message id. It also wires swipe-back that defers to the fragment and the end
 * drawer, a move-to-folder drawer menu, and orientation handling that keeps older platform
 * versions in portrait.
 */
package com.eldaren.email.ui.new_reader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;

import cn.eldaren.himail.R;

import com.google.common.base.Function;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.BaseDrawerActivity;
import com.eldaren.email.ui.datastore.DataStore;
import com.eldaren.email.ui.datastore.DataStoreSnapshot;
import com.eldaren.email.ui.datastore.EmlDataStore;
import com.eldaren.email.ui.list.drawer.TransferMenuFragment;
import com.eldaren.email.ui.message.MessageListActions;
import com.eldaren.email.ui.reader.multiple.MultipleReaderFragment;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.MailboxUtils;

import java.util.Collection;

public class ReaderActivity extends BaseDrawerActivity implements ReaderFragment.ReaderHost, MultipleReaderFragment.ItemListener {
    /**
     * Null when the mailbox lookup throws EntityException.
     */
    private Account3 mailbox;
    private DataStore store;
    /**
     * Kept so saveState can write the same identity back; store is rebuilt from it on every
     * readArguments call.
     */
    private DataStoreSnapshot storeIdentity;
    private long itemId;

    private ReaderFragment readerFragment;
    private ReaderPresenter presenter;

    private me.imid.swipebacklayout.lib.SwipeBackHelper swipeBack;

    public static void start(Context context, DataStoreSnapshot identity, Account3 mailbox, long item) {
        final Intent intent = new Intent(context, ReaderActivity.class);
        // With single top, a launch while this activity is on top delivers the extras to
        // onNewIntent instead of creating a second reader.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("DATA_STORE_IDENTITY", identity);
        intent.putExtra("ITEM_ID", item);
        // Without a mailbox the extra is absent, and readArguments sees the default of -1.
        if (null != mailbox) {
            intent.putExtra("CONTEXT_MAILBOX_ID", mailbox.getId2());
        }
        context.startActivity(intent);
    }

    public static Intent createEmlIntent(Context context, Uri uri, Folder folder) {
        // A null folder falls back to the default account. If that is also null, no intent is
        // built and the caller gets null.
        if (folder == null) {
            folder = MailStore.getInstance().getDefaultAccount();
        }
        if (folder == null) {
            Logger2.error(Logger2.LogCategory.READER, "Can not open eml, because there is not account.");
            return null;
        }
        Message2 item = folder.getMessageAt(0x101);
        EmlDataStore.EmlDataStoreHolder holder = new EmlDataStore.EmlDataStoreHolder(uri, item.getId2());
        final Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra("DATA_STORE_IDENTITY", holder);
        intent.putExtra("ITEM_ID", -1L);
        intent.putExtra("CONTEXT_MAILBOX_ID", item.getId2());
        return intent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (!readArguments(intent.getExtras())) {
            finish();
            return;
        }

        // Runs only after readArguments has replaced mailbox, store and itemId, so the existing
        // presenter moves to the new message and no new fragment is created.
        presenter.update(mailbox, store, itemId);
    }

    @Override
    protected void resolveIntent(Intent intent) {
        if (!readArguments(intent.getExtras())) {
            finish();
            return;
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        if (!readArguments(savedInstanceState)) {
            finish();
            return;
        }

        ReaderFragment fragment = (ReaderFragment) getSupportFragmentManager().findFragmentByTag("READER");
        // Without the tagged fragment there is nothing to attach the rebuilt presenter to, so the
        // activity finishes.
        if (null == fragment) {
            finish();
            return;
        }

        readerFragment = fragment;
        presenter = new ReaderPresenter(fragment, mailbox, store, itemId);
        fragment.setPresenter(presenter);
    }

    /**
     * The bundle must be non-null. Returns false only when the store identity is missing; mailbox
     * and item id fall back to defaults.
     */
    private boolean readArguments(Bundle bundle) {
        mailbox = loadMailbox(bundle.getLong("CONTEXT_MAILBOX_ID", -1));

        storeIdentity = bundle.getParcelable("DATA_STORE_IDENTITY");
        if (null == storeIdentity) { return false; }
        store = storeIdentity.createStore();

        // -1 when absent, which is also the value the eml intent sets.
        itemId = bundle.getLong("ITEM_ID", -1);
        return true;
    }

    private Account3 loadMailbox(long id) {
        // -2 selects the store-wide mailbox
        if (id == -2L) {
            return MailStore.getInstance().getState();
        } else {
            // Any other id, including the default -1, goes to getMailboxById, and an
            // EntityException turns into a null mailbox.
            try {
                return MailStore.getInstance().getMailboxById(id);
            } catch (EntityException e) {
                return null;
            }
        }
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_reader);
        setToolbar((Toolbar) ViewUtils.findActivityView(this, R.id.toolbar));

        swipeBack = me.imid.swipebacklayout.lib.SwipeBackHelper.attach(this, new me.imid.swipebacklayout.lib.SwipeBackLayout.Callback() {
            @Override
            public boolean canSwipeBack() {
                // Swipe-back is allowed only while readerFragment is null or cannot navigate, and
                // the end drawer is not open.
                return (null == readerFragment || !readerFragment.canNavigate()) && !drawer.isDrawerOpen(Gravity.END);
            }
        });
    }

    @Override
    protected void initFragment() {
        readerFragment = ReaderFragment.newInstance();
        // Uses the fields set by readArguments, so the arguments must be read before this runs.
        presenter = new ReaderPresenter(readerFragment, mailbox, store, itemId);
        readerFragment.setPresenter(presenter);
        // restoreState looks up this "READER" tag after the activity is recreated.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, readerFragment, "READER").commit();
    }

    @Override
    protected void loadData() {
        super.loadData();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBack.onPostCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // KitKat and later let the user rotate; earlier versions stay in portrait, which
        // onConfigurationChanged also applies again.
        if (AppRuntime.isKitKatOrLater()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {
        if (null != mailbox) {
            savedInstanceState.putLong("CONTEXT_MAILBOX_ID", mailbox.getId2());
        }

        savedInstanceState.putParcelable("DATA_STORE_IDENTITY", storeIdentity);

        MessageDetails message = presenter.getMessage();
        // Saves the presenter's current message id rather than itemId, or -1 when the presenter
        // has no message.
        savedInstanceState.putLong("ITEM_ID", message == null ? -1 : message.getId2());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (AppRuntime.isKitKatOrLater()) {
            // Rotation is tracked only where rotating is allowed; older versions are forced back
            // to portrait.
            AnalyticsTracker.trackEvent(this, "reader_rotation", Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation ? "reader_rotate_landscape" : "reader_rotate_portrait");
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Chrome is shown in portrait and hidden in every other orientation value.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ViewUtils.setChromeVisible(this, true);
        } else {
            ViewUtils.setChromeVisible(this, false);
        }
    }

    @Override
    public void showMoveDialog(Folder source, Account3 mailbox, final Function<Message2, Void> callback) {
        // The callback receives the chosen target, then the end drawer closes; with a null
        // callback the drawer still closes.
        drawer.showTransferMenu(source, mailbox, new TransferMenuFragment.TransferTargetListener() {
            @Override
            public void onMailboxSelected(Message2 target) {
                AnalyticsTracker.trackEvent(ReaderActivity.this, "move_to_folder", MailboxUtils.getFolderTypeKey(target));
                if (null != callback) {
                    callback.apply(target);
                }
                drawer.closeDrawer(Gravity.END);
            }
        });
    }

    @Override
    public ReaderContracts.ReaderView createPresenter(ReaderFragment fragment) {
        return presenter;
    }

    @Override
    public void setFlagged(Collection<MessageDetails> items, boolean flag) {

    }

    @Override
    public void applyBulkAction(Collection<MessageDetails> items, int operation) {

    }

    @Override
    public void moveToFolder(Collection<MessageDetails> items, Folder target, Account3 account, MessageListActions.CompletionCallback callback) {

    }

    @Override
    public Collection<MessageDetails> filterSelection(Collection<MessageDetails> items) {
        return null;
    }

    @Override
    public Collection<MessageDetails> filterDeletable(Collection<MessageDetails> items, boolean readStatus, long date) {
        return null;
    }

    @Override
    public void onItemSelected(MessageDetails item) {
            // The item argument is not used; the presenter deletes its own current message.
            presenter.delete();
    }
}
