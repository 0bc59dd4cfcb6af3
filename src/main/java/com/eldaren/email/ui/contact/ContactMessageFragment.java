/*
 * Shows a contact's message history in a list backed by ContactMessageAdapter. onCreateView
 * inflates the list and must run before onActivityCreated, which reads the account and contact
 * from the host delegate, builds the adapter, loads it and attaches it to the list. Options-menu
 * setup turns on up navigation and sets the action bar title to the contact's display name.
 * onStart and onStop report page start and stop to Umeng statistics under one page name. refresh
 * needs the adapter, so it may only be called after onActivityCreated has created it.
 */
package com.eldaren.email.ui.contact;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IContact;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.EmailFragment;
import com.eldaren.email.ui.gesture.quickscroll.QuickScroll;
import com.eldaren.email.ui.gesture.quickscroll.QuickScrollDelegate;
import com.eldaren.email.ui.list.view.EmailLinearView;
import com.eldaren.email.utils.email.ContactUtils;
import com.eldaren.email.utils.email.UiUtilities;

public class ContactMessageFragment extends EmailFragment<ContactHistoryActivity, ContactMessageFragment.ContactMessageDelegate> {

    private ContactMessageAdapter adapter;
    private EmailLinearView messageList;

    public ContactMessageFragment() {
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
        // Returns early, leaving adapter unset, when the host is finishing or has no account or
        // contact.
        if (isHostFinishing()) {
            return;
        }
        IBaseAccount account = host.getAccount();
        IContact contact = host.getContact();
        if (account == null || contact == null) {
            return;
        }
        if (adapter != null) {
            adapter.reload();
        }
        adapter = new ContactMessageAdapter(hostActivity, account, contact);
        // The list view is set before unregisterAllSendObservers fills the data, and the adapter
        // is attached to the list only after loading.
        adapter.setListView(messageList);
        adapter.unregisterAllSendObservers();
        adapter.reload();
        messageList.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (isHostFinishing()) {
            // No view is created while the host is finishing, and messageList is then left unset.
            return null;
        }
        View layout = inflater.inflate(R.layout.contact_message_list, container, false);
        messageList = (EmailLinearView)UiUtilities.findView(layout, R.id.message_list);
        messageList.initLayout();
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        UmengStatistics.onPageStart(getActivity(), "ContactHistoryMessages");
    }

    @Override
    public void onStop() {
        super.onStop();
        UmengStatistics.onPageStop(getActivity(), "ContactHistoryMessages");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(ContactUtils.getContactDisplayName(host.getContact()));
        }
    }

    @Override
    protected void setupViews(View rootView) {
        // The quick-scroll gesture is tied to messageList, so it relies on onCreateView having set
        // it.
        registerGesture(new QuickScroll(getActivity(), rootView, new QuickScrollDelegate(getActivity(), messageList)));
    }

    public ContactMessageAdapter getAdapter() {
        return adapter;
    }

    public void refresh() {
        adapter.reload();
    }

    /**
     * Implemented by the host; either value may be null, which onActivityCreated checks before it
     * builds the adapter.
     */
    public interface ContactMessageDelegate {
        @Nullable
        IBaseAccount getAccount();
        @Nullable
        IContact getContact();
    }
}
