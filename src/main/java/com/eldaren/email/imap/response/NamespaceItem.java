/*
 * Mutable holder for one namespace entry: its prefix, its delimiter, and extensions, a map from
 * string keys to string lists that has a setter but no getter.
 */
package com.eldaren.email.imap.response;

import java.util.List;
import java.util.Map;

public class NamespaceItem {
    private String prefix;
    private String delimiter;
    private Map<String, List<String>> extensions;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public void setExtensions(Map<String, List<String>> extensions) {
        this.extensions = extensions;
    }
}
