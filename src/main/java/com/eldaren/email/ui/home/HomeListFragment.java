/*
 * Shows the message list of one account and mailbox pair inside HomeActivity, with pull to
 * refresh, an empty view, a security hold view and a multi-select edit mode. setAccountAndMailbox
 * stores the pair and builds the MessageListAdapter at once, or later in onActivityCreated when
 * the activity is not yet created. A RefreshCallback registered on the mailbox receives sync
 * status on any thread and moves it to the UI thread, where it drives the refresh indicator and
 * the list or empty state. Edit actions read the adapter's selection, clear it and hand the
 * messages to the host activity. The options menu and action bar switch between an edit layout and
 * a normal layout.
 */
package com.eldaren.email.ui.home;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.notification.NotificationCenter;
import com.eldaren.email.policy.AccountSecurityActivity;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Container2;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.FolderListenerAdapter;
import com.eldaren.email.sync.model.ItemListener;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.TaskState;
import com.eldaren.email.task.Task;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.gesture.GestureLinearView;
import com.eldaren.email.ui.gesture.quickscroll.QuickScrollView;
import com.eldaren.email.ui.gesture.shake.ShakeHandler;
import com.eldaren.email.ui.gesture.zoom.ZoomView;
import com.eldaren.email.ui.list.ListType;
import com.eldaren.email.ui.list.adapter.MessageListAdapter;
import com.eldaren.email.ui.list.info.StatusItem;
import com.eldaren.email.ui.list.view.HomeListView;
import com.eldaren.email.ui.list.view.LastSyncTimeView;
import com.eldaren.email.ui.list.view.ListSecurityHoldView;
import com.eldaren.email.ui.list.view.MessageListEmptyView;
import com.eldaren.email.ui.list.view.MessageListFooterView;
import com.eldaren.email.ui.message.ContextLookup;
import com.eldaren.email.ui.message.ListenerFragment;
import com.eldaren.email.ui.message.MessageListActions;
import com.eldaren.email.ui.message.MessageListCallbacks;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.helper.FontScaleManager;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.contact.AccountHelper;
import com.eldaren.email.contact.MailboxUtils;
import com.eldaren.email.attachment.ViewUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The fragment is itself the delegate for the gesture list view, the adapter, zoom, the security
 * hold view, the footer buttons, the shake handler and pull to refresh, so all of those callbacks
 * land in this one class.
 */
