package com.eldaren.email.eas;

import com.eldaren.email.codec.TextUtils2;

/**
 * ActiveSync protocol versions. The text form ("14.1") is what the server lists in
 * MS-ASProtocolVersions and what is sent in MS-ASProtocolVersion; the number form (141) is what
 * the code compares.
 */
public final class ProtocolVersion {
    /** The versions this client speaks, lowest first. */
    private static final String[] SUPPORTED = {"2.5", "12.0", "12.1", "14.0", "14.1", "16.0", "16.1"};
    /** Sent while the account has no negotiated version yet. */
    public static final String DEFAULT = "14.0";

    private ProtocolVersion() {
    }

    /**
     * "14.1" gives 141 and "2.5" gives 25; null, empty or unreadable text gives 0.
     */
    public static int parse(String version) {
        if (TextUtils2.isEmpty(version)) {
            return 0;
        }
        String text = version.trim();
        int dot = text.indexOf('.');
        try {
            if (dot < 0) {
                return Integer.parseInt(text) * 10;
            }
            int major = Integer.parseInt(text.substring(0, dot));
            String minorText = text.substring(dot + 1);
            int minor = minorText.isEmpty() ? 0 : Integer.parseInt(minorText.substring(0, 1));
            return major * 10 + minor;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Same as {@link #parse(String)}. */
    public static int parseVersion(String version) {
        return parse(version);
    }

    /** Same as {@link #parse(String)}. */
    public static int toNumber(String version) {
        return parse(version);
    }

    /**
     * The highest version that both the server's comma separated list and this client support.
     * When they share none (or the list is empty) the current version is kept.
     */
    public static String resolveVersion(String serverVersions, String current) {
        if (TextUtils2.isEmpty(serverVersions)) {
            return current;
        }
        String best = null;
        for (String offered : serverVersions.split(",")) {
            String version = offered.trim();
            for (String supported : SUPPORTED) {
                if (supported.equals(version) && (best == null || parse(version) > parse(best))) {
                    best = version;
                }
            }
        }
        return best != null ? best : current;
    }
}
