package com.eldaren.email.model.contact;

/**
 * Plain key/value holder. The setters store whatever they are given, null included.
 */
public class GoogleContactsEntry$UserDefinedField{

    @SerializedAttribute
    private String key;
    @SerializedAttribute
    private String value;

    public String getKey(){
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
