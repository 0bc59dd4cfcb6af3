/*
 * Holds a named folder with its mailboxes and nested subfolders, and looks up mailboxes by name,
 * either exactly or ignoring case.
 */
package com.eldaren.email.contact;

import java.util.ArrayList;
import java.util.List;

public class Folder {
    private String name;

    private List<Mailbox> mailboxes = new ArrayList<Mailbox>();
    private List<Folder> subFolders = new ArrayList<Folder>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the first mailbox whose name equals id exactly, or null if none does; a mailbox with
     * a null name throws NullPointerException here.
     */
    public Mailbox findMailbox(String id) {
        for(Mailbox mailbox : mailboxes) {
            if(mailbox.getName().equals(id)) {
                return mailbox;
            }
        }

        return null;
    }

    public List<Mailbox> findMailboxesIgnoreCase(String id) {
        List<Mailbox> results = new ArrayList<Mailbox>();

        for(Mailbox mailbox : mailboxes) {
            if(mailbox.getName().equalsIgnoreCase(id)) {
                results.add(mailbox);
            }
        }

        // When nothing matches, the method returns null rather than an empty list, so callers must
        // check for null; every case-insensitive match is returned.
        if(results.size() > 0) {
            return results;
        } else {
            return null;
        }
    }

    public void addMailbox(Mailbox mailbox) {
        mailboxes.add(mailbox);
    }

    public void addSubFolder(Folder subFolder) {
        subFolders.add(subFolder);
    }
}
