/*
 * Hosts a mailbox picker in the end drawer. It lists one account's mailboxes through
 * TransferMenuAdapter and passes the tapped mailbox to a TransferTargetListener. The source
 * arrives through setSource(), which can run before or after the view exists. onActivityCreated()
 * creates the adapter and applies any stored source. The back button closes the end drawer instead
 * of popping the fragment.
 */
package com.eldaren.email.ui.list.drawer;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.StatusBarHelper;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.list2.MailboxListItem;
import com.eldaren.email.ui.list2.TreeAdapter.TreeNode;
import com.eldaren.email.ui.message.ContextLookup;

public class TransferMenuFragment extends BaseFragment<BaseActivity> {

    /**
     * Assigned in onCreateView() and read later by the touch and click listeners.
     */
    private ListView listView;
    private Folder account;
    private Account3 folder;
    private TransferMenuAdapter adapter;
    private TransferTargetListener listener;

    /**
     * May run before the view exists; the values are then stored, and onActivityCreated() applies them when it
     * builds the adapter.
     */
    public void setSource(Folder account, Account3 folder, TransferTargetListener l) {
        this.account = account;
        this.folder = folder;
        this.listener = l;
        if (adapter != null) {
            adapter.setAccount(account, folder);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transfermenu, container, false);
        ImageButton backBtn = (ImageButton) ViewUtils.findChildView(view, R.id.transfermenu_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ContextLookup.requireDrawer(activity).closeDrawer(Gravity.END);
            }
        });
        listView = (ListView) ViewUtils.findChildView(view, android.R.id.list);
        // The scroll bar stays hidden until the first touch, and after that it remains enabled for
        // the life of this view.
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listView.setVerticalScrollBarEnabled(true);
                // Returning false leaves the touch to the ListView, so scrolling and item clicks
                // still work.
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TreeNode item = adapter.getItemAt(position);

                // Account header rows are ignored. Only mailbox rows reach the listener, and only
                // once a listener has been set.
                if (item instanceof MailboxListItem && listener != null) {
                    listener.onMailboxSelected(((MailboxListItem) item).getMailbox());
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // listView must already be assigned in onCreateView() before setAdapter below.
        adapter = new TransferMenuAdapter(getContext());
        // Without a stored account the list starts empty, and a later setSource() fills it.
        if (account != null) {
            adapter.setAccount(account, folder);
        }
        listView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the primary dark status bar color when the view is torn down.
        StatusBarHelper.setStatusBarColor(activity, android.support.v4.content.ContextCompat.getColor(activity, R.color.primary_dark));
    }

    public interface TransferTargetListener {
        void onMailboxSelected(Message2 mailbox);
    }
}
