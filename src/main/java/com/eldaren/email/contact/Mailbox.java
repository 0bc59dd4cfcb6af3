/*
 * Represents a mailbox with a name, an id and a list of key/value properties that is searched
 * linearly by key.
 */
package com.eldaren.email.contact;

import java.util.ArrayList;
import java.util.List;

public class Mailbox {
    private String name;
    private String id;

    private List<Property> properties = new ArrayList<Property>();

    /**
     * Compares the key only, case-sensitively, and returns the first match when duplicates were
     * added, or null if none.
     */
    public Property findProperty(String key) {
        for(Property property : properties) {
            if(property.getKey().equals(key)) {
                return property;
            }
        }

        return null;
    }

    public void addProperty(Property property) {
        properties.add(property);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
