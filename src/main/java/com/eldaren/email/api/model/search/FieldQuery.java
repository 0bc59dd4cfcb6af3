/*
 * Query that pairs one MessageField with a value string, both set once by the constructor and read
 * back through getters only.
 */
package com.eldaren.email.api.model.search;

public class FieldQuery extends Query{
    private MessageField field;
    private String value;

    public FieldQuery(MessageField field, String value) {
        this.field = field;
        this.value = value;
    }

    public MessageField getField() {
        return field;
    }

    public String getValue() {
        return value;
    }
}
