/*
 * Maps folder names from a server's folder list to numeric mailbox type ids, using rules parsed
 * once from the mailbox_type_detector.json asset into three lookup maps. getInstance builds the
 * shared detector lazily. getTypeId turns a server type name into an id. detectFolders assigns ids
 * to folders in three passes: inbox by name, then per-domain special names, then default names in
 * priority order. It also consumes the caller's set of still-needed type ids, removing each one it
 * assigns, and the nested static classes mirror the JSON layout for Gson.
 */
package com.eldaren.email.utils.email;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.environment.Configurations;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MailboxTypeDetector {
    public static final String TAG = MailboxTypeDetector.class
            .getSimpleName();

    /**
     * Type name to id, from essential_mailbox_types. getTypeId lowercases its input before the
     * lookup, so only lowercase keys can ever match. All three maps are filled only by the
     * constructor.
     */
    private Map<String, Integer> typeIdsByName;
    // domain - (type-name)
    private Map<String, Map<Integer, String>> specialTypesByDomain;
    // type - mailbox_names sorted by priority
    private Map<Integer, List<MailboxName>> defaultNamesByType;

    /**
     * Created lazily by getInstance and never reset, so the asset is read at most once.
     */
    private static MailboxTypeDetector instance;

    /**
     * Any failure during loading is logged and swallowed, so the detector can end up with empty or
     * partly filled maps. Callers then get the fallback id 1 from getTypeId and fewer matches from
     * detectFolders.
     */
    private MailboxTypeDetector() {
        InputStream rawResource = null;
        InputStreamReader reader = null;

        try {
            // The maps are created before any I/O, so they are never null even when opening or
            // parsing the asset throws.
            typeIdsByName = new HashMap<>();
            specialTypesByDomain = new HashMap<>();
            defaultNamesByType = new HashMap<>();

            rawResource = Configurations.getInstance()
                    .openAsset("mailbox_type_detector.json");
            reader = new InputStreamReader(rawResource, "UTF-8");

            // Gson leaves a field null when its array is missing from the JSON. The loop over that
            // field then throws into the catch, and the maps after it stay unfilled.
            TypeDetectorConfig config = new Gson().fromJson(reader,
                    TypeDetectorConfig.class);

            for (ServerMailboxType type : config.essentialMailboxTypes) {
                // If a type name is listed twice, the id from its last entry wins.
                typeIdsByName.put(type.typeName, type.type);
            }

            for (SpecialMailboxType type : config.specialMailboxTypes) {
                Map<Integer, String> typeByName = new HashMap<>();

                for (SpecialType specialType : type.specialTypes) {
                    // Within a domain, a type listed twice keeps its last mailbox name; a domain
                    // listed twice is replaced entirely by its last entry.
                    typeByName.put(specialType.type, specialType.mailboxName);
                }
                specialTypesByDomain.put(type.domain, typeByName);
            }

            // Sorts in ascending order of priority value, so priority 1 comes before priority 5.
            // Ties keep their JSON order because Collections.sort is stable.
            Comparator<MailboxName> byPriority = new Comparator<MailboxName>() {

                @Override
                public int compare(MailboxName lhs, MailboxName rhs) {
                    if (lhs.priority < rhs.priority) {
                        return -1;
                    } else if (lhs.priority > rhs.priority) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            };

            for (DefaultMailboxType type : config.defaultMailboxTypes) {
                // Arrays.asList wraps the parsed array, so the sort reorders that array in place
                // and the resulting list is fixed-size.
                List<MailboxName> names = Arrays.asList(type.mailboxNames);
                Collections.sort(names, byPriority);
                defaultNamesByType.put(type.type, names);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogUtils.e(TAG, e.toString());
                }
            }
            // The stream is closed on its own as well because the reader may never have been
            // created, for example when the UTF-8 reader constructor throws after openAsset
            // succeeded.
            if (rawResource != null) {
                try {
                    rawResource.close();
                } catch (IOException e) {
                    LogUtils.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one detector. The first call does the
     * asset I/O on the calling thread.
     */
    public synchronized static MailboxTypeDetector getInstance() {
        if (instance == null) {
            instance = new MailboxTypeDetector();
        }

        return instance;
    }

    /**
     * Returns a fresh copy of the distinct ids, which a caller can hand to detectFolders as the
     * remainingTypes set it mutates.
     */
    public Set<Integer> getAllTypeIds() {
        return new HashSet<>(typeIdsByName.values());
    }

    public int getTypeId(String serverType) {
        if (serverType == null || serverType.length() == 0) {
            // Null, empty and unknown names all fall back to id 1. For example, "Trash" is
            // lowercased to "trash", and 1 is returned if the config has no such key.
            return 1;
        }

        serverType = serverType.toLowerCase(Locale.US);
        Integer type = typeIdsByName.get(serverType);

        return type != null ? type : 1;
    }

    /**
     * This detector assumes that a mailbox which doesn't exist in the server
     * provided mailbox list should not be added.
     */
    public Map<String, Integer> detectFolders(String domain, String emailAddress, String inboxMailboxName,
            Map<String, Character> folders, Set<Integer> remainingTypes) {
        // The result maps each matched folder name to one type id, and no folder gets two types.
        // Each id found is removed from remainingTypes. When folders is non-empty, remainingTypes,
        // domain, emailAddress and inboxMailboxName are dereferenced without null checks.
        Map<String, Integer> mailboxTypes = new HashMap<>();
        if (folders != null && !folders.isEmpty() && !remainingTypes.isEmpty()) {

            // detect inbox
            Set<Map.Entry<String, Character>> entries = folders.entrySet();
            for (Map.Entry<String, Character> entry : entries) {
                String folderName = entry.getKey();
                Character delimiter = entry.getValue();
                // A folder is the inbox if it is named inbox in any case, or if its name plus its
                // delimiter equals inboxMailboxName ignoring case. For example, folder "INBOX"
                // with delimiter '/' matches "inbox/". Only the first match in map iteration order
                // is taken.
                if ("inbox".equalsIgnoreCase(folderName)
                        || inboxMailboxName.equalsIgnoreCase(folderName
                                + delimiter)) {
                    mailboxTypes.put(folderName, 0);
                    remainingTypes.remove(0);
                    break;
                }
            }

            if (remainingTypes.isEmpty()) {
                return mailboxTypes;
            }

            Set<String> folderNames = folders.keySet();
            Map<Integer, String> specialTypeNames = specialTypesByDomain.get(domain.toLowerCase());

            if (specialTypeNames == null) {
                int index = emailAddress.lastIndexOf('@');
                String addressDomain = "";
                if (index > 0) {
                    addressDomain = emailAddress.substring(index + 1)
                            .toLowerCase();
                }
                specialTypeNames = specialTypesByDomain.get(addressDomain);
            }

            if (specialTypeNames != null) {
                for (Map.Entry<Integer, String> entry : specialTypeNames
                        .entrySet()) {
                    // A special name must match the server's folder name exactly, case included,
                    // and that folder must not already be claimed, for example by the inbox pass.
                    if (remainingTypes.contains(entry.getKey())
                            && folderNames.contains(entry.getValue())
                            && !mailboxTypes.containsKey(entry.getValue())) {
                        mailboxTypes.put(entry.getValue(), entry.getKey());
                        remainingTypes.remove(entry.getKey());
                    }
                }
            }

            if (remainingTypes.isEmpty()) {
                return mailboxTypes;
            } else {
                // the failure is reported once per account
                boolean isAccountSkipWarning = Configurations.getInstance().getPreferences()
                        .hasReportedDetectFolderFail(emailAddress);
                if (!isAccountSkipWarning) {
                    LogUtils.logEvent(LogUtils.EventCategory.DETECT_FOLDER_FAIL.name(),
                            domain + ", " + emailAddress + ": detect folder failed, failed types: " + remainingTypes + ". folder name list: " + folders.keySet());

                    Configurations.getInstance().getPreferences().setReportedDetectFolderFail(emailAddress);
                }
            }

            // For each type still needed, the first default name in ascending priority that exists
            // and is unclaimed wins. When two types list the same name, HashMap iteration order
            // decides which type claims it.
            for (Map.Entry<Integer, List<MailboxName>> entry : defaultNamesByType
                    .entrySet()) {
                Integer type = entry.getKey();
                List<MailboxName> names = entry.getValue();
                if (remainingTypes.contains(type)) {
                    for (MailboxName name : names) {
                        if (folderNames.contains(name.name) && !mailboxTypes.containsKey(name.name)) {
                            mailboxTypes.put(name.name, type);
                            remainingTypes.remove(type);
                            break;
                        }
                    }
                }
            }
        }

        return mailboxTypes;
    }

    /**
     * Root of the JSON asset; each SerializedName value is the JSON key that Gson reads into that
     * field.
     */
    static class TypeDetectorConfig {
        @SerializedName("essential_mailbox_types")
        ServerMailboxType[] essentialMailboxTypes;

        @SerializedName("special_mailbox_types")
        SpecialMailboxType[] specialMailboxTypes;

        @SerializedName("default_mailbox_types")
        DefaultMailboxType[] defaultMailboxTypes;
    }

    /**
     * One entry of essential_mailbox_types, feeding typeIdsByName.
     */
    static class ServerMailboxType {
        @SerializedName("type")
        int type;

        @SerializedName("type_name")
        String typeName;
    }

    /**
     * Per-domain rules. The domain is stored as a key exactly as written, while lookups lowercase
     * their domain, so mixed-case entries never match.
     */
    static class SpecialMailboxType {
        @SerializedName("domain")
        String domain;

        @SerializedName("specialTypes")
        SpecialType[] specialTypes;
    }

    /**
     * The exact folder name for one type id within a domain.
     */
    static class SpecialType {
        @SerializedName("type")
        int type;

        @SerializedName("mailbox_name")
        String mailboxName;
    }

    /**
     * Candidate folder names for one type, which the constructor sorts by priority.
     */
    static class DefaultMailboxType {
        @SerializedName("type")
        int type;

        @SerializedName("mailbox_names")
        MailboxName[] mailboxNames;
    }

    /**
     * A lower priority value means the name is tried earlier.
     */
    static class MailboxName {
        @SerializedName("priority")
        int priority;
        @SerializedName("mailbox_name")
        String name;
    }
}
