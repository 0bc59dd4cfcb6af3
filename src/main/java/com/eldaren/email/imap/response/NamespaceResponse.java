/*
 * NAMESPACE reply split into three lists of NamespaceItem, for personal, other users' and shared
 * namespaces. All three have setters, but only the personal list has a getter.
 */
package com.eldaren.email.imap.response;

import java.util.List;

public class NamespaceResponse extends ImapResponse {
    private List<NamespaceItem> personal;
    private List<NamespaceItem> otherUsers;
    private List<NamespaceItem> shared;

    @Override
    public ResponseType getType() {
        return ResponseType.NAMESPACE;
    }

    public List<NamespaceItem> getPersonal() {
        return personal;
    }

    public void setPersonal(List<NamespaceItem> personal) {
        this.personal = personal;
    }

    public void setOtherUsers(List<NamespaceItem> otherUsers) {
        this.otherUsers = otherUsers;
    }

    public void setShared(List<NamespaceItem> shared) {
        this.shared = shared;
    }
}
