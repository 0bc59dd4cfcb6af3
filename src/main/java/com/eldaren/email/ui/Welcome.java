/*
 * Launch activity that shows a welcome fragment, optionally a migration step, then loads accounts
 * and either replays an intent forwarded to it or opens the home screen for a chosen account.
 * Other activities send their launch intent here with forwardIntent; it travels as the
 * TARGET_INTENT extra, is read back in resolveIntent and survives recreation through saveState and
 * restoreState. When the user continues, background upkeep is queued, a shortcut is created,
 * accounts load off the main thread with a minimum delay, and after navigating away an update
 * check runs on unmetered networks.
 */
package com.eldaren.email.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.eldaren.himail.R;

import com.eldaren.email.app.Email;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.database.ListenerRegistry;
import com.eldaren.email.platform.security.CertificateSyncManager;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.task.Task;
import com.eldaren.email.translate.TranslateCache;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.home.HomeIntents;
import com.eldaren.email.ui.onboarding.MigrationFragment;
import com.eldaren.email.ui.onboarding.WelcomeFragment;
import com.eldaren.email.ui.setup.SetupActivity;
import com.eldaren.email.ui.setup.SetupUtils;
import com.eldaren.email.upgrade.UpgradeDialogActivity;
import com.eldaren.email.upgrade.UpgradeHelper;
import com.eldaren.email.upgrade.UpgradeSetup;
import com.eldaren.email.upgrade.check.UpdateCallback;
import com.eldaren.email.upgrade.check.UpdateChecker;
import com.eldaren.email.upgrade.check.UpdateInfo;
import com.eldaren.email.upgrade.download.UpgradeManager;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.accountsetup.ShortcutHelper;
import com.eldaren.email.async.ActivityTask;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.contact.MigrationHelper;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.mailutil.AccountNames;

public class Welcome extends BaseActivity implements MigrationFragment.MigrationListener, WelcomeFragment.WelcomeListener {
    public Welcome() {
        className = "WEL";
    }

    private static final String TARGET_INTENT = "target_intent";

    /**
     * Clears activities above an existing Welcome and starts it in a new task when needed; with a
     * null track the caller's own breadcrumb is stored as activityTrack.
     */
    public static void startWithTrack(final Activity activity, String track) {
        Intent intent = new Intent(activity, Welcome.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (track == null) {
            intent.putExtra("activityTrack", Breadcrumb.forContext(activity));
        } else {
            intent.putExtra("activityTrack", track);
        }
        activity.startActivity(intent);
    }

    /**
     * Wraps the calling activity's intent so Welcome can finish startup first and replay it in
     * forwardToTarget; data, type, clip data and extras are also copied onto the outer intent so
     * URI grants apply to it.
     */
    public static void forwardIntent(Activity activity) {
        Intent intent = new Intent(activity, Welcome.class);
        final Intent targetIntent = activity.getIntent();
        intent.putExtra(TARGET_INTENT, targetIntent);
        intent.setDataAndType(targetIntent.getData(), targetIntent.getType());
        intent.setClipData(targetIntent.getClipData());
        final Bundle extras = targetIntent.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Only grant flags the original intent already carried are copied, masked by this set;
        // persistable grants join the mask from KitKat and prefix grants from Lollipop.
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        if (AppRuntime.isKitKatOrLater()) {
            flags |= Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
        }
        if (AppRuntime.isLollipopOrLater()) {
            flags |= Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
        }
        intent.addFlags(targetIntent.getFlags() & flags);
        activity.startActivity(intent);
        activity.finish();
        // Zero animations so the hand-off to Welcome is not visible.
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void applyTheme() {
        if (AppRuntime.isKitKatOrLater() && getWindow() != null) {
            getWindow().addFlags(1024);
            getWindow().clearFlags(2048);
        }
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.welcome);
    }

    @Override
    protected void resolveIntent(Intent intent) {
        int flags = intent.getFlags();
        // A Welcome brought to the front in a task it does not root finishes at once, leaving that
        // task as it was; otherwise any forwarded intent is taken from the extras.
        if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 && !isTaskRoot()) {
            finish();
        } else {
            targetIntent = intent.getParcelableExtra(TARGET_INTENT);
        }
    }