public class HomeListFragment extends ListenerFragment<HomeListFragment.HomeListActions> implements
  GestureLinearView.PullStartChecker,
  GestureLinearView.SectionTitleProvider,
  GestureLinearView.SwipeStateChecker,
  MessageListAdapter.MessageActionListener,
  HomeListView.ZoomChangeListener,
  ListSecurityHoldView.SecurityHoldListener,
  MessageListFooterView.FooterActionListener,
  ShakeMarkReadHandler.ShakeCallback,
  OnRefreshListener{
  private HomeListView listView;
  private PullToRefreshLayout pullToRefreshLayout;
  private MessageListEmptyView emptyView;
  private ListSecurityHoldView securityHoldView;
  private MessageListAdapter listAdapter;
  private View selectAllView;
  private TextView selectAllCheckmark;
  private LastSyncTimeView syncTimeView;
  private MessageListFooterView footerView;
  /**
   * Set when an account and mailbox arrive before the activity is created; onActivityCreated then
   * builds the adapter once and clears the flag.
   */
  private boolean pendingReload;
  private Container account;
  private Account3 mailbox;
  /**
   * The listener now registered on a mailbox, or null when none is; register and unregister are
   * synchronized on this fragment.
   */
  private RefreshCallback refreshCallback;

  {
    className = "HLS";
  }

  public MessageListAdapter getListAdapter(){
    return listAdapter;
  }

  /**
   * Questions and notifications the fragment sends to its host, which is typed by this interface.
   */
  interface HomeListActions extends MessageListCallbacks {
    void onSyncStarted();
    boolean shouldApplyMailboxSync();
    boolean shouldShowSecurityPrompt();
    boolean isMarkReadAllowed();
  }

  /**
   * The old callback is removed and loading stopped before the fields change, so status from the
   * previous mailbox can no longer reach the new list.
   */
  public void setAccountAndMailbox(Container account, final Account3 mailbox){
    unregisterRefreshCallback();
    stopLoading();
    this.account = account;
    this.mailbox = mailbox;
    if(!isActivityCreated()){
      pendingReload = true;
    }else{
      initAdapter();
    }
  }

  /**
   * Rebuilds the adapter for the current pair and does nothing while either of them is null.
   */
  public void reload(){
    if(account != null && mailbox != null){
      setAccountAndMailbox(account, mailbox);
    }
  }

  /**
   * Switches the list type on the existing adapter without rebuilding it and, unlike initAdapter,
   * starts no initial sync; if the host is finishing it returns after the teardown, leaving no
   * callback registered.
   */
  void setListMode(ListType listType) {
    if(listAdapter != null){
      unregisterRefreshCallback();
      stopLoading();
      if(isHostFinishing()){
        return;
      }

      setLoading(true);
      listAdapter.setListType(listType);
      registerRefreshCallback(mailbox);
      listAdapter.refresh();
      if(listAdapter.isSyncRequired()){
        checkSyncState();
      }
      showSyncNotification();
    }
  }

  /**
   * Passes the adapter's focused message, if any, to NotificationCenter together with the
   * activity's account, so its read state is updated.
   */
  void showSyncNotification(){
    if(listAdapter != null){
      MessageItem message = listAdapter.getFocusedEntity();
      if(message != null){
        NotificationCenter.getInstance().updateReadState(ContextLookup.requireAccount(activity), message);
      }
    }
  }

  void setLoading(boolean isLoading){
  }

  /**
   * Needs the adapter to exist, which also means onCreateView has set pullToRefreshLayout.
   */
  public void stopLoading(){
    if(listAdapter !=  null){
      pullToRefreshLayout.setRefreshComplete();
      listAdapter.release();
    }
  }

  public boolean isEditMode(){
    return listAdapter != null && listAdapter.isSelectionMode();
  }

  /**
   * Fails fast unless the host is HomeActivity. The callback is registered before refresh() so
   * that status changes triggered by the refresh reach it.
   */
  private void initAdapter() {
    if(!(activity instanceof HomeActivity)){
      throw new IllegalStateException("HomeListFragment should be attached to HomeActivity.");
    }
    listAdapter = new MessageListAdapter((HomeActivity)activity, account, mailbox);
    listAdapter.setMessageActionListener(this);
    listAdapter.setGestureView(listView);
    listView.setAdapter(listAdapter);

    listAdapter.setListType(ContextLookup.findListType(activity));
    setLoading(true);
    registerRefreshCallback(mailbox);
    listAdapter.refresh();
    // For mailboxes that sync, any initial sync is applied first, then the current task state is
    // shown.
    if(listAdapter.isSyncRequired()){
      applyInitialSync();
      checkSyncState();
    }
    // The indicator is reset before pending mail is opened with the ids the adapter now shows.
    pullToRefreshLayout.setRefreshComplete();
    ((HomeActivity)activity).openPendingMail(listAdapter.captureVisibleIds());
  }

  /**
   * Does nothing unless the adapter needs syncing. Message2 mailboxes use onAdded and ItemListener
   * ones use addListener; any other type still gets a callback object, but it is not attached.
   */
  private synchronized void registerRefreshCallback(Account3 mailbox1){
    if(listAdapter.isSyncRequired()){
      refreshCallback = new RefreshCallback(mailbox1);
      if(mailbox1 instanceof Message2){
        ((Message2)mailbox1).onAdded(refreshCallback);
      }else if(mailbox1 instanceof ItemListener){
        ((ItemListener)mailbox1).addListener(refreshCallback);
      }
    }
  }

  /**
   * Removes the callback from the mailbox stored inside it rather than from the current field, so
   * it is detached from the mailbox it was added to.
   */
  private synchronized void unregisterRefreshCallback(){
    if(refreshCallback != null){
      Account3 mailbox1 = refreshCallback.mailboxRef;
      if(mailbox1 instanceof Message2){
        ((Message2)mailbox1).onRemoved(refreshCallback);
      }else if(mailbox1 instanceof ItemListener){
        ((ItemListener)mailbox1).removeListener(refreshCallback);
      }
      refreshCallback = null;
    }
  }

  public Account3 getMailbox(){
    return mailbox;
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setHasOptionsMenu(true);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // No view is built while the host is finishing, and the later lifecycle steps return early in
    // the same case.
    if(isHostFinishing()){
      return null;
    }
    View root = inflater.inflate(R.layout.message_list_fragment_new, container, false);

    pullToRefreshLayout = (PullToRefreshLayout) ViewUtils.findChildView(root, R.id.pull_to_refresh_container);
    // The list container and the empty view can both be pulled, so an empty mailbox can still be
    // refreshed; a finished pull calls onRefreshStarted.
    ActionBarPullToRefresh
      .from(activity)
      .theseChildrenArePullable(new int[]{R.id.listView_container, R.id.pull_to_refresh_empty_view})
      .options(new Options.Builder().scrollDistance(0.2f).build())
      .listener(this)
      .setup(pullToRefreshLayout);
    emptyView = (MessageListEmptyView) ViewUtils.findChildView(root, R.id.pull_to_refresh_empty_view);
    securityHoldView = (ListSecurityHoldView) ViewUtils.findChildView(root, R.id.list_security_hold_view);
    securityHoldView.setDelegate(this);
    listView = (HomeListView) ViewUtils.findChildView(root, R.id.listView);
    listView.setPullStartChecker(this);
    listView.setSwipeStateChecker(this);
    QuickScrollView quickScrollView = (QuickScrollView)ViewUtils.findChildView(root, R.id.list_quick_scroll_view);
    // The quick-scroll view takes its section labels from getSectionTitle.
    listView.setupQuickScroll(quickScrollView, this, true);
    ZoomView zoomView = (ZoomView)ViewUtils.findChildView(root, R.id.list_touch_view);
    // Pinch zoom reports changes back through onZoomChanged.
    listView.attachZoom(zoomView, this);
    listView.setScrollbarFadingEnabled(true);
    listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
        // SETTLING means a fling is in progress, so image loading pauses. Any other state resumes
        // it, and reaching IDLE refreshes the read state of the focused message.
        if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
          ContextLookup.requireImageCache(activity).setPauseWork(true);
        } else {
          ContextLookup.requireImageCache(activity).setPauseWork(false);
          if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            showSyncNotification();
          }
        }
      }
    });
    syncTimeView = (LastSyncTimeView)ViewUtils.findChildView(root, R.id.list_sync_time);
    footerView = (MessageListFooterView) ViewUtils.findChildView(root, R.id.footer_view);
    footerView.setDelegate(this);

    // The select-all view is inflated against a LinearLayout parent so it gets layout params. It
    // is later set as the action view of the select_all menu item in edit mode.
    LinearLayout selectAllContainer = new LinearLayout(getContext());
    selectAllContainer.setLayoutParams(new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.MATCH_PARENT));
    selectAllView = inflater.inflate(R.layout.menu_actionbar_selectall, selectAllContainer, false);
    selectAllCheckmark = (TextView)ViewUtils.findChildView(selectAllView, R.id.checkmark_select_all);

    selectAllView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The checkmark's enabled flag stands for the "all selected" state: enabled means
        // everything is selected, so a tap clears; otherwise a tap selects all.
        if(selectAllCheckmark.isEnabled()){
          clearSelection();
          selectAllCheckmark.setText(R.string.select_all_checkmark);
          selectAllCheckmark.setEnabled(false);
        } else{
          selectAll();
          selectAllCheckmark.setText(R.string.unselect_all_checkmark);
          selectAllCheckmark.setEnabled(true);
        }
      }
    });

    setupLayoutTransition();
    return root;
  }

  /**
   * Children that appear fade in while moving up 100 px to the list's Y as read at this point,
   * over 200 ms. Disappearing children get no animation, and change animations have no stagger.
   */
  private void setupLayoutTransition() {
    LayoutTransition transition = new LayoutTransition();
    PropertyValuesHolder showAlpha = PropertyValuesHolder.ofFloat("alpha", 0, 1);
    PropertyValuesHolder showTranslation = PropertyValuesHolder.ofFloat("y", listView.getY() + 100f, listView.getY());

    // The target is only a placeholder; LayoutTransition sets the target of the animator to each
    // child it animates.
    Animator showAnimator = ObjectAnimator.ofPropertyValuesHolder(new Object(), showAlpha, showTranslation);
    showAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

    transition.setAnimator(LayoutTransition.DISAPPEARING, null);
    transition.setAnimator(LayoutTransition.APPEARING, showAnimator);
    transition.setDuration(LayoutTransition.APPEARING, 200);
    transition.setStagger(LayoutTransition.CHANGE_APPEARING, 0);
    transition.setStagger(LayoutTransition.CHANGE_DISAPPEARING, 0);
    transition.setStartDelay(LayoutTransition.APPEARING, 0);
    pullToRefreshLayout.setLayoutTransition(transition);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // The adapter is built here when setAccountAndMailbox ran too early. A saved selection is
    // restored only if the state was saved in edit mode. For a supported account the security
    // screen opens with init set to true.
    super.onActivityCreated(savedInstanceState);
    if(isHostFinishing()){
      return;
    }
    setHasOptionsMenu(true);
    if(pendingReload){
      initAdapter();
      pendingReload = false;
    }
    if(savedInstanceState != null){
      boolean inEdit = savedInstanceState.getBoolean("EXTRA_IS_EDIT_MODE");
      if(listAdapter != null && inEdit){
        listAdapter.getSelectionState().restoreState(savedInstanceState);
      }
    }
    if(host.shouldShowSecurityPrompt() && AccountHelper.isSupportedAccount(account)){
      openAccountSecurity(true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    AnalyticsTracker.onPageStart(getContext(), "Home");
    listAdapter.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    AnalyticsTracker.onPageStop(getContext(), "Home");
  }

  @Override
  public void onStop() {
    super.onStop();
    // The adapter runs in background mode from onStop until the next onStart.
    listAdapter.setRunInBackground(true);
  }

  @Override
  public void onStart() {
    super.onStart();
    listAdapter.setRunInBackground(false);
  }

  @Override
  public void onDestroyView() {
    // The mailbox listener is detached before the view hierarchy is torn down.
    unregisterRefreshCallback();
    stopLoading();
    super.onDestroyView();
  }

  @Override
  protected void initViews(View root) {
    // A shake over the mask frame goes through ShakeMarkReadHandler, which calls back into
    // isMarkReadEnabled, isAllRead and onMarkedRead here; the list view is registered as a
    // listener too.
    View motionMask = ViewUtils.findChildView(root, R.id.list_shake_animation_mask);
    if(motionMask instanceof FrameLayout){
      setListener(new ShakeHandler(getContext(), new ShakeMarkReadHandler(getContext(), (FrameLayout)motionMask, this)));
    }
    if(listView != null){
      setListener(listView);
    }
  }

  @Override
  public boolean handleBackPressed() {
    // Other handlers get the back press first; only then does an open selection mode consume it.
    boolean handled = super.handleBackPressed();
    if(!handled){
      if(listAdapter.isSelectionMode()){
        listAdapter.exitEditMode();
        handled = true;
      }
    }
    return handled;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Only edit mode writes state: the flag and the selection, which onActivityCreated reads back
    // under the same key.
    super.onSaveInstanceState(outState);
    if(listAdapter.isSelectionMode()) {
      outState.putBoolean("EXTRA_IS_EDIT_MODE", true);
      listAdapter.getSelectionState().saveState(outState);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // The attachment list and an unstarted fragment leave the menu to others.
    if(!started || ContextLookup.findListType(activity) == ListType.ATTACHMENT_LIST){
      return;
    }
    ActionBar actionBar = activity.getSupportActionBar();
    Spinner spinner = ContextLookup.findSpinner(activity);

    if(actionBar != null) {
      // Edit mode uses the back icon with zero left padding and the select-all menu. Normal mode
      // uses the drawer icon with -16 dp left padding.
      if (ContextLookup.isEditMode(activity)) {
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        spinner.setVisibility(View.GONE);

        activity.getToolbar().setNavigationIcon(R.drawable.ic_back);
        activity.getToolbar().setPadding(ViewUtils.dpToPx(activity, 0), activity.getToolbar().getPaddingTop(), activity.getToolbar().getPaddingRight(), activity.getToolbar().getPaddingBottom());

        inflater.inflate(R.menu.message_list_fragment_option, menu);
        menu.findItem(R.id.select_all).setActionView(selectAllView);
      } else {
        inflater.inflate(R.menu.menu_home, menu);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);

        activity.getToolbar().setNavigationIcon(R.drawable.ic_drawer);
        activity.getToolbar().setPadding(ViewUtils.dpToPx(activity, -16), activity.getToolbar().getPaddingTop(), activity.getToolbar().getPaddingRight(), activity.getToolbar().getPaddingBottom());

        // A supported account, which shows the security hold view, hides search and compose. A
        // special mailbox hides only search. Both show a title. Any other mailbox shows the
        // spinner instead of a title.
        if(AccountHelper.isSupportedAccount(account)) {
          MenuItem search = menu.findItem(R.id.home_search);
          MenuItem compose = menu.findItem(R.id.home_compose);
          if (search != null) {
            search.setVisible(false);
          }
          if(compose != null){
            compose.setVisible(false);
          }
          actionBar.setDisplayShowTitleEnabled(true);
          spinner.setVisibility(View.GONE);
        } else if(mailbox.isSpecialMailbox()) {
          MenuItem search = menu.findItem(R.id.home_search);
          if(search != null) {
            search.setVisible(false);
          }
          actionBar.setDisplayShowTitleEnabled(true);
          spinner.setVisibility(View.GONE);
        } else {
          actionBar.setDisplayShowTitleEnabled(false);
          spinner.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    if(!started || ContextLookup.findListType(activity) == ListType.ATTACHMENT_LIST){
      return;
    }
    ActionBar actionBar = activity.getSupportActionBar();
    if(actionBar == null){
      return;
    }
    // In edit mode the title reads "Selected N", the footer buttons follow the current folder and
    // selection, and the checkmark follows isAllSelected.
    if(ContextLookup.isEditMode(activity)){
      MenuItem selectAll = menu.findItem(R.id.select_all);
      actionBar.setTitle(getString(R.string.selected) + " " + listAdapter.getSelectedMessages().size());
      actionBar.setSubtitle(null);
      footerView.setVisibility(View.VISIBLE);
      footerView.updateButtons(ContextLookup.findFolder(activity), listAdapter);

      boolean allSelect = listAdapter.isAllSelected();
      selectAllCheckmark.setEnabled(allSelect);
      if(selectAllCheckmark.isEnabled()){
        selectAllCheckmark.setText(R.string.unselect_all_checkmark);
      } else{
        selectAllCheckmark.setText(R.string.select_all_checkmark);
      }
      selectAll.setVisible(true);

      ContextLookup.requireDrawer(activity).setDrawerLocked(Gravity.START, false);
    } else {
      footerView.setVisibility(View.GONE);

      // Outside edit mode the start drawer is locked unless the end drawer is open.
      ContextLookup.requireDrawer(activity).setDrawerLocked(Gravity.START, !ContextLookup.requireDrawer(activity).isDrawerOpen(Gravity.END));
      Spinner spinner = ContextLookup.findSpinner(activity);
      if(AccountHelper.isSupportedAccount(account)){
        actionBar.setTitle(R.string.home_security_actionbar_title);
        actionBar.setSubtitle(null);
      }else if(spinner.getVisibility() == View.VISIBLE){
        // The spinner position comes from the adapter's list type through DropdownListType and is
        // set only when it differs from the current one.
        int selection = HomeDropdownAdapter.DropdownListType.fromListType(listAdapter.getListType()).getValue();
        if(spinner.getSelectedItemPosition() != selection){
          spinner.setSelection(selection);
        }
      }else if(mailbox.isSpecialMailbox()){
        actionBar.setTitle(mailbox.getName());
        actionBar.setSubtitle(account.getName());
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if(item.getItemId() == android.R.id.home){
      handleBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRefreshStarted(View v) {
    if(mailbox != null){
      AnalyticsTracker.trackEvent(activity, "homelist_pull_to_refresh", MailboxUtils.getFolderTypeKey(mailbox));
      AppSettings.getInstance().resetAccountErrorTimes();
      startSync(mailbox, true);
    }
  }

  public void onEditModeStarted() {

  }

  public void onEditModeEnded() {

  }

  @Override
  public void onMessageOpened(MessageDetails message) {
    // Any running refresh indicator is completed before the host opens the message.
    pullToRefreshLayout.setRefreshComplete();
    host.openMessageById(message.getId2());
  }

  @Override
  public void onEmptyStateChanged(boolean oldShouldDisplayEmptyView, com.eldaren.email.ui.list.ListType filterType, boolean isSyncing) {
    if(AccountHelper.isSupportedAccount(account)) {
      securityHoldView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
      listView.setVisibility(View.GONE);
    } else if (oldShouldDisplayEmptyView && !isSyncing) {
      int sortType = 9;
      if (mailbox instanceof Message2) {
        sortType = ((Message2) mailbox).getSyncWindow();
      }
      emptyView.showEmptyState(mailbox, sortType, filterType);

      emptyView.setVisibility(View.VISIBLE);
      securityHoldView.setVisibility(View.GONE);
      listView.setVisibility(View.GONE);
    } else {
      listView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
      securityHoldView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onLoadMoreClicked(boolean initialSync) {
    // Only single mailboxes react. The account error count is reset before the window changes.
    if(mailbox instanceof Message2){
      AppSettings.getInstance().resetAccountErrorTimes();
      setMailboxSyncMode((Message2)mailbox, initialSync);
    }
  }

  @Override
  public void onUnreadToggle(boolean markRead) {
    markSelectedRead(markRead);
  }

  @Override
  public void onDeleteClick() {
    deleteSelected();
  }

  @Override
  public void onMoveClick() {
    moveSelected();
  }

  @Override
  public void onRestoreClick() {
    restoreSelected();
  }

  @Override
  public boolean isMarkReadEnabled() {
    return host.isMarkReadAllowed();
  }

  @Override
  public boolean isAllRead() {
    return listAdapter.allRead();
  }

  @Override
  public void onMarkedRead() {
    // Every item the adapter holds, not just the selected ones, is passed to the host with the
    // flag set to true.
    List<MessageDetails> all = new ArrayList<>();
    for(int i=0; i<listAdapter.getItemCount(); ++i){
      all.add(listAdapter.getEntityAt(i));
    }
    host.setFlagged(all, true);
  }

  @Override
  public int getItemCount() {
    // Counts only the rows attached on screen, not the adapter's items; getChildViewAt indexes the
    // same rows.
    return listView.getChildCount();
  }

  @Override
  public View getChildViewAt(int index) {
    return listView.getChildAt(index);
  }

  @Override
  public boolean isPullEnabled() {
    // Pull works only for mailboxes that sync, and only when the list is empty or scrolled fully
    // to the top. For example, first position 0 with child top -5 gives false, while top 0 gives
    // true.
    boolean enabled = false;
    if(listAdapter.isSyncRequired()){
      if(listAdapter.getItemCount() == 0){
        enabled = true;
      }else if(listView.getFirstVisiblePosition() == 0){
        View firstView = listView.getChildAt(0);
        enabled = firstView != null && firstView.getTop() >= 0;
      }
    }
    return enabled;
  }

  @Override
  public String getSectionTitle(int position) {
    return listAdapter.getItemLabel(position);
  }

  @Override
  public boolean isItemSwiping() {
    return !isEditMode();
  }

  @Override
  public boolean isItemOpen() {
    return !isEditMode();
  }

  @Override
  public void onZoomChanged(FontScaleManager.FontSize fontSize) {
    // A new font size needs every row rebound.
    listAdapter.notifyDataChanged();
  }

  @Override
  public void onSecurityHoldUpdate() {
    openAccountSecurity(false);
  }

  /**
   * The folder comes from the MailStore's getFolder, or from the account itself when it is a
   * Folder; for any other account no screen opens.
   */
  private void openAccountSecurity(boolean init){
    Folder accountFolder = null;
    if(account instanceof MailStore){
      accountFolder = ((MailStore) account).getFolder();
    }else if(account instanceof Folder){
      accountFolder = (Folder) account;
    }
    if(accountFolder != null){
      startActivity(AccountSecurityActivity.createIntent(activity, accountFolder.getId(), null, init, true));
    }
  }
  private void setMailboxSyncMode(final Message2 mailbox, boolean initialSync) {
    // initialSync re-applies the current sync window. Otherwise the mailbox steps to its next
    // one.
    mailbox.startSync(initialSync ? mailbox.getSyncWindow() : mailbox.getNextSyncWindow());
  }

  private void applyInitialSync() {
    // A mailbox whose id is not -2 but whose sync window is -2 is switched to its next sync window
    boolean resetSortType = mailbox.getId2() != -2L &&
      ((Message2) mailbox).getSyncWindow() == -2;
    // Checks run in order. A window of -2 on a mailbox whose id is not -2 steps to the next
    // window. Otherwise, if the host asks for it and the mailbox is a Message2, the current window
    // is re-applied. Otherwise an untracked sync runs when one is due.
    if(resetSortType){
      AppSettings.getInstance().resetAccountErrorTimes();
      setMailboxSyncMode((Message2)mailbox, false);
    }else if(host.shouldApplyMailboxSync() && mailbox instanceof Message2){
      setMailboxSyncMode((Message2)mailbox, true);
    }else if(mailbox.isSyncDue()){
      AppSettings.getInstance().resetAccountErrorTimes();
      startSync(mailbox, false);
    }
  }

  /**
   * Refreshes the shown mailbox; a tracked refresh (pull to refresh) reports its status to the
   * refresh callback. A single mailbox refreshes itself, the combined view each of its mailboxes.
   */
  private static void startSync(Account3 mailbox, boolean tracked) {
    if (mailbox instanceof Message2) {
      ((Message2) mailbox).setRead(tracked);
    } else if (mailbox instanceof Container2) {
      ((Container2) mailbox).setSyncing(tracked);
    }
  }

  /**
   * Long.MAX_VALUE marks "no indicator shown since the last hide"; with it, the computed delay in
   * hideRefreshing is at least 2000 ms, so completion is immediate.
   */
  private long lastRefreshTime = Long.MAX_VALUE;

  private void showRefreshing(){
    pullToRefreshLayout.setRefreshing(true);
    lastRefreshTime = System.currentTimeMillis();
  }

  private void hideRefreshing(){
    // Keep the refresh indicator visible for at least 2 seconds
    long duration = 2000L - (System.currentTimeMillis() - lastRefreshTime);
    lastRefreshTime = Long.MAX_VALUE;
    // Shown at t and hidden at t+500 gives a duration of 1500, so completion is posted 1500 ms
    // later. Hidden at t+3000 gives -1000, so it completes at once.
    if(duration > 0 && duration < 2000L){
      pullToRefreshLayout.postDelayed(new Runnable() {
        @Override
        public void run() {
          pullToRefreshLayout.setRefreshComplete();
        }
      }, duration);
    }else {
      pullToRefreshLayout.setRefreshComplete();
    }
    setLoading(true);
  }

  /**
   * Used while a sync task is still in progress.
   */
  private void showList(){
    emptyView.setVisibility(View.GONE);
    listView.setVisibility(View.VISIBLE);
    listAdapter.onListShown();
  }

  /**
   * Tells the host a sync has started and passes the adapter a flag that is true for every
   * finished state except FAIL.
   */
  private void setDeleteMode(boolean resyncRequired) {
    host.onSyncStarted();
    listAdapter.onSyncFinished(resyncRequired);
    setLoading(true);
  }
  /**
   * Shows the state the mailbox's status holder already has, so a sync that began before
   * registration is reflected; a null state is skipped.
   */
  private void checkSyncState() {
    TaskState state = mailbox.getStatusHolder().getState();
    if(state != null){
      onSyncStateChanged(state);
    }
  }

  /**
   * NONE changes nothing. Waiting or running states show the list. FAIL finishes with false. Any
   * other state, such as SUCCESS, finishes with true.
   */
  private void onSyncStateChanged(TaskState state){
    switch (state){
      case NONE:

        break;
      case NOT_READY:
      case PENDING:
      case RUNNING:
      case CANCELLING:
        showList();
        break;
      case FAIL:
        setDeleteMode(false);
        break;
      default:
        setDeleteMode(true);
        break;
    }
  }

  private void selectAll(){
    AnalyticsTracker.trackEvent(activity, "homelist_edit_ops", "eidt_select_all");
    listAdapter.toggleSelectAll();
  }

  private void clearSelection(){
    listAdapter.notifyDataSetChanged(false);
  }

  /**
   * Each edit action reads the selection before clearSelection runs and then counts itself with
   * incrementEditActionCount.
   */
  private void deleteSelected(){
    AnalyticsTracker.trackEvent(activity, "homelist_edit_ops", "edit_delete");
    Collection<MessageDetails> selected = listAdapter.getSelectedMessages();
    clearSelection();
    host.filterDeletable(selected, false, -1);
    listAdapter.incrementEditActionCount();
  }

  private void markSelectedRead(final boolean markRead){
    AnalyticsTracker.trackEvent(activity, "homelist_edit_ops", "edit_mark_read");
    final Collection<MessageDetails> collection = listAdapter.getSelectedMessages();
    clearSelection();
    // The host call is posted to the activity's handler, so it runs after this method has
    // returned.
    activity.getHandler().post(new Runnable() {
      @Override
      public void run() {
        host.setFlagged(collection, markRead);
      }
    });
    listAdapter.incrementEditActionCount();
  }

  protected void restoreSelected(){
    AnalyticsTracker.trackEvent(activity, "homelist_edit_ops", "edit_restore");
    Collection<MessageDetails> selected = listAdapter.getSelectedMessages();
    clearSelection();
    host.filterSelection(selected);
    listAdapter.incrementEditActionCount();
  }

  /**
   * For the combined account, the destination is the first of the adapter's selected folders;
   * otherwise it is the current account cast to Folder. With no destination no move starts, though
   * the action is still counted.
   */
  private void startMove(){
    final Collection<MessageDetails> collection = listAdapter.getSelectedMessages();
    Folder selectAccount = null;
    if(ContextLookup.requireAccount(activity) == MailStore.getInstance()){
      Set<Folder> selections = listAdapter.getSelectedItems();
      if(selections.size() > 0){
        selectAccount = selections.iterator().next();
      }
    }else{
      selectAccount = (Folder) ContextLookup.requireAccount(activity);
    }
    if(selectAccount != null) {
      host.moveToFolder(
        collection,
        selectAccount,
        listAdapter.getConfig(),
        new MessageListActions.CompletionCallback() {
          @Override
          public void onComplete(Runnable uiRunnable) {
            // Moves of more than 100 messages also leave selection mode. The returned UI work runs
            // on the serial executor at EMERGENCY priority.
            if (collection.size() > 100 && listAdapter.isSelectionMode()) {
              listAdapter.exitEditMode();
            }
            clearSelection();
            if (uiRunnable != null) {
              TaskExecutor.executeSerial(uiRunnable, Task.TaskPriority.EMERGENCY);
            }
          }
        });
    }
    listAdapter.incrementEditActionCount();
  }

  private void moveSelected(){
    AnalyticsTracker.trackEvent(activity, "homelist_edit_ops", "edit_move");
    // A selection spread over more than one folder only shows a hint dialog.
    if(listAdapter.getSelectedItems().size() > 1){
      showMultiAccountMoveHint();
    }else {
      startMove();
    }
  }

  private void showMultiAccountMoveHint(){
    new InfoDialog()
      .setMessageResId(R.string.move_message_between_multiple_account_hint)
      .setPositiveButton(R.string.dialog_positive_label, null)
      .showInActivity(activity);
  }

  /**
   * Keeps the mailbox it was registered on. Events are dropped once the fragment shows another
   * mailbox, compared by reference. Work then moves to the UI thread and is dropped if the
   * activity is finishing or the fragment is detached.
   */
  private class RefreshCallback extends FolderListenerAdapter {
    private final Account3 mailboxRef;
    RefreshCallback(Account3 mailbox1){
      super(mailbox1);
      mailboxRef = mailbox1;
    }
    @Override
    public void onRefreshStatus(final TaskState state, final Throwable error) {
      if(mailboxRef == mailbox){
        // Logs and debug toasts appear only while Logger2 is enabled.
        if(!Logger2.disabled){
          Logger2.log("HomeListFragment", "Pull To Refresh %s: %s", state, mailboxRef.getName());
          ToastManager.show(String.format("Pull To Refresh %s: %s", state, getMailbox().getName()));
        }
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if(activity.isFinishing() || !attached){
              return;
            }
            // Waiting and running states show the indicator. FAIL shows an error toast and hides
            // it. Every other state hides it.
            switch (state) {
              case NONE:
                break;
              case NOT_READY:
              case PENDING:
              case RUNNING:
              case CANCELLING:
                showRefreshing();
                break;
              case FAIL:
                showRefreshError(error);
                hideRefreshing();
                break;
              case SUCCESS:
                hideRefreshing();
                // A success also clears a footer left in the ERROR state.
                if (listAdapter.hasFooter() && listAdapter.getFooter().getState() == StatusItem.State.ERROR) {
                  listAdapter.onSyncFinished(true);
                }
                break;
              default:
                hideRefreshing();
                break;
            }
          }
        });
      }
    }

    @Override
    public void onWindowStatus(final TaskState state, final Throwable error) {
      if(mailboxRef == mailbox){
        if(!Logger2.disabled) {
          Logger2.log("HomeListFragment", "LoadMore %s: %s", state, mailboxRef.getName());
          ToastManager.show(String.format("LoadMore %s: %s", state, mailboxRef.getName()));
        }
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if(activity.isFinishing() || !attached){
              return;
            }
            if(state == TaskState.FAIL){
              showRefreshError(error);
            }
            onSyncStateChanged(state);
          }
        });
      }
    }

    private void showRefreshError(Throwable error){
      // The checks run in order: no network connection first, then an unknown host, then any other
      // error.
      if(!NetworkStatusMonitor.getInstance().isConnected()) {
        ToastManager.show(R.string.available_network_not_found_message);
      }else if(error instanceof UnknownHostException){
        ToastManager.show(R.string.refresh_failure_network);
      }else{
        ToastManager.show(R.string.refresh_failure_other);
      }
    }
  }
}
