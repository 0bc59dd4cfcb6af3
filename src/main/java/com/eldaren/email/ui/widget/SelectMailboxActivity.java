/*
 * Lets the user pick one mailbox of a given account as the source for the widget, and returns its
 * id in extra_mailbox with RESULT_OK. The account id comes in extra_account. MailboxAdapter builds
 * a tree from the account's messages and marks which rows can be chosen. If the account cannot be
 * loaded, the activity sets result 9001 and finishes, which SelectAccountActivity treats as a
 * cancel. The pickedMailbox flag starts true in applyTheme and is cleared on a successful pick, so
 * the slide-out animation plays only when leaving without a choice.
 */
package com.eldaren.email.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.FolderIconResolver;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.list2.FolderTreeAdapter;
import com.eldaren.email.ui.list2.MailboxListItem;

public class SelectMailboxActivity extends BaseActivity {
    private MailboxAdapter adapter;
    /**
     * True until a mailbox is chosen; despite the name, true means no pick has happened yet, and
     * applyFinishAnimation reads it that way.
     */
    private boolean pickedMailbox;
    private long accountId;
    private Folder account;

    public SelectMailboxActivity(){
        className = "SMA";
    }

    @Override
    protected void applyTheme(){
        super.applyTheme();
        // Reset on every theme application, so a fresh or recreated instance counts as not having
        // picked.
        this.pickedMailbox = true;
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.widget_select_mailbox);
    }

    @Override
    protected void resolveIntent(Intent intent) {
        Bundle b = intent.getExtras();
        if (b != null) {
            // -1 when extra_account is missing; getAccount is then expected to throw and take the
            // 9001 path.
            accountId = b.getLong("extra_account", -1);
            try {
                account = MailStore.getInstance().getAccount(accountId);
            }catch(EntityException e){
                // account is gone: tell the caller there is no mailbox to pick
                setResult(9001);
                finish();
            }
        }
    }

    @Override
    protected void initFragment() {
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Only the id is restored; account is loaded in resolveIntent.
        accountId = savedInstanceState.getLong("extra_account",-1);
    }

    @Override
    protected void loadData() {
        toolbar = (Toolbar) ViewUtils.findActivityView(this, R.id.toolbar_view);
        setToolbar(toolbar);
        final ListView listView = (ListView) ViewUtils.findActivityView(this, R.id.select_mailbox_lsv);
        adapter = new MailboxAdapter(this, account);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows whose item reports isExpanded() can be picked; taps on other rows are
                // ignored and the activity stays open.
                MailboxListItem item = (MailboxListItem)adapter.getItemAt(position);
                if(item.isExpanded()) {
                    final Intent result = new Intent();
                    result.putExtra("extra_mailbox", item.getId());
                    setResult(RESULT_OK,result);
                    // Cleared before finish so applyFinishAnimation skips the slide transition for
                    // a successful pick.
                    pickedMailbox = false;
                    finish();
                }
            }
        });
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putLong("extra_account", accountId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart(this,"SelectMailbox");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(this,"SelectMailbox");

    }

    @Override
    protected void applyFinishAnimation() {
        // Slides right only when the user leaves without picking, such as by pressing back.
        if(pickedMailbox) {
            overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
        }
    }

    private class MailboxAdapter extends FolderTreeAdapter{
        private LayoutInflater inflater;

        MailboxAdapter(Context context, Folder account){
            inflater = LayoutInflater.from(context);
            // Each top-level message of the account is added to the tree via syncTree, starting
            // with no parent.
            for(Message2 child : account.getMessages()){
                syncTree(child, null, this);
            }
        }

        @Override
        public boolean matches(Message2 mailbox){
            // A row can be picked only if the mailbox is a mail folder (no search results).
            return mailbox.isUpdatable() && !mailbox.isSearchMailbox();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            final MailboxListItem mailboxListItem = (MailboxListItem)getItemAt(position);

            if(convertView == null){
                view = inflater.inflate(R.layout.widget_select_mailbox_item,parent,false);
            }else{
                view = convertView;
            }

            ImageView iconImv = (ImageView) ViewUtils.findChildView(view,R.id.select_mailbox_imv);
            iconImv.setImageResource(FolderIconResolver.getFolderIcon(mailboxListItem.getMailbox()));

            TextView nameTxv = (TextView)ViewUtils.findChildView(view, R.id.select_mailbox_txv);
            nameTxv.setText(mailboxListItem.getDisplayName());
            // indent nested mailboxes by their tree level
            ViewUtils.setPaddingLeft(view, (int) nameTxv.getTextSize() * mailboxListItem.getDepth());
            // Enabled state follows the same isExpanded() flag the click handler checks, so only
            // selectable rows look active.
            view.setEnabled(mailboxListItem.isExpanded());

            int unreadCount = mailboxListItem.getMailbox().getUnreadCount();
            TextView unreadTxv = (TextView) ViewUtils.findChildView(view,R.id.mailbox_unread_count);
            // INVISIBLE rather than GONE keeps the count's space, so names line up whether or not
            // a mailbox has unread mail.
            unreadTxv.setVisibility(unreadCount >= 1 ? View.VISIBLE : View.INVISIBLE);
            unreadTxv.setText(String.valueOf(unreadCount));

            return view;
        }
    }
}
