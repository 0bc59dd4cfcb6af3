/*
 * Abstract base activity for the mail screens. It owns the end-side EmailDrawer used as a move
 * menu, the reader fragment, an audio player, a delete hint and an optional filter broadcast
 * receiver, and it implements the list, reader and item-operation delegates. Item operations
 * arrive here and are routed to the adapter, the drawer, or dialogs whose callbacks are the
 * EmailActivity$N classes. loadData creates drawer and moveMenuAdapter, so it must run before any
 * drawer method. The readerOpen, drawerOpen and drawerDragging flags are shared with those
 * callbacks and decide when gestures and drawers are blocked.
 */
package com.eldaren.email.ui.context;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.eldaren.email.R;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.HandlerStatus;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IConversation;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.model.JobHandler;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.media.JadeAudioPlayer;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.cache.ImageFetcher;
import com.eldaren.email.ui.cache.ThumbImageFetcher;
import com.eldaren.email.ui.dialog.InformationCheckBoxDialog;
import com.eldaren.email.ui.dialog.InformationCheckBoxDialog;
import com.eldaren.email.ui.list.DeleteRestoreHint;
import com.eldaren.email.ui.list.adapter.IDisplayCollection;
import com.eldaren.email.ui.list.drawer.EmailDrawer;
import com.eldaren.email.ui.list.drawer.EmailDrawer$EmailDrawerCallback;
import com.eldaren.email.ui.list.drawer.MoveMenuAdapter;
import com.eldaren.email.ui.reader.ReaderFragment;
import com.eldaren.email.ui.reader.ReaderFragment$IReaderDelegate;
import com.eldaren.email.ui.reader.multiple.ConversationMultiViewFragment$IConversationFragmentDelegate;
import com.eldaren.email.ui.writer.ComposeHelper;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.CustomOverflowMenu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public abstract class EmailActivity extends EffectActivity implements IActivityContext.EmailActivityContext,
        IActivityContext.AudioPlayerContext, IEmailItemListDelegate, ReaderFragment$IReaderDelegate,
        ConversationMultiViewFragment$IConversationFragmentDelegate {
    /**
     * Set by loadAccount; an id of -1 or an unknown id leaves it unchanged.
     */
    public IBaseAccount account = null;

    /**
     * Set by onFragmentAttached when a ReaderFragment attaches; until then it is null, which
     * isReaderActive checks.
     */
    public ReaderFragment readerFragment;

    /**
     * Restored from saved state by restoreData.
     */
    protected boolean readerRunning = false;
    protected boolean editMode = false;
    /**
     * Set by openReader when it adds a new reader; while true, openReader returns early and
     * isDrawerBusy reports busy.
     */
    protected boolean readerOpen;
    /**
     * Saved from the drawer indicator in onReaderOpened and reapplied by EmailActivity$2 after the
     * reader closes.
     */
    boolean drawerOpen = true;
    /**
     * True from the moment the drawer starts opening until EmailActivity$1 sees it fully open.
     */
    boolean drawerDragging = false;
    /**
     * The single pending delete hint. deleteItems dismisses any showing hint before replacing it,
     * and EmailActivity$5 clears it on dismissal.
     */
    DeleteRestoreHint deleteRestoreHint = null;
    public EmailDrawer drawer;
    protected MoveMenuAdapter moveMenuAdapter;
    private JadeAudioPlayer audioPlayer;
    private EmailActivity$FilterBroadcastReceiver filterReceiver;

    /**
     * Called from onStop; it dismisses a showing delete hint and stops audio so neither outlives
     * the visible screen.
     */
    protected void initFragment() {
        if(deleteRestoreHint != null && deleteRestoreHint.isShowing()){
            deleteRestoreHint.dismiss();
        }
        if(audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    /**
     * UnitedAccount.SEQUENCE_BASE selects the combined account itself. Any other id except -1 is
     * looked up inside it. -1 does nothing and logs no event.
     */
    protected void loadAccount(long accountId){
        if (accountId == UnitedAccount.SEQUENCE_BASE) {
            UmengStatistics.trackEvent(this, "search_account_type", "united_account");
            account = UnitedAccount.getInstance();
        } else if (accountId != -1) {
            try {
                UmengStatistics.trackEvent(this, "search_account_type", "single_account");
                account = UnitedAccount.getInstance().getAccountById(accountId);
            } catch (EntityNotFoundException e) {
                // An unknown id finishes the activity, and account keeps its previous value.
                finish();
            }
        }
    }

    @Override
    public void onReaderOpened() {
        readerOpen = false;
        // Remembers the indicator state so EmailActivity$2 can restore it when the reader closes.
        drawerOpen = drawer.isDrawerIndicatorEnabled();
        if(audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation is only logged while the reader is active and supportsKitKat is true; in every
        // other case the orientation is forced back to portrait.
        if (UIEnvironmentUtils.supportsKitKat() && isReaderActive()) {
            UmengStatistics.trackEvent(
                    this,
                    "reader_rotation",
                    newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "reader_rotate_landscape": "reader_rotate_portrait");
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The status bar style and the root foreground follow the current portrait or non-portrait
        // state; outside portrait the foreground is cleared.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        UiUtilities.applyStatusBarStyle(this, isPortrait);
        FrameLayout root = (FrameLayout) UiUtilities.findView(this, R.id.root);
        if(isPortrait) {
            root.setForeground(ContextCompat.getDrawable(this, 2130837608));
        } else {
            root.setForeground(null);
        }
    }

    @Override
    public void onReaderClosed() {
        readerOpen = false;
        // The position is captured now and applied later by EmailActivity$2 on the UI thread.
        int pos = readerFragment.getCurrentPosition();
        runOnUiThread(new EmailActivity$2(this, pos));
    }

    public void initToolbarArea() {
        // Skipped once either the fragment or the activity has saved state, because committing a
        // fragment transaction after state saving throws.
        if (!readerFragment.isStateSaved() && !stateSaved) {
            getSupportFragmentManager().beginTransaction().detach(readerFragment).commit();
            readerFragment.popBackStack(getSupportFragmentManager());
        }
    }

    @Override
    public void setCurrentMessage(IMessage message) {
        getAdapter().setCurrentMessage(message);
    }

    protected void onItemsChanged(Collection<IEntityBase> entities) {

    }

    protected void prepareData() {

    }

    @Override
    public void onEntityUpdated(IEntityBase entity) {
        // An updated entity goes through deleteItems as a one-item list, with restore set and its
        // own id as the conversation id.
        deleteItems(Collections.singletonList(entity), true, entity.getEntityId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each instance starts locked to portrait; onConfigurationChanged reapplies portrait
        // unless the reader is active with supportsKitKat true.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // updateDrawerState, moveItems, openReader and isDrawerBusy all dereference drawer, so
        // they depend on this having run.
        moveMenuAdapter = new MoveMenuAdapter(this);
        drawer = new EmailDrawer(this);
        drawer.setMoveAdapter(moveMenuAdapter);
        drawer.setCallback(drawerCallback);
    }

    @Override
    protected void saveData(Bundle outState) {
        // restoreData reads this flag back under the same key.
        outState.putBoolean("EXTRA_IS_READER_RUNNING", isReaderActive());
        if(getAdapter() != null) {
            outState.putBoolean("EXTRA_IS_EDIT_MODE", getAdapter().canLoadMore());
        }
    }

    @Override
    protected void restoreData(Bundle savedInstanceState) {
        readerRunning = savedInstanceState.getBoolean("EXTRA_IS_READER_RUNNING");
        editMode = savedInstanceState.getBoolean("EXTRA_IS_EDIT_MODE");
    }

    @Override
    public JadeAudioPlayer getAudioPlayer() {
        // Created lazily on first request; initFragment and onReaderOpened stop it only if it
        // already exists.
        if(audioPlayer == null) {
            audioPlayer = new JadeAudioPlayer(this);
        }
        return audioPlayer;
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {
        // Only ReaderFragment instances are tracked, and a later attach replaces the reference.
        if(fragment instanceof ReaderFragment) {
            readerFragment = (ReaderFragment) fragment;
        }

        super.onFragmentAttached(fragment);
    }

    @Override
    protected boolean isBackPressBlocked() {
        // && binds tighter than ||, so back is blocked when the base class blocks it, or when the
        // reader is active and consumes the press itself.
        return super.isBackPressBlocked() || isReaderActive() && readerFragment.handleBackPressed();
    }

    @Override
    protected void onRestoreState() {
        super.onRestoreState();
        updateDrawerState();
    }

    @Override
    protected void onStop() {
        initFragment();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateDrawerState();
        if(getAdapter() != null) {
            // Reapplied on every resume, so a preference change made while away shows on return.
            getAdapter().setShowToCc(Preferences.getInstance().isShowToCcIconEnabled());
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the filter receiver before the base class tears down.
        destroyDialogs();
        super.onDestroy();
    }

    public void showCollectionInReader(IDisplayCollection<IEntityBase> items) {
        // Does nothing once the activity is destroyed or finishing.
        if(destroyed || isFinishing()) {
            return ;
        }
        if(isReaderActive()) {
            // The reader receives the items together with the adapter's current message.
            IMessage current = getAdapter().getCurrentMessage();
            readerFragment.onEntityRemoved(items, current);
        }
    }

    @Override
    protected boolean onInitCompleted() {
        // When the base class reports completion already handled, true is returned and no overflow
        // menu is created.
        if(super.onInitCompleted()) {
            return true;
        }
        // Created once and reused; getOverflowMenu returns null until this runs.
        if (overflowMenu == null) {
            overflowMenu = new CustomOverflowMenu(this);
        }

        return false;
    }

    @Override
    public boolean isDrawerBusy() {
        // Busy while a new reader is opening, while the drawer is being dragged, or while the end
        // drawer is open.
        return readerOpen || drawerDragging || drawer.isDrawerOpen(Gravity.END);
    }

    @Override
    protected boolean dispatchGestureTouch(MotionEvent event) {
        // The reader gets the event first; while the drawer is busy the event is dropped.
        if(isReaderActive() && readerFragment.handleSwipe(event)) {
            return true;
        }
        return !isDrawerBusy() && super.dispatchGestureTouch(event);
    }

    @Override
    public void requestSyncItems(Collection<IEntityBase> entities) {
        // Only the first element's type is checked: a non-message first element skips the whole
        // batch, and the cast below relies on every later element also being an IMessage.
        if(entities.size() == 0) {
            return ;
        }
        if(!(entities.iterator().next() instanceof IMessage)) {
            return;
        }
        for(IEntityBase entity : entities) {
            IMessage message = (IMessage) entity;
            IMailbox mailbox = message.getMailbox();
            IAccount messageAccount = message.getAccount();
            // Only messages that sit in their own account's mailbox of type 4 are synced; a null
            // mailbox or account skips that message.
            if(mailbox != null && messageAccount != null
                    && mailbox.equals(messageAccount.getMailboxOfType(4))) {
                message.requestSync(true);
            }
        }
    }

    public void openEntity(IEntityBase entity) {
        IMessage message = null;
        try {
            // A failed lookup leaves message null, which falls through to openReader.
            message = UnitedAccount.getInstance().getMessageById(entity.getEntityId());
        } catch (EntityNotFoundException e) {
        }

        // A found message for which isRead2 is true opens as a draft in the composer; any other
        // entity opens in the reader.
        if(message != null && message.isRead2()) {
            ComposeHelper.editDraft(this, entity.getEntityId());
        } else {
            openReader(entity.getEntityId());
        }
    }

    @Override
    public void updateFlagState(Collection<IEntityBase> items, boolean add) {
        getAdapter().updateFlagState(items, add);
    }

    @Override
    public void updateReadState(Collection<IEntityBase> items, boolean read) {
        getAdapter().updateReadState(items, read);
    }

    @Override
    public void showJunkDialog(IEntityBase item, @NonNull final IMessage message) {
        // Without an account, no dialog is shown.
        IAccount account = message.getAccount();
        if(account == null) {
            return;
        }
        final Collection items;
        // For a conversation, the dialog acts on all of its messages; EmailActivity$3 then keeps
        // only those from the same sender.
        if(item instanceof IConversation) {
            items = ((IConversation)item).getMessageList();
        } else {
            items = Collections.singletonList(message);
        }
        // Without a mailbox of type 7 the mailbox of type 6 is used instead.
        boolean deleteOnly = false;
        IMailbox targetMailbox = account.getMailboxOfType(7);
        if(targetMailbox == null) {
            targetMailbox = account.getMailboxOfType(6);
            // deleteOnly makes EmailActivity$3 discard matches instead of moving them, and it
            // selects the other title and message text.
            deleteOnly = true;
        }
        InformationCheckBoxDialog.Builder builder = new InformationCheckBoxDialog.Builder(this);
        if(deleteOnly) {
            builder.setTitle(getString(2131296916))
                    .setMessage(getString(2131296456));
        } else {
            builder.setTitle(getString(2131296915))
                    .setMessage(getString(2131296455));
        }
        // The checkbox is shown only for messages with a non-empty message id.
        boolean checkEnabled = !TextUtils.isEmpty(message.getMessageId());
        builder.setCheckBoxVisible(checkEnabled);
        InformationCheckBoxDialog dialog = builder.build();
        dialog.setDelegate(new EmailActivity$3(this, message, items, deleteOnly, targetMailbox));
        dialog.showDialog();
    }

    @Override
    public void moveItems(final Collection<IEntityBase> items, IAccount account,
                          IBaseMailbox selection, final IEmailItemOpsDelegate$IMoveCallback callback) {
        // The single moveMenuAdapter gets new items and a new delegate on each call, so only the
        // latest move request is answered.
        moveMenuAdapter.updateItems(account, selection);
        moveMenuAdapter.setDelegate(new EmailActivity$4(this, items, callback));
        drawer.setMoveAdapter(moveMenuAdapter);
        // The end drawer now serves as the move menu; picking a mailbox reaches EmailActivity$4.
        drawer.openDrawer(Gravity.END);
    }

    @Nullable
    @Override
    public Collection<IEntityBase> filterItems(Collection<IEntityBase> items) {
        return null;
    }

    @Nullable
    @Override
    public Collection<IEntityBase> deleteItems(Collection<IEntityBase> items,
                                              final boolean restore, final long conversationId) {
        // Despite its name, this list collects the items to delete: non-messages, messages without
        // a download handler, and messages whose handler is in any status other than running or
        // cancelling.
        Collection<IEntityBase> downloadingItems = new ArrayList<>();
        // Messages whose job is still running or cancelling are skipped and counted.
        int downloadingCount = 0;
        for(IEntityBase entity : items) {
            if(entity instanceof IMessage) {
                IMessage message = (IMessage) entity;
                JobHandler handler = message.getDownloadHandler();
                if (handler == null) {
                    downloadingItems.add(entity);
                    continue;
                }
                HandlerStatus status = handler.getStatus();
                if (status == HandlerStatus.RUNNING || status == HandlerStatus.CANCELLING) {
                    downloadingCount++;
                    continue;
                }
            }
            downloadingItems.add(entity);
        }
        // Shows one toast for the skipped messages; its text is the quantity string chosen by the
        // count, so 2 skipped messages use the form for 2.
        if(downloadingCount > 0) {
            ToastManager.showIconToast(2130837925,
                    getResources().getQuantityString(2131820549, downloadingCount));
        }
        // Returns null rather than an empty list when the input was empty or every item was
        // skipped.
        if(downloadingItems.isEmpty()) {
            downloadingItems = null;
        } else {
            // Dismisses any earlier hint before the new one replaces it, so at most one is
            // showing.
            if(deleteRestoreHint != null && deleteRestoreHint.isShowing()){
                deleteRestoreHint.dismiss();
            }

            deleteRestoreHint = new DeleteRestoreHint(this,
                    new EmailActivity$5(this, restore, conversationId));
            deleteRestoreHint.show();
            // The adapter selection marks what EmailActivity$5 later passes to removeSelected or
            // deleteSelected.
            getAdapter().selectEntities(downloadingItems);
            // Hook for subclasses; empty here.
            onItemsChanged(downloadingItems);
        }
        return downloadingItems;
    }

    @Override
    public EmailDrawer getDrawer() {
        return drawer;
    }

    @Override
    public void updateDrawerState() {
        // The end drawer's lock flag is true exactly while it is open. The start drawer's flag is
        // true only when the end drawer is closed, no reader is active and edit mode is off.
        drawer.setLockMode(Gravity.END, drawer.isDrawerOpen(Gravity.END));
        drawer.setLockMode(Gravity.START,
                !drawer.isDrawerOpen(Gravity.END) && !isReaderActive() && !isEditMode());
    }

    @Override
    public CustomOverflowMenu getOverflowMenu() {
        return overflowMenu;
    }

    @Override
    public boolean isEditMode() {
        return getAdapter() != null && getAdapter().canLoadMore();
    }

    @Override
    public boolean isReaderActive() {
        // False before any ReaderFragment has attached.
        return readerFragment != null && readerFragment.isActive();
    }

    @Override
    protected ImageFetcher createImageFetcher() {
        return new ThumbImageFetcher(this);
    }

    protected void openReader(long conversationId) {
        // While a new reader is opening, further requests are ignored.
        if(readerOpen) {
            return;
        }
        // Both drawers are closed with animation before the reader appears.
        if(drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawerAnimated(Gravity.START);
        }
        if(drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawerAnimated(Gravity.END);
        }
        // A new ReaderFragment is added only when none is active; otherwise the existing reader
        // switches to the id.
        if(!isReaderActive()) {

            ReaderFragment fragment = ReaderFragment.newInstance(conversationId);
            showFragmentWithOption(R.id.main_container, fragment,
                    "READER_FRAGMENT", true, false);

            addTrackEvent(fragment.getSimpleName2());
            readerOpen = true;
        } else {
            readerFragment.switchToEntity(conversationId);
        }
    }

    /**
     * Created with the instance and handed to the drawer in loadData.
     */
    private EmailDrawer$EmailDrawerCallback drawerCallback = new EmailActivity$1(this);

    protected void onDrawerPositionChanged(int drawerGravity) {

    }

    /**
     * Unregisters any previous receiver first, so only the newest receiver is held and registered.
     */
    protected void registerFilterReceiver(Runnable filterAction) {
        destroyDialogs();
        filterReceiver = new EmailActivity$FilterBroadcastReceiver(this, filterAction);
        registerReceiver(filterReceiver, new IntentFilter("com.eldaren.email.filter.update"));
    }

    protected void destroyDialogs() {
        if (filterReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException;
                // that exception is swallowed, and filterReceiver keeps its reference.
                unregisterReceiver(filterReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
