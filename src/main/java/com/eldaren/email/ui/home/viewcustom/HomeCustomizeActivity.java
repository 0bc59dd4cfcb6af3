/*
 * Hosts ListCustomizeFragment and supplies it with the account and mailbox whose list display is
 * being customized. start() passes both ids and a breadcrumb of the calling context as extras.
 * resolveIntent turns the ids into objects from MailStore, and saveState and restoreState carry
 * the ids across recreation. A failed lookup is logged and leaves the field unset, so getAccount
 * and getMailbox may return null.
 */
package com.eldaren.email.ui.home.viewcustom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.Breadcrumb;

public class HomeCustomizeActivity extends BaseActivity implements ListCustomizeFragment.ListCustomizeHost{
    private Container account;
    private Account3 mailbox;

    public HomeCustomizeActivity(){
        className = "HCA";
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.homelist_customize_activity);
    }

    @Override
    protected void initFragment() {
        ListCustomizeFragment fragment = new ListCustomizeFragment();
        // The fragment goes into R.id.container, a view of the homelist_customize_activity layout.
        commitFragment(R.id.container, fragment, null, true);
        pushTrack(fragment.getClassName());
    }

    public static void start(Context context, Long accountId, Long mailboxId){
        Intent intent = new Intent(context, HomeCustomizeActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("mailboxId", mailboxId);
        intent.putExtra("activityTrack", Breadcrumb.forContext(context));
        context.startActivity(intent);
    }


    @Override
    protected void resolveIntent(Intent intent) {
        // An absent extra reads as -1.
        Long id = intent.getLongExtra("accountId", -1);
        Long mailboxId = intent.getLongExtra("mailboxId", -1);
        // The invalid id selects MailStore itself as the account, with its getState() as the
        // mailbox, instead of a lookup by id.
        if(id == MailStore.INVALID_ID){
            account = MailStore.getInstance();
            mailbox = account.getState();
        }else {
            // Account and mailbox are looked up separately, so one can fail while the other is
            // set.
            try {
                account = MailStore.getInstance().getAccountById(id);
            } catch (EntityException e) {
                Logger2.e(Logger2.LogCategory.APP, "Account is not found, account id = %s", id);
            }

            try {
                mailbox = MailStore.getInstance().getMailboxById(mailboxId);
            } catch (EntityException e) {
                Logger2.e(Logger2.LogCategory.APP, "Mailbox is not found, mailbox id = %s", mailboxId);
            }
        }
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void saveState(Bundle outState) {
        // A null field is saved as -1, so both keys are always present.
        outState.putLong("accountId", account == null ? -1 : account.getId());
        outState.putLong("mailboxId", mailbox == null ? -1 : mailbox.getId2());
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        Long id = savedInstanceState.getLong("accountId", -1);
        Long mailboxId = savedInstanceState.getLong("mailboxId", -1);
        // Both ids go straight to lookup, and a failure is only logged.
        try {
            account = MailStore.getInstance().getAccountById(id);
        } catch (EntityException e) {
            Logger2.e(Logger2.LogCategory.APP, "Account is not restored, email id = %s", id);
        }

        try {
            mailbox = MailStore.getInstance().getMailboxById(mailboxId);
        } catch (EntityException e) {
            Logger2.e(Logger2.LogCategory.APP, "Mailbox is not restored, mailbox id = %s", mailboxId);
        }
    }

    @Override
    public Container getAccount() {
        return account;
    }

    @Override
    public Account3 getMailbox() {
        return mailbox;
    }
}
