/*
 * Lists the messages for the host's contact. The host, reached through ContactProvider2, supplies
 * the account and the contact. Once both exist, onActivityCreated builds a MessageListAdapter,
 * refreshes it and hands it to the GestureLinearView inflated in onCreateView. The quick-scroll
 * bar asks this fragment for section titles, which come from the adapter. An adapter is released
 * when a new one replaces it or through releaseAdapter.
 */
package com.eldaren.email.ui.contact;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.ContactNames;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Tag;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.gesture.GestureLinearView;
import com.eldaren.email.ui.gesture.quickscroll.QuickScrollView;
import com.eldaren.email.ui.message.ListenerFragment;

public class ContactMessagesFragment extends ListenerFragment<ContactMessagesFragment.ContactProvider2> implements GestureLinearView.SectionTitleProvider{

    private GestureLinearView messageList;
    private MessageListAdapter adapter;

    /**
     * Implemented by the hosting activity. When either getter returns null, onActivityCreated
     * builds no adapter.
     */
    interface ContactProvider2 {
        Tag getContact();
        Container getAccount();
    }

    public ContactMessagesFragment() {
        className = "MES";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skipped while the host is finishing, which also covers the case where onCreateView
        // returned no view.
        if (!isHostFinishing()){
            Container folder = host.getAccount();
            Tag contact = host.getContact();
            if (folder != null && contact != null) {
                // Any earlier adapter is released before it is replaced. The cast below requires
                // the host to be a ContactHistoryActivity.
                if (adapter != null) {
                    adapter.release();
                }
                adapter = new MessageListAdapter((ContactHistoryActivity) activity, folder, contact);
                adapter.setGestureView(messageList);
                adapter.refresh();
                messageList.setAdapter(adapter);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (isHostFinishing()){
            return null;
        }

        View contentView = inflater.inflate(R.layout.contact_message_list_fragment, container, false);
        messageList = (GestureLinearView) ViewUtils.findChildView(contentView, R.id.contact_messages_list);
        messageList.removeTouchDecoration();

        QuickScrollView quickScrollView = (QuickScrollView) ViewUtils.findChildView(contentView, R.id.list_quick_scroll_view);
        // This fragment is passed as the SectionTitleProvider, so the quick-scroll labels come
        // from getSectionTitle.
        messageList.setupQuickScroll(quickScrollView, this, true);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart(getActivity(), "ContactHistoryMessages");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getActivity(), "ContactHistoryMessages");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(ContactNames.resolveDisplayName(host.getContact()));
        }
    }

    @Override
    protected void initViews(View parentView) {
        if (messageList != null) {
            setListener(messageList);
        }
    }

    @Override
    public String getSectionTitle(int position) {
        // Delegates to the adapter, whose labels come from SortType.DATE. This needs the adapter
        // built in onActivityCreated.
        return adapter.getItemLabel(position);
    }

    public MessageListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Called from the activity's onDestroy. The field still refers to the released adapter
     * afterwards.
     */
    public void releaseAdapter() {
        if (adapter != null) {
            adapter.release();
        }
    }
}
