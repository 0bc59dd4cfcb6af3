package com.eldaren.email;

import static org.junit.Assert.assertEquals;

import cn.eldaren.himail.R;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.meta.IAccountMeta;
import com.eldaren.email.platform.database.DatabaseManager;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.platform.database.Repository;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.SyncConfig;
import com.icegreen.greenmail.util.GreenMail;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A POP3 account's check frequency from the README start (home overflow, Settings, the account):
 * the worker takes the chosen interval and the database keeps it for the next start.
 * (An account set up here stays in the app's singletons, so the test has its class's JVM alone.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncIntervalFromStartTest {
    @Test
    public void syncIntervalIsAppliedAndKeptForTheNextStart() throws Exception {
        GreenMail mail = StartApp.servers();
        try {
            StartApp app = new StartApp();
            app.start();
            // home overflow, Settings, the account row, then its check frequency: every 15
            // minutes (a new account's), changed to every 30 minutes
            app.play(SettingsFromStartTest.MANUAL_SETUP.replace("tap:imap", "tap:pop").replace("3143", "3110") + ";tap:OK;menu:home_more;tap:" + app.top().getString(R.string.setting_actionbar_title)
                    + ";tap:Example;tap:account_sync_interval;tap:" + app.top().getString(R.string.account_setup_options_mail_check_frequency_30min));
            Account2 account = (Account2) MailStore.getInstance().getAccounts().iterator().next();
            assertEquals("the worker polls every 30 minutes", 30, account.getWorker().getSyncFrequency());
            // the database holds it for the next start (read past the session's cache of the row)
            DatabaseManager.getDefaultSession().getAccountMetaDao().detachAll();
            String saved = MetaManager.getProvider().getAccountRepository().findById(account.getId()).getAutoSyncFrequencyConfig();
            assertEquals(30, SyncConfig.fromJson(saved).getGeneralSyncInterval());
            // a start saves the account rows it loaded back through saveAll (UnitedAccountBuilder): still readable
            Repository<IAccountMeta> accounts = MetaManager.getProvider().getAccountRepository();
            accounts.saveAll(accounts.loadAll());
            DatabaseManager.getDefaultSession().getAccountMetaDao().detachAll();
            assertEquals(saved, accounts.findById(account.getId()).getAutoSyncFrequencyConfig());
        } finally {
            mail.stop();
        }
    }
}
