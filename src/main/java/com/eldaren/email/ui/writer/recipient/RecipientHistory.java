/*
 * Holds a set of addresses loaded once from AppSettings and supports only removal from it.
 * getInstance is synchronized on the class, and the methods that touch the set are synchronized on
 * the instance.
 */
package com.eldaren.email.ui.writer.recipient;

import android.text.TextUtils;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.mime.EmailAddress;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide singleton. It starts from the stored type-ahead blacklist, and every change writes
 * the whole set back as that blacklist.
 */
public class RecipientHistory {
    private static RecipientHistory instance;
    private Set<String> addresses = new HashSet<>();

    public static synchronized RecipientHistory getInstance() {
        if (instance == null) {
            instance = new RecipientHistory();
        }

        return instance;
    }

    private RecipientHistory() {
        addresses.addAll(AppSettings.getInstance().getTypeHeadBlackList());
    }

    /**
     * Saves even when the address was not in the set; null or empty input does nothing.
     */
    synchronized void removeAddress(String address) {
        if (!TextUtils.isEmpty(address)) {
            this.addresses.remove(address);
            save();
        }
    }

    /**
     * Removals are OR-ed into dirty so settings are written once, and only if at least one address
     * was present; entries with empty addresses are skipped.
     */
    public synchronized void removeAddresses(EmailAddress[] list) {
        if (list != null) {
            boolean dirty = false;
            for (EmailAddress address : list) {
                if (!TextUtils.isEmpty(address.getAddress())) {
                    dirty = addresses.remove(address.getAddress()) || dirty;
                }
            }
            if (dirty) {
                save();
            }
        }
    }

    private void save() {
        AppSettings.getInstance().setTypeHeadBlackList(addresses);
    }
}
