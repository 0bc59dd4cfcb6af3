package com.eldaren.email.api.model.contact;

public class GoogleContactsEntry$ExtendedProperty {

    @SerializedAttribute
    private String name;

    @SerializedAttribute
    private String value;

    /**
     * Unlike name and value, realm carries no serialization annotation.
     */
    private String realm;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }
}
