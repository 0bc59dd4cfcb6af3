/*
 * Opens a mail message file from a content Uri and shows it read-only in a ConversationFragment.
 * readIntent or restoreState resolves the Uri, the account and that account's attachment mailbox.
 * initData then parses the file on a background task and adds the fragment once parsing succeeds.
 * Parse failure, a missing Uri, no accounts or no attachment mailbox all end the activity. The
 * MessageOperations callbacks only log, because a file cannot be flagged, moved or deleted. finish
 * closes the parsed message.
 */
package com.eldaren.email.ui.reader;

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

import com.eldaren.email.action.ActionHandler;
import com.eldaren.email.data.model.Account;
import com.eldaren.email.data.model.AccountException;
import com.eldaren.email.data.model.AccountManager;
import com.eldaren.email.data.model.Folder;
import com.eldaren.email.data.model.ListItem;
import com.eldaren.email.data.model.MailItem;
import com.eldaren.email.data.model.Message;
import com.eldaren.email.data.model.MessageParser;
import com.eldaren.email.log.AppLogger;
import com.eldaren.email.ui.ActivityTracker;
import com.eldaren.email.ui.base.MessageActions;
import com.eldaren.email.ui.base.MoveAction;
import com.eldaren.email.ui.base.ToolbarActivity;
import com.eldaren.email.ui.reader.multiple.ConversationFragment;
import com.eldaren.email.ui.reader.widget.MessageFragment;
import com.eldaren.email.ui.setup.SetupActivity;
import com.eldaren.email.util.device.DeviceInfo;
import com.eldaren.email.util.task.BackgroundTask;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.util.view.ViewUtil;

import me.imid.swipebacklayout.lib.SwipeBackHelper;
import me.imid.swipebacklayout.lib.SwipeBackLayout;

