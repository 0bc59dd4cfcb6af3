/*
 * Shows the home message list. The base list fragment builds the view; unless the fragment is
 * headless, this class picks up the pull-to-refresh container, gives it an add animation and turns
 * on an options menu. addEffects plugs swiping, shaking, pull-to-refresh, paging, empty-state,
 * quick-scroll and font-zoom behaviours into the shared list view. In selection mode,
 * onCreateOptionsMenu stores the menu items in a wrapper that onPrepareOptionsMenu then shows,
 * hides, enables and relabels from the adapter's selection and the mailbox's abilities.
 * onOptionsItemSelected reads the wrapper's flags back, so the create call must run before the
 * other two.
 */
package com.eldaren.email.ui.list;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.context.IEmailItemListDelegate;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.effect.ActionBarMenuWrapper;
import com.eldaren.email.ui.list.effect.LoadMoreEffect;
import com.eldaren.email.ui.list.effect.SwipeEffect;
import com.eldaren.email.ui.list.effect.empty.EmptyViewEffect;
import com.eldaren.email.ui.list.effect.pulltorefresh.PullToRefreshEffect;
import com.eldaren.email.ui.list.effect.pulltorefresh.RefreshProgressEffect;
import com.eldaren.email.ui.list.effect.quickscroll.QuickScrollEffect;
import com.eldaren.email.ui.list.effect.shake.ShakeEffect;
import com.eldaren.email.ui.list.effect.zoom.ZoomFontEffect;
import com.eldaren.email.utils.email.MailboxUtil;
import com.eldaren.email.utils.email.UiUtilities;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class HomeListFragment extends BaseMsgListFragment {
    /**
     * Created in onCreateOptionsMenu only while in selection mode. It holds the five menu items,
     * the custom action bar views, and the locked and expanded flags that item taps read back.
     */
    private ActionBarMenuWrapper actionBarMenuWrapper;
    /**
     * Stays null for a headless fragment; the effects and the layout transition both use it.
     */
    private PullToRefreshLayout refreshLayout;

    /**
     * The flags are set before any lifecycle call, so the base class sees selection and swipe
     * support as on from the start.
     */
    public HomeListFragment() {
        this.editMode = true;
        this.swipeSupported = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class always builds a view, but a headless fragment returns null here so it
        // shows nothing.
        View created = super.onCreateView(inflater, container, savedInstanceState);
        View root = null;
        if (!isHeadless()) {
            root = created;
            // Looked up before checkEditMode runs, which installs the transition on this layout
            // and would fail on null.
            this.refreshLayout = (PullToRefreshLayout) UiUtilities.findView(root, R.id.ptr_layout);
            this.checkEditMode();
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!this.isHeadless()) {
            // Only a visible fragment asks for menu callbacks, so the menu methods below never run
            // when headless.
            this.setHasOptionsMenu(true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the end event in onPause, so each visible period of this page is timed under
        // the same name.
        UmengStatistics.onPageStart("Home");
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengStatistics.onPageEnd("Home");
    }

    @Override
    protected void addEffects(View root) {
        // Each effect is tied to the list view, and the swipe effect is also kept in a field for
        // the base class. The casts require the host to be a HomeActivity, or a ClassCastException
        // follows.
        this.swipeEffect = new SwipeEffect((HomeActivity) this.getActivity(), this.listView, this.activity.getSwipeController());
        this.addEffect(this.swipeEffect);
        this.addEffect(new ShakeEffect(this.getActivity(), root, (IEmailItemListDelegate) this.itemListDelegate, this.listView));
        // Both refresh effects share the one layout found in onCreateView, so that field should be
        // set before effects are added.
        this.addEffect(new PullToRefreshEffect((HomeActivity) this.getActivity(), this.refreshLayout));
        this.addEffect(new RefreshProgressEffect(this.refreshLayout));
        this.addEffect(new LoadMoreEffect((HomeActivity) this.getActivity(), this.listView));
        this.addEffect(new EmptyViewEffect((HomeActivity) this.getActivity(), this.listView));
        this.addEffect(new QuickScrollEffect(this.getActivity(), root, this.listView));
        this.addEffect(new ZoomFontEffect(this.getActivity(), root));
    }

    // Items added to the refresh layout fade in while sliding up from below the list.
    private void checkEditMode() {
        LayoutTransition transition = new LayoutTransition();
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0.0F, 1.0F);
        // Start and end come from the list's y at this moment, so an added item slides the last
        // 100 pixels up to the list top. If the list moves later, these values do not follow it.
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat("y", this.listView.getY() + 100.0F, this.listView.getY());
        // The target is a placeholder object; the layout transition sets the real view as target
        // when it runs the animator.
        ObjectAnimator flyInOut = ObjectAnimator.ofPropertyValuesHolder(new Object(), alpha, translationY);
        flyInOut.setInterpolator(new AccelerateDecelerateInterpolator());
        // A null animator turns that transition type off. The zero stagger and start-delay values
        // remove the default waits, so changes run at once rather than one child after another.
        transition.setAnimator(3, (Animator) null);
        transition.setAnimator(2, flyInOut);
        transition.setDuration(2, 200L);
        transition.setStagger(0, 0L);
        transition.setStagger(1, 0L);
        transition.setStartDelay(2, 0L);
        this.refreshLayout.setLayoutTransition(transition);
    }

    /**
     * Builds one of two menus depending on selection mode; the selection-mode branch must have run
     * for onPrepareOptionsMenu to find the wrapper.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (ContextUtils.isInEditMode(this.activity)) {
            inflater.inflate(2131820552, menu);
            // A new wrapper is made each time the menu is created, so its locked and expanded
            // flags start from defaults until the next prepare sets them.
            this.actionBarMenuWrapper = new ActionBarMenuWrapper();
            // Slots are filled by id, not by slot name: the sort slot holds the move item and the
            // archive slot holds the star item. Taps are dispatched by id, while prepare works
            // through the slots.
            this.actionBarMenuWrapper.setSearchItem(menu.findItem(R.id.menuitem_search));
            this.actionBarMenuWrapper.setSortItem(menu.findItem(R.id.menuitem_move));
            this.actionBarMenuWrapper.setComposeItem(menu.findItem(R.id.menuitem_compose));
            this.actionBarMenuWrapper.setArchiveItem(menu.findItem(R.id.menuitem_star));
            this.actionBarMenuWrapper.setDeleteItem(menu.findItem(R.id.menuitem_delete));
        } else {
            inflater.inflate(2131820546, menu);
            // Outside selection mode the bar shows the logo and up arrow, with no title and no
            // custom view, and uses navigation mode 1.
            ActionBar actionBar = this.activity.getActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setNavigationMode(1);
            IMailbox mailbox = ContextUtils.getMailbox(this.activity);
            // For one mailbox type the copy item is hidden; the null check lets the inflated menu
            // lack that item.
            if (mailbox.getType() == 4) {
                MenuItem copy = menu.findItem(R.id.menuitem_copy);
                if (copy != null) {
                    copy.setVisible(false);
                }
            }
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Only the selection-mode menu is adjusted here; the other menu keeps what
        // onCreateOptionsMenu set.
        if (ContextUtils.isInEditMode(this.activity)) {
            ActionBar actionBar = this.activity.getActionBar();
            actionBar.setNavigationMode(0);
            // With the drawer on that side open, the bar shows a plain title, and the search,
            // compose, archive and delete slots are hidden and disabled. The sort slot is left as
            // it was.
            if (ContextUtils.getDrawer(this.activity).isDrawerOpen(8388613)) {
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(2131231279);
                this.actionBarMenuWrapper.getSearchItem().setVisible(false);
                this.actionBarMenuWrapper.getComposeItem().setVisible(false);
                this.actionBarMenuWrapper.getArchiveItem().setVisible(false);
                this.actionBarMenuWrapper.getDeleteItem().setVisible(false);
                this.actionBarMenuWrapper.getSearchItem().setEnabled(false);
                this.actionBarMenuWrapper.getComposeItem().setEnabled(false);
                this.actionBarMenuWrapper.getArchiveItem().setEnabled(false);
                this.actionBarMenuWrapper.getDeleteItem().setEnabled(false);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                // A custom view replaces the title and home icon. The wrapper takes its root and
                // looks up the icon and title views in it, so these are refreshed on every prepare
                // after setCustomView.
                actionBar.setCustomView(2130968681);
                this.actionBarMenuWrapper.setRootView(actionBar.getCustomView());
                this.actionBarMenuWrapper.setIconView((ImageView) this.actionBarMenuWrapper.getRootView().findViewById(R.id.actionbar_icon));
                this.actionBarMenuWrapper.setTitleView((TextView) this.actionBarMenuWrapper.getRootView().findViewById(R.id.actionbar_title));
                BaseEmailAdapter adapter = ContextUtils.getEmailAdapter(this.activity);
                // Here isEditMode holds whether every selected item is starred and isSearchMode
                // whether every selected item is read. bIsStarFilter holds whether all items are
                // selected, and bHasFilter whether any item is.
                boolean isEditMode = adapter.isAllSelectedStarred();
                boolean isSearchMode = adapter.isAllSelectedRead();
                boolean bIsStarFilter = adapter.getEditModeHelper().isAllSelected();
                boolean bHasFilter = adapter.getEditModeHelper().hasSelection();
                IMailbox mailbox = ContextUtils.getMailbox(this.activity);
                // Mailbox abilities decide visibility: the sort slot needs canFavorite, the search
                // slot canMarkRead and the delete slot canArchive. The archive slot is always
                // visible, and the compose slot starts hidden.
                boolean bIsSortEnabled = MailboxUtil.canFavorite(mailbox.getType());
                boolean bIsSearchEnabled = MailboxUtil.canMarkRead(mailbox.getType());
                boolean bIsDeleteEnabled = MailboxUtil.canArchive(mailbox);
                this.actionBarMenuWrapper.getSortItem().setVisible(bIsSortEnabled);
                this.actionBarMenuWrapper.getSearchItem().setVisible(bIsSearchEnabled);
                this.actionBarMenuWrapper.getComposeItem().setVisible(false);
                this.actionBarMenuWrapper.getArchiveItem().setVisible(true);
                this.actionBarMenuWrapper.getDeleteItem().setVisible(bIsDeleteEnabled);
                // Every item is disabled first and re-enabled below only when a selection exists,
                // so an empty selection leaves every item inert.
                this.actionBarMenuWrapper.getSortItem().setEnabled(false);
                this.actionBarMenuWrapper.getSearchItem().setEnabled(false);
                this.actionBarMenuWrapper.getComposeItem().setEnabled(false);
                this.actionBarMenuWrapper.getArchiveItem().setEnabled(false);
                this.actionBarMenuWrapper.getDeleteItem().setEnabled(false);
                if (bHasFilter) {
                    if (bIsSortEnabled) {
                        this.actionBarMenuWrapper.getSortItem().setEnabled(true);
                        // Example: three items selected and all starred give the first title and
                        // icon and locked false; one unstarred item gives locked true. That flag
                        // is passed to moveSelectedItems when the move item is tapped.
                        if (isEditMode) {
                            this.actionBarMenuWrapper.getSortItem().setTitle(this.activity.getResources().getString(2131231197));
                            this.actionBarMenuWrapper.getSortItem().setIcon(2130837847);
                            this.actionBarMenuWrapper.setLocked(false);
                        } else {
                            this.actionBarMenuWrapper.getSortItem().setIcon(2130837846);
                            this.actionBarMenuWrapper.getSortItem().setTitle(this.activity.getResources().getString(2131231218));
                            this.actionBarMenuWrapper.setLocked(true);
                        }
                    }

                    if (bIsSearchEnabled) {
                        this.actionBarMenuWrapper.getSearchItem().setEnabled(true);
                        // Read state follows the same pattern: all read sets expanded false, any
                        // unread sets it true, and a tap on the search item passes that flag to
                        // deleteSelectedItems.
                        if (isSearchMode) {
                            this.actionBarMenuWrapper.getSearchItem().setIcon(2130837845);
                            this.actionBarMenuWrapper.getSearchItem().setTitle(this.activity.getResources().getString(2131231295));
                            this.actionBarMenuWrapper.setExpanded(false);
                        } else {
                            this.actionBarMenuWrapper.getSearchItem().setIcon(2130837844);
                            this.actionBarMenuWrapper.getSearchItem().setTitle(this.activity.getResources().getString(2131231193));
                            this.actionBarMenuWrapper.setExpanded(true);
                        }
                    }

                    // The compose slot appears and is enabled only when canMove accepts the
                    // selected items for this mailbox.
                    if (MailboxUtil.canMove(adapter.getSelectedItems(), mailbox)) {
                        this.actionBarMenuWrapper.getComposeItem().setEnabled(true);
                        this.actionBarMenuWrapper.getComposeItem().setVisible(true);
                    }

                    // The archive slot needs nothing beyond a selection; the delete slot also
                    // needs the mailbox to allow it.
                    this.actionBarMenuWrapper.getArchiveItem().setEnabled(true);
                    if (bIsDeleteEnabled) {
                        this.actionBarMenuWrapper.getDeleteItem().setEnabled(true);
                    }
                }

                // The icon shows whether every item in the list is selected.
                if (bIsStarFilter) {
                    this.actionBarMenuWrapper.getIconView().setImageResource(2130837861);
                } else {
                    this.actionBarMenuWrapper.getIconView().setImageResource(2130837877);
                }

                if (bHasFilter) {
                    // Shows the helper's selection summary, such as 2/9 when the helper is an
                    // AbsEditModeHelper. Without a selection, the title keeps its previous text.
                    this.actionBarMenuWrapper.getTitleView().setText(adapter.getEditModeHelper().getSelectionSummary());
                }

                // The icon and the title both toggle select-all and log the same event. The
                // listeners are set again on each prepare because the custom view is set again
                // each time.
                this.actionBarMenuWrapper.getIconView().setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UmengStatistics.onEvent(
                                        HomeListFragment.this.activity, "select_all");
                                toggleSelectAll();
                            }
                        });
                this.actionBarMenuWrapper.getTitleView().setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UmengStatistics.onEvent(
                                        HomeListFragment.this.activity, "select_all");
                                toggleSelectAll();
                            }
                        });
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // While the reader is running, nothing is handled here and false is returned, without
        // passing the item to the base class.
        if (ContextUtils.isReaderRunning(this.activity)) {
            consumed = false;
        } else {
            switch (item.getItemId()) {
                // moveSelectedToAccount only logs when the wrapper is missing. The locked flag
                // passed on comes from the last prepare.
                case R.id.menuitem_move:
                    UmengStatistics.onEvent(this.activity, "batch_toggle_favorite_in_selectmode");
                    moveSelectedToAccount();
                    moveSelectedItems(actionBarMenuWrapper.isLocked());
                    break;
                case R.id.menuitem_delete:
                    archiveSelectedItems();
                    break;
                case R.id.menuitem_compose:
                    UmengStatistics.onEvent(this.activity, "batch_move_in_selectmode");
                    chooseMoveTarget();
                    break;
                case R.id.menuitem_search:
                    UmengStatistics.onEvent(this.activity, "batch_mark_read_in_selectmode");
                    moveSelectedToAccount();
                    // The expanded flag, set during prepare from the read state, is passed on
                    // here.
                    deleteSelectedItems(actionBarMenuWrapper.isExpanded());
                    break;
                case R.id.menuitem_star:
                    UmengStatistics.onEvent(this.activity, "batch_delete_in_selectmode");
                    markSelectedRead();
                    break;
                case android.R.id.home:
                    // The home button acts as back.
                    onBackPressed();
                    break;
                default:
                    // Unknown items fall through to the base class, whose result is returned.
                    consumed = super.onOptionsItemSelected(item);
            }
        }

        return consumed;
    }

    /**
     * Only logs an error, with the selection-mode and reader state, when the wrapper is null; it
     * changes nothing.
     */
    private void moveSelectedToAccount() {
        if (actionBarMenuWrapper == null) {
            LogUtils.e(LogUtils.LogCategory.HOMELIST, "mActionBarMenuWrapper == null. isInEditMode:" + ContextUtils.isInEditMode(this.activity) + " isReaderRunning:" + ContextUtils.isReaderRunning(this.activity));
        }
    }
}
