package com.eldaren.email.ui.list.drawer;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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

/**
 * Drawer fragment with the reorderable account and folder menu, a sticky account header, a back
 * button and an optional add-account button.
 */
public class HomeDrawerFragment extends BaseFragment<HomeDrawerFragment.MenuCallbacks> implements View.OnClickListener {
    private AccountMenuListView menuList;
    private ViewGroup stickyHeaderContainer;
    private DrawerMenuAdapter menuAdapter;

    void setScrollbarEnabled(boolean enabled) {
        menuList.setVerticalScrollBarEnabled(enabled);
    }

    /**
     * The adapter is updated only when both account and folder resolve; otherwise the old
     * selection and rows stay as they are.
     */
    void updateSelection() {
        Container selectedAccount = ContextLookup.requireAccount(activity);
        Account3 selectedFolder = ContextLookup.findFolder(activity);
        if (selectedAccount != null && selectedFolder != null) {
            menuAdapter.setSelection(selectedAccount, selectedFolder);
        }
    }

    void unregisterMenu() {
        menuAdapter.unregisterObservers();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.slidingmenu, container, false);
        menuList = (AccountMenuListView) ViewUtils.findChildView(rootView, R.id.menu_list);

        final com.d.a.a.a_2 dragController = new DragController(menuList);
        // The scrollbar stays hidden until the first touch on the list turns it on.
        menuList.setVerticalScrollBarEnabled(false);
        menuList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                menuList.setVerticalScrollBarEnabled(true);
                // Every touch goes through the drag controller, and its result decides whether the
                // event is consumed here.
                return dragController.onTouch(v, event);
            }
        });

        menuList.setFloatViewManager(dragController);
        stickyHeaderContainer = (ViewGroup) ViewUtils.findChildView(rootView, R.id.sticky_header_container);

        View back = ViewUtils.findChildView(rootView, R.id.back_view);
        back.setOnClickListener(this);

        View addAccountView = ViewUtils.findChildView(rootView, R.id.add_account_view);
        // The add-account row is shown and clickable only while the feature set is enabled.
        if (FeatureRegistry.getFeatureSet().isEnabled()) {
            addAccountView.setVisibility(View.VISIBLE);
            addAccountView.setOnClickListener(this);
        } else {
            addAccountView.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);

        // Relies on menuList and stickyHeaderContainer having been set by a(...). setListView runs
        // before setAdapter so the scroll and click listeners are in place first.
        menuAdapter = new DrawerMenuAdapter(activity, host);
        menuAdapter.addStickyHeader(stickyHeaderContainer);
        menuAdapter.setListView(menuList);
        menuList.setAdapter(menuAdapter);
        menuList.setDropListener(new com.d.a.a.d_2.h() {

            @Override
            public void a_(int from, int to) {
                // Positions are list indexes; moveAccount ignores drops of anything but an account
                // row.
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
                // After setup starts, b is called on the drawer with false once drawer_close_delay
                // has passed.
                activity.getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ContextLookup.requireDrawer(activity).b(
                                Gravity.START, false);
                    }
                }, p().getInteger(R.integer.drawer_close_delay));
                break;
            case R.id.back_view : {
                AnalyticsTracker.trackEvent(activity, "drawer_config",
                        "drawer_close");
                ContextLookup.requireDrawer(activity).b(Gravity.START, true);
            }
            break;
        }
    }

    @Override
    public void B() {
        super.B();
        // Removes the store and folder observers so they no longer post updates to this adapter.
        menuAdapter.unregisterObservers();
    }

    /**
     * Drag controller for reordering accounts in the menu list.
     */
    private class DragController extends com.d.a.a.a_2 {

        DragController(com.d.a.a.d_2 menuList) {
            super(menuList);
            b(false);
            a(true);
            a(2);
            d(0);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (b != -1) {
                // The node and the row view are taken before refreshIndicators, because unchecking
                // rows can shift indexes. b is then looked up again from the node.
                TreeAdapter.TreeNode treeNode = menuAdapter.getItemAt(b);
                View v = menuList.getChildAt(b - menuList.getFirstVisiblePosition());
                if (menuAdapter.refreshIndicators()) {
                    b = menuAdapter.indexOfItem(treeNode);
                }
                menuList.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                View mobileView = b(v);
                a(b, mobileView);
            }
        }

        /**
         * Only non-default account items can be dragged, and only while there are several accounts.
         */
        @Override
        public int a(MotionEvent ev) {
            int position = super.a(ev);
            if (position != -1 && menuAdapter.hasMultipleAccounts()) {
                TreeAdapter.TreeNode item = menuAdapter.getItemAt(position);
                if (!(item instanceof AccountListItem) || ((AccountListItem)item).isDefault()) {
                    position = -1;
                }
            } else {
                position = -1;
            }
            return position;
        }

        @Override
        public void a(View floatView, Point floatPoint, Point touchPoint) {
            // While the first row is on screen, the floating view is held at or below that row's
            // bottom edge.
            if (menuList.getFirstVisiblePosition() == 0) {
                final int pos = 0;
                View view = menuList.getChildAt(pos);
                int limit = view.getBottom();
                if (floatPoint.y < limit) {
                    floatPoint.y = limit;
                }
            }
        }
    }

    public interface MenuCallbacks {
        void onFolderSelected(Account3 selectable);

        void onAccountFolderSelected(Container selectedAccount, Account3 selectedFolder);

        void onAccountMoved(Folder account, int offset);
    }

}
