/*
 * Host contract for the protocol picker. It looks up a discovered or default config per protocol
 * and takes a chosen config with its validation result.
 */
package com.eldaren.email.ui.setup;

import com.eldaren.email.api.model.ValidateResult;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.autoconfig.Config;

public interface AccountSelectProtocolFragment$AccountSelectProtocolDelegate {

    Config getConfigByProtocol(ProtocolType protocolType);
    Config getDefaultConfig(ProtocolType protocolType);
    void validateConfig(Config config, ValidateResult validateResult);
}
