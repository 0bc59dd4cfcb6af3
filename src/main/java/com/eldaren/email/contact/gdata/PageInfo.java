/*
 * Carries a flag for whether more results remain, and a live list of ContactEntry2 items filled
 * through addLink and returned directly by getLinks.
 */
package com.eldaren.email.contact.gdata;

import java.util.ArrayList;
import java.util.List;

public class PageInfo {

    private boolean more;
    private List<ContactEntry2> links;

    public PageInfo() {
        links = new ArrayList<ContactEntry2>();
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }

    public List<ContactEntry2> getLinks() {
        return links;
    }

    public void addLink(ContactEntry2 aLink) {
        links.add(aLink);
    }
}
