/*
 * Shows the senders the user can unsubscribe from. The activity owns the SubscribeAdapter, created
 * in loadData, and serves it to SubscribeFragment through getListAdapter. Row taps come back
 * through onSenderClick and open the contact history for that sender's address and account. launch
 * tags the intent with a breadcrumb taken from the calling context.
 */
package com.eldaren.email.ui.subscribe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.contact.ContactHistoryActivity;

public class SubscribeActivity extends BaseActivity implements SubscribeFragment.SubscribeCallbacks {
    private SubscribeAdapter adapter;

    public SubscribeActivity() {
        className = "SUB";
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, SubscribeActivity.class);
        intent.putExtra("activityTrack", Breadcrumb.forContext(context));
        context.startActivity(intent);
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.subscirbe_activity);
    }

    @Override
    protected void resolveIntent(Intent intent) {
    }

    @Override
    protected void initFragment() {
        BaseFragment subscribeFragment = SubscribeFragment.newInstance();
        commitFragment(R.id.container, subscribeFragment, null, false);
        pushTrack(subscribeFragment.getClassName());
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void loadData() {
        // The fragment asks for this adapter in onCreateView, so it must exist by then.
        adapter = new SubscribeAdapter(this);
    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    public void onSenderClick(int position) {
        // Header rows share the position space with senders but are ignored here, so only sender
        // rows open a history.
        Object entry = adapter.getItem(position);
        if (entry instanceof SenderEntry) {
            SenderEntry senderEntry = (SenderEntry) entry;
            ContactHistoryActivity.launch(this, senderEntry.getAddress(), senderEntry.getAccountId());
        }
    }

    @Override
    public ListAdapter getListAdapter() {
        return adapter;
    }
}
