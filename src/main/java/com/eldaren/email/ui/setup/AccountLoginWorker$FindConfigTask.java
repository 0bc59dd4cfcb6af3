/*
 * Looks up server configurations for the worker's email off the main thread, making at most two
 * attempts. On the main thread it then reports START before and CONFIG after the lookup, and
 * routes the result. With a custom config listener, the listener receives an OAuth request, a
 * single config, several configs or a not-found. Without one, the first candidate is validated
 * directly, or the callback receives not-found. It reads the worker's email, password, cancelled
 * flag and listeners.
 */
package com.eldaren.email.ui.setup;

import com.eldaren.email.api.oauth.IOAuthAuthenticator;
import com.eldaren.email.autoconfig.Config;
import com.eldaren.email.autoconfig.ConfigGroup;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.oauth.OAuthOutlet;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.concurrent.JAsyncTask;

import java.util.List;

class AccountLoginWorker$FindConfigTask extends JAsyncTask<String, Void, ConfigGroup> {
    /**
     * Shared with the worker, whose email, password, cancelled flag and listeners are read as they
     * are when each step runs.
     */
    final AccountLoginWorker worker;

    AccountLoginWorker$FindConfigTask(AccountLoginWorker worker) {
        this.worker = worker;
    }


    @Override
    protected ConfigGroup doInBackground(String... params) {
        ConfigGroup configGroup = null;

        int retryTimes = 2;

        // With the pre-decrement, the first pass sees retryTimes 1 and logs attempt 1, and the
        // second sees 0 and logs attempt 2. The loop ends early once a group is found.
        while (configGroup == null && --retryTimes >= 0) {
            LogUtils.info(AccountLoginWorker.TAG, "retry get Config: %d time", 2 - retryTimes);
            configGroup = AccountSettingsUtils.findConfigGroup(UIEnvironmentUtils.getContext(), worker.email);
        }

        return configGroup;
    }

    @Override
    protected void onPreExecute() {
        worker.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                worker.notifyStateChange(AccountLoginWorker$LoginState.START);
            }
        });
    }


    @Override
    protected void onPostExecute(final ConfigGroup configGroup) {
        worker.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // After cancellation nothing is reported, not even the CONFIG state.
                if (!worker.cancelled) {
                    worker.notifyStateChange(AccountLoginWorker$LoginState.CONFIG);
                    if (LogUtils.DEBUG) {
                        LogUtils.debug(AccountLoginWorker.TAG, "find config config group [%s] = %s", Integer.valueOf(configGroup == null? 0:configGroup.getConfigCount()), configGroup);
                    }

                    List<Config> configsToRemove = null;
                    boolean validate = true;
                    if (configGroup != null && configGroup.getConfigCount() > 0) {
                        // Email and password are stored on the group before it reaches a listener
                        // or validation.
                        configGroup.setEmail(worker.email);
                        configGroup.setPassword(worker.password);

                        // Matched configs are preferred; when none matched, every config in the
                        // group becomes a candidate.
                        configsToRemove = configGroup.getMatchedConfigs();
                        if (configsToRemove.size() == 0) {
                            configsToRemove = configGroup.getAllConfigs();
                        }

                        if (configsToRemove.size() == 1) {
                            Config config = configsToRemove.get(0);
                            IOAuthAuthenticator authenticator = OAuthOutlet.findByServer(Address.getDomain(worker.email), config.getIncomingProtocol(), config.getIncomingAddress(), config.getOutgoingProtocol(), config.getOutgoingAddress());
                            // Without a custom listener, validate stays true and the single
                            // candidate is validated below.
                            if (worker.customConfigListener != null) {
                                if (authenticator != null) {
                                    validate = false;
                                    worker.customConfigListener.onOAuthRequired(worker.email, authenticator);
                                }
                                else {
                                    validate = false;
                                    worker.customConfigListener.onConfigSelected(worker.email, configsToRemove.get(0), configGroup);
                                }
                            }
                        }
                        else if (worker.customConfigListener != null) {
                            validate = false;
                            worker.customConfigListener.onMultipleConfigs(worker.email, configGroup);
                        }
                    }

                    // Validation happens only when candidates exist and no listener was called. A
                    // null group, a group with no configs, or a group with no candidates goes to
                    // not-found, and the listener takes precedence over the callback.
                    if (configsToRemove != null && configsToRemove.size() != 0) {
                        if (validate) {
                            worker.validate(configsToRemove.get(0));
                        }
                    }
                    else if (worker.customConfigListener != null) {
                        worker.customConfigListener.onConfigNotFound(worker.email);
                    }
                    else {
                        worker.callback.onConfigNotFound(worker.email);
                    }

                }
            }
        });
    }
}
