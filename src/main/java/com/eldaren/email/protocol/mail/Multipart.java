/*
 * Abstract body made of an ordered list of body parts, plus the part that owns it and a content
 * type string.
 */
package com.eldaren.email.protocol.mail;

import java.util.ArrayList;

public abstract class Multipart implements Body {
    protected ArrayList<BodyPart> bodyParts = new ArrayList<>();
    protected Part parentPart;
    protected String contentType;

    public void addBodyPart(final BodyPart part) {
        this.bodyParts.add(part);
    }

    public String getContentType() {
        return this.contentType;
    }

    public void setParentPart(final Part part) {
        this.parentPart = part;
    }
}
