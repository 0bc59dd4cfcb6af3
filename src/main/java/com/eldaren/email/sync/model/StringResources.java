/*
 * Resolves mailbox labels from a string table fetched from PlatformServices when the lazily
 * created singleton is built; getLabel indexes it by mailbox type and falls back to the display
 * name, and load refetches the table.
 */
package com.eldaren.email.sync.model;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.platform.service.PlatformServices;

public class StringResources {
    private static StringResources instance;
    private String[] strings;

    private StringResources() {
        load();
    }

    public synchronized static StringResources getInstance() {
        if (instance == null) {
            instance = new StringResources();
        }
        return instance;
    }

    public String getLabel(Message2 message) {
        // getId2 is unboxed to long, so a mailbox with a null id throws NullPointerException here.
        return resolveName(message.getType(), message.getId2(), message.getDisplayName());
    }

    private String resolveName(int stringIndex, long messageId, String fallbackName) {
        final String name = resolveIdName(stringIndex, messageId);
        return !TextUtils2.isEmpty(name) ? name : fallbackName;
    }

    private String resolveIdName(int stringIndex, long messageId) {
        // This id takes the platform's self name and skips the table.
        if (messageId == -2) {
            return PlatformServices.getInstance().getSelfName();
        } else {
            return getStringAt(stringIndex);
        }
    }

    public String getStringAt(int i) {
        return i < strings.length && i >= 0 ? strings[i] : "";
    }

    public void load() {
        final String[] strings = PlatformServices.getInstance().getStrings();
        for (int i = 0; i < strings.length; i++) {
            // Empty entries are stored as null, while getStringAt returns "" only for an index out
            // of range.
            if ("".equals(strings[i])) {
                strings[i] = null;
            }
        }
        this.strings = strings;
    }
}
