/*
 * Shows list entries one page at a time in a swipeable pager that slides in over the message list
 * and is dismissed by a rightward swipe, the back key or the home button. loadAdapter() wraps the
 * list's BaseEmailAdapter in a ReaderDataSource and a ConversationFragmentAdapter, selects the
 * pending entity id and scrolls the pager to it. The ReaderState field moves from CREATED to
 * OPENING in onActivityCreated(), to OPEN when the slide-in animation ends, and to CLOSE on view
 * destruction or when a slide-back ends outside OPEN. Menu and overflow actions act on
 * currentEntity through the host delegate, and any path that cannot find an entity calls
 * host.onReaderClosed(). onActivityCreated() must build both animators before the first
 * slideBack(), and onStart() loads the adapter that every position lookup depends on.
 */
package com.eldaren.email.ui.reader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.utils.MailboxUtils;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.UploadEmlTask;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.information.UnsubInformation;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.context.EffectFragment;
import com.eldaren.email.ui.context.EmailActivity;
import com.eldaren.email.ui.context.IEmailItemOpsDelegate;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.adapter.IDisplayCollection;
import com.eldaren.email.ui.list.view.EmailItemViewHelper;
import com.eldaren.email.ui.reader.widget.IConversationFragment;
import com.eldaren.email.ui.timer.TimerActivity;
import com.eldaren.email.ui.utils.ActionBarMenuWrapper;
import com.eldaren.email.ui.utils.EntityBaseHelper;
import com.eldaren.email.ui.utils.Screenshot;
import com.eldaren.email.ui.writer.ComposeHelper;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.ActivityHelper;
import com.eldaren.email.utils.email.MailboxUtil;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.CustomOverflowMenu;
import com.eldaren.email.widget.CustomViewPager;

import java.util.Collections;
import java.util.List;

/**
 * The type parameters bind the host activity to EmailActivity and the host callbacks to
 * IReaderDelegate, and the fields activity, host, started and activityCreated used below come from
 * the EffectFragment base.
 */
public class ReaderFragment extends EffectFragment<EmailActivity, ReaderFragment.IReaderDelegate> {

   /**
    * CREATED is set by the constructor. OPENING is set on a fresh start. OPEN is reached only when
    * the slide-in animation ends from OPENING, and CLOSE is reached from onDestroyView() or from a
    * slide-in that ends in any other state. isActive() is true for every state but CLOSE.
    */
   public enum ReaderState {
      CREATED, OPENING, OPEN, CLOSE;
   }

   /**
    * onActivityCreated() reads this id only when there is no saved state, falling back to -1 when
    * it is missing.
    */
   public static ReaderFragment newInstance(long entityId) {
      ReaderFragment fragment = new ReaderFragment();
      Bundle arg = new Bundle();
      arg.putLong(ARG_PRIMARY_ENTITY_ID, entityId);
      fragment.setArguments(arg);
      return fragment;
   }

   /**
    * className is a field of the base class, and CREATED is the state that a slide-in ending
    * before OPENING turns into CLOSE.
    */
   public ReaderFragment() {
      className = "REA";
      state = ReaderState.CREATED;
   }

   /**
    * onReaderClosed() is called from many places: no matching position, an empty list adapter, a
    * null page entity and the end of the slide-out animation. onReaderOpened() is called only when
    * the slide-in from OPENING finishes.
    */
   public interface IReaderDelegate extends IEmailItemOpsDelegate {
      void onReaderOpened();

      void onReaderClosed();
   }

   /**
    * Reads the list adapter live rather than copying it, so a removal in the list shows in the
    * pager as soon as the pager adapter is told that its data changed.
    */
   static class ReaderDataSource implements ConversationFragmentAdapter.IReaderDataSource {
      private BaseEmailAdapter adapter;

      ReaderDataSource(BaseEmailAdapter adapter) {
         this.adapter = adapter;
      }

      @Override
      public int getCount() {
         return adapter.getDataCount();
      }

      @Override
      public IEntityBase getEntity(int pos) {
         return adapter.getEntityAt(pos);
      }
   }

   /**
    * Keys for the creation arguments and for the saved instance state written in
    * onSaveInstanceState() and read back in onActivityCreated().
    */
   protected final static String ARG_PRIMARY_ENTITY_ID = "ARG_PRIMARY_ENTITY_ID";
   protected final static String EXTRA_CONTEXT_MAILBOX_ID = "EXTRA_CONTEXT_MAILBOX_ID";
   private final static String EXTRA_PRIMARY_ENTITY_ID = "EXTRA_PRIMARY_ENTITY_ID";
   private final static String EXTRA_READER_STATE = "EXTRA_READER_STATE";

