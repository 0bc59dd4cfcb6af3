/*
 * Singleton builder that collects an update check's URL, request parameters, parser, callback and
 * silent flag, then hands them to a new UpdateTask queued on the shared UpdateExecutor. Settings
 * stay on the single instance between calls to start, so a later check reuses anything an earlier
 * one set unless it is overwritten. forceCheck is only stored and read back; start does not pass
 * it to the task.
 */
package com.eldaren.email.upgrade.check;

import android.text.TextUtils;

import com.eldaren.email.upgrade.download.UpgradeManager;

import java.util.TreeMap;

public class UpdateChecker {
    private static UpdateChecker instance;

    private String checkUrl;
    private UpdateCallback callback;
    private TreeMap<String, String> params;
    private UpdateParser parser;
    private boolean silent = false;
    private boolean forceCheck = false;

    /**
     * The UpgradeManager singleton is touched here, and the value it returns is discarded.
     */
    private UpdateChecker() {
        UpgradeManager.getInstance();
    }

    public synchronized static UpdateChecker getInstance() {
        if (instance == null) {
            instance = new UpdateChecker();
        }
        return instance;
    }

    public UpdateChecker setSilent(boolean silent){
        this.silent = silent;
        return UpdateChecker.this;
    }

    public UpdateChecker setUrlAndParams(String url, TreeMap<String, String> params) {
        this.checkUrl = url;
        this.params = params;
        return UpdateChecker.this;
    }

    public UpdateChecker setCallback(UpdateCallback callback) {
        this.callback = callback;
        return UpdateChecker.this;
    }

    public UpdateChecker setParser(UpdateParser parser) {
        this.parser = parser;
        return UpdateChecker.this;
    }

    public UpdateChecker setForceCheck(boolean forceCheck) {
        this.forceCheck = forceCheck;
        return UpdateChecker.this;
    }

    public boolean getForceCheck() {
        return forceCheck;
    }

    /**
     * Throws before anything is queued when the URL is null or empty or no parser is set. Callback
     * and params are not checked. Each call creates a fresh task from the current settings.
     */
    public void start() {
        if (TextUtils.isEmpty(checkUrl)) {
            throw new IllegalArgumentException("checkUrl is null");
        }

        if (parser == null) {
            throw new IllegalStateException("update parser is null");
        }

        UpdateTask updateTask = new UpdateTask();
        updateTask.setSilent(silent);
        updateTask.setUrl(checkUrl);
        updateTask.setParams(params);

        updateTask.setParser(parser);
        updateTask.setCallback(callback);
        UpdateExecutor.getInstance().execute(updateTask);
    }
}
