/*
 * Builds a follow-up TaskFlag for states 0, 1 and 2. It reuses a copy of an existing flag whose
 * status is set and non-zero; otherwise it starts a fresh flag of type Follow Up with reminder 0.
 * State 1 also records completion times, while states 0 and 2 clear them.
 */
package com.eldaren.email.model;

import com.eldaren.email.send.dto.TaskFlag;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class FollowUpFlags {
    /**
     * Without an existing flag, the result is always a fresh one.
     */
    public static TaskFlag build(int followupState) {
        return build(followupState, null);
    }

    public static TaskFlag build(int followupState, TaskFlag taskFlag) {
        TaskFlag ret;

        if (taskFlag != null && taskFlag.getStatus() != null
          && taskFlag.getStatus().intValue() != 0) {
            ret = taskFlag.copy();
        } else {
            ret = new TaskFlag();
            ret.setFlagType("Follow Up");
            ret.setReminderSet(Integer.valueOf(0));
        }

        ret.setStatus(Integer.valueOf(followupState));
        switch (followupState) {
            case 1:
                Calendar calendar = Calendar.getInstance();
                ret.setCompleteTime(calendar.getTimeInMillis());
                // Midnight today in local time: at 14:30:15.250 it subtracts 14 h, 30 min, 15 s
                // and 250 ms.
                long startOfTodayInMillis = calendar.getTimeInMillis()
                  - TimeUnit.HOURS.toMillis(calendar.get(Calendar.HOUR_OF_DAY))
                  - TimeUnit.MINUTES.toMillis(calendar.get(Calendar.MINUTE))
                  - TimeUnit.SECONDS.toMillis(calendar.get(Calendar.SECOND))
                  - calendar.get(Calendar.MILLISECOND);
                ret.setDateCompleted(startOfTodayInMillis);
                break;
            case 2:
                ret.setCompleteTime(null);
                ret.setDateCompleted(null);
                break;
            case 0:
                ret.setCompleteTime(null);
                ret.setDateCompleted(null);
                break;
            // Any other state throws, so callers must pass 0, 1 or 2.
            default:
                throw new UnsupportedOperationException();
        }
        return ret;
    }
}
