/*
 * Holds one named property of a contact, with name and value marked @SerializedAttribute and a
 * separate realm string.
 */
package com.eldaren.email.google.contacts.model;

public class GoogleContactsEntry$ExtendedProperty {
    @SerializedAttribute
    private String name;
    @SerializedAttribute
    private String value;
    /**
     * Realm has no serialization annotation, unlike name and value.
     */
    private String realm;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRealm() {
        return this.realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

}