import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public class MessageFileActivity extends ToolbarActivity implements MessageActions.MessageOperations, MessageViewer.ViewerListener{
  private Uri fileUri;
  /**
   * Null until the background parse succeeds; it gates swipe-back and lets finish close the parsed
   * message.
   */
  private MessageFragment messageFragment;
  private SwipeBackHelper swipeBackLayout;
  /**
   * Resolved in openFile and handed to both the parser and the fragment, so a parsed message is
   * tied to this mailbox rather than to a real folder.
   */
  private MailItem attachmentMailbox;
  private ActionHandler actionHandler;

  private Account account;

  public MessageFileActivity(){
    logTag = "MFI";
  }

  @Override
  protected void initView(){
    setContentView(R.layout.fileview_activity);
  }

  @Override
  protected void onWindowReady(){
    super.onWindowReady();
    updateForegroundShadow();
  }

  @Override
  protected void initFragment(){
  }

  @Override
  protected void initData(){
    super.initData();
    loadMessage();
    // Until the fragment exists, swipe-back stays disabled; afterwards the fragment decides, for
    // example while its own content is being scrolled or zoomed.
    swipeBackLayout = SwipeBackHelper.attach(this, new SwipeBackLayout.Callback() {
      @Override
      public boolean canSwipeBack() {
        if(messageFragment != null){
          return messageFragment.isSwipeEnabled();
        }

        return false;
      }
    });
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateForegroundShadow();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getToolbar().setTitle(getResources().getString(R.string.eml_view_title));
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        case android.R.id.home:
          this.onBackPressed();
          return true;
        default:
          return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // swipeBackLayout is created in initData, so initData must already have run by this point or
    // this call fails.
    swipeBackLayout.onPostCreate();
  }

  @Override
  protected void onStart(){
    super.onStart();
    // Tablets may rotate freely only while the viewer is visible; phones stay portrait.
    if(DeviceInfo.isTablet()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  @Override
  protected void onStop(){
    super.onStop();
    // On tablets, stopping puts the portrait lock back, undoing the free rotation granted in
    // onStart.
    if(DeviceInfo.isTablet()){
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  private void loadMessage(){
    // Expects fileUri and attachmentMailbox to be set already by readIntent or restoreState;
    // parsing happens off the main thread and the UI work happens in onPostExecute.
    new BackgroundTask<Void, ListItem>(){

      @Override
      protected ListItem doInBackground(Void... params) {
        Context context = DeviceInfo.getContext();
        Message item = null;
        try {
          InputStream input = context.getContentResolver().openInputStream(fileUri);
          // ContentResolver.openInputStream can return null for some providers, so that case is
          // routed into the same failure path as a thrown error.
          if (null == input) {
            throw new IOException();
          }
          item = MessageParser.getInstance().parseMessage(input, attachmentMailbox);
        } catch (Exception e){
          AppLogger.error(AppLogger.LogModule.ATTACHMENT, "Fail to parse eml message %s", e.getLocalizedMessage());
        }

        return item;
      }

      @Override
      protected void onPostExecute(ListItem item){
        // Success adds the fragment and registers its scroll view; a null item shows an error
        // toast and closes the activity.
        if(item != null) {
          ConversationFragment fragment = ConversationFragment.newInstance(item, attachmentMailbox, null);
          addFragment(R.id.fragment_placeholder, fragment, "", false, false);
          setScrollView(fragment.getScrollView());
          messageFragment = fragment;
        } else {
          ToastManager.showIconToastResource(R.drawable.ic_toast_error, R.string.message_decode_error);
          finish();
        }
      }
    }.execute(this);
  }

  @Override
  protected void readIntent(Intent intent) {
    Uri uri = intent.getData();
    long accountId = intent.getLongExtra("BUNDLE_ACCOUNT_ID", -1);
    openFile(uri, accountId);

  }

  @Override
  protected void restoreState(Bundle state) {
    // Keys match those written in saveState.
    Uri uri = state.getParcelable("ARGUMENT_URI");
    long accountId = state.getLong("BUNDLE_ACCOUNT_ID", -1);
    openFile(uri, accountId);
  }

  @Override
  protected void saveState(Bundle outState) {
    outState.putParcelable("ARGUMENT_URI", fileUri);
    outState.putLong("BUNDLE_ACCOUNT_ID", account.getId());
  }

  /**
   * Checks run in order: a missing Uri closes the activity, no accounts at all starts setup and
   * closes it, and otherwise the account is resolved before looking up its attachment mailbox.
   */
  private void openFile(Uri uri, long accountId){
    if (uri == null) {
      AppLogger.debug("MailClient", "Insufficient intent parameter.  Closing...");
      finish();
    } else {
      fileUri = uri;

      if (AccountManager.getInstance().getAccountCount() <= 0) {
        SetupActivity.launch(this);
        finish();
      } else {
        // An unknown id, such as the -1 default, throws AccountException and selects the default
        // account instead.
        try{
          account = AccountManager.getInstance().getAccount(accountId);
        }catch(AccountException e){
          account =  AccountManager.getInstance().getDefaultAccount();
        }

        // 257 is the attachment mailbox type
        attachmentMailbox = account.getMailItem(257);
        if(null == attachmentMailbox){
          AppLogger.warn(AppLogger.LogModule.READER, "Why no attachmentmailbox exist? account is " + account.getEmail());
          finish();
        }
      }
    }
  }

  /**
   * Builds the VIEW intent consumed by readIntent: the file Uri as data, plus the caller's
   * activity track and the optional account id.
   */
  public static Intent newIntent(Context context, Uri uri, Account account) {
    Intent intent = new Intent(context, MessageFileActivity.class);
    intent.setAction(Intent.ACTION_VIEW);
    intent.putExtra("activityTrack", ActivityTracker.getTrack(context));
    intent.setData(uri);
    if(account != null) {
      intent.putExtra("BUNDLE_ACCOUNT_ID", account.getId());
    }

    return intent;
  }

  /**
   * Portrait gets a light status bar and a shadow tile drawn over the fragment container;
   * landscape removes both. Called from onWindowReady and onConfigurationChanged so it follows
   * rotation.
   */
  private void updateForegroundShadow(){
    boolean isPortrait = getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_PORTRAIT;
    ViewUtil.setStatusBarLight(this, isPortrait);
    FrameLayout container = (FrameLayout) ViewUtil.findView(this, R.id.fragment_placeholder);
    container.setForeground(isPortrait ? ContextCompat.getDrawable(this, R.drawable.actionbar_shadow_transparent_tile) : null);
  }

  @Override
  public void markAsFavorite(Collection<ListItem> collection, boolean status) {
    AppLogger.error(MessageFileActivity.class.getSimpleName(), "Want to mark a message file as favorite !!!");
    return;
  }

  @Override
  public void markAsRead(Collection<ListItem> collection, boolean status) {
    AppLogger.error(MessageFileActivity.class.getSimpleName(), "Want to mark a message file as read !!!");
    return;
  }

  @Override
  public void markAsJunk(ListItem item, final Message junkMsg) {
    AppLogger.error(MessageFileActivity.class.getSimpleName(), "Want to mark a message file as junk !!!");
    return;
  }

  @Override
  public Collection<ListItem> deleteMessages(Collection<ListItem> coll, boolean deletePermanently, long sourceMailboxId) {
    AppLogger.error(MessageFileActivity.class.getSimpleName(), "Want to delete a message file !!!");
    return null;
  }

  @Override
  public Collection<ListItem> restoreMessages(Collection<ListItem> coll) {
    AppLogger.error(MessageFileActivity.class.getSimpleName(), "Want to restore a message file !!!");
    return null;
  }

  @Override
  public void moveMessages(Collection<ListItem> collection, Account item, Folder folder, MoveAction.MoveListener listener) {
    AppLogger.error(MessageFileActivity.class.getSimpleName(), "Want to move a message file !!!");
    return;
  }

  @Override
  public void finish() {
    if(null != messageFragment) {
      ListItem lastItem = messageFragment.getItem();
      if (lastItem instanceof Message) {
        ((Message) lastItem).close();
      }
    }

    super.finish();
  }

  @Override
  public boolean onBackClicked() {
    finish();
    return true;
  }

  @Override
  public void onCloseClicked() {
    finish();
  }

  @Override
  public void onRefresh(){

  }

  @Override
  public ActionHandler getActionHandler() {
    if(actionHandler == null){
      actionHandler = new ActionHandler(this);
    }

    return actionHandler;
  }
}
