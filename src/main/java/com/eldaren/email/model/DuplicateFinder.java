/*
 * Indexes MailMessages by their Gmail message id so that a message can find others with the same
 * id. addEntry and removeEntry maintain the map, ignoring empty ids and dropping sets that become
 * empty. Each find method looks up the set for the id and returns the first other member that
 * passes its test, or null. The message lookups also require the same synced state, while the
 * attachment lookup compares attachments across the other messages.
 */
package com.eldaren.email.model;

import com.eldaren.email.codec.TextUtils2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Finds duplicate messages and attachments among messages that share the same Gmail message id.
 */
public class DuplicateFinder {
    /**
     * Holds only non-empty sets; membership follows MailMessage equals and hashCode.
     */
    private Map<String/* gmailMessageId */, Set<MailMessage>> entriesByKey = new HashMap<String, Set<MailMessage>>();

    public void addEntry(MailMessage message) {
        String key = message.getGmailMessageId();
        if (TextUtils2.isEmpty(key)) {
            return;
        }
        Set<MailMessage> set = entriesByKey.get(key);
        if (set == null) {
            set = new HashSet<MailMessage>();
            entriesByKey.put(key, set);
        }
        // Adding a message that is already present leaves the set unchanged.
        set.add(message);
    }

    public void removeEntry(MailMessage message) {
        String key = message.getGmailMessageId();
        if (TextUtils2.isEmpty(key)) {
            return;
        }
        Set<MailMessage> set = entriesByKey.get(key);
        if (set != null) {
            set.remove(message);
            if (set.isEmpty()) {
                entriesByKey.remove(key);
            }
        }
    }

    /**
     * Returns another message with the same id and sync state whose content is downloaded. With
     * several matches, the one returned follows HashSet order.
     */
    public MailMessage findDuplicateFromSet(MailMessage originMessage) {
        String key = originMessage.getGmailMessageId();
        if (TextUtils2.isEmpty(key)) {
            return null;
        }
        Set<MailMessage> messages = entriesByKey.get(key);
        if (messages == null) {
            return null;
        }
        for (MailMessage message : messages) {
            if (!message.equals(originMessage) && isSameSyncState(originMessage, message)
              && message.hasAllAttachmentsLoaded()) {
                return message;
            }
        }
        return null;
    }

    /**
     * Like findDuplicateFromSet, but the candidate only needs isLoaded to be true rather than all
     * attachments loaded.
     */
    public MailMessage findDuplicateWithFlag(MailMessage originMessage) {
        String key = originMessage.getGmailMessageId();
        if (TextUtils2.isEmpty(key)) {
            return null;
        }
        Set<MailMessage> messages = entriesByKey.get(key);
        if (messages == null) {
            return null;
        }
        for (MailMessage message : messages) {
            if (!message.equals(originMessage) && isSameSyncState(originMessage, message)
              && message.isLoaded()) {
                return message;
            }
        }
        return null;
    }

    /**
     * Searches every attachment of every other message under the same id and returns the first one
     * isDuplicateAttachment accepts; sync state is not compared here.
     */
    public Attachment findDuplicateAttachment(Attachment attachmentToFind) {
        MailMessage originMessage = attachmentToFind.getMailMessage();
        // A null message or an empty id leaves nothing indexed to search.
        if (originMessage == null || TextUtils2.isEmpty(originMessage.getGmailMessageId())) {
            return null;
        }
        Set<MailMessage> messages = entriesByKey.get(originMessage.getGmailMessageId());
        if (messages == null) {
            return null;
        }
        for (MailMessage message : messages) {
            if (message.equals(originMessage)) {
                continue;
            }
            for (Attachment attachment : message.getAttachmentList()) {
                if (isDuplicateAttachment(attachmentToFind, attachment)) {
                    return attachment;
                }
            }
        }
        return null;
    }


    /**
     * The candidate must be decrypted and have the same server location. If the sought attachment has
     * a file name, the names must match exactly. Otherwise both sizes must be equal and not -1.
     */
    private boolean isDuplicateAttachment(Attachment attachmentToFind, Attachment attachment) {
        boolean ret = false;
        if (attachmentToFind != null && attachment != null) {
            if (TextUtils2.contentEquals(attachmentToFind.getLocationRef(), attachment.getLocationRef())) {
                // Only the candidate's decryption is checked, not the sought attachment's.
                if (attachment.isDecrypted()) {
                    if (TextUtils2.isEmpty(attachmentToFind.getFileName())) {
                        // For example, an unnamed attachment of size 2048 matches a decrypted
                        // candidate of size 2048 at the same location; a size of -1 never matches.
                        if(attachmentToFind.getSize() != -1 &&
                            attachmentToFind.getSize() == attachment.getSize()) {
                            ret = true;
                        }
                    }else {
                        // A candidate with a null name never equals the non-empty sought name.
                        ret = attachmentToFind.getFileName().equals(attachment.getFileName());
                    }
                }
            }
        }
        return ret;
    }

    // True if both messages are in the same sync state.
    private boolean isSameSyncState(MailMessage newMessage, MailMessage message) {
        return (newMessage.isSynced() && message.isSynced())
          || (!newMessage.isSynced() && !message.isSynced());
    }
}
