package com.eldaren.email.sync.event;

import com.eldaren.email.sync.model.Rule;
import com.eldaren.email.d.protocol.Protocol;

import java.io.Serializable;

/**
 * FetchConfig.Builder reads the rule, the account id and the syncable, active, empty and local
 * flags from an instance.
 */
public interface AccountConfig extends Serializable, Cloneable{
    public boolean isSyncable();

    public boolean isActive();

    public boolean isEmpty();

    public boolean isLocal();

    public String getAccountId();

    public void setAccountId(String id);

    public String getEmailAddress();

    public void setEmailAddress(String emailAddress);

    Rule getRule();

    String getLabel();

    Protocol getProtocol();

    AccountConfig copy();
}
