package com.eldaren.email.sync.model;

import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.exception.SimpleException;

/**
 * Message fields with no observer support. The setters cover only flags and the read and seen
 * state.
 */
public interface MessageDetails {

    EmailInformation getInformation();

    boolean isDraft();

    boolean isRead();

    boolean isForwarded();

    int getPriority();

    int getSize();

    Folder getFolder();

    boolean isAnswered();

    int getImportance();

    long getTimestamp();

    void setFlags(int flags);

    void setRead(boolean isChecked) throws SimpleException;

    Long getId2();

    String getSubject2();

    void setSeen(boolean seen);

    String getSender();

    /**
     * The From, Cc, Bcc and Reply-To lists come as ServerConfig arrays, alongside their
     * string forms.
     */
    ServerConfig[] getFromConfigs();

    ServerConfig getServerConfig();

    String getBody();

    ServerConfig[] getCcConfigs();

    String getHeader();

    ServerConfig[] getBccConfigs();

    String getPreview();

    ServerConfig[] getReplyToConfigs();

    String getSnippet();

    boolean hasAttachments();

    boolean isMeeting();

    boolean isCalendarEvent();

    boolean isImportant();

    boolean isRemote();

    int getBodyLength();

    String getMessageId();

    String getInReplyTo();

    String getReferences();

    String getCc();

    String getBcc();

    String getReplyTo();

    String getCharset();

    int getSequence();

    /**
     * The follow-up state (0 none, 1 complete, 2 flagged) and the star, as the reader toggles
     * them; both changes go to the server.
     */
    int getFollowUpState();

    void setFollowUpState(int state) throws SimpleException;

    boolean isFlagged();

    void setFlagged(boolean flagged) throws SimpleException;
}
