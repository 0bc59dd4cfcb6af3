/*
 * Hosts the drawer menu. It inflates the layout and wires the AccountMenuListView to a drag
 * controller that reorders account rows. After the activity is created it builds a
 * DrawerMenuAdapter that reports to the host through MenuCallbacks. updateSelection copies the
 * activity's current account and folder into the adapter. The adapter's store observers are
 * removed in onDestroyView or through unregisterMenu. A long press on a movable account row
 * collapses the expanded accounts, takes a bitmap of the row as the floating view and starts a
 * drag, and the drop is passed to moveAccount.
 */
package com.eldaren.email.ui.list.drawer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.flags.FeatureRegistry;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.list2.AccountListItem;
import com.eldaren.email.ui.list2.TreeAdapter;
import com.eldaren.email.ui.message.ContextLookup;
import com.eldaren.email.ui.setup.SetupActivity;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class HomeDrawerFragment extends BaseFragment<HomeDrawerFragment.MenuCallbacks> implements View.OnClickListener {
    private AccountMenuListView menuList;
    private ViewGroup stickyHeaderContainer;
    private DrawerMenuAdapter menuAdapter;

    void setScrollbarEnabled(boolean enabled) {
        menuList.setVerticalScrollBarEnabled(enabled);
    }

    void updateSelection() {
        Container selectedAccount = ContextLookup.requireAccount(activity);
        Account3 selectedFolder = ContextLookup.findFolder(activity);
        // When either the account or the folder is unknown, the menu keeps its previous contents.
        if (selectedAccount != null && selectedFolder != null) {
            menuAdapter.setSelection(selectedAccount, selectedFolder);
        }
    }

    void unregisterMenu() {
        menuAdapter.unregisterObservers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.slidingmenu, container, false);
        menuList = (AccountMenuListView) ViewUtils.findChildView(rootView, R.id.menu_list);

        final DragSortController dragController = new DragController(menuList);
        menuList.setVerticalScrollBarEnabled(false);
        // The scrollbar starts off and turns on at the first touch. Every touch goes to the drag
        // controller, whose result decides whether the event is consumed.
        menuList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                menuList.setVerticalScrollBarEnabled(true);
                return dragController.onTouch(v, event);
            }
        });

        // The same controller also supplies and tracks the floating view. AccountMenuListView
        // wraps it to learn where the view is.
        menuList.setFloatViewManager(dragController);
        stickyHeaderContainer = (ViewGroup) ViewUtils.findChildView(rootView, R.id.sticky_header_container);

        View back = ViewUtils.findChildView(rootView, R.id.back_view);
        back.setOnClickListener(this);

        View addAccountView = ViewUtils.findChildView(rootView, R.id.add_account_view);
        // The add-account row is shown and clickable only when the feature set is enabled.
        if (FeatureRegistry.getFeatureSet().isEnabled()) {
            addAccountView.setVisibility(View.VISIBLE);
            addAccountView.setOnClickListener(this);
        } else {
            addAccountView.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on menuList and stickyHeaderContainer having been set by onCreateView. setListView runs
        // before setAdapter so the scroll and click listeners are in place first.
        menuAdapter = new DrawerMenuAdapter(activity, host);
        menuAdapter.addStickyHeader(stickyHeaderContainer);
        menuAdapter.setListView(menuList);
        menuList.setAdapter(menuAdapter);
        menuList.setDropListener(new DragSortListView.DropListener() {

            @Override
            public void drop(int from, int to) {
                menuAdapter.moveAccount(from, to);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.add_account_view :
                AnalyticsTracker.trackEvent(activity, "drawer_config",
                        "drawer_add_account");
                SetupActivity.startSetup(activity);
                // After setup starts, the drawer is closed (not from a click) once
                // drawer_close_delay has passed.
                activity.getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Closed without animation, since the setup screen is already starting.
                        ContextLookup.requireDrawer(activity).closeDrawer(
                                Gravity.START, false);
                    }
                }, getResources().getInteger(R.integer.drawer_close_delay));
                break;
            case R.id.back_view : {
                AnalyticsTracker.trackEvent(activity, "drawer_config",
                        "drawer_close");
                // Closed with animation when the user taps back.
                ContextLookup.requireDrawer(activity).closeDrawer(Gravity.START, true);
            }
            break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration that setSelection performs in the adapter.
        menuAdapter.unregisterObservers();
    }

    private class DragController extends DragSortController {

        /**
         * Position hit by the last down event, MISS when none. Kept here because the library's own
         * hit position is private.
         */
        private int hitPosition = MISS;

        private Bitmap floatBitmap;

        /**
         * The controller only sorts rows, never removes them, and a drag starts on a long press.
         * The transparent background keeps the row's own look while it is dragged.
         */
        DragController(DragSortListView menuList) {
            super(menuList);
            setRemoveEnabled(false);
            setSortEnabled(true);
            setDragInitMode(ON_LONG_PRESS);
            setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Runs only when startDragPosition accepted the row under the last down event.
            if (hitPosition != MISS) {
                // The node and the row view are taken before refreshIndicators, because unchecking
                // rows can shift indexes. hitPosition is then looked up again from the node.
                TreeAdapter.TreeNode treeNode = menuAdapter.getItemAt(hitPosition);
                View v = menuList.getChildAt(hitPosition - menuList.getFirstVisiblePosition());
                if (menuAdapter.refreshIndicators()) {
                    hitPosition = menuAdapter.indexOfItem(treeNode);
                }
                menuList.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // The snapshot is taken from v, the view captured before the collapse, while the
                // drag starts at the node's new index.
                View mobileView = createFloatView(v);
                startDragWithFloatView(hitPosition, mobileView, e);
            }
        }

        /**
         * Only non-default account items can be dragged, and only while there are several accounts.
         */
        @Override
        public int startDragPosition(MotionEvent ev) {
            // Returns MISS when only one account exists, or when the row is not an account or is
            // the default one. For example, with two accounts a press on a folder row cannot start
            // a drag.
            int position = super.startDragPosition(ev);
            if (position != MISS && menuAdapter.hasMultipleAccounts()) {
                TreeAdapter.TreeNode item = menuAdapter.getItemAt(position);
                if (!(item instanceof AccountListItem) || ((AccountListItem)item).isDefault()) {
                    position = MISS;
                }
            } else {
                position = MISS;
            }
            hitPosition = position;
            return position;
        }

        /**
         * Float view drawn from the given row view, as the library's float view manager draws one
         * from a position.
         */
        private View createFloatView(View row) {
            // The row is unpressed first so the snapshot has no pressed highlight. The drawing
            // cache is on only while the bitmap is made.
            row.setPressed(false);
            row.setDrawingCacheEnabled(true);
            floatBitmap = Bitmap.createBitmap(row.getDrawingCache());
            row.setDrawingCacheEnabled(false);
            ImageView imageView = new ImageView(menuList.getContext());
            imageView.setBackgroundColor(Color.TRANSPARENT);
            imageView.setPadding(0, 0, 0, 0);
            imageView.setImageBitmap(floatBitmap);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(row.getWidth(), row.getHeight()));
            return imageView;
        }

        /**
         * Starts sorting the row at position with the given float view, keeping the touch offset
         * inside the row.
         */
        private void startDragWithFloatView(int position, View floatView, MotionEvent e) {
            View row = menuList.getChildAt(position - menuList.getFirstVisiblePosition());
            // Keeps the touch point's offset inside the row, so the floating view does not jump
            // under the finger. The offset is 0 when the row is not on screen.
            int deltaX = row != null ? (int) e.getX() - row.getLeft() : 0;
            int deltaY = row != null ? (int) e.getY() - row.getTop() : 0;
            // Header views are subtracted from the list position before it is passed. Dragging is
            // allowed only up and down.
            menuList.startDrag(position - menuList.getHeaderViewsCount(), floatView,
                    DragSortListView.DRAG_POS_Y | DragSortListView.DRAG_NEG_Y, deltaX, deltaY);
        }

        @Override
        public void onDestroyFloatView(View floatView) {
            ((ImageView) floatView).setImageDrawable(null);
            // The bitmap is cleared from the image view before it is recycled, so the view no
            // longer draws it.
            if (floatBitmap != null) {
                floatBitmap.recycle();
                floatBitmap = null;
            }
        }

        @Override
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
            // While the list is at its top, the floating view cannot rise above the bottom of the
            // first row. Example: with that row's bottom at 120, a float y of 80 becomes 120. The
            // point is changed in place, so the location that AccountMenuListView records
            // afterwards is the clamped one.
            if (menuList.getFirstVisiblePosition() == 0) {
                View view = menuList.getChildAt(0);
                int limit = view.getBottom();
                if (floatPoint.y < limit) {
                    floatPoint.y = limit;
                }
            }
        }
    }

    /**
     * Implemented by the host. The adapter calls these methods on row clicks and on drops.
     */
    public interface MenuCallbacks {
        void onFolderSelected(Account3 selectable);

        void onAccountFolderSelected(Container selectedAccount, Account3 selectedFolder);

        void onAccountMoved(Folder account, int offset);
    }

}
