/*
 * Holds a process-wide table, loaded from a JSON asset, for assigning mailbox types to server
 * folder names. loadConfig fills three lookups: type by name, per-domain lists of (folder name,
 * type) pairs, and per-type lists of candidate names. detectMailboxTypes runs passes over a folder
 * list: an inbox check, then domain-specific names, then generic candidates. Each type it finds is
 * taken out of the caller's set of undetected types. The lookup methods and reload are
 * synchronized on the instance, so a reload cannot interleave with a lookup.
 */
package com.eldaren.email.contact;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.codec.Pair2;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.service.PlatformServices;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MailboxTypeDetector {
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static MailboxTypeDetector instance;
    /**
     * Keys are type names as written in the config. typeForName lowercases its argument before the
     * lookup, so only lowercase keys can match.
     */
    private final Map<String, Integer> typeByName;
    /**
     * Maps each domain from the config to its (mailbox name, type) pairs.
     */
    private final Map<String, List<Pair2<String, Integer>>> domainMailboxes;
    /**
     * Maps each type to its candidate mailbox names, kept in config order, which is the order pass
     * 2 of detection tries them in.
     */
    private final List<Pair2<Integer, String[]>> specialDefaults;
    /**
     * Gson target for the asset's top-level object. Each field maps to the JSON key named in its
     * annotation.
     */
    private class MailboxTypeConfig {
        @SerializedName("essential_mailbox_types")
        NamedMailboxType[] essentialTypes;
        @SerializedName("special_mailbox_types")
        SpecialDefaults specialTypes;
        @SerializedName("default_mailbox_types")
        DefaultMailboxEntry[] defaultTypes;
    }

    private class NamedMailboxType {
        @SerializedName("type_name")
        String typeName;
        @SerializedName("type")
        int type;
    }

    /**
     * types is one array shared by every domain, and a domain's i-th default mailbox gets
     * types[i].
     */
    private class SpecialDefaults {
        @SerializedName("types")
        int[] types;
        @SerializedName("special_default_mailboxes")
        DomainDefaults[] specialDefaultMailboxes;
    }

    private class DomainDefaults {
        @SerializedName("domain")
        String domain;
        @SerializedName("default_mailboxes")
        String[] defaultMailboxes;
    }

    private class DefaultMailboxEntry {
        @SerializedName("type")
        int type;
        @SerializedName("mailbox_names")
        String[] mailboxNames;
    }

    private MailboxTypeDetector() {
        typeByName = new HashMap<String, Integer>();
        domainMailboxes = new HashMap<String, List<Pair2<String, Integer>>>();
        specialDefaults = new ArrayList<Pair2<Integer, String[]>>();
        loadConfig();
    }

    public static MailboxTypeDetector getInstance() {
        // The second check inside the lock stops two threads that both saw null from each building
        // an instance.
        if(instance == null) {
            synchronized (MailboxTypeDetector.class) {
                if(instance == null) {
                    instance = new MailboxTypeDetector();
                }
            }
        }

        return instance;
    }

    /**
     * Reloads only an instance that already exists, so before the first getInstance this does
     * nothing.
     */
    public static synchronized void reset() {
        if(instance != null) {
            instance.reload();
        }
    }

    private synchronized void reload() {
        // The caches are cleared first because loadConfig only adds entries.
        clearCaches();
        loadConfig();
    }

    private void clearCaches() {
        typeByName.clear();
        domainMailboxes.clear();
        specialDefaults.clear();
    }

    private void loadConfig() {
        InputStream stream = null;
        InputStreamReader reader = null;
        try {
            stream = openConfig("mailbox_type_detector.json");
            reader = new InputStreamReader(stream, "UTF-8");
            Gson gson = new Gson();
            // Any failure here, such as a missing asset, malformed JSON or an absent section, is
            // caught below and logged. Whatever was loaded before the failure is kept.
            MailboxTypeConfig config = gson.fromJson(reader, MailboxTypeConfig.class);
            for(NamedMailboxType type: config.essentialTypes) {
                typeByName.put(type.typeName, type.type);
            }

            int[] specialMailboxTypes = config.specialTypes.types;
            for(DomainDefaults domainDefaults: config.specialTypes.specialDefaultMailboxes) {
                String[] mailboxes = domainDefaults.defaultMailboxes;
                List<Pair2<String, Integer>> defaultMailboxPairs = new ArrayList<Pair2<String, Integer>>(mailboxes.length);
                for(int i = 0, len = mailboxes.length; i < len; i++) {
                    // A domain listing more names than the types array throws here, which ends
                    // loading through the catch.
                    defaultMailboxPairs.add(new Pair2<String, Integer>(mailboxes[i], specialMailboxTypes[i]));
                }

                domainMailboxes.put(domainDefaults.domain, defaultMailboxPairs);
            }

            for(DefaultMailboxEntry defaultMailboxEntry: config.defaultTypes) {
                specialDefaults.add(new Pair2<Integer, String[]>(defaultMailboxEntry.type, defaultMailboxEntry.mailboxNames));
            }
        } catch (Exception e) {
            Logger2.logThrowable("MailboxTypeDetector", e, e.toString());
        } finally {
            // The reader and the stream are closed separately, each with its own catch, so a
            // failing close does not skip the other.
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger2.d("MailboxTypeDetector", e.toString());
                }
            }

            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger2.d("MailboxTypeDetector", e.toString());
                }
            }

        }
    }

    private InputStream openConfig(String name) throws IOException {
        return PlatformServices.getInstance().openAsset(name);
    }

    public synchronized Set<Integer> getAllTypes() {
        // Returns a new set, so changes to it do not reach the table. Duplicate type values
        // collapse into one entry.
        return new HashSet<Integer>(typeByName.values());
    }

    public synchronized int typeForName(String name) {
        // Returns 1 for null, empty or unknown names. For example, "Sent" is looked up as "sent".
        int type = 1;
        if(name != null && name.length() != 0) {
            String mailboxName = name.toLowerCase(Locale.US);
            Integer existType = typeByName.get(mailboxName);
            if(existType != null) {
                type = existType.intValue();
            }
        }

        return type;
    }

    /**
     * Returns a map from folder name to type for the folders it could classify, and removes each
     * assigned type from undetectedTypes, so the caller's set ends up holding the types still
     * missing. mailboxNames maps each folder name to the character appended to it when matching
     * the inbox argument.
     */
    public synchronized Map<String, Integer> detectMailboxTypes(String domain, String account, String inbox, Map<String, Character> mailboxNames, Set<Integer> undetectedTypes) {
        Map<String, Integer> result = new HashMap<String, Integer>();

        boolean success;
        Iterator<Map.Entry<String, Character>> iterator;

        if(mailboxNames.isEmpty()) {
            //Pass 0.1, if mailbox list is empty, report DETECT_FOLDER_FAIL
            if(undetectedTypes.isEmpty()) {
                return result;
            }

            // The failure is reported at most once per account, using a flag kept in preferences.
            if(!PlatformServices.getInstance().getPreferences().isFolderDetectFailReported(account)) {
                Logger2.logEvent(Logger2.LogEvent.DETECT_FOLDER_FAIL.name(), domain + ", " + account + ": detect folder failed, failed types: " + undetectedTypes + ". folder name list is empty");
                PlatformServices.getInstance().getPreferences().setFolderDetectFailReported(account);
            }

            return result;
        }

        if(undetectedTypes.isEmpty()) {
            return result;
        }

        //Pass 0.2: check inbox name
        Set<String> unmapedMailboxName = mailboxNames.keySet();

        //case insensitive compare against "inbox"
        success = false;
        // The first folder named "inbox" in any case wins, as does one whose name plus its
        // delimiter equals inbox ignoring case, e.g. "Inbox" with '/' against "INBOX/". That
        // folder gets type 0.
        iterator = mailboxNames.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, Character> mailboxEntry = iterator.next();
            String name = mailboxEntry.getKey();
            Character delimiter = mailboxEntry.getValue();
            if(!"inbox".equalsIgnoreCase(name) && (inbox == null || !inbox.equalsIgnoreCase(name + delimiter))){
                continue;
            }

            result.put(name, 0);
            // remove(0) boxes 0 to an Integer, so it removes the element 0 from the Set.
            undetectedTypes.remove(0);
            success = true;
            break;
        }

        if(success && undetectedTypes.isEmpty()) {
            return result;
        }

        //Pass 1: check special mailbox set by domain
        List<Pair2<String, Integer>> domainMailbox = null;
        if(!TextUtils2.isEmpty(domain)) {
            // The domain argument is lowercased with the default locale and takes priority. The
            // account's text after its last '@' is tried only when that lookup finds nothing.
            domainMailbox = domainMailboxes.get(domain.toLowerCase());
        }

        if(domainMailbox == null && !TextUtils2.isEmpty(account)) {
            int pos = account.lastIndexOf('@');
            String domainString = "";
            // pos > 0 ignores an '@' at index 0, which leaves the lookup key empty.
            if(pos > 0) {
                domainString = account.substring(pos+1).toLowerCase();
            }

            domainMailbox = domainMailboxes.get(domainString);
        }

        if(domainMailbox != null) {
            for (Pair2<String, Integer> mailboxTypeItem : domainMailbox) {
                String name = mailboxTypeItem.key;
                Integer type = mailboxTypeItem.value;
                // A pair applies only if its type is still missing, a folder with exactly that
                // name and case exists, and no earlier pass took that folder.
                if (undetectedTypes.contains(type) && unmapedMailboxName.contains(name) && !result.containsKey(name)) {
                    result.put(name, type);
                    undetectedTypes.remove(type);
                }
            }
        }

        if(undetectedTypes.isEmpty()) {
            return result;
        }

        // This report comes before pass 2, so it is sent even when pass 2 then finds every
        // remaining type.
        if(!PlatformServices.getInstance().getPreferences().isFolderDetectFailReported(account)) {
            Logger2.logEvent(Logger2.LogEvent.DETECT_FOLDER_FAIL.name(), domain + ", " + account + ": detect folder failed, failed types: " + undetectedTypes + ". folder name list: " + mailboxNames.keySet());
            PlatformServices.getInstance().getPreferences().setFolderDetectFailReported(account);
        }

        //Pass 2: check special mailbox set by name
        for(Pair2<Integer, String[]> special: specialDefaults) {
            Integer type = special.key;
            if(!undetectedTypes.contains(type)) {
                continue;
            }

            for(String name: special.value) {
                if(!unmapedMailboxName.contains(name) || result.containsKey(name)) {
                    continue;
                }

                result.put(name, type);
                undetectedTypes.remove(type);
                break;
            }
        }

        return result;
    }
}
