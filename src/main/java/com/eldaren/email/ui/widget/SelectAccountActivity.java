/*
 * Configures a home-screen mail-list widget by letting the user pick an account and then a
 * mailbox, and storing that choice for the widget. When no account exists yet, it hands off to
 * SetupActivity and, once setup succeeds, binds the widget to the new account. Otherwise it lists
 * the accounts and sends the chosen one to SelectMailboxActivity, or binds the unified inbox
 * directly. updateWidget is the only path that sets RESULT_OK: it persists the choice in
 * AppSettings, pushes the RemoteViews and finishes. The setupLaunched flag, set in inflateLayout,
 * tells the later hooks that no layout was inflated, so they skip all view work.
 */
package com.eldaren.email.ui.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.home.HomeIntents;
import com.eldaren.email.ui.setup.SetupActivity;
import com.eldaren.email.widget.webimage.WebImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectAccountActivity extends BaseActivity{
    private ListView listView;
    private LinearLayout unitedAccountItem;
    /**
     * Id of the widget being configured, taken from the launching intent or saved state; 0 when
     * absent. It is echoed back in every result intent.
     */
    private int appWidgetId;
    /**
     * Account picked in the list or returned by setup; saved and restored so it survives
     * recreation while SelectMailboxActivity is on top.
     */
    private long selectedAccountId;
    private Folder selectedAccount;
    private AccountAdapter adapter;
    /**
     * True when setup was launched instead of inflating widget_select_account, meaning listView,
     * unitedAccountItem and adapter were never created.
     */
    private boolean setupLaunched = false;
    /**
     * True when the widget's own button opened this screen, not the desktop add flow; it picks the
     * setup request code and the analytics labels.
     */
    private boolean fromButton = false;

    public SelectAccountActivity() {
        className = "SEL";
    }

    @Override
    protected void applyTheme(){
        ViewUtils.setChromeVisible(this, false);

        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        result.putExtra("activityTrack", getTrack());
        setResult(RESULT_CANCELED, result);
    }

    @Override
    protected void inflateLayout() {
        // fromButton here is whatever resolveIntent stored before this hook ran. With zero
        // accounts, setup is started with FLAG_ACTIVITY_CLEAR_TASK and no layout is set.
        if(MailStore.getInstance().getAccountCount() <= 0) {      // no account setup yet
            final Intent i = new Intent();
            i.setClass(this, SetupActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("isFromWidget", true);
            i.putExtra("isFirstAccount", true);
            i.putExtra("activityTrack", getTrack());
            if(fromButton) {
                AnalyticsTracker.trackEvent(this, "app_widget", "wdg_setup_from_button");
                // Only the button flow passes the widget id on to setup, under request code 4; the
                // desktop flow uses code 2 and binds the widget itself in handleActivityResult.
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                startActivityForResult(i, 4);
            } else {
                AnalyticsTracker.trackEvent(this, "app_widget", "wdg_setup_from_desk");
                startActivityForResult(i, 2);
            }
            setupLaunched = true;
        } else {
            // Accounts exist, so the chrome hidden in applyTheme is shown again before the list
            // layout is set.
            ViewUtils.setChromeVisible(this, true);
            setupLaunched = false;
            setContentView(R.layout.widget_select_account);
        }
    };

    @Override
    protected void resolveIntent(Intent intent) {
        Bundle b = intent.getExtras();
        if (b != null) {
            // A missing bundle leaves appWidgetId at 0 and fromButton at false.
            appWidgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            fromButton = b.getBoolean("from_button",false);
        }
    }

    @Override
    protected void initFragment() {
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        appWidgetId = savedInstanceState.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        // Falls back to the current selectedAccountId when the key is absent. fromButton is not
        // among the saved keys.
        selectedAccountId = savedInstanceState.getLong("extra_account", selectedAccountId);
    }

    @Override
    protected void setStatusBarColor(){
        if(!setupLaunched) {
            super.setStatusBarColor();
        }
    }
    @Override
    protected void setupToolbar() {
        if(!setupLaunched) {
            super.setupToolbar();
        }
    }

    @Override
    protected void loadData() {
        // Without this guard the findActivityView calls would search a layout that was never set.
        if(!setupLaunched) {
            unitedAccountItem = (LinearLayout) ViewUtils.findActivityView(this,R.id.united_account_mailbox_item);
            listView = (ListView)ViewUtils.findActivityView(this,R.id.select_account_lsv);
            // The adapter copies the accounts into its own list here.
            adapter = new AccountAdapter(this, MailStore.getInstance().getAccounts());
            listView.setAdapter(adapter);
            bindListeners();
        }
    }

    private void bindListeners(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row's tag is its Folder, set in AccountAdapter.getView; a row without one
                // cancels the whole flow.
                Object obj = view.getTag();
                if(obj instanceof Folder){
                    selectedAccount = (Folder)obj;
                    selectedAccountId = selectedAccount.getId();
                    startActivityForResult(createMailboxIntent(), 3);
                }else{
                    cancelAndFinish();
                }
            }
        });

        unitedAccountItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unified inbox is stored with MailStore.INVALID_ID as the account, which
                // updateWidget treats as the unified case.
                updateWidget(MailStore.INVALID_ID, MailStore.getInstance().getUnifiedInbox().getId2());
            }
        });
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        outState.putLong("extra_account", selectedAccountId);
    }

    private void updateWidget(long accountId, long mailboxId){
        final RemoteViews widgetView = new RemoteViews(getPackageName(), R.layout.widget_mail_list);
        // The choice is persisted before the views are built, keyed by appWidgetId.
        AppSettings.getInstance().setAppWidgetAccountAndMailbox(appWidgetId,accountId,mailboxId);

        Intent intent = new Intent(this, MailListWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("extra_account", accountId);
        intent.putExtra("extra_mailbox", mailboxId);
        // Only the unified case gets a timestamp, both in the service intent and in AppSettings.
        if(accountId == MailStore.INVALID_ID){
            long timestamp = System.currentTimeMillis();
            intent.putExtra("extra_timestamp",timestamp);
            AppSettings.getInstance().setAppWidgetUnitedAccountTimestamp(appWidgetId, timestamp);
        }
        // Intent equality ignores extras, so the intent's own URI, extras included, is copied into
        // its data. That keeps intents for different widgets, accounts, mailboxes or timestamps
        // from being treated as the same remote adapter.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        widgetView.setRemoteAdapter(R.id.mail_list_view, intent);
        MailListWidget.bindWidgetViews(this, widgetView, appWidgetId, accountId, mailboxId);
        AppWidgetManager.getInstance(this).updateAppWidget(appWidgetId, widgetView);

        final Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        result.putExtra("activityTrack", getTrack());
        setResult(RESULT_OK, result);
        // Finishing here ends the configuration; in the request-2 path handleActivityResult then
        // still starts the home screen.
        finish();
    }

    private Intent createMailboxIntent(){
        Intent intent = new Intent();
        intent.setClass(this, SelectMailboxActivity.class);
        intent.putExtra("extra_account", selectedAccountId);
        intent.putExtra("activityTrack", getTrack());
        return intent;
    }

    /**
     * Shared exit for every abandoned path: keeps the widget id in the result so the host can drop
     * that widget.
     */
    private void cancelAndFinish(){
        final Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        result.putExtra("activityTrack", getTrack());
        setResult(RESULT_CANCELED, result);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!setupLaunched){
            // Runs only when the list exists. It redraws rows from the adapter's copied list.
            adapter.notifyDataSetChanged();
            // The unified item only makes sense with several accounts: with 1 account it is GONE,
            // with 2 or more it is VISIBLE.
            boolean showUnitedAccountItem = MailStore.getInstance().getAccountCount() >= 2;
            unitedAccountItem.setVisibility(showUnitedAccountItem ? View.VISIBLE : View.GONE);
            AnalyticsTracker.onPageStart(this, "SelectAccount");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(!setupLaunched){
            AnalyticsTracker.onPageStop(this,"SelectAccount");
        }
    }

    @Override
    protected void applyFinishAnimation() {
    }

    // Request codes: 2 = setup from desk, 3 = select mailbox, 4 = setup from widget button
    @Override
    protected void handleActivityResult(int requestCode, final int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        if(2 == requestCode) {
            if (data != null && resultCode == RESULT_OK) {
                // Setup reports the new account id in extra_account; -1 when missing, which
                // getAccount may reject with EntityException.
                selectedAccountId = data.getLongExtra("extra_account", -1);

                try {
                    final Container account = MailStore.getInstance().getAccount(selectedAccountId);
                    AnalyticsTracker.trackEvent(this, "app_widget", "wdg_add");
                    AnalyticsTracker.trackEvent(this, "app_widget", "wdg_setup_from_desk_success");
                    // The widget is bound to the new account using the id2 of its getState() as
                    // the mailbox, without showing the mailbox picker.
                    updateWidget(selectedAccountId, account.getState().getId2());

                    // After binding, the new account's home screen opens in a cleared task,
                    // flagged as newly added.
                    Intent mailListIntent = HomeIntents.accountIntent(this,selectedAccountId);
                    mailListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mailListIntent.putExtra("EXTRA_NEW_ADD_ACCOUNT", true);
                    startActivity(mailListIntent);
                }catch(EntityException e){
                    cancelAndFinish();
                }
            } else {
                AnalyticsTracker.trackEvent(this, "app_widget", "wdg_setup_from_desk_back");
                cancelAndFinish();
            }
        }else if(3 == requestCode){
            if(data != null && resultCode == RESULT_OK) {
                if(fromButton){
                    AnalyticsTracker.trackEvent(this, "app_widget", "wdg_re_select_mailbox_success");
                }else{
                    AnalyticsTracker.trackEvent(this, "app_widget", "wdg_add");
                }
                // -1 if SelectMailboxActivity returned no mailbox id.
                long mailboxId = data.getLongExtra("extra_mailbox", -1);

                updateWidget(selectedAccountId, mailboxId);
            }else if(resultCode == 9001){
                AnalyticsTracker.trackEvent(this, "app_widget", "wdg_select_mailbox_quit");
                cancelAndFinish();
            }else{
                // Plain back from the mailbox list keeps this screen open so another account can
                // be chosen.
                AnalyticsTracker.trackEvent(this, "app_widget", "wdg_select_mailbox_back");
            }
        }else if(4 == requestCode){
            // In the button flow setup received the widget id itself, so this screen just closes,
            // whatever the result.
            finish();
        }
    }

    /**
     * Lists the accounts captured at construction; later changes in MailStore are not reflected in
     * this list.
     */
    public class AccountAdapter extends BaseAdapter{
        private Context context;
        private List<Folder> accounts = new ArrayList<>();
        private LayoutInflater inflater;

        public AccountAdapter(Context ctx, Collection<? extends Folder> accounts) {
            this.context = ctx;
            this.accounts.addAll(accounts);
            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions; the click handler reads the Folder from the row tag, not
            // from this id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if(convertView == null){
                view = inflater.inflate(R.layout.widget_select_account_item,parent,false);
            }else{
                view = convertView;
            }
            WebImageView iconImv = (WebImageView) ViewUtils.findChildView(view,R.id.select_account_imv);
            // getRemoteId() supplies both the icon name and the visible label.
            iconImv.setImageNameWrapper(accounts.get(position).getRemoteId());
            TextView nameTxv = (TextView)ViewUtils.findChildView(view, R.id.select_account_txv);
            nameTxv.setText(accounts.get(position).getRemoteId());
            // The tag is rewritten on every bind, so recycled views always carry the Folder for
            // their current position.
            view.setTag(accounts.get(position));
            return view;
        }
    }
}
