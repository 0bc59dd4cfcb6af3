package com.eldaren.email.protocol.mail;

import java.util.ArrayList;
import java.util.LinkedList;

public class HeaderFieldContainer {

    /**
     * Kept in insertion order. Repeated names are all kept.
     */
    protected final LinkedList<HeaderField> headers = new LinkedList<HeaderField>();
    private HeaderFieldContainer.HeaderType headerType;

    public HeaderFieldContainer(HeaderFieldContainer.HeaderType headerType){
        this.headerType = headerType;
    }

    public HeaderFieldContainer.HeaderType getHeaderType(){
        return headerType;
    }
    /**
     * Retrieve an array of HeaderFields (if any) that contain the given field name.
     * @param name The name of the HeaderField(s) to retrieve.
     * @return All HeaderFields in this document that match the given name.
     */
    public HeaderField[] getHeaders(String name) {
        // Names match case-insensitively. No match gives an empty array, never null.
        ArrayList<HeaderField> matches = new ArrayList<HeaderField>();

        for (HeaderField etField : headers) {
            if (etField.getName().equalsIgnoreCase(name)) {
                matches.add(etField);
            }
        }
        return matches.toArray(new HeaderField[matches.size()]);
    }

    /**
     * Returns the earliest added match, or null if none matches.
     */
    public HeaderField getFirstHeader(String name) {
        HeaderField headerField = null;
        for (HeaderField etField : headers) {
            if (etField.getName().equalsIgnoreCase(name)) {
                headerField = etField;
                break;
            }
        }
        return headerField;
    }

    /**
     * Add a new HeaderField
     * @param name The name of the HeaderField to add
     * @param value the value of this header
     */
    public void addHeader(String name, String value) {
        headers.add(new HeaderField(name, value));
    }

    @Override
    public String toString() {
        return headers.toString();
    }

    /**
     * Tells whether a container holds a message's headers or a body part's.
     */
    public enum HeaderType {
        MessageHeader,
        BodyPartHeader
    }
}
