/*
 * Groups Account2 configs under a name in two lists: primary for accounts added as incoming and
 * secondary for the rest. findByProtocol searches primary before secondary, and the bulk setters
 * change every account in both lists.
 */
package com.eldaren.email.account;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.d.protocol.Protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AccountGroup implements Serializable{

    /**
     * Both lists start empty with room for 4, and name starts as "" rather than null.
     */
    public AccountGroup() {
        primary = new ArrayList<Account2>(4);
        secondary = new ArrayList<Account2>(4);
        name = "";
    }

    public int size() {
        return primary.size() + secondary.size();
    }

    public void add(Account2 account, boolean isIncoming) {
        if (isIncoming) {
            primary.add(account);
        } else {
            secondary.add(account);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the group's own list, so changes made through it change the group and its size.
     */
    public List<Account2> getPrimary() {
        return primary;
    }

    public List<Account2> getSecondary() {
        return secondary;
    }

    /**
     * The first match in primary wins over any match in secondary, and accounts with no protocol
     * are skipped. A null argument or no match gives null.
     */
    public Account2 findByProtocol(Protocol protocol) {
        for (Account2 config : primary) {
            if (config.getProtocol() != null && config.getProtocol().equals(protocol)) {
                return config;
            }
        }
        for (Account2 config : secondary) {
            if (config.getProtocol() != null && config.getProtocol().equals(protocol)) {
                return config;
            }
        }
        return null;
    }

    public String name;
    private List<Account2> primary;
    private List<Account2> secondary;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * displayName is always overwritten, and email only when empty. alias is set only when
     * getDisplayAddress, which is alias or else email, is still empty after that.
     */
    public void setDomainForAll(String domain) {
        for (Account2 account : primary) {
            account.setDisplayName(domain);
            if (TextUtils2.isEmpty(account.getEmail())) {
                account.setEmail(domain);
            }
            if (TextUtils2.isEmpty(account.getDisplayAddress())) {
                account.setAlias(domain);
            }
        }
        for (Account2 account : secondary) {
            account.setDisplayName(domain);
            if (TextUtils2.isEmpty(account.getEmail())) {
                account.setEmail(domain);
            }
            if (TextUtils2.isEmpty(account.getDisplayAddress())) {
                account.setAlias(domain);
            }
        }
    }

    /**
     * Overwrites senderName and replyName on every account with no empty check.
     */
    public void setCredentialsForAll(String credentials) {
        for(Account2 account : primary) {
            account.setSenderName(credentials);
            account.setReplyName(credentials);
        }
        for(Account2 account : secondary) {
            account.setSenderName(credentials);
            account.setReplyName(credentials);
        }
    }
}
