/*
 * Runs the message reader screen: a horizontal pager of message pages, an action-bar menu, a
 * custom overflow dropdown, a loading dialog and an undo toast for deletions. User actions from
 * the menus go to the object in presenter, which is re-read for the current message and thread on
 * every action instead of being cached here. The presenter pushes state back through showMessage,
 * preloadPrevious, preloadNext, showLoading, hideLoading, showEmpty and notifyDeleting. The three
 * message calls fill pager pages and invalidate the options menu, so onPrepareOptionsMenu redraws
 * the toolbar for the new message. The presenter comes either from setPresenter or from
 * host.createPresenter in onActivityCreated.
 */
package com.eldaren.email.ui.new_reader;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ReaderViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.eldaren.email.cloud.JunkSender;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.UploadTask;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.information.UnsubInformation;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Thread;
import com.eldaren.email.contact.MailboxUtils;
import com.eldaren.email.d.sort.MessageStates;
import com.eldaren.email.task.Task;
import com.eldaren.email.rule.RuleList;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.dialog.ProgressDialog;
import com.eldaren.email.ui.list.MessageDeletedToast;
import com.eldaren.email.ui.list.info.EmailItemHelper;
import com.eldaren.email.ui.reader.widget.MessageViewCallback;
import com.eldaren.email.ui.textbinding.EntityUtils;
import com.eldaren.email.ui.textbinding.ScreenshotCapture;
import com.eldaren.email.ui.timer.TimerActivity;
import com.eldaren.email.ui.writer.ComposeLauncher;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.contact.IntentLauncher;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.CustomOverflowMenu;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Presenter side of the reader contract. It owns the pager, the overflow menu, the progress dialog
 * and the undo toast. The presenter must be assigned through setPresenter or the host before the view
 * is built, because the pager adapter reads presenter.getThread() in its constructor.
 */
public class ReaderFragment extends BaseFragment<ReaderFragment.ReaderHost> implements ReaderContracts.ReaderPresenter {
    /**
     * Built in onCreateView. Its visible entries are recomputed from the current message each time
     * the "more" action opens it.
     */
    private ReaderOverflowMenu overflowMenu;
    private ReaderViewPager viewPager;
    private ProgressDialog progressDialog;
    /**
     * Holds the current, previous and next page references. The presenter callbacks write messages
     * into it, and showFeedback reads the current page from it.
     */
    private ReaderPagerAdapter2 pagerAdapter;
    private ReaderContracts.ReaderView presenter;
    /**
     * Stays null when the activity has no support action bar, and then refreshMenu does nothing.
     */
    private ReaderMenuHandler toolbarMenu;
    /**
     * At most one undo toast is kept here. A new deletion dismisses the previous toast before it
     * replaces it.
     */
    private MessageDeletedToast undoBar;

    public static ReaderFragment newInstance() {
        return new ReaderFragment();
    }

