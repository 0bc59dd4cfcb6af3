package com.eldaren.email.sync.event;

import com.eldaren.email.sync.model.Rule;
import com.eldaren.email.d.protocol.Protocol;

import java.io.Serializable;

/**
 * FetchConfig.Builder reads the rule, the email and the enabled, sync-enabled, push-allowed and
 * notify-on-receive flags from an instance.
 */
public interface AccountConfig extends Serializable, Cloneable{
    public boolean isNotifyOnReceive();

    public boolean isEnabled();

    public boolean isSyncEnabled();

    public boolean isPushAllowed();

    public String getEmail();

    public void setEmail(String id);

    public String getDisplayAddress();

    public void setAlias(String emailAddress);

    Rule toRule();

    String getDisplayName();

    String getUserName();

    void setUserName(String userName);

    String getDomain();

    void setDomain(String domain);

    Protocol getProtocol();

    AccountConfig copy();
}
