/*
 * Describes a server account by name, address, server and protocol, and holds its folders for
 * lookup by folder name.
 */
package com.eldaren.email.contact;

import java.util.ArrayList;
import java.util.List;

public class ServerAccount {
    private String name;
    private String address;
    private String server;
    private String protocol;

    private List<Folder> folders = new ArrayList<Folder>();

    /**
     * id is compared, case-sensitively, against each folder's getName(); the first exact match is
     * returned, otherwise null.
     */
    public Folder findFolder(String id) {
        for(Folder folder : folders) {
            if(folder.getName().equals(id)) {
                return folder;
            }
        }

        return null;
    }

    public void addFolder(Folder folder) {
        folders.add(folder);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
}