    public ReaderFragment() {
        // Without this flag the framework would not call onCreateOptionsMenu, onPrepareOptionsMenu
        // or onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_reader, container, false);
        viewPager = (ReaderViewPager) ViewUtils.findChildView(root, R.id.reader_view_pager);
        // A 2-pixel gap, filled with the divider colour resource, separates neighbouring messages
        // while swiping.
        viewPager.setPageMargin(2);
        viewPager.setPageMarginDrawable(R.color.read_switch_dividers);
        // The adapter uses the activity's support fragment manager, not this fragment's child
        // manager, so the page fragments are registered with the activity.
        pagerAdapter = new ReaderPagerAdapter2(getActivity().getSupportFragmentManager(), presenter);
        pagerAdapter.attachPager(viewPager);
        // The dropdown needs a Context, which is available here because the fragment is attached
        // by the time its view is built.
        setupOverflowMenu();
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host is asked for a presenter only if setPresenter has not already supplied one. onConfirm()
        // still runs on every call.
        if (presenter == null) {
            presenter = host.createPresenter(this);
        }
        presenter.onConfirm();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated only when an action bar exists. onPrepareOptionsMenu makes the same
        // check before it refreshes.
        final android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            inflater.inflate(R.menu.menu_reader, menu);
            toolbarMenu = new ReaderMenuHandler(actionBar, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (activity.getSupportActionBar() != null) {
            refreshMenu();
        }
    }

    private void refreshMenu() {
        // A refresh needs all three: the menu handler, a presenter and a current message. The
        // handler then gets both the thread and the message details.
        if (toolbarMenu != null && presenter != null && presenter.getMessage() != null) {
            final MessageDetails detailInfo = presenter.getMessage();
            toolbarMenu.updateMenu(presenter.getThread(), detailInfo);
        }
    }

    private void updateOverflowState() {
        MessageDetails details = presenter.getMessage();
        if (details != null) {
            // checkNotNull throws NullPointerException if the details carry no conversation item.
            final MessageItem item = Preconditions.checkNotNull(EntityUtils.getConversation(details));
            EmailInformation information = item.getInformation();
            // This is the same tag-and-hasInfo test that unsubscribe() makes before it reads the
            // URL.
            boolean showUnsub = information.getTag() == FilterTag.UNSUBSCRIBE && information.hasInfo();
            // The junk entry is offered only for inbox or user-folder mailboxes.
            boolean showJunk = item.getMailbox().isInbox() || MailboxUtils.isUserFolder(item.getMailbox());
            boolean showMarkUnread = MessageStates.isDeletable(item.getMailbox());
            // setVisibleItems always adds the upload and feedback entries, whatever these three
            // flags are.
            overflowMenu.setVisibleItems(showMarkUnread, showUnsub, showJunk);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled actions return true. When there is no presenter or no current message, the
        // method returns false without calling super.
        boolean consumed = true;
        if (presenter != null && presenter.getMessage() != null) {
            switch (item.getItemId()) {
                case R.id.list_selection_toggle_star:
                    // Each action first logs an analytics event under the "reader_ops" category
                    // through onSubmit, then runs.
                    onSubmit("click_mark_favorite");
                    presenter.refresh();
                    break;
                case R.id.list_selection_delete:
                    onSubmit("click_delete_actionbar");
                    presenter.delete();
                    break;
                case R.id.list_selection_move:
                    onSubmit("click_move");
                    openMoveDialog();
                    break;
                case R.id.list_selection_restore:
                    onSubmit("click_restore");
                    presenter.close();
                    break;
                case R.id.list_selection_unsend:
                    onSubmit("click_unsend");
                    unsend();
                    break;
                case R.id.list_selection_reschedule:
                    onSubmit("click_reschedule");
                    reschedule();
                    break;
                case R.id.list_selection_resend:
                    onSubmit("click_resend");
                    presenter.markRead();
                    break;
                case R.id.more:
                    final View anchor = getActivity().findViewById(R.id.more);
                    if (anchor != null) {
                        updateOverflowState();
                        overflowMenu.show(anchor, false);
                        // Returning here skips the getActivity().supportInvalidateOptionsMenu() call after the switch. If the anchor
                        // is missing, the break below still reaches that call.
                        return consumed;
                    }
                    break;
                default:
                    // Unknown items go to the superclass and skip the menu invalidation below.
                    return super.onOptionsItemSelected(item);
            }
            // Invalidating makes the framework call onPrepareOptionsMenu again, so refreshMenu
            // redraws the toolbar for the state the action just changed.
            getActivity().supportInvalidateOptionsMenu();
        } else {
            consumed = false;
        }
        return consumed;
    }

    private void setupOverflowMenu() {
        overflowMenu = new ReaderOverflowMenu(getContext());
        overflowMenu.setOverflowListener(new CustomOverflowMenu.OverflowItemListener() {
            @Override
            public void onOverflowItemSelected(CustomOverflowMenu.OverflowMenuItem item, int position) {
                // ReaderOverflowMenu sets each entry's index to its enum ordinal, so
                // values()[index] recovers the entry. CONV_MENU_SYNC has no table entry and no
                // case here.
                switch (ReaderOverflowMenu.ReaderMenuItem.values()[item.index]) {
                    case CONV_MENU_MARK_UNREAD:
                        // Dropdown clicks log with a "dropdown_" action name, apart from the
                        // action-bar names sent through onSubmit.
                        AnalyticsTracker.trackEvent(activity, "reader_ops", "dropdown_mark_unread");
                        markUnread();
                        break;
                    case CONV_MENU_UNSUBSCRIBE:
                        AnalyticsTracker.trackEvent(activity, "reader_ops", "dropdown_mark_unsubscribe");
                        unsubscribe();
                        break;
                    case CONV_MENU_UPLOAD:
                        AnalyticsTracker.trackEvent(activity, "reader_ops", "dropdown_upload_template");
                        uploadTemplate();
                        break;
                    case CONV_MENU_JUNK:
                        AnalyticsTracker.trackEvent(activity, "reader_ops", "dropdown_mark_junk");
                        markJunk();
                        break;
                    case CONV_MENU_FEEDBACK:
                        AnalyticsTracker.trackEvent(activity, "reader_ops", "dropdown_feedback");
                        showFeedback();
                        break;
                }
            }
        });
    }

    private void openMoveDialog() {
        final MessageDetails detailInfo = presenter.getMessage();
        if (detailInfo != null) {
            // Without a Folder from the details, no move dialog is shown.
            final Folder folder = EntityUtils.getAccount(detailInfo);
            if (folder != null) {
                Account3 thread = presenter.getThread();
                // When the presenter has no thread and the details are a single MessageItem, that
                // item's mailbox is passed as the source instead.
                if(detailInfo instanceof MessageItem && thread == null) {
                    thread = ((MessageItem)detailInfo).getMailbox();
                }
                // The host shows the dialog. The chosen destination comes back through the
                // Function and goes to presenter.showMessageInfo, and the Function returns null
                // because its type is Void.
                host.showMoveDialog(folder, thread, new Function<Message2, Void>() {
                    @Override
                    public Void apply(Message2 destination) {
                        presenter.showMessageInfo(destination);
                        return null;
                    }
                });
            }
        }
    }

    private void unsend() {
        final MessageDetails detailInfo = presenter.getMessage();
        if (detailInfo != null) {
            final MessageItem item = EntityUtils.getConversation(detailInfo);
            if (item != null) {
                // Only the conversation item's queued flag is cleared, and only when the details
                // resolve to an item.
                item.setQueued(false);
            }
        }
    }

    private void reschedule() {
        final MessageDetails detailInfo = presenter.getMessage();
        if (detailInfo != null) {
            // The message id from getId2 is handed to TimerActivity through its intent factory.
            Intent intent = TimerActivity.createIntent(activity, detailInfo.getId2());
            getContext().startActivity(intent);
        }
    }

    private void markUnread() {
        // This action checks host, not presenter, before it calls the presenter.
        if (host != null) {
            presenter.markUnread();
        }
    }

    private void unsubscribe() {
        final MessageDetails detailInfo = presenter.getMessage();
        MessageItem item = null;
        String url = null;
        // -1 stands for "no account" when the details have no folder.
        long accountId = -1;
        // A ClassCastException from the UnsubInformation cast, or any other exception while the
        // URL is read, is printed and leaves url null, so the flagging below is skipped.
        try {
            if (detailInfo != null) {
                final Folder folder = EntityUtils.getAccount(detailInfo);
                accountId = folder != null ? folder.getId() : -1;
                item = EntityUtils.getConversation(detailInfo);
            }
            if (item == null) {
                return;
            }
            EmailInformation information = item.getInformation();
            url = information.getTag() == FilterTag.UNSUBSCRIBE && information.hasInfo()
                    ? ((UnsubInformation) information).getUnsubscribeUrl() : null;
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Flags are set only after IntentLauncher.openLink returns true. When it returns false, no
        // message is changed.
        if (item != null && url != null &&
                IntentLauncher.openLink(activity, url, accountId)) {
            // flag the message, and every unsubscribe-tagged one from the same sender, as unsubscribed
            item.addFlag(2097152);
            String sender = item.getSender();
            // Without a sender, only the current item is flagged.
            if(sender != null) {
                // Example: if the mailbox holds items from the same sender, and two of them are
                // tagged UNSUBSCRIBE and one is not, only those two gain the flag besides the
                // current item.
                for (final MessageItem item2 : item.getMailbox().getMessageItems()) {
                    if (sender.equals(item2.getSender()) && item2.getFilterTag() == FilterTag.UNSUBSCRIBE) {
                        item2.addFlag(2097152);
                    }
                }
            }
        }
    }

    private void uploadTemplate() {
        final MessageDetails detailInfo = presenter.getMessage();
        if (detailInfo != null) {
            // This event is logged in addition to the "dropdown_upload_template" event that the
            // overflow listener already sent.
            AnalyticsTracker.trackEvent(activity, "upload_template", "upload_template_select");
            // When the setting asks for a prompt, the dialog takes over. Otherwise an UploadTask
            // starts at once, given the message subject and details.
            if (AppSettings.getInstance().isPromptUploadTemplate()) {
                UploadTemplateDialog.newInstance(getActivity(), detailInfo).showInActivity(getActivity());
            } else {
                new UploadTask(getActivity().getApplicationContext(), detailInfo.getSubject2(), detailInfo).executeWith(true);
            }
        }
    }

    private void markJunk() {
        if (presenter != null && presenter.getMessage() != null) {
            final MessageDetails detailInfo = presenter.getMessage();
            final MessageItem item = EntityUtils.getConversation(detailInfo);
            if (item != null) {
                final Folder folder = item.getFolder();
                if (folder != null) {
                    // A Thread contributes all of its messages. Any other details contribute only
                    // the conversation item.
                    final Collection<MessageItem> selected = (detailInfo instanceof Thread
                            ? ((Thread) detailInfo).getMessages() : Collections.singletonList(item));
                    final Account3 account = presenter.getThread();
                    // junk mailbox (7); without one, fall back to trash (6)
                    Message2 target = folder.getMessageAt(7);
                    boolean deleted = false;
                    if (target == null) {
                        target = folder.getMessageAt(6);
                        deleted = true;
                    }
                    // The listener below is an anonymous class and can capture only effectively
                    // final locals. deleted and target are reassigned above, so they are copied
                    // into finals.
                    final boolean trashFlag = deleted;
                    final Message2 targetCopy = target;
                    final InfoDialog infoDialog = new InfoDialog();
                    // The rule checkbox is offered only when the item has a sender, because the
                    // rule is keyed by that address.
                    final boolean hasAddress = !TextUtils.isEmpty(item.getSender());
                    // The dialog text and the checkbox label differ between the trash fallback and
                    // the junk case.
                    if (trashFlag) {
                        infoDialog.setMessageResId(R.string.move_to_trash);
                        if (hasAddress) {
                            infoDialog.setCheckbox(getString(R.string.add_contact_rule_delete), false);
                        }
                    } else {
                        infoDialog.setMessageResId(R.string.move_to_junk);
                        if (hasAddress) {
                            infoDialog.setCheckbox(getString(R.string.add_contact_rule), false);
                        }
                    }
                    infoDialog.setPositiveButton(R.string.dialog_positive_label, new BaseDialog.DialogClickListener() {
                        @Override
                        public void onButtonClick(BaseDialog dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                final String address = item.getSender();
                                // When the box is ticked, the sender goes into the local rule list
                                // at once and is reported through JunkSender on a serial
                                // background task at NORMAL priority.
                                if (((InfoDialog) dialog).isCheckboxChecked()) {
                                    RuleList.addJunkSender(address);
                                    TaskExecutor.executeSerial(new Runnable() {
                                        @Override
                                        public void run() {
                                            JunkSender.reportJunk(address);
                                        }
                                    }, Task.TaskPriority.NORMAL);
                                }
                                // Only messages whose sender equals the conversation item's sender
                                // stay in selected. For example, a thread from A, B, A keeps the
                                // two messages from A.
                                for (Iterator<MessageItem> iterator = selected.iterator(); iterator.hasNext(); ) {
                                    final MessageItem item = iterator.next();
                                    if (!Objects.equal(item.getSender(), address)) {
                                        iterator.remove();
                                    }
                                }
                                // In the trash fallback the kept messages are removed. Otherwise
                                // they are moved to the junk mailbox found above.
                                if (trashFlag) {
                                    EmailItemHelper.removeMessages(selected, account, false);
                                } else {
                                    EmailItemHelper.moveMessages(selected, account, targetCopy, activity, false);
                                }
                            }
                        }
                    }).setNegativeButton(R.string.dialog_negative_label, null).showInActivity(activity);
                }
            }
        }
    }

    private void showFeedback() {
        // With a current page, the screenshot arrives later through that page's capture callback.
        // Without one, the whole window is captured right away.
        final MessageViewCallback callback = pagerAdapter.getCurrentPage();
        if (callback != null) {
            callback.setListener(new ScreenshotCapture.CaptureCallback() {
                @Override
                public void onCaptured(int attachment) {
                    openComposer(attachment);
                }
            });
        } else {
            openComposer(new ScreenshotCapture().captureWindow(activity));
        }
    }

    private void openComposer(int attachment) {
        // The composer opens only while isVisible() holds. messages stays null when there is no current
        // message.
        if (isVisible()) {
            MessageDetails details = presenter.getMessage();
            List<MessageItem> messages = null;
            if (details != null) {
                messages = EntityUtils.getMessages(details);
            }
            ComposeLauncher.startFeedbackWithMessages(activity, attachment, messages);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCancel is called on the presenter that onActivityCreated confirmed. The undo toast is
        // dismissed only while its hint is still showing.
        presenter.onCancel();
        if (undoBar != null && undoBar.isHintShowing()) {
            undoBar.dismiss();
        }
    }

    /**
     * Activity-side collaborator. It supplies the presenter when setPresenter was not called, and
     * it shows the move dialog, returning the chosen destination through the callback.
     */
    public interface ReaderHost {
        void showMoveDialog(Folder folder, Account3 thread, Function<Message2, Void> callback);

        ReaderContracts.ReaderView createPresenter(ReaderFragment fragment);
    }

    @Override
    public void showLoading() {
        // Repeated showLoading calls keep one dialog instead of stacking new ones.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog();
            progressDialog.showInActivity(getActivity());
        }
    }

    @Override
    public void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field lets the next showLoading create a fresh dialog.
            progressDialog = null;
        }
    }

