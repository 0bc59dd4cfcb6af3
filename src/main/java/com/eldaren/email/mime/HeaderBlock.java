package com.eldaren.email.mime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This represents the MIME header of the message or of a body part.
 * 
 */
public class HeaderBlock {
    /**
     * Fixed at construction; MessageBuilder picks it from its part nesting depth.
     */
    private HeaderType type;
    /**
     * The LinkedList holds the headers in the same order they were passed in the source message.
     */
    protected final LinkedList<HeaderField> fields = new LinkedList<HeaderField>();

    public HeaderBlock(HeaderType type) {
        this.type = type;
    }

    public HeaderType getType() {
        return type;
    }

    /**
     * Gets all headers with the given name, in the order they were received.
     * 
     * @param fieldName Name of the header to be retrieved.
     * 
     * @return Header[] An array of headers.
     * @see HeaderField
     */
    public HeaderField[] getAllFields(String fieldName) {
        // Matches names case-insensitively and returns an empty array, not null, when none match.
        ArrayList<HeaderField> ret = new ArrayList<HeaderField>();
        Iterator<HeaderField> it = fields.iterator();
        while (it.hasNext()) {
            HeaderField field = it.next();
            if (field.getName().equalsIgnoreCase(fieldName)) {
                ret.add(field);
            }
        }
        return (HeaderField[]) ret.toArray(new HeaderField[ret.size()]);
    }

    /**
     * Returns the first field used to name the header regardless of value.
     * 
     * @param fieldName Name of the header to be retrieved.
     * 
     * @return Header The first header or null if not found.
     * @see HeaderField
     */
    public HeaderField getField(String fieldName) {
        // Case-insensitive. With repeated names, only the earliest added field is returned.
        Iterator<HeaderField> it = fields.iterator();
        while (it.hasNext()) {
            HeaderField field = (HeaderField) it.next();
            if (field.getName().equalsIgnoreCase(fieldName)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Appends the given header to the end of the list.
     * 
     * @param fieldName Name of the header.
     * @param value Value of the header.
     */
    public void addField(String fieldName, String value) {
        // Duplicates are kept, and the value is decoded by the HeaderField constructor.
        HeaderField field = new HeaderField(fieldName, value);
        // a section should see headers in same inserted order
        this.fields.add(field);
    }

    public String toString() {
        return fields.toString();
    }

    public enum HeaderType {
        MessageHeader, BodyPartHeader
    }
}