    @Override
    protected void initFragment() {
        WelcomeFragment welcomeFragment = new WelcomeFragment();
        commitFragment(R.id.welcome_fragment_container, welcomeFragment, null, true);
        pushTrack(welcomeFragment.getClassName());
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void saveState(Bundle bundle) {
        if (targetIntent != null) {
            bundle.putParcelable(TARGET_INTENT, targetIntent);
        }
    }

    @Override
    protected void restoreState(Bundle bundle) {
        targetIntent = bundle.getParcelable(TARGET_INTENT);
    }

    /**
     * Non-null only when started through forwardIntent or restored from saved state;
     * loadAndNavigate uses it to choose between forwarding and the home screen.
     */
    private Intent targetIntent;

    @Override
    public void onWelcomeContinue() {
        initAppOnce();
        if (ListenerRegistry.isEnabled() || MigrationHelper.needsUpgrade()) {
            showChoiceFragment();
        } else {
            loadAndNavigate();
        }
    }

    @Override
    public void onMigrationFinished() {
        // Uses the inherited back handling to pop the migration fragment, because this class's own
        // onBackPressed finishes the activity.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void showChoiceFragment() {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        fm.setCustomAnimations(0, 0, R.anim.scale_in, 0);
        fm.replace(R.id.welcome_fragment_container, new MigrationFragment(), null);
        // Added to the back stack so onMigrationFinished can pop it.
        fm.addToBackStack((String) null);
        fm.commit();
    }

    private void initBackground() {
        // Runs at background priority through executeSerial, so these cleanup steps happen in
        // order off the main thread.
        TaskExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                SetupUtils.initDefaults();
                TranslateCache.clearExpired(Welcome.this);
                CertificateSyncManager.getInstance().sync();
                AttachmentUtils.clearTempAttachments();
            }
        }, Task.TaskPriority.BACKGROUND);
    }

    private void loadAndNavigate() {
        initBackground();
        ShortcutHelper.createShortcut(getApplicationContext(), getTitle().toString());
        new ActivityTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    long timeStart = System.currentTimeMillis();
                    Email.loadAccounts();
                    // Keeps the welcome screen up at least 500 ms: if loading took 200 ms the
                    // thread sleeps 300 ms; at 700 ms the value is negative and there is no sleep.
                    long remaining = timeStart + 500L - System.currentTimeMillis();
                    if (remaining > 0) {
                        Thread.sleep(remaining);
                    }
                } catch (InterruptedException e) {
                    // An interrupted sleep is only logged; navigation still happens in
                    // onActivityPostExecute.
                    Logger2.error("Welcome", "wait loadAccountDone or remaining interrupted!");
                }

                return null;
            }

            @Override
            protected void onActivityPostExecute(Void result) {
                if (targetIntent != null) {
                    forwardToTarget();
                } else {
                    navigateToMain();
                }
            }
        }.execute(this);
    }

    private void forwardToTarget() {
        Intent forwardingIntent = new Intent();
        forwardingIntent.setAction(targetIntent.getAction());
        forwardingIntent.setDataAndType(targetIntent.getData(), targetIntent.getType());
        forwardingIntent.setPackage(targetIntent.getPackage());
        forwardingIntent.setComponent(targetIntent.getComponent());
        // Rebuilds the stored intent field by field and drops FLAG_ACTIVITY_NEW_TASK so the target
        // starts in the current task.
        forwardingIntent.setFlags(targetIntent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);

        if (targetIntent.getCategories() != null) {
            for (String category : targetIntent.getCategories()) {
                forwardingIntent.addCategory(category);
            }
        }

        // Extras are unparceled with the app's class loader so app-defined Parcelable values in
        // them can be read.
        targetIntent.setExtrasClassLoader(getClassLoader());
        Bundle extras = targetIntent.getExtras();
        if (extras != null) {
            forwardingIntent.putExtras(extras);
        }

        startActivity(forwardingIntent);
        finish();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void navigateToMain() {
        // With no accounts the setup flow starts; with one it is always chosen; with several the
        // last used account is kept only if it is a favourite and hasOtherAccountWithData is false
        // for it, otherwise, or if it cannot be looked up, INVALID_ID goes to
        // HomeIntents.accountIntent.
        long accountId = AppSettings.getInstance().getLastAccountUsed();
        Intent intent = null;
        if (MailStore.getInstance().getAccountCount() <= 0) {
            SetupActivity.startFirstAccount(this);
        } else {
            if (MailStore.getInstance().getAccountCount() == 1) {
                // if there is only one account, go to this one
                accountId = MailStore.getInstance().getFirstContainer().getId2();
            } else {
                if (accountId != MailStore.INVALID_ID) {
                    if (AppSettings.getInstance().isFavoriteAccount(accountId)) {
                        try {
                            if (AccountNames.hasOtherAccountWithData(MailStore.getInstance().getContainerById(accountId))) {
                                accountId = MailStore.INVALID_ID;
                            }
                        } catch (EntityException e) {
                            accountId = MailStore.INVALID_ID;
                        }
                    } else {
                        accountId = MailStore.INVALID_ID;
                    }
                }
            }
            intent = HomeIntents.accountIntent(this, accountId);
            startActivity(intent);
        }

        // Runs in every case, including after starting account setup, and the update check follows
        // finish.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
        checkUpgrade();
    }

    private void checkUpgrade() {
        UpgradeSetup.prepare();
        UpdateChecker checker = UpdateChecker.getInstance();
        // Forced checking is off; the callback is set even when the check below is not started.
        checker.setForceCheck(false).setCallback(new UpdateCallback() {
            @Override
            public void onSuccess(UpdateInfo info) {
                String path = UpgradeHelper.getStoragePath();
                // The upgrade dialog opens only when a download storage path is available;
                // otherwise the result is dropped without an event.
                if (!TextUtils.isEmpty(path)) {
                    UpgradeManager.getInstance().setFilePath(path);
                    UpgradeDialogActivity.launch(Welcome.this, info);
                    AnalyticsTracker.trackEvent(Welcome.this, "upgrade_app", "upgrade_welcome_has_update_" + AppRuntime.getChannelName());
                }
            }

            @Override
            public void onStart() {
                // Sent when the check starts, under the no-update label.
                AnalyticsTracker.trackEvent(Welcome.this, "upgrade_app", "upgrade_welcome_no_update_" + AppRuntime.getChannelName());
            }

            @Override
            public void onError(int code, String description) {
                AnalyticsTracker.trackEvent(Welcome.this, "upgrade_app", "upgrade_welcome_has_error_" + AppRuntime.getChannelName());
            }
        });
        NetworkStatusMonitor.getInstance().refresh();
        // The status is refreshed first so the check starts only on a currently connected
        // unmetered network.
        if (NetworkStatusMonitor.getInstance().isConnectedUnmetered()) {
            checker.start();
        }
    }
}
