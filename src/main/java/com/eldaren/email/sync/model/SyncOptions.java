/*
 * Turns small integer option indexes into code strings, day counts and start times, and lists
 * which indexes a folder may offer. Indexes 1 to 8 stand for lookbacks of 1, 3, 7, 14, 30, 91, 182
 * and 365 days, while index 9 has no day count and a start time of 0. When the folder's server
 * policy sets a positive limit, that limit caps the lists.
 */
package com.eldaren.email.sync.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SyncOptions {
    /**
     * The string -2, which toCodeString returns for index -2.
     */
    public static final String notSetCode = Integer.toString(-2);

    public static String toCodeString(int idx) {
        String code;
        switch (idx) {
            // Indexes 1 to 7 map to their own digit and 9 maps to 0. Every other index, including
            // 0 and 8, falls to 3, so toCodeString(8) gives 3.
            case 9:
                code = "0";
                break;
            case 1:
                code = "1";
                break;
            case 2:
                code = "2";
                break;
            case 3:
                code = "3";
                break;
            case 4:
                code = "4";
                break;
            case 5:
                code = "5";
                break;
            case 6:
                code = "6";
                break;
            case 7:
                code = "7";
                break;
            case -2:
                code = notSetCode;
                break;
            default:
                code = "3";
                break;
        }
        return code;
    }

    public static String toShortCode(int idx) {
        String code;
        switch (idx) {
            // Only index 9 gives 0; every other index, 8 or not, gives 8.
            case 9:
                code = "0";
                break;
            case 8:
            default:
                code = "8";
                break;
        }

        return code;
    }

    public static int getDayCount(int idx) {
        int count = 0;
        // Indexes outside 1 to 8, including 9, leave the count at 0.
        switch (idx) {
            case 1:
                count = 1;
                break;
            case 2:
                count = 3;
                break;
            case 3:
                count = 7;
                break;
            case 4:
                count = 14;
                break;
            case 5:
                count = 30;
                break;
            case 6:
                count = 91;
                break;
            case 7:
                count = 182;
                break;
            case 8:
                count = 365;
                break;
        }
        return count;
    }

    public static long getStartTimeMillis(int idx) {
        long startTime;
        long current = System.currentTimeMillis();

        switch (idx) {
            case 9:
                startTime = 0;
                break;
            case 1:
                startTime = current - TimeUnit.DAYS.toMillis(1);
                break;
            case 2:
                startTime = current - TimeUnit.DAYS.toMillis(3);
                break;
            case 3:
                startTime = current - TimeUnit.DAYS.toMillis(7);
                break;
            case 4:
                startTime = current - TimeUnit.DAYS.toMillis(14);
                break;
            case 5:
                startTime = current - TimeUnit.DAYS.toMillis(30);
                break;
            case 6:
                startTime = current - TimeUnit.DAYS.toMillis(91);
                break;
            case 7:
                startTime = current - TimeUnit.DAYS.toMillis(182);
                break;
            case 8:
                startTime = current - TimeUnit.DAYS.toMillis(365);
                break;
            default:
                startTime = 0;
                break;
        }
        // The early return keeps 0 exact for index 9 and for unknown indexes. Truncating time 0 to
        // local midnight would give a negative value in any zone offset from UTC.
        if (startTime == 0) {
            return 0;
        }
        // truncate to the start of that day
        Calendar dayStart = Calendar.getInstance();
        // Truncating downward makes the window start earlier than exactly N days ago. For example,
        // index 3 at 15:00 starts at midnight seven days back, 7 days and 15 hours before now.
        dayStart.setTimeInMillis(startTime);
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);
        return dayStart.getTimeInMillis();
    }

    public static List<Integer> getLookbackOptions(Folder folder) {
        List<Integer> list = new ArrayList<>();
        // Selectable folders follow their server policy. A positive max lookback yields 1 to
        // min(max, 5) with no 9, so 3 gives [1, 2, 3] and 8 gives 1 to 5. Without a limit the list
        // is 1 to 5 plus 9, and other folders get every index from 1 to 9.
        if (folder.isSelectable()) {
            Account2 account = folder.getServerPolicy();
            if (account != null && account.getMaxEmailLookback() > 0) {
                int count = account.getMaxEmailLookback();

                count = count < 5 ? count : 5;
                for (int i = 1; i <= count; i++) {
                    list.add(i);
                }
            } else {
                for (int i = 1; i <= 5; i++) {
                    list.add(i);
                }
                list.add(9);
            }
        } else {
            for (int i = 1; i <= 9; i++) {
                list.add(i);
            }
        }
        return list;
    }

    public static List<Integer> getSyncWindowOptions(Folder folder) {
        Account2 account2 = folder.getServerPolicy();
        List<Integer> list = new ArrayList<>();

        // Unlike getLookbackOptions, this ignores isSelectable. A positive calendar limit yields 4
        // to min(max, 7), which is empty when the limit is below 4, for example 2. No limit gives
        // [4, 5, 6, 7, 9].
        if (account2 != null && account2.getMaxCalendarLookback() > 0) {
            int count = account2.getMaxCalendarLookback();
            count = count < 7 ? count : 7;
            for (int i = 4; i <= count; i++) {
                list.add(i);
            }
        } else {
            for (int i = 4; i <= 7; i++) {
                list.add(i);
            }
            list.add(9);
        }
        return list;
    }
}