    @Override
    public void setPresenter(ReaderContracts.ReaderView view) {
        presenter = view;
    }

    @Override
    public void showMessage(MessageDetails current) {
        // The adapter applies the message to the page if that page fragment exists, or holds it
        // until the pager reaches that position. The menu is then invalidated to match. The same
        // applies to both preload calls below.
        pagerAdapter.setCurrentItem(current);
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void preloadPrevious(MessageDetails previous) {
        pagerAdapter.setPreviousItem(previous);
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void preloadNext(MessageDetails next) {
        pagerAdapter.setNextItem(next);
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void showEmpty() {
        // Having nothing to show finishes the whole activity, not only this fragment.
        getActivity().finish();
    }

    @Override
    public void notifyDeleting(final MessageDetails message) {
        // Only one undo toast is kept on screen, so a still-visible earlier one is dismissed
        // first.
        if (undoBar != null && undoBar.isHintShowing()) {
            undoBar.dismiss();
        }
        undoBar = new MessageDeletedToast(getContext(), new MessageDeletedToast.UndoListener() {
            @Override
            public void onUndo() {}

            @Override
            public void onRestore() {
                AnalyticsTracker.trackEvent(getContext(), "delete_restore_toast", "restore");
                // Clearing undoBar on restore or commit stops onDestroy() and the next load from
                // dismissing a toast that has already finished.
                undoBar = null;
                presenter.hideMessage(message);
            }

            @Override
            public void onCommit() {
                AnalyticsTracker.trackEvent(getContext(), "delete_restore_toast", "dismiss");
                undoBar = null;
                presenter.showMessage(message);
            }
        });
        undoBar.showHint();
    }

    public boolean canNavigate() {
        // && binds before ||, so the method returns true whenever the adapter is null or its
        // current page is not loaded. Otherwise the pager must not be scrolling and
        // presenter.isLoading() must be true. For example, with the page loaded, the pager idle
        // and isLoading false, the result is false.
        boolean infoLoaded = viewPager == null || !viewPager.isScrolling();
        boolean presenterLoaded = presenter != null && presenter.isLoading();
        boolean pageCurrent = (pagerAdapter == null || !pagerAdapter.isCurrentReady());
        return infoLoaded && presenterLoaded || pageCurrent;
    }

    private void onSubmit(String action) {
        // Every toolbar action event shares the "reader_ops" category and differs only by the
        // action name.
        AnalyticsTracker.trackEvent(activity, "reader_ops", action);
    }
}
