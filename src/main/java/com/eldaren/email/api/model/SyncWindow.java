package com.eldaren.email.api.model;

/**
 * Sync windows are the Exchange ActiveSync FilterType codes (MS-ASCMD): 0 no limit, 1 one day,
 * 2 three days, 3 one week, 4 two weeks, 5 one month, 6 three months, 7 six months. The IMAP jobs
 * use the same codes to pick how far back to search.
 */
public final class SyncWindow {
    private static final int[] DAYS = {0, 1, 3, 7, 14, 30, 90, 180};
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private SyncWindow() {
    }

    /**
     * Days covered by the window; 0 for no limit and for codes outside the table.
     */
    public static int getDayCount(int window) {
        return window > 0 && window < DAYS.length ? DAYS[window] : 0;
    }

    /**
     * Earliest time the window covers, counted back from now; 0 when the window has no limit.
     */
    public static long getStartTime(int window) {
        int days = getDayCount(window);
        return days == 0 ? 0L : System.currentTimeMillis() - days * DAY_MILLIS;
    }

    /**
     * The code as the FilterType element text.
     */
    public static String toFilterType(int window) {
        return String.valueOf(window);
    }

    public static String toCodeString(int window) {
        return toFilterType(window);
    }
}
