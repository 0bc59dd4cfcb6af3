package com.eldaren.email.sync.model;

/**
 * Recipient entity observed through SettingsListenerAdapter listeners.
 */
public interface Recipient extends Observable2<SettingsListenerAdapter> {

    MessageItem getAddress();

    void setAddress(String address);

    String getDisplayName();

    void setDisplayName(String displayName);

    String getNickname();

    void setNickname(String nickname);

    void clearName();

    void setEmail(String fromEmail);

    String getEmail();

    void setDomain(String fromDomain);

    String getType();

    String getGroup();

    int getRank();

    int getCount();

    /**
     * Stores the body (BodyEntity inherits it from Entity2); a new draft's body is saved before the
     * message is added to its mailbox.
     */
    void save();
}
