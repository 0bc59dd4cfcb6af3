package com.eldaren.email.imap;

import com.eldaren.email.protocol.data.MessageData;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ImapClient$MoveParams {
    private final String fromFolder;
    private final String toFolder;
    /**
     * Keyed by uid. Putting the same uid again replaces the earlier MessageData.
     */
    private final Map<String, MessageData> messages = new HashMap<>();

    public ImapClient$MoveParams(String fromFolder, String toFolder) {
        this.fromFolder = fromFolder;
        this.toFolder = toFolder;
    }

    public String getFromFolder() {
        return this.fromFolder;
    }

    public String getToFolder() {
        return this.toFolder;
    }

    public void putMessage(String uid, MessageData messageData) {
        this.messages.put(uid, messageData);
    }

    public MessageData getMessage(String uid) {
        return this.messages.get(uid);
    }

    /**
     * Returns the live key set of the map. Removing a uid from it also drops that message.
     */
    public Set<String> getMessageUids() {
        return this.messages.keySet();
    }
}
