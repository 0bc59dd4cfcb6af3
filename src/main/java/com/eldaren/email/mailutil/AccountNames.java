/*
 * Chooses a display name for a new account address and may rename existing accounts with the same
 * provider so their names stay apart. ParsedAddress splits an address into its domain, its
 * provider (the domain up to the first dot) and a short "local@provider" form. resolveAccountName
 * counts addresses per domain among same-provider accounts, then picks a name shape from those
 * counts. Accounts whose display name a user changed away from any generated form are left out.
 * Also checks a stored backoff time and whether another folder holds messages.
 */
package com.eldaren.email.mailutil;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.model.Account2;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AccountNames {
    public static String resolveAccountName(String address) {
        String name;
        ParsedAddress parsed = ParsedAddress.parse(address);
        if (parsed == null) return null;
        MailStore store = MailStore.getInstance();
        if (store.getAccountCount() == 0) return capitalizeName(parsed.provider);

        List<Folder> tagList = new ArrayList<Folder>();
        HashMap<String, Integer> addrMap = new HashMap<String, Integer>();
        // The new address is counted first, so its domain key is always present and the unboxing
        // later cannot meet null.
        addrMap.put(parsed.domain.toLowerCase(), 1);
        for (Folder tag : store.getAccounts()) {
            String tagAddress = tag.getEmailAddress();
            if (tagAddress == null || !EmailAddress.isValidAddress(tagAddress, true) || tagAddress.equalsIgnoreCase(address)) {
                continue;
            }
            ParsedAddress exParsed = ParsedAddress.parse(tagAddress);
            // Peers with a custom display name are neither counted nor renamed.
            if(exParsed == null || exParsed.isOtherAddress(tag.getDisplayName())) continue;
            if (exParsed.provider.equalsIgnoreCase(parsed.provider)) {
                tagList.add(tag);
                Integer count = addrMap.get(exParsed.domain.toLowerCase());
                if (count == null) count = 1;
                else count += 1;
                addrMap.put(exParsed.domain.toLowerCase(), count);
            }
        }
        // Same-provider peers counted in addrMap are exactly those in tagList, so the counts
        // decide the naming case.
        int newAddressCount = addrMap.get(parsed.domain.toLowerCase());
        if (tagList.isEmpty()) return capitalizeName(parsed.provider);
        else if (newAddressCount == tagList.size() + 1) {
            for (Folder tag : tagList) {
                ParsedAddress exParsed = ParsedAddress.parse(tag.getEmailAddress());
                if (exParsed != null) {
                    String exName = exParsed.simpleAddress;
                    if (!exName.equals(tag.getDisplayName())) {
                        tag.setDisplayName(exName);
                    }
                }
            }
            return parsed.simpleAddress;
        }
        else {
            for (Folder tag : tagList) {
                ParsedAddress exParsed = ParsedAddress.parse(tag.getEmailAddress());
                if (exParsed != null){
                    int count = addrMap.get(exParsed.domain.toLowerCase());
                    name = count < 2 ? capitalizeName(exParsed.domain) : exParsed.address;
                    if (!name.equals(tag.getDisplayName())) {
                        tag.setDisplayName(name);
                    }
                }
            }
            if (newAddressCount == 1) name = capitalizeName(parsed.domain);
            else name = address;
        }
        return name;
    }
    /**
     * A name longer than two characters gets only its first character upper-cased, so
     * "mail.example.org" becomes "Mail.example.org". A name of two characters or fewer is
     * upper-cased whole, so "qq" becomes "QQ". "icloud" in any case becomes "iCloud".
     */
    private static String capitalizeName(String name) {
        if (name.equalsIgnoreCase("icloud")) return "iCloud";
        else if (name.length() > 2) {
            String header = name.substring(0, 1).toUpperCase(Locale.US);
            String remain = name.substring(1);
            return header + remain;
        }
        else return name.toUpperCase(Locale.US);
    }
    private static class ParsedAddress {
        private String address;
        private String simpleAddress;
        private String provider;
        private String domain;
        private static ParsedAddress parse(String address) {
            ParsedAddress parsedAddress;
            if (address == null || !EmailAddress.isValidAddress(address, true)) {
                parsedAddress = null;
            } else {
                String[] addressParts = EmailAddress.splitAddress(address);
                parsedAddress = new ParsedAddress();
                parsedAddress.address = address;
                parsedAddress.domain = addressParts[1];
                parsedAddress.provider = parsedAddress.domain.substring(0, parsedAddress.domain.indexOf('.'));
                parsedAddress.simpleAddress = addressParts[0] + "@" + parsedAddress.provider;
            }
            return parsedAddress;
        }
        // True when the name is set and is none of the generated forms of this address.
        private boolean isOtherAddress(String name) {
            if(TextUtils2.isEmpty(name)) return false;
            return !name.equalsIgnoreCase(provider) &&
                   !name.equalsIgnoreCase(domain) &&
                   !name.equalsIgnoreCase(simpleAddress) &&
                   !name.equalsIgnoreCase(address);
        }
    }
    /**
     * True while the current time in milliseconds is before the backoff-until value stored for the
     * account's email address.
     */
    public static boolean isBackedOff(Account2 account) {
        long backoffUntil = PlatformServices.getInstance().getPreferences().getBackoffUntil(account.getEmailAddress());
        return System.currentTimeMillis() < backoffUntil;
    }
    /**
     * Compares by identity, so only the exact ignored instance is skipped. Returns true on the
     * first other folder holding at least one message.
     */
    public static boolean hasOtherAccountWithData(Folder ignore) {
        MailStore store = MailStore.getInstance();
        for(Folder account : store.getAccounts()) {
            if(account == ignore) continue;
            if(account.getMessageCount() > 0) {
                return true;
            }
        }
        return false;
    }
}