   protected ConversationFragmentAdapter adapter;
   @Nullable IEntityBase currentEntity;
   CustomViewPager viewPager;
   private IBaseMailbox mailbox;
   /**
    * Static, so every instance shares the values written by the latest onAttach(). handleSwipe()
    * uses them as the bounds for a fling that dismisses the reader.
    */
   private static int minFlingVelocity;
   private static int maxFlingVelocity;
   private int touchSlop;
   /**
    * isTracking means a down event was seen and the gesture may still become a drag. isDragging
    * means the gesture has been claimed as a horizontal dismiss swipe.
    */
   private boolean isDragging = false;
   private boolean isTracking = false;
   View backgroundView;
   private VelocityTracker velocityTracker;
   private float downX, downY;
   /**
    * True while the delayed retry in onEntityRemoved() is pending, which keeps a second removal
    * from switching pages before that retry runs.
    */
   boolean pendingRefresh;
   /**
    * Lets popBackStack() pop the fragment manager's back stack at most once per instance.
    */
   private boolean backStackPopped = false;
   private boolean stateSaved = false;
   private boolean adapterInitialized = false;
   /**
    * The entity to select once the pager adapter is built. It is reset to -1 only after
    * loadAdapter() succeeds.
    */
   private long pendingEntityId = -1;
   ReaderState state;
   /**
    * Set when back is pressed during OPENING. The slide-in end handler then starts a slide-out as
    * soon as the reader is open.
    */
   boolean pendingSlideOut;
   private ValueAnimator slideOutAnimator;
   private ValueAnimator slideBackAnimator;
   private ActionBarMenuWrapper menuWrapper;

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // These thresholds come from the attached activity. handleSwipe() uses touchSlop to decide
      // when a drag starts and the two velocities to judge a fling.
      minFlingVelocity = UiUtilities.getMinFlingVelocity(getActivity());
      maxFlingVelocity = UiUtilities.getMaxFlingVelocity(getActivity());
      touchSlop = UiUtilities.getTouchSlop(getActivity());
   }

   /**
    * Setting the same state again is ignored. The email activity is refreshed on every real change
    * except a change into OPENING.
    */
   private void setState(ReaderState state) {
      if (LogUtils.DEBUG) {
         LogUtils.debug(LogUtils.LogCategory.READER, "State: " + this.state + " >>> " + state);
      }

      if (!state.equals(this.state)) {
         this.state = state;
         if (!this.state.equals(ReaderState.OPENING)) {
            ContextUtils.updateEmailActivity(activity);
         }
      }
   }

   @Override
   public void setupViews(View rootView) {

   }

   /**
    * Marks the state as saved until onResume() or a restore clears it. A missing entity is stored as -1.
    * The mailbox id is written only when a mailbox is set.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      stateSaved = true;
      outState.putLong(ReaderFragment.EXTRA_PRIMARY_ENTITY_ID, currentEntity == null ? -1 : currentEntity.getId());
      outState.putString(ReaderFragment.EXTRA_READER_STATE, state.toString());
      if (mailbox != null) {
         outState.putLong(ReaderFragment.EXTRA_CONTEXT_MAILBOX_ID, mailbox.getMailboxId());
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      View v = inflater.inflate(R.layout.drawer_tab_reader, container, false);
      return v;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      backgroundView = view.findViewById(R.id.reader_background);
      viewPager = (CustomViewPager) view.findViewById(R.id.reader_viewpager);
      // Leaves a 2-pixel gap between pages, filled with the page margin colour.
      viewPager.setPageMargin(2);
      viewPager.setPageMarginDrawable(R.color.page_margin);

      // Runs after the first layout, when the pager width is known. It parks the pager one full
      // width to the right and, if the activity already exists, slides it in. The listener removes
      // itself so that later layouts do not park the pager off screen again.
      final ViewTreeObserver observer = view.getViewTreeObserver();
      observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @Override
         public void onGlobalLayout() {
            ViewTreeObserver observer2 = observer;
            if (observer2.isAlive()) {
               observer2.removeOnGlobalLayoutListener(this);
               viewPager.setTranslationX(viewPager.getWidth());
               if (activityCreated) {
                  slideBack();
               }
            }
         }
      });
      viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
         @Override
         public void onPageSelected(int position) {
            // A position with no entity closes the reader. Otherwise the new page becomes
            // currentEntity, the list's current message is cleared, and the overflow states and
            // the options menu are rebuilt for that entity.
            IEntityBase entity = adapter.entityAt(position);
            if (entity == null) {
               host.onReaderClosed();
            } else {
               currentEntity = entity;
               ContextUtils.getEmailAdapter(activity).setCurrentMessage((IMessage) null);
               updateActionState();
               activity.invalidateOptionsMenu();
            }
         }
      });
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Marks the reader closed so that isActive() turns false once the view is gone.
      setState(ReaderState.CLOSE);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // When restoring, a missing state string falls back to CLOSE. Bundle.getLong() gives 0 for
      // an absent mailbox id, so that case uses the activity's mailbox.
      ReaderState actualState = ReaderState.CREATED;
      if (null != savedInstanceState) {
         actualState = ReaderState.valueOf(savedInstanceState.getString(ReaderFragment.EXTRA_READER_STATE, ReaderState.CLOSE.toString()));
         long mailboxId = savedInstanceState.getLong(EXTRA_CONTEXT_MAILBOX_ID);
         // -2 stands for the united inbox
         if (mailboxId == -2L) {
            this.mailbox = UnitedAccount.getInstance().getUnitedInbox();
         } else {
            this.mailbox = ContextUtils.getMailbox(getActivity());
         }
         pendingEntityId = savedInstanceState.getLong(ReaderFragment.EXTRA_PRIMARY_ENTITY_ID, -1);
      } else {
         pendingEntityId = getArguments().getLong(ARG_PRIMARY_ENTITY_ID, -1);
         this.mailbox = ContextUtils.getMailbox(getActivity());
      }

      // The overflow listener and both animators must exist before slideBack(), which does nothing
      // while slideBackAnimator is null.
      setHasOptionsMenu(true);
      registerOverflowListener();
      initSlideBackAnimator();
      initSlideOutAnimator();
      slideBack();
      // A restore clears the saved flag and resumes the saved state. A fresh start enters OPENING,
      // so the end of the slide-in moves it to OPEN and notifies the host.
      if (savedInstanceState != null) {
         stateSaved = false;
         setState(actualState);
      } else {
         setState(ReaderState.OPENING);
      }
   }

   @Override
   public void onStart() {
      // The adapter is built once. A failed load leaves adapterInitialized false, so the next
      // start tries again.
      super.onStart();
      if (!adapterInitialized) {
         loadAdapter();
      }

      // A null currentEntity is treated like an id that is not found, so the reader closes.
      // Otherwise the pager is moved back to the current entity and the overflow states are
      // refreshed.
      int position ;
      if (currentEntity == null) {
         position = -2;
      } else {
         position = findPosition(currentEntity.getId());
      }
      if (position == -2) {
         host.onReaderClosed();
      } else {
         scrollToPosition(position);
         updateActionState();
      }
   }

   /**
    * Needs a non-empty list adapter, otherwise the reader closes. adapterInitialized and
    * pendingEntityId change only on success, so a failed load is retried on the next call to onStart().
    */
   private void loadAdapter() {
      BaseEmailAdapter emailAdapter = ContextUtils.getEmailAdapter(activity);
      if (emailAdapter != null && emailAdapter.getItemCount() != 0) {
         if (null == this.mailbox) {
            // With no mailbox from the saved state or the activity, the mailbox of the first list
            // entry is used as the context for every lookup below.
            this.mailbox = EntityBaseHelper.getMailbox(emailAdapter.getEntityAt(0), null);
         }

         adapter = new
               ConversationFragmentAdapter(getActivity(), new ReaderDataSource(emailAdapter),
               this.mailbox);
         // The adapter's selection decides currentEntity, and findPosition() then checks that the
         // requested id has a page. For example, an id missing from the list gives -2 and closes
         // the reader without setting the adapter on the pager.
         adapter.selectEntityById(pendingEntityId);
         currentEntity = adapter.getSelectedEntity();
         int position = findPosition(pendingEntityId);
         if (position == -2) {
            host.onReaderClosed();
         } else {
            scrollToPosition(position);
            viewPager.setAdapter(adapter);
            adapterInitialized = true;
            pendingEntityId = -1;
         }
      } else {
         host.onReaderClosed();
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      // Starts the statistics page timer that onPause() stops. On KitKat and later it hands
      // orientation back to the user after onDetach() locked it.
      UmengStatistics.onPageStart(getActivity(), "Reader");
      if (UIEnvironmentUtils.supportsKitKat()) {
         getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
      }
      stateSaved = false;
   }

   @Override
   public void onPause() {
      super.onPause();
      UmengStatistics.onPageStop(getActivity(), "Reader");
   }

   /**
    * Resets the pager adapter and locks orientation to portrait. onResume() releases this lock only on
    * KitKat and later.
    */
   @Override
   public void onDetach() {
      super.onDetach();
      if (adapter != null) {
         adapter.reset();
      }
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
   }

   /**
    * True from onSaveInstanceState() until the next onResume() or restore clears it.
    */
   public boolean isStateSaved() {
      return stateSaved;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);

      ActionBar bar;
      // The toolbar is set up only when the activity has a support action bar. The spinner is
      // hidden and the navigation icon is replaced while the reader shows.
      if ((bar = activity.getSupportActionBar()) != null) {
         bar.setDisplayShowCustomEnabled(true);
         bar.setDisplayShowHomeEnabled(true);
         bar.setDisplayShowTitleEnabled(false);
         activity.getToolbar().setNavigationIcon(R.drawable.ic_ab_view_white);

         // Sets the left padding to 0 dp and keeps the other three paddings.
         activity.getToolbar().setPadding(UiUtilities.dpToPx(activity, 0.0F), activity.getToolbar().getPaddingTop(),
               activity.getToolbar().getPaddingRight(), activity.getToolbar().getPaddingBottom());

         if (ContextUtils.getSpinner(activity) != null) {
            ContextUtils.getSpinner(activity).setVisibility(View.GONE);
         }
         // The menu, and so menuWrapper, is built only while the end drawer is closed. Otherwise
         // updateMenuItems() returns early. The reply item is used as the reschedule action and
         // the forward item as the unsend action, matching onOptionsItemSelected().
         if (!ContextUtils.getEmailDrawer(activity).isDrawerOpen(GravityCompat.END)) {
            inflater.inflate(R.menu.action_bar_message_list, menu);
            menuWrapper = new ActionBarMenuWrapper();
            menuWrapper.setFavoriteItem(menu.findItem(R.id.mark_favorite));
            menuWrapper.setMoveItem(menu.findItem(R.id.move));
            menuWrapper.setDeleteItem(menu.findItem(R.id.delete));
            menuWrapper.setRestoreItem(menu.findItem(R.id.unarchive));
            menuWrapper.setMarkReadItem(menu.findItem(R.id.mark_read));
            menuWrapper.setRescheduleItem(menu.findItem(R.id.reply));

            MenuItem forward = menu.findItem(R.id.forward);
            menuWrapper.setUnsendItem(forward);
         }
      }
   }

   @Override
   public void onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);
      ActionBar bar;
      if ((bar = activity.getSupportActionBar()) != null) {
         if (ContextUtils.getSpinner(activity) != null) {
            ContextUtils.getSpinner(activity).setVisibility(View.GONE);
         }
         // updateMenuItems() runs on every menu preparation, so invalidateOptionsMenu() is enough
         // to resync the items with currentEntity.
         bar.setDisplayHomeAsUpEnabled(false);
         updateMenuItems();
      }
   }

   /**
    * Visibility comes from the entity's mailbox type value (getTotalCount()) and from helper
    * checks on the entity. Nothing changes when there is no wrapper, no entity, or no account or
    * mailbox for the entity.
    */
   private void updateMenuItems() {
      if (menuWrapper == null || this.currentEntity == null) {
         return;
      }
      final IEntityBase entity = this.currentEntity;
      IAccount account = EntityBaseHelper.getAccount(entity, this.mailbox);
      final IMailbox mailbox = EntityBaseHelper.getMailbox(entity, this.mailbox);

      if (account == null || mailbox == null) {
         return;
      }

      // Mark-read is hidden for the three type values listed here and shown for all others.
      final boolean showMarkRead = (mailbox.getTotalCount() != 3)
            && (mailbox.getTotalCount() != 4)
            && (mailbox.getTotalCount() != 8);
      final boolean showFavorite = MailboxUtils.canMarkFavorite(mailbox.getTotalCount());
      final boolean showMove = MailboxUtil.canMove(mailbox);
      final boolean showDelete = MailboxUtil.canDelete(mailbox);
      final boolean showRestore = MailboxUtils.canRestore(mailbox);
      final boolean showUnsend = EmailItemViewHelper.canUnsend(entity, this.mailbox);
      // Reschedule is offered only for a single message that reports itself as signed.
      boolean showReschedule = (entity instanceof IMessage) && ((IMessage) entity).isSigned();

      menuWrapper.getFavoriteItem().setEnabled(true);
      menuWrapper.getFavoriteItem().setVisible(showFavorite);
      // The favourite item's title and icon switch with isCancellable(). The wrapper's favourite
      // flag records which one is shown, and markFavorite() sends the inverse of that flag.
      if (EntityBaseHelper.isCancellable(entity, this.mailbox)) {
         menuWrapper.getFavoriteItem().setTitle(R.string.menu_title_cancel);
         menuWrapper.getFavoriteItem().setIcon(R.drawable.ic_menu_cancel_white);
         menuWrapper.setFavorite(true);
      } else {
         menuWrapper.getFavoriteItem().setIcon(R.drawable.ic_writer_cancel);
         menuWrapper.getFavoriteItem().setTitle(R.string.master_clean_rubbish_cancel);
         menuWrapper.setFavorite(false);
      }
      menuWrapper.getMoveItem().setEnabled(true);
      menuWrapper.getMoveItem().setVisible(showMove);
      menuWrapper.getRestoreItem().setVisible(showRestore);
      menuWrapper.getDeleteItem().setVisible(showDelete);
      menuWrapper.getDeleteItem().setEnabled(true);
      menuWrapper.getMarkReadItem().setVisible(showMarkRead);
      menuWrapper.getRescheduleItem().setVisible(showReschedule);
      menuWrapper.getUnsendItem().setVisible(showUnsend);
   }

   /**
    * Always returns true, so back never passes beyond this fragment. In OPEN, an open end drawer
    * is closed before the reader slides out. In OPENING, the slide-out is deferred. In CREATED and
    * CLOSE, nothing happens.
    */
   @Override
   public boolean handleBackPressed() {
      if (!super.handleBackPressed()) {
         switch (state) {
            case OPEN:
               if (ContextUtils.getEmailDrawer(activity).isDrawerOpen(GravityCompat.END)) {
                  ContextUtils.getEmailDrawer(activity).closeDrawer(GravityCompat.END);
               } else {
                  slideOut();
               }
               break;
            case OPENING:
               pendingSlideOut = true;
               break;
         }
      }
      return true;
   }

   /**
    * Sets the overflow items for the current entity. Unsubscribe needs an UNSUBSCRIBE tag with
    * information. Feedback needs mailbox type 0 or 1, and delete follows the type. Any exception,
    * such as one from a null entity or mailbox, is logged and leaves the overflow unchanged.
    */
   final void updateActionState() {
      try {
         IEntityBase entity = this.currentEntity;
         EmailInformation info = EntityBaseHelper.messageOf(entity, mailbox).getInformation();
         boolean canUnsub = info.getTag() == FilterTag.UNSUBSCRIBE && info.hasInfo();
         int type = EntityBaseHelper.getMailbox(entity, mailbox).getTotalCount();
         boolean canFeedback = type == 0 || type == 1;
         boolean canDelete = MailboxUtils.canDelete(type);
         ContextUtils.getOverflowMenu(activity).setItemStates(canDelete, canUnsub, canFeedback);
      } catch (Exception e) {
         LogUtils.error("EffectActivity", "Can not found entity.");
      }
   }

   /**
    * Each handled item first records a statistics event and then runs its action: 4 marks unread,
    * 5 unsubscribes, 6 uploads a template, 7 marks junk and 13 sends feedback. Other ids are
    * ignored.
    */
   private void registerOverflowListener() {
      ContextUtils.getOverflowMenu(activity).setOnOverflowItemClickListener(new CustomOverflowMenu.OnOverflowItemClickListener() {
         @Override
         public void onItemClick(CustomOverflowMenu.ActionMenu actionItem, int which) {
            switch (actionItem.id) {
               case 4:
                  UmengStatistics.trackEvent(activity, "reader_ops", "dropdown_mark_unread");
                  markUnread();
                  break;
               case 5:
                  UmengStatistics.trackEvent(activity, "reader_ops", "dropdown_mark_unsubscribe");
                  markUnsubscribe();
                  break;
               case 6:
                  UmengStatistics.trackEvent(activity, "reader_ops", "dropdown_upload_template");
                  uploadTemplate();
                  break;
               case 7:
                  UmengStatistics.trackEvent(activity, "reader_ops", "dropdown_mark_junk");
                  markJunk();
                  break;
               case 13:
                  UmengStatistics.trackEvent(activity, "reader_ops", "dropdown_feedback");
                  sendFeedback();
                  break;
            }
         }
      });
   }

   /**
    * After the read state changes, the pager moves to the adapter's next page index, or the reader
    * closes when that index is -1.
    */
   final void markUnread() {
      if (host != null) {
         host.updateReadState(Collections.singletonList(currentEntity), false);
         reloadCurrent();
      }
   }

   /**
    * Only an UNSUBSCRIBE-tagged message with information yields a link, and any exception clears
    * it, so nothing more happens. accountId stays -1 when the entity has no account.
    */
   final void markUnsubscribe() {
      IMessage message = null;
      IAccount account;
      long accountId = -1;
      String url = null;
      try {
         if (currentEntity != null) {
            account = EntityBaseHelper.getAccount(currentEntity, mailbox);
            if (account != null) {
               accountId = account.getAccountId();
            }
            message = EntityBaseHelper.messageOf(currentEntity, mailbox);
         } else {
            accountId = -1;
            message = null;
         }
         if (null == message) return;
         EmailInformation info = message.getInformation();
         url = info.getTag() == FilterTag.UNSUBSCRIBE && info.hasInfo() ? ((UnsubInformation) info).getUnsubscribeUrl() : null;
      } catch (Exception e) {
         e.printStackTrace();
         url = null;
      }
      // Once the link opens, a size limit of 2 * 1024 * 1024 = 2,097,152 is set on this message
      // and on every message of its account with an equal snippet and an UNSUBSCRIBE tag.
      if (message != null && url != null && ActivityHelper.openUnsubscribeLink(activity, url, accountId)) {
         message.setSizeLimit(2 * 1024 * 1024);
         String snippet = message.getSnippet();
         if (snippet != null) {
            List<IMessage> messages = message.getAccount().getMessages();
            for (IMessage msg : messages) {
               if (snippet.equals(msg.getSnippet()) && msg.getFilterTag() == FilterTag.UNSUBSCRIBE) {
                  msg.setSizeLimit(2 * 1024 * 1024);
               }
            }
         }
      }
   }

   final void uploadTemplate() {
      UmengStatistics.trackEvent(activity, "upload_template", "upload_template_select");
      // With the prompt preference on, a dialog handles the upload. Otherwise the upload task
      // starts at once with the entity's subject.
      if (Preferences.getInstance().isUploadTemplatePromptEnabled()) {
         UserUploadDialog.newInstance(getActivity(), currentEntity).show();
      } else {
         new UploadEmlTask(getActivity().getApplicationContext(),
               EntityBaseHelper.getSubject(currentEntity, mailbox), currentEntity).execute(true);
      }
   }

   final void markJunk() {
      if (host != null) {
         IEntityBase entity = currentEntity;
         IMessage message = EntityBaseHelper.messageOf(entity, mailbox);
         if (message != null) {
            // The host receives both the entity and the message resolved from it, and nothing
            // happens when no message resolves.
            host.markJunk(entity, message);
         }
      }
   }

   /**
    * When a page fragment is showing, it takes the screenshot and starts compose from its
    * callback. Otherwise the window is captured at once and its result code is used directly.
    */
   final void sendFeedback() {
      if (adapter.getCurrentFragment() != null) {
         adapter.getCurrentFragment().setScreenshotCallback(new Screenshot.IScreenshotCallback() {
            @Override
            public void onFinished(int resultCode) {
               startCompose(resultCode);
            }
         });
      } else {
         startCompose(new Screenshot().captureWindow(activity));
      }
   }

   private void startCompose(int resultCode) {
      // The screenshot callback can arrive after the fragment is detached, so compose is started
      // only while it is still added. A null entity sends no reference messages.
      if (isAdded()) {
         List<IMessage> refMessages = null;
         if (currentEntity != null) {
            refMessages = EntityBaseHelper.messagesOf(currentEntity);
         }
         startActivity(ComposeHelper.createIntent(activity, resultCode, refMessages));
      }
   }

   @UiThread
   private void markFavorite() {
      if (host != null) {
         // Sends the inverse of the flag set by updateMenuItems(), then rebuilds the menu so the
         // item shows the new state.
         host.markFavorite(Collections.singletonList(currentEntity), !menuWrapper.isFavorite());
         activity.invalidateOptionsMenu();
      }
   }

   @UiThread
   private void deleteCurrent() {
      if (host != null) {
         // The current entity's id is passed along with the one-entity list it belongs to.
         host.deleteEntities(Collections.singletonList(currentEntity), true, currentEntity.getId());
      }
   }

   @UiThread
   private void moveCurrent(final IAccount account, final IMailbox mailbox) {
      if (host != null) {
         host.moveEntities(Collections.singletonList(currentEntity), account, mailbox, null);
      }
   }

   @UiThread
   private void restoreCurrent() {
      if (host != null) {
         host.restoreEntities(Collections.singletonList(currentEntity));
      }
   }

   @UiThread
   private void reschedule() {
      // Opens the timer screen for the current entity's id.
      Intent intent = TimerActivity.createIntent(activity, currentEntity.getId());
      activity.startActivity(intent);
   }

   private void unsendCurrent() {
      // Unsend deletes the message resolved from the current entity, and does nothing when none
      // resolves.
      IMessage message = EntityBaseHelper.messageOf(currentEntity, mailbox);
      if (null != message) {
         message.delete();
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Items are ignored before the fragment has started or while no entity is shown. The local
      // mailbox below shadows the field and is the entity's own mailbox.
      if (!started || currentEntity == null) {
         return false;
      }

      final IAccount account = EntityBaseHelper.getAccount(currentEntity, mailbox);
      final IMailbox mailbox = EntityBaseHelper.getMailbox(currentEntity, this.mailbox);

      boolean consumed = true;
      switch (item.getItemId()) {
         case R.id.mark_favorite:
            logLifecycle("click_mark_favorite");
            markFavorite();
            break;
         case R.id.delete:
            logLifecycle("click_delete_actionbar");
            deleteCurrent();
            break;
         case R.id.move:
            logLifecycle("click_move");
            moveCurrent(account, mailbox);
            break;
         case R.id.unarchive:
            logLifecycle("click_restore");
            restoreCurrent();
            break;
         case R.id.forward:
            logLifecycle("click_unsend");
            unsendCurrent();
            break;
         // Reschedule also passes the item to the base class and returns the base class's result,
         // unlike the other handled items.
         case R.id.reply:
            logLifecycle("click_reschedule");
            reschedule();
            consumed = super.onOptionsItemSelected(item);
            break;
         // Home acts as back, so it slides the reader out or closes the end drawer.
         case android.R.id.home:
            logLifecycle("click_quit");
            handleBackPressed();
            break;
         default:
            consumed = super.onOptionsItemSelected(item);
            break;
      }
      return consumed;
   }

   public void popBackStack(FragmentManager fragmentMgr) {
      if (!backStackPopped) {
         fragmentMgr.popBackStack();
         backStackPopped = true;
      }
   }

   private void logLifecycle(String eventName) {
      UmengStatistics.trackEvent(activity, "reader_ops", eventName);
   }

   /**
    * Example with touchSlop 16: a move of dx 30 and dy 10 passes 30 > 16 and 30 > 20, so dragging
    * starts. dx becomes 30 - max(16, 20) = 10, and downX is shifted so the pager starts at offset
    * 10 rather than jumping. A leftward move past the slop stops tracking.
    */
   public boolean handleSwipe(MotionEvent ev) {
      boolean ret = false;
      // When swiping is not allowed and no drag is under way, tracking is dropped, so a gesture
      // that starts in the top inset or while the end drawer is open never becomes a drag.
      if (!isDragging && !canSwipe(ev)) {
         isTracking = false;
         return false;
      }

      float x;
      float y;
      final int action = ev.getAction();
      switch (action) {
         case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(ev);
            isTracking = true;
            break;
         case MotionEvent.ACTION_MOVE:
            x = ev.getX();
            y = ev.getY();
            float dx = x - downX;
            float dy = Math.abs(y - downY);
            if (velocityTracker != null) {
               velocityTracker.addMovement(ev);
            }

            if (!isDragging && isTracking) {
               if (dx > touchSlop && dx > (2 * dy)) {
                  isDragging = true;
                  dx -= Math.max(touchSlop, 2 * dy);
                  downX = x - dx;
                  downY = y;
               }
               if (dx < -touchSlop) {
                  isTracking = false;
               }
            }
            if (isDragging) {
               ret = true;
               setSwipeOffset(Math.max(dx, 0));
            }
            break;
         // On release, a drag commits when it passed a third of the width, or when its rightward
         // speed in pixels per second lies within the fling bounds and is more than twice the
         // vertical speed. Otherwise the pager slides back. The tracker is recycled on every up or
         // cancel.
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            ret = false;
            isTracking = false;
            x = ev.getX();
            float offset = x - downX;
            if (isDragging) {
               isDragging = false;
               boolean commit;
               if (isSwipeFarEnough(offset)) {
                  commit = true;
               } else {
                  commit = false;
                  if (velocityTracker != null) {
                     velocityTracker.addMovement(ev);
                     velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                     float xVel = velocityTracker.getXVelocity();
                     float yVel = velocityTracker.getYVelocity();
                     float absXVel = Math.abs(xVel);
                     float absYVel = Math.abs(yVel);
                     if (xVel > 0.0f && absXVel >= minFlingVelocity
                           && absXVel <= maxFlingVelocity
                           && absYVel * 2f < absXVel) {
                        commit = true;
                     }
                  }
               }
               if (commit) {
                  slideOut();
               } else {
                  slideBack();
               }
               ret = true;
            }
            if (velocityTracker != null) {
               velocityTracker.recycle();
               velocityTracker = null;
            }
            break;
      }
      return ret;
   }


   /**
    * The background trails the pager by its own width. Its alpha is 255 * (1 - offset / width):
    * 255 at offset 0, 127 at half the width and 0 at the full width.
    */
   public void setSwipeOffset(float offset) {
      viewPager.setTranslationX(offset);
      backgroundView.setTranslationX(offset - backgroundView.getWidth());
      float rate = 1.0f - (offset / viewPager.getWidth());
      backgroundView.getBackground().setAlpha((int) (255.0f * rate));
   }

   /**
    * The width is divided as an int, so a 1000-pixel pager needs more than 333 pixels to commit.
    */
   public boolean isSwipeFarEnough(float x) {
      return x > viewPager.getWidth() / 3;
   }

   /**
    * Touches above the total top inset never swipe. Otherwise the reader needs an entity and an
    * adapter, a closed end drawer, the first page or the adapter's first load, and an active
    * primary page fragment.
    */
   public boolean canSwipe(MotionEvent ev) {
      boolean canSwipe = false;
      if (ev.getY() < UIEnvironmentUtils.getTotalInset()) {
         return false;
      }
      if (activity != null && adapter != null && currentEntity != null) {
         if (!ContextUtils.getEmailDrawer(activity).isDrawerOpen(GravityCompat.END)) {
            if (adapter.isFirstLoad() || viewPager.getCurrentItem() == 0) {
               if (adapter.getCurrentPrimaryItem() == null) {
                  LogUtils.warn(LogUtils.LogCategory.READER, "why get null fragment of pager adapter %d", viewPager.getCurrentItem());
               } else {
                  canSwipe = ((IConversationFragment) adapter.getCurrentPrimaryItem()).isFragmentActive();
               }
            }
         }
      }
      return canSwipe;
   }

   public boolean isActive() {
      return !state.equals(ReaderState.CLOSE);
   }

   public IEntityBase getCurrentEntity() {
      return currentEntity;
   }

   /**
    * Ignored unless the reader is OPEN. An id with no page closes the reader.
    */
   public void switchToEntity(long conversationId) {
      if (state == ReaderState.OPEN) {
         int pos = findPosition(conversationId);
         if (pos == -2) {
            host.onReaderClosed();
         } else {
            scrollToPosition(pos);
            currentEntity = adapter.entityAt(pos);
         }
      }
   }

   public int getCurrentPosition() {
      return viewPager.getCurrentItem();
   }

   /**
    * An empty or absent pager adapter closes the reader. Otherwise the removed message, or the
    * current entity's message, is looked up again. When it has a conversation, the pager switches
    * to it at once. When it is not found yet, the lookup is retried once 500 ms later.
    */
   public void onEntityRemoved(IDisplayCollection<IEntityBase> emailAdapter, IMessage target) {
      if (adapterInitialized) {
         if (adapter == null || adapter.getCount() == 0) {
            if (adapter != null) {
               adapter.notifyDataChanged();
            }
            if (host != null) {
               host.onReaderClosed();
            }
         } else if (currentEntity != null) {
            if (target == null) {
               target = EntityBaseHelper.messageOf(currentEntity, mailbox);
            }
            currentEntity = adapter.currentEntity();
            if (target == null) {
               adapter.notifyDataChanged();
               activity.invalidateOptionsMenu();
            } else {
               final long pendingId = adapter.findConversationId(target);
               if (pendingId != -1) {
                  adapter.notifyDataChanged();
                  if (!pendingRefresh) {
                     switchToEntity(pendingId);
                  }
               } else {
                  pendingRefresh = true;
                  adapter.notifyDataChanged();
                  activity.invalidateOptionsMenu();
                  final IMessage message = target;
                  // retry once the list has had time to reload the message
                  ((BaseActivity) getActivity()).getHandler().postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        pendingRefresh = false;
                        if (isActivityCreated()) {
                           long pendingId = adapter.findConversationId(message);
                           if (pendingId != -1) {
                              adapter.setSelectedMessage(message);
                              switchToEntity(pendingId);
                           }
                        }
                     }
                  }, 500);
               }
            }
         }
      }
   }

   // -2 marks an id that is not in the adapter
   private int findPosition(long entityId) {
      // An index below the count passes through unchanged.
      int pos = adapter.indexOfId(entityId);
      if (pos >= adapter.getCount()) {
         pos = -2;
      }
      return pos;
   }

   private void scrollToPosition(final int dstPosition) {
      int currentPosition = viewPager.getCurrentItem();
      // Animates only between neighbouring pages. For example, 3 to 4 scrolls smoothly and 3 to 7
      // jumps.
      viewPager.setCurrentItem(dstPosition, Math.abs(currentPosition - dstPosition) <= 1);
      if (getActivity() != null) {
         getActivity().invalidateOptionsMenu();
      }
   }

   private void reloadCurrent() {
      openPosition(adapter.nextPageIndex());
   }

   private void openPosition(int dstPosition) {
      if (dstPosition == -1) {
         host.onReaderClosed();
      } else {
         scrollToPosition(dstPosition);
      }
   }

   /**
    * Animates from the current offset to the full width. Its end handler hides both views and
    * closes the reader, and a cancel does nothing extra.
    */
   public void slideOut() {
      if (slideOutAnimator != null) {
         slideOutAnimator.setFloatValues(viewPager.getTranslationX(), viewPager.getWidth());
         slideOutAnimator.start();
      }
   }

   /**
    * Animates from the current offset back to 0, so it works both as the first slide-in and as a
    * return after a short drag.
    */
   final void slideBack() {
      if (slideBackAnimator != null) {
         slideBackAnimator.setFloatValues(viewPager.getTranslationX(), 0);
         slideBackAnimator.start();
      }
   }


   private void initSlideOutAnimator() {
      slideOutAnimator = new ValueAnimator();
      slideOutAnimator.setDuration(UiUtilities.getShortAnimTime(activity));
      slideOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
         @Override
         public void onAnimationUpdate(ValueAnimator animation) {
            float animationValue = ((Float) animation.getAnimatedValue()).floatValue();
            setSwipeOffset(animationValue);
         }
      });
      slideOutAnimator.addListener(new AnimatorListenerAdapter() {
         @Override
         public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Hiding the views after the slide-out keeps the pager off screen until a later
            // slide-back shows it again.
            viewPager.setVisibility(View.GONE);
            backgroundView.setVisibility(View.GONE);
            if (host != null) {
               host.onReaderClosed();
            }
         }

         @Override
         public void onAnimationCancel(Animator animation) {
         }
      });
   }

   private void initSlideBackAnimator() {
      slideBackAnimator = new ValueAnimator();
      slideBackAnimator.setDuration(UiUtilities.getShortAnimTime(activity));
      slideBackAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
         @Override
         public void onAnimationUpdate(ValueAnimator animation) {
            float animationValue = ((Float) animation.getAnimatedValue()).floatValue();
            setSwipeOffset(animationValue);
         }
      });
      slideBackAnimator.addListener(new AnimatorListenerAdapter() {
         @Override
         public void onAnimationStart(final Animator animation) {
            super.onAnimationStart(animation);
            // The views are shown at the start so that a slide-in after a slide-out is visible.
            viewPager.setVisibility(View.VISIBLE);
            backgroundView.setVisibility(View.VISIBLE);
         }

         @Override
         public void onAnimationCancel(Animator animation) {
            super.onAnimationCancel(animation);
            // A cancelled slide-back snaps the pager fully into place.
            viewPager.setTranslationX(0);
         }

         @Override
         public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // The first slide-in from OPENING opens the reader, notifies the host, refreshes the
            // overflow and runs any deferred slide-out. In OPEN, the drawer's gestures and the
            // drawer itself are turned off. Any other state becomes CLOSE.
            if (state.equals(ReaderState.OPENING)) {
               setState(ReaderState.OPEN);
               host.onReaderOpened();
               updateActionState();
               if (pendingSlideOut) {
                  pendingSlideOut = false;
                  slideOut();
               }
            }
            if (state.equals(ReaderState.OPEN)) {
               ContextUtils.getEmailDrawer(activity).setDrawerGesturesEnabled(false);
               ContextUtils.getEmailDrawer(activity).setDrawerEnabled(false);
            } else {
               setState(ReaderState.CLOSE);
            }
         }
      });
   }
}
