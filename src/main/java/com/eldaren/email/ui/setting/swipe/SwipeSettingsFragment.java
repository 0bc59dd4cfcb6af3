/*
 * Lets the user pick an action for each of three slots on the left and right swipe sides, with a
 * live preview of each side. onCreateView finds the six list items and the two preview charts.
 * onActivityCreated then binds each item to its side and slot index, using the shared menu ids and
 * labels. A change stores the chosen id in AppSettings, logs an analytics event and rebuilds that
 * side's chart, which reads the same settings.
 */
package com.eldaren.email.ui.setting.swipe;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.list.ListAction;
import com.eldaren.email.widget.setting.DialogListItem;
import com.eldaren.email.widget.setting.NoOpSettingListener;

import java.util.List;

public class SwipeSettingsFragment extends BaseFragment {
    private SwipeActionsChart leftSwipeChart;
    private SwipeActionsChart rightSwipeChart;
    private DialogListItem leftFirstItem;
    private DialogListItem leftSecondItem;
    private DialogListItem leftThirdItem;
    private DialogListItem rightFirstItem;
    private DialogListItem rightSecondItem;
    private DialogListItem rightThirdItem;

    public SwipeSettingsFragment() {
        className = "SSF";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and sets the title.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.swipe_settings_fragment, container, false);
        Toolbar toolbar = (Toolbar)ViewUtils.findChildView(view, R.id.toolbar_view);
        activity.setSupportActionBar(toolbar);

        leftFirstItem = (DialogListItem)ViewUtils.findChildView(view, R.id.left_swipe_first);
        leftSecondItem = (DialogListItem)ViewUtils.findChildView(view, R.id.left_swipe_second);
        leftThirdItem = (DialogListItem)ViewUtils.findChildView(view, R.id.left_swipe_third);

        rightFirstItem = (DialogListItem)ViewUtils.findChildView(view, R.id.right_swipe_first);
        rightSecondItem = (DialogListItem)ViewUtils.findChildView(view, R.id.right_swipe_second);
        rightThirdItem = (DialogListItem)ViewUtils.findChildView(view, R.id.right_swipe_third);

        leftSwipeChart = (SwipeActionsChart)ViewUtils.findChildView(view, R.id.left_swipe_view);
        rightSwipeChart = (SwipeActionsChart)ViewUtils.findChildView(view, R.id.right_swipe_view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ViewUtils.resetActionBar(activity.getSupportActionBar(), menu);
        if(activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(R.string.swipe_setting_title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Labels are built from the same id list, so each label sits at the same position as its
        // id.
        List<Integer> menuIds = ListAction.getMenuIds();
        List<String> menuLabels = ListAction.toLabels(activity, menuIds);

        // Slot indexes 0 to 2 match the slots SwipeActionsChart reads, and the side strings must
        // match the keys it passes to AppSettings.
        bindSwipeItem(activity, leftFirstItem, menuLabels, menuIds, "LeftSwipe", 0, "left_first_", leftSwipeChart);
        bindSwipeItem(activity, leftSecondItem, menuLabels, menuIds, "LeftSwipe", 1, "left_second_", leftSwipeChart);
        bindSwipeItem(activity, leftThirdItem, menuLabels, menuIds, "LeftSwipe", 2, "left_third_", leftSwipeChart);

        bindSwipeItem(activity, rightFirstItem, menuLabels, menuIds, "RightSwipe", 0, "right_first_", rightSwipeChart);
        bindSwipeItem(activity, rightSecondItem, menuLabels, menuIds, "RightSwipe", 1, "right_second_", rightSwipeChart);
        bindSwipeItem(activity, rightThirdItem, menuLabels, menuIds, "RightSwipe", 2, "right_third_", rightSwipeChart);
    }

    /**
     * The listener captures item and chart, so each item updates only its own side's preview.
     */
    private void bindSwipeItem(final Context context, final DialogListItem item, final List<String> menuLabels, final List<Integer> menuIds,
                               final String side, final int index, final String eventName, final SwipeActionsChart chart) {
        item.setEntriesAndValues(menuLabels, menuIds);
        item.setOnSettingItemChangedListener(new NoOpSettingListener() {
            @Override
            public void onChanged(View view) {
                int actionMenuId = item.getValue();
                // The event name is the prefix plus the id: prefix left_second_ with id 5 gives
                // left_second_5.
                AnalyticsTracker.trackEvent(context, "swiping_setting", eventName + actionMenuId);
                // The setting is stored before rebuildActions, which reads it back; in the other
                // order, the chart would draw the previous choice.
                AppSettings.getInstance().setActionType(side, index, actionMenuId);
                chart.rebuildActions();
            }
        });

        // The shown value comes from the stored setting. With no matching action, the item gets
        // -1, the same value the chart treats as an empty slot.
        ListAction action = ListAction.fromSwipeSetting(side, index);
        if (action != null) {
            item.setValue(action.getId());
        } else {
            item.setValue(-1);
        }
    }
}
