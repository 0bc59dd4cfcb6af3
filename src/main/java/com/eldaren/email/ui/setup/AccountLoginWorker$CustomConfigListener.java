/*
 * When set on the worker, receives config lookup results: one candidate leads to onOAuthRequired
 * or onConfigSelected, several to onMultipleConfigs, none to onConfigNotFound, and the worker
 * skips its own validation.
 */
package com.eldaren.email.ui.setup;

import com.eldaren.email.api.oauth.IOAuthAuthenticator;
import com.eldaren.email.autoconfig.Config;
import com.eldaren.email.autoconfig.ConfigGroup;

public interface AccountLoginWorker$CustomConfigListener {
    void onConfigSelected(String email, Config config, ConfigGroup wholeGroup);

    void onMultipleConfigs(String email, ConfigGroup wholeGroup);

    void onOAuthRequired(String email, IOAuthAuthenticator authenticator);

    void onConfigNotFound(String email);
}
