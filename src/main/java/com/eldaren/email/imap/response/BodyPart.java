/*
 * Models one node of a parsed message body as a mutable bean that parsers fill by calling setters
 * and adders in any order. A node can gather child nodes through addPart, which forms a tree.
 * Extension data builds up as BodyExtension objects, and those can nest through MultipartBody. The
 * lists start empty rather than null, while the maps stay null until they are set.
 */
package com.eldaren.email.imap.response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BodyPart {
    /**
     * Stays false until setMultipart(true) is called. It is separate from the parts list, so a
     * node can hold children and still report false.
     */
    private boolean multipart;
    private List<BodyPart> parts = new ArrayList<BodyPart>();
    private String type;
    private String subtype;
    /**
     * Null until setParams is called. The getter returns the stored map itself, so edits made
     * through it change this node.
     */
    private Map<String, String> params;
    private String id;
    private String description;
    private String encoding;
    /**
     * Starts at -1 and keeps that value until setSize runs, so -1 marks a size that was never set,
     * as opposed to a real size of zero.
     */
    private long size = -1;
    /**
     * Follows the same -1 convention as size and changes only through setLines.
     */
    private int lines = -1;
    private Envelope envelope;
    private BodyPart enclosedPart;
    private String md5;
    private String disposition;
    private Map<String, String> extensionParams;
    private String location;
    private List<String> languages = new ArrayList<String>();
    private List<BodyExtension> extensions = new ArrayList<BodyExtension>();


    public boolean isMultipart() {
        return multipart;
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    /**
     * Returns the live list, not a copy, so anything appended here lands in the same tree that
     * addPart builds.
     */
    public List<BodyPart> getParts() {
        return parts;
    }

    /**
     * Appends in call order with no check for null or duplicates, so adding the same node twice
     * lists it twice.
     */
    public void addPart(BodyPart part) {
        this.parts.add(part);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }

    public void setEnclosedPart(BodyPart enclosedPart) {
        this.enclosedPart = enclosedPart;
    }

    public void setLines(int lines) {
        this.lines = lines;
    }

    public void setDisposition(String disposition) {
        this.disposition = disposition;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Keeps languages in call order and keeps repeats.
     */
    public void addLanguage(String language) {
        languages.add(language);
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void addExtension(BodyExtension extension) {
        extensions.add(extension);
    }

    public Map<String, String> getExtensionParams() {
        return extensionParams;
    }

    /**
     * Replaces the stored reference, and passing null clears it.
     */
    public void setExtensionParams(Map<String, String> disposition) {
        this.extensionParams = disposition;
    }

    /**
     * An empty shared supertype, so that one list can hold size, string and nested extension
     * values together.
     */
    public static abstract class BodyExtension {
    }

    /**
     * number extension
     */
    public static class SizeExtension extends BodyExtension {
        private long size;

        public void setSize(long size) {
            this.size = size;
        }
    }

    /**
     * single string extension
     */
    public static class StringExtension extends BodyExtension {
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Lets extension data nest: each child may itself be a MultipartBody, which gives a tree of
     * extensions under one entry of the extensions list.
     */
    public static class MultipartBody extends BodyExtension {
        private List<BodyExtension> children = new ArrayList<BodyExtension>();

        public List<BodyExtension> getChildren() {
            return children;
        }

        public void addChild(BodyExtension extension) {
            children.add(extension);
        }
    }
}
