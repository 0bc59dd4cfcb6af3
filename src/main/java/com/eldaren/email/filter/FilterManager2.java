/*
 * Keeps the version number of the downloaded filter files and loads the filters that go with it.
 * update first reloads the stored version and, when there is one (or Logger2.DEBUG is set), feeds
 * the JSON filter files into DefaultFilterManager. Outside debug it then asks FilterUpdater for a
 * newer version. A newer version is persisted, the Lua bridge and filters are reloaded, and an
 * ordered broadcast is sent. The final receiver of that broadcast re-runs classification over
 * every stored message on the serial executor.
 */
package com.eldaren.email.filter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.filter.lua.JadeLuaBridge;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.task.Task;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public enum FilterManager2 {
    INSTANCE;

    /**
     * In-memory copy of the version held in AppSettings: loadVersion overwrites it from settings
     * and setVersion writes both, so the two stay equal.
     */
    private AtomicInteger version = new AtomicInteger(0);

    /**
     * refresh runs first so filters from the stored version are in place before any update check;
     * with Logger2.DEBUG set, the network check is skipped and reclassification happens only when
     * force is true.
     */
    public void update(boolean force) {
        refresh();
        if (Logger2.DEBUG) {
            if (force) {
                reclassifyMailboxes(true);
            }
        } else {
            checkForUpdate();
        }
    }

    private void refresh() {
        loadVersion();
        // With version 0 and Logger2.DEBUG unset there are no downloaded files to read, so loading
        // is skipped; under Logger2.DEBUG JsonFileLoader reads bundled assets instead.
        if (getVersion() != 0 || Logger2.DEBUG) {
            loadFilters();
        }
    }

    private int getVersion() {
        return version.get();
    }

    private void setVersion(int version) {
        this.version.set(version);
        // Persisting matters because refresh calls loadVersion, which would otherwise put the old
        // number back.
        AppSettings.getInstance().setEmailFilterJsonFile(version);
    }

    private void loadVersion() {
        version.set(AppSettings.getInstance().getEmailFilterJsonFile());
    }

    private void checkForUpdate() {
        // Captured before the asynchronous fetch, so the listener compares against the version
        // current when the request was made.
        final int currentVersion = getVersion();
        Context context = AppRuntime.getContext();
        new FilterUpdater(context).fetchUpdate(currentVersion, new FilterUpdater.NoopUpdateListener() {

            @Override
            public void onSuccess(int newVersion) {
                // Example: stored 3, server reports 5, so 5 is saved, the Lua file and filters
                // reload, and the broadcast goes out; a reported 3 or 2 changes nothing.
                if (newVersion > currentVersion) {
                    setVersion(newVersion);
                    JadeLuaBridge.getInstance().loadFile();
                    // refresh re-reads the version from settings, which now holds newVersion, so
                    // filters load even when the old version was 0.
                    refresh();
                    sendUpdateBroadcast();
                }
            }

        });
    }

    // Version 0 means no filter files have been downloaded yet
    public void ensureLoaded() {
        if (getVersion() == 0) {
            checkForUpdate();
        }
    }

    private void sendUpdateBroadcast() {
        final Intent intent = new Intent("com.eldaren.email.filter.update");
        // The inline receiver is the ordered broadcast's final result receiver, so it runs after
        // every other receiver and can read the "crumb" extra they left in the result bundle.
        AppRuntime.getContext().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = getResultExtras(true);
                Logger2.info(Logger2.LogCategory.FILTER, "Filter change receiver: %s", bundle.getString("crumb"));
                // Reclassification after an update is always requested with lowPriority set.
                reclassifyMailboxes(true);
            }
        }, null, Activity.RESULT_OK, null, null);
    }

    public void reclassifyMailboxes(final boolean lowPriority) {
        // Runs on the serial executor, so reclassifications never overlap. An interrupted wait for
        // the model is ignored and the pass still runs.
        TaskExecutor.executeSerial(new Runnable() {

            @Override
            public void run() {
                try {
                    ModelFactory.getInstance().waitUntilReady();
                } catch (InterruptedException e) {
                }

                // Only messages in an outbox are skipped; a message whose mailbox is null is still
                // classified.
                for (MessageItem msg : MailStore.getInstance().getAllMessages()) {
                    Message2 msgDetails = msg.getMailbox();
                    if (msgDetails != null && msgDetails.isOutbox())
                        continue;
                    DefaultFilterManager.getDefault().applyInformation(msg, lowPriority);
                }
                // Runs once after every message has been handled, not per message.
                DefaultFilterManager.getDefault().reloadCandidateFilter();
            }

        }, Task.TaskPriority.BACKGROUND);
    }

    private void loadFilters() {
        JsonFileLoader loader = new JsonFileLoader();
        // loadJson returns null when the file cannot be opened or read, so the fallback to an
        // empty array keeps the address set non-null.
        String[] prohibtAddresses = Defaults.firstNonNull(loader.loadJson("pattern_prohabit_addresses.json", String[].class), new String[0]);
        List<String> prohibtList = Arrays.asList(prohibtAddresses);
        // The other three configs are passed as loaded and may be null;
        // UnsubscribeFilter.isUsable, for one, reports itself unusable when its fields are
        // missing.
        DefaultFilterManager.getDefault().configure(
                new HashSet<String>(prohibtList),
                loader.loadJson("pattern_confirm.json", ConfirmFilter.class),
                loader.loadJson("pattern_unsubscribe.json", UnsubscribeFilter.class),
                loader.loadJson("svm_classify_config.json", CandidateConfig.class));
    }
}
