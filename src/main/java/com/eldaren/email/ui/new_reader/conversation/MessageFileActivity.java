/*
 * Shows a single message read from an eml file uri in a swipe-back reader screen. The uri and an
 * optional account id arrive through the intent built by createIntent, or through saved state.
 * openMessage resolves the account, falling back to the default one on a lookup error, and then
 * its attachment mailbox. loadData then parses the file off the UI thread into a
 * MultipleReaderFragment. The shared RenderThread is acquired in loadData and released in
 * onDestroy. List operations coming from the reader are refused with an error log. From KitKat on,
 * free rotation is allowed only while the screen is started.
 */
package com.eldaren.email.ui.new_reader.conversation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import cn.eldaren.himail.R;

import com.eldaren.email.audio.AudioPlayer;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.ui.message.ActivityContexts;
import com.eldaren.email.ui.message.ImageCacheActivity;
import com.eldaren.email.ui.message.MessageListActions;
import com.eldaren.email.ui.TrackingHelper;
import com.eldaren.email.ui.new_reader.render.RenderThread;
import com.eldaren.email.ui.reader.multiple.MultipleReaderFragment;
import com.eldaren.email.ui.reader.widget.MessageViewCallback;
import com.eldaren.email.ui.setup.SetupActivity;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.ActivityTask;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.helper.ToastManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public class MessageFileActivity extends ImageCacheActivity implements ActivityContexts.AudioPlayerContext, MultipleReaderFragment.ItemListener {
    /**
     * The uri of the eml file. openMessage sets it, and saveState writes it out so a recreated
     * screen reopens the same file.
     */
    private Uri fileUri;

    /**
     * Resolved by openMessage from the account id. saveState stores its id.
     */
    private Folder account;
    /**
     * Obtained from account through getMessageAt(257). It is passed to parseEml and to the reader
     * fragment.
     */
    private Message2 mailbox;
    /**
     * Created lazily by getAudioPlayer and then reused for the life of the screen.
     */
    private AudioPlayer attachmentHelper;
    /**
     * Attached in loadData. onPostCreate forwards to it, so loadData has to have run by then.
     */
    private me.imid.swipebacklayout.lib.SwipeBackHelper swipeBackHelper;
    /**
     * Set once the parsed message's fragment is committed. While it is null, swipe-back stays
     * disabled and finish resets nothing.
     */
    private MessageViewCallback messageFragment;

    public MessageFileActivity() {
        // The tag used by the error logs of the refused list operations.
        className = "MFI";
    }

    /**
     * The account is optional. Without it the id extra is absent, and resolveIntent passes -1.
     */
    public static Intent createIntent(Context context, Uri uri, Folder account) {
        Intent intent = new Intent(context, MessageFileActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("activityTrack", TrackingHelper.getContextTag(context));
        intent.setData(uri);
        if (account != null) {
            intent.putExtra("BUNDLE_ACCOUNT_ID", account.getId2());
        }
        return intent;
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_fileview);
    }

    @Override
    protected void resolveIntent(Intent intent) {
        // -1 is looked up like any other id. Only an EntityException from that lookup switches to
        // the default account.
        this.openMessage(intent.getData(), intent.getLongExtra("BUNDLE_ACCOUNT_ID", -1));
    }

    @Override
    protected void restoreState(Bundle bundle) {
        // Reads back the two values saveState wrote, under the same keys, so a recreated screen
        // takes the same path as a fresh intent.
        this.openMessage((Uri) bundle.getParcelable("ARGUMENT_URI"), bundle.getLong("BUNDLE_ACCOUNT_ID", -1));
    }

    private void openMessage(Uri uri, long accountId) {
        // Without a uri there is nothing to show, so the screen closes.
        if (uri == null) {
            Logger2.logInfo("Courier", "Insufficient intent parameter.  Closing...");
            this.finish();
        } else {
            this.fileUri = uri;
            // With no account configured at all, the user is sent to first-account setup and this
            // screen closes.
            if (MailStore.getInstance().getAccountCount() <= 0) {
                SetupActivity.startFirstAccount(this);
                this.finish();
            } else {
                try {
                    account = MailStore.getInstance().getAccount(accountId);
                } catch (EntityException e) {
                    account = MailStore.getInstance().getDefaultAccount();
                }
                // 257 selects the account's attachment mailbox
                mailbox = account.getMessageAt(257);
                // Without an attachment mailbox, the parsed message has no mailbox to belong to,
                // so the screen closes after a severe log.
                if (mailbox == null) {
                    Logger2.logSevere(Logger2.LogCategory.READER, "Why no attachment" +
                            "mailbox exist? account is " + account.getRemoteId());
                    this.finish();
                }
            }
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // Chrome visibility depends on the current orientation, so it is applied once the toolbar
        // exists.
        this.updateOrientation();
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Acquiring here starts the shared render worker if no other holder is running it. The
        // matching release is in onDestroy.
        RenderThread.INSTANCE.acquire();
        // Parsing starts before swipe-back is attached. The callback below reads messageFragment,
        // which the task sets when it completes.
        this.loadMessageAsync();
        // The callback's canSwipeBack() returns true only once the reader fragment exists and reports
        // isLoaded().
        swipeBackHelper = me.imid.swipebacklayout.lib.SwipeBackHelper.attach(this, new me.imid.swipebacklayout.lib.SwipeBackLayout.Callback() {
            @Override
            public boolean canSwipeBack() {
                return messageFragment != null && messageFragment.isLoaded();
            }
        });
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putParcelable("ARGUMENT_URI", this.fileUri);
        outState.putLong("BUNDLE_ACCOUNT_ID", this.account.getId2());
    }

    /**
     * Left empty because the reader fragment can only be added after the message file has been
     * parsed.
     */
    @Override
    protected void initFragment() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home button behaves like back.
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Parses the eml file in the background and shows it in a reader fragment.
    private void loadMessageAsync() {
        new ActivityTask<Void, Void, MessageDetails>() {

            @Override
            protected MessageDetails doInBackground(Void... params) {

                Context context = AppRuntime.getContext();
                MessageDetails message = null;
                try {
                    InputStream openInputStream = context.getContentResolver()
                            .openInputStream(MessageFileActivity.this.fileUri);
                    // openInputStream can return null. That case is turned into an exception so it
                    // takes the same logging path as other failures and yields a null result.
                    if (openInputStream == null) {
                        throw new IOException();
                    }
                    message = ModelFactory.getInstance().parseEml(openInputStream, mailbox);
                } catch (Exception e) {
                    Logger2.logError(Logger2.LogCategory.ATTACHMENT, "Fail to parse eml message %s", e.getLocalizedMessage());
                }
                return message;
            }

            @Override
            protected void onActivityPostExecute(MessageDetails details) {
                // A parsed message is shown in a new reader fragment placed in
                // fragment_placeholder. A null one closes the screen after an error toast.
                if (details != null) {
                    MultipleReaderFragment fragment = MultipleReaderFragment
                            .newInstanceForItem(details, mailbox, null);

                    commitFragmentOptions(R.id.fragment_placeholder, fragment, "", false, false);
                    messageFragment = fragment;
                } else {
                    ToastManager.showWithIcon(R.drawable.ic_toast_error, R.string.message_decode_error);
                    MessageFileActivity.this.finish();
                }
            }
        }.execute(this, new Void[0]);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackHelper.onPostCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases after the parent's destroy, balancing the acquire in loadData. The last release
        // stops the render worker.
        RenderThread.INSTANCE.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The toolbar title is set each time the options menu is created.
        getToolbar().setTitle(getResources().getString(R.string.eml_view_title));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void finish() {
        // Only a message that is a MessageItem is reset. finish can also run before parsing ends,
        // when messageFragment is still null.
        if (messageFragment != null) {
            MessageDetails messageItem = messageFragment.getMessage();
            if (messageItem instanceof MessageItem) {
                ((MessageItem) messageItem).reset();
            }
        }
        super.finish();
    }

    /**
     * The reader's list operations do not apply to a message file; each one only logs an error,
     * and the filters return null.
     */
    @Override
    public void applyBulkAction(Collection<MessageDetails> selection, int key) {
        Logger2.error(className, "Want to change a message file !!!");
    }

    @Override
    public void moveToFolder(Collection<MessageDetails> selection, Folder folder, Account3 currentFolder, MessageListActions.CompletionCallback callback) {
        Logger2.error(className, "Want to move a message file !!!");
    }

    @Override
    public Collection<MessageDetails> filterDeletable(Collection<MessageDetails> selection, boolean junk, long method) {
        Logger2.error(className, "Want to delete a message file !!!");
        return null;
    }

    @Override
    public Collection<MessageDetails> filterSelection(Collection<MessageDetails> selection) {
        Logger2.error(className, "Want to select a message file !!!");
        return null;
    }

    @Override
    public void setFlagged(Collection<MessageDetails> selection, boolean isFlag) {
        Logger2.error(className, "Want to mark a message file as favorite !!!");
    }

    /**
     * The reader deletes the whole item of a one-mail conversation here (ReaderActivity), which a
     * message file does not allow.
     */
    @Override
    public void onItemSelected(MessageDetails item) {
        Logger2.error(className, "Want to delete a message file !!!");
    }

    @Override
    public AudioPlayer getAudioPlayer() {
        if (attachmentHelper == null) {
            attachmentHelper = new AudioPlayer(this);
        }
        return attachmentHelper;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // From KitKat on, the user may rotate while the screen is visible, and the chrome is
        // refreshed for the current orientation. Earlier versions stay in portrait.
        if (AppRuntime.isKitKatOrLater()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            updateOrientation();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Portrait is requested again when the screen stops, undoing the unlock made in onStart.
        if (AppRuntime.isKitKatOrLater()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Each configuration change re-applies the chrome and the shadow that depend on portrait.
        this.updateOrientation();
    }

    private void updateOrientation() {
        // In portrait the chrome is shown and the content gets a shadow foreground. In landscape
        // the chrome is hidden and the foreground is removed.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        ViewUtils.setChromeVisible(this, isPortrait);

        FrameLayout fragment = (FrameLayout) ViewUtils.findActivityView(this, R.id.fragment_placeholder);
        fragment.setForeground(isPortrait
                ? android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.actionbar_shadow_transparent_tile)
                : null);
    }
}
