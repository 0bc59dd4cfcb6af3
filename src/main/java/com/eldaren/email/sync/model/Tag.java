/*
 * Observable entity that orders against other tags, with a name, VIP flag and text matching.
 */
package com.eldaren.email.sync.model;

public interface Tag extends Observable2, Comparable<Tag> {

    String getName();

    void setName(String name);

    void setVip(boolean vip);

    boolean matches(CharSequence set);

    String getDisplayName();

    String getKey();

    String getNickName();

    boolean isVip();

    void refresh();

}
