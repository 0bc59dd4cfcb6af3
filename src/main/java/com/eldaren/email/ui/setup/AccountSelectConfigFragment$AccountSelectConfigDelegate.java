/*
 * Host contract for the config picker: it supplies the group to list and receives the user's pick.
 */
package com.eldaren.email.ui.setup;

import com.eldaren.email.autoconfig.Config;
import com.eldaren.email.autoconfig.ConfigGroup;

public interface AccountSelectConfigFragment$AccountSelectConfigDelegate {

    ConfigGroup getConfigGroup();

    void onManualSetupSelected();

    void onConfigSelected(Config config);
}
