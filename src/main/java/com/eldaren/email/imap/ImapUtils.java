/*
 * Converts mailbox names between display form and the encoded form sent to the server, formats UID
 * and sequence sets, maps message flags to IMAP system flag strings and builds a device identifier
 * suffix. The mailbox helpers leave the encoding itself to MailboxCodec. They handle splitting on
 * the hierarchy delimiter, namespace prefixes and the INBOX special case.
 */
package com.eldaren.email.imap;

import com.eldaren.email.codec.Base64Codec;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.mime.MessageFlag;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImapUtils {

    /**
     * Each delimiter-separated segment is scanned for runs that start at '&' and end at '-'. Each
     * run, both markers included, goes to MailboxCodec.decode, and text outside runs is copied as
     * is. For "A&xyz-B" the output is "A", then the decoded run, then "B". A run with no closing
     * '-' is copied raw. The namespace prefix is stripped from the finished result.
     */
    public static String decodeMailboxName(String mailboxName,
                                           String namespace,
                                           String delimiter) {
        // A delimiter such as "." is a regex metacharacter, so it is escaped to "\." before split;
        // unescaped it would match every character.
        String quotedDelimiter = escapeDelimiter(delimiter);

        String[] arr;
        if (TextUtils2.isEmpty(delimiter)) {
            arr = new String[] { mailboxName };
        } else {
            // split drops trailing empty strings, which is why trailing delimiters are appended
            // again after the loop.
            arr = mailboxName.split(quotedDelimiter);
        }

        boolean first = true;

        StringBuilder folderName = new StringBuilder();
        for (String one : arr) {
            if (!first) {
                folderName.append(delimiter);
            }

            int encodeStarter = -1;
            StringBuilder sb = new StringBuilder();
            StringBuilder encoded = new StringBuilder();
            for (int i = 0, len = one.length(); i < len; i++) {
                char ch = one.charAt(i);
                // Plain text gathered so far is written out before the encoded run begins, keeping
                // the output in order.
                if (ch == '&') {
                    if (sb.length() > 0) {
                        folderName.append(sb.toString());
                        sb = new StringBuilder();
                        encodeStarter = i;
                    } else {
                        encodeStarter = i;
                    }
                }

                if (encodeStarter >= 0) {
                    encoded.append(ch);
                } else {
                    sb.append(ch);
                }

                if (ch == '-' && encodeStarter >= 0) {
                    String decoded = MailboxCodec.decode(encoded.toString());
                    folderName.append(decoded);
                    encoded = new StringBuilder();
                    encodeStarter = -1;
                }
            }

            // Only one of the two buffers can be non-empty here: sb is empty once a run opens, and
            // encoded is emptied when a run closes.
            if (sb.length() > 0) {
                folderName.append(sb.toString());
            } else if (encoded.length() > 0) {
                folderName.append(encoded.toString());
            }

            first = false;
        }

        // Example: "Work/" with "/" splits to just "Work", and the match "/" restores it as
        // "Work/".
        if (!TextUtils2.isEmpty(delimiter)) {
            String pattern = String.format("%s+$", quotedDelimiter);
            Pattern trailingDelimiter = Pattern.compile(pattern);
            Matcher matcher = trailingDelimiter.matcher(mailboxName);
            if (matcher.find()) {
                String trailing = matcher.group();
                folderName.append(trailing);
            }
        }

        String result = folderName.toString();
        if (!TextUtils2.isEmpty(namespace) && result.startsWith(namespace)) {
            result = result.substring(namespace.length());
        }
        return result;
    }

    private static String escapeDelimiter(String delimiter) {
        // Empty or null delimiters, and those not found in the metacharacter list, pass through
        // unchanged.
        if (TextUtils2.isEmpty(delimiter) || !".$|()[]{}^?*+\\".contains(delimiter)) {
            return delimiter;
        }
        return "\\" + delimiter;
    }

    /**
     * INBOX in any letter case is returned untouched, with neither prefix nor encoding. Any other
     * name gets pathPrefix prepended when it is non-null, and the whole string is then encoded.
     */
    public static String encodeMailboxName(String mailboxName,
                                           String pathPrefix) {
        if(!"INBOX".equalsIgnoreCase(mailboxName)) {
            if(pathPrefix != null) {
                mailboxName = pathPrefix + mailboxName;
            }

            mailboxName = MailboxCodec.encode(mailboxName);
        }

        return mailboxName;
    }

    static String cachedDeviceId = null;
    /**
     * The device id is fetched once and kept in a static shared by all calls, under a lock on
     * ImapConnection.class. The suffix appends the quoted AGUID key and a Base64 SHA-1 digest over
     * the host name bytes followed by the device unique id bytes. If SHA-1 is unavailable, only
     * the device id is returned.
     */
    protected static String buildAguidSuffix(String accountHostName) {
        synchronized (ImapConnection.class) {
            // generate the device UID
            if (cachedDeviceId == null) {
                cachedDeviceId = PlatformServices.getInstance().getDeviceId(accountHostName);
            }
        }

        StringBuilder deviceUID = new StringBuilder(cachedDeviceId);
        try {
            String model = PlatformServices.getInstance().getDeviceInfo().getUniqueId();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(accountHostName.getBytes());
            messageDigest.update(model.getBytes());
            byte[] deviceHash = messageDigest.digest();
            String base64Device = Base64Codec.encodeToString(deviceHash, Base64Codec.NO_WRAP);
            deviceUID.append(" \"AGUID\" \"").append(base64Device).append('"');
        } catch (NoSuchAlgorithmException e) {
            Logger2.error("JadeMail", "couldn't obtain SHA-1 hash for device UID");
        }

        return deviceUID.toString();
    }

    public static String flagToImapString(MessageFlag flag) {
        switch(flag) {
            case DELETED:
                return "\\DELETED";
            case ANSWERED:
                return "\\ANSWERED";
            case SEEN:
                return "\\SEEN";
            case FLAGGED:
                return "\\FLAGGED";
            case DRAFT:
                return "\\DRAFT";
            default:
                // Flags with no mapping here yield an empty string.
                return "";
        }
    }

    /**
     * Sorts the caller's array in place, then collapses runs of consecutive values into
     * "first:last". Example: [7,3,4,5,9] sorts to 3,4,5,7,9 and gives "3:5,7,9", and an empty
     * array gives "". Duplicates differ by 0, not 1, so they break a run: [3,3,4] gives "3,3:4".
     */
    public static String formatSequenceSet(Integer[] array) {
        String result;

        int size = array.length;
        if (size == 0) {
            result = "";
        } else {
            Arrays.sort(array);

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < size; ) {
                int index = i;
                while (index + 1 < size
                        && (array[index + 1] - array[index]) == 1) {
                    index++;
                }

                if (index > i) {
                    sb.append(array[i]).append(":").append(array[index]);
                } else {
                    sb.append(array[i]);
                }
                sb.append(",");
                i = index + 1;
            }
            // Drops the comma appended after the last range.
            String s = sb.substring(0, sb.length() - 1);
            result = s;
        }
        return result;
    }

    /**
     * Non-numeric UIDs are logged and skipped, so input in which none parse produces "".
     */
    public static String formatUidSet(Collection<String> uids) {
        List<Integer> intUids = new ArrayList<Integer>();
        for(String uid : uids) {
            try{
                intUids.add(Integer.parseInt(uid));
            }catch (NumberFormatException e){
                Logger2.warn(Logger2.LogCategory.IMAP, "uid is not number : " + uid);
            }
        }
        return formatSequenceSet(intUids.toArray(new Integer[intUids.size()]));
    }
}
