/*
 * Shows the list of message actions in the right-hand drawer and reports the chosen one to an
 * ActionSelectListener, together with the current MessageDetails. setSource() stores its values in
 * fields and pushes them into the adapter, either immediately or when onActivityCreated() creates
 * it. ActionAdapter builds its rows from ListAction.getAllActions(), keeps only what
 * filterAvailable() returns, and inserts companion flag actions. The tapped row is kept as
 * selectedView so that other code can animate from it.
 */
package com.eldaren.email.ui.list.drawer;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.StatusBarHelper;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.list.ListAction;
import com.eldaren.email.ui.message.ContextLookup;

import java.util.ArrayList;
import java.util.List;

public class ActionListFragment extends BaseFragment {
    private ActionAdapter adapter;
    private MessageDetails account;
    private Account3 folder;
    private ActionSelectListener listener;
    private ListView listView;
    /**
     * The last row view tapped. It is null until the first click, then refers to whatever view the
     * ListView supplied, which the list may later recycle for another position.
     */
    private View selectedView;

    /**
     * May run before the view exists; the values are then only stored, and onActivityCreated() applies them when
     * it builds the adapter.
     */
    public void setSource(MessageDetails account, Account3 folder, ActionSelectListener listener) {
        this.account = account;
        this.folder = folder;
        this.listener = listener;
        if (adapter != null) {
            adapter.populate(account, folder);
        }
    }

    public View getSelectedView() {
        return selectedView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.action_list_fragment, container, false);
        ImageButton backButton = (ImageButton) ViewUtils.findChildView(view, R.id.action_list_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The back button closes the end drawer through the activity's drawer instead of
                // removing this fragment.
                ContextLookup.requireDrawer(activity).closeDrawer(Gravity.END);
            }
        });

        listView = (ListView) ViewUtils.findChildView(view, R.id.action_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedView = view;
                ListAction action = adapter.getItemAt(position);
                // A click with no listener, no action or no source is still recorded in
                // selectedView but is otherwise ignored.
                if (ActionListFragment.this.listener != null && action != null && ActionListFragment.this.account != null) {
                    ActionListFragment.this.listener.onActionSelected(action, ActionListFragment.this.account);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // listView must already have been assigned in onCreateView(), or setAdapter below throws.
        adapter = new ActionAdapter();
        // If no source has been set yet, the adapter starts empty and a later setSource() fills
        // it.
        if (account != null) {
            adapter.populate(account, folder);
        }
        listView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the primary dark status bar color when the view goes away.
        StatusBarHelper.setStatusBarColor(activity, android.support.v4.content.ContextCompat.getColor(activity, R.color.primary_dark));
    }

    private class ActionAdapter extends BaseAdapter {
        /**
         * Cleared and rebuilt on every populate() call, and positions index directly into this
         * list.
         */
        List<ListAction> items = new ArrayList<>();

        @Override
        public Object getItem(final int position) {
            return getItemAt(position);
        }

        void populate(MessageDetails account, Account3 folder) {
            items.clear();
            // Companion flag rows are added only when the message's folder exists and is
            // selectable.
            final boolean isFolderSelectable = account.getFolder() != null && account.getFolder().isSelectable();
            for (ListAction action : ListAction.getAllActions()) {
                final ListAction filtered = ListAction.filterAvailable(action, account, folder);
                if (filtered != null) {
                    items.add(filtered);
                    // Each flag action is followed by its related flag action when supported
                    if (filtered == ListAction.flag && isFolderSelectable) {
                        items.add(ListAction.flagComplete);
                    } else if (filtered == ListAction.unflag && isFolderSelectable) {
                        items.add(ListAction.flag);
                    }
                    // filtered can equal only one of the three actions, so this separate check
                    // still adds at most one companion per source action.
                    if (filtered == ListAction.flagComplete && isFolderSelectable) {
                        items.add(ListAction.unflag);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public ListAction getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the action's own id, so an action keeps the same id whatever
            // position it lands in.
            return getItemAt(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.action_list_item, parent, false);
            }

            ImageView icon = (ImageView) ViewUtils.findChildView(view, R.id.action_icon);
            TextView title = (TextView) ViewUtils.findChildView(view, R.id.action_title);
            ListAction action = getItemAt(position);
            icon.setBackgroundResource(action.getColorRes());
            icon.setImageResource(action.getIconRes());
            title.setText(action.getTitleRes());
            // A transition name that is unique per action id lets a row take part in
            // shared-element transitions.
            ViewCompat.setTransitionName(view, "action_list_item_" + action.getId());
            return view;
        }

    }

    public interface ActionSelectListener {
        void onActionSelected(ListAction action, MessageDetails account);
    }

}
