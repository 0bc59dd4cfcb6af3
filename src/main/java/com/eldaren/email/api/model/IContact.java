package com.eldaren.email.api.model;

/**
 * A known correspondent: a name and an e-mail address.
 */
public interface IContact extends IEntityBase<EntityObserver>, Comparable<IContact> {
    String getName();

    String getEmail();

    String getEmailAddress();

    String getAddress();

    String getDisplayName();

    String getSortKey();

    void setName(String name);

    boolean matches(CharSequence prefix);

    void clearCache();
}
