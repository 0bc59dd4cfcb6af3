/*
 * Shows the subscription list in a PinnedSectionListView whose adapter comes from the host through
 * SubscribeCallbacks, and forwards row taps to the host by position. An empty view with a fixed
 * icon level and the unsubscribe_empty text appears when the adapter has no rows. Page start and
 * stop are reported to AnalyticsTracker in onResume and onPause.
 */
package com.eldaren.email.ui.subscribe;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.PinnedSectionListView;

public class SubscribeFragment extends BaseFragment<SubscribeFragment.SubscribeCallbacks> implements AdapterView.OnItemClickListener {

    public SubscribeFragment() {
        className = "SUB";
    }

    public static SubscribeFragment newInstance() {
        return new SubscribeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.subscribe_item_list, container, false);
        PinnedSectionListView listView = (PinnedSectionListView) rv.findViewById(R.id.spinner_list);
        listView.setDivider(null);
        // The host must implement SubscribeCallbacks and already hold its adapter when this view
        // is created.
        listView.setAdapter(host.getListAdapter());
        listView.setOnItemClickListener(this);
        // The list's own divider is removed above and replaced with a split drawable in the
        // divider colour.
        listView.setSplitDrawable(new ColorDrawable(android.support.v4.content.ContextCompat.getColor(activity, R.color.divider)), 1);
        listView.setSplitDrawableVisible(true);

        View emptyView = ViewUtils.findChildView(rv, R.id.empty_view);
        listView.setEmptyView(emptyView);

        ImageView emptyIcon = (ImageView) ViewUtils.findChildView(rv, R.id.emptyIcon);
        emptyIcon.setImageLevel(4);

        TextView emptyText = (TextView) ViewUtils.findChildView(rv, R.id.emptyText);
        emptyText.setText(R.string.unsubscribe_empty);

        return rv;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart(getActivity(), "Subscribe");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getActivity(), "Subscribe");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position counts header rows too; the host decides what a tap on a header does.
        host.onSenderClick(position);
    }

    /**
     * Implemented by the hosting activity, which owns the adapter and handles sender taps.
     */
    interface SubscribeCallbacks {
        void onSenderClick(int position);

        ListAdapter getListAdapter();
    }
}
