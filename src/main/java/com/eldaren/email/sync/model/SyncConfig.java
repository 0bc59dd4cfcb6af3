/*
 * Holds a general sync interval and, optionally, a work schedule with its own interval on chosen
 * weekdays between a start and end time of day. The weekdays form a bitmask of getWeekdayFlag
 * values. The start and end are compared with getTimeOfDayMillis, so both are milliseconds since
 * local midnight. getCurrentSyncInterval reads the clock to pick the interval that applies now,
 * and getNextSwitchTime gives the absolute time at which that pick next changes. fromJson and
 * toJson use the same keys.
 */
package com.eldaren.email.sync.model;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;

public class SyncConfig {
    private static final String TAG = SyncConfig.class.getSimpleName();

    private final int generalSyncInterval;
    /**
     * Set by whichever constructor runs; without a work config, the work fields keep their default
     * of 0.
     */
    private final boolean hasWorkConfig;
    private int workSyncInterval;
    /**
     * Bitmask of getWeekdayFlag values, for example 31 for Monday through Friday (1+2+4+8+16).
     */
    private int workDays;
    private long workStartTime;
    private long workEndTime;

    /**
     * Returns null for empty input, and also when parsing fails, because a missing key, a wrong
     * type or malformed text raises JSONException, which is only logged. The work keys are read
     * only when isExistWorkConfig is true.
     */
    public static SyncConfig fromJson(String syncConfigJson) {
        if (TextUtils2.isEmpty(syncConfigJson)) {
            return null;
        }

        SyncConfig config = null;
        try {
            JSONObject syncConfigData = new JSONObject(syncConfigJson);
            int generalSyncInterval = syncConfigData.getInt("generalSyncInterval");
            boolean isExistWorkConfig = syncConfigData.getBoolean("isExistWorkConfig");
            if (isExistWorkConfig) {
                int workSyncInterval = syncConfigData.getInt("workSyncInterval");
                int workDays = syncConfigData.getInt("workDays");
                long workStartTime = syncConfigData.getLong("workStartTime");
                long workEndTime = syncConfigData.getLong("workEndTime");
                // Going through the five-argument constructor means parsed values also get its
                // start and end ordering.
                config = new SyncConfig(generalSyncInterval, workSyncInterval,
                        workDays, workStartTime, workEndTime);
            } else {
                config = new SyncConfig(generalSyncInterval);
            }
        } catch (JSONException e) {
            Logger2.d(TAG, "Parse  config json data fail, " + e.toString());
        }

        return config;
    }

    public SyncConfig(int generalSyncInterval) {
        this.generalSyncInterval = generalSyncInterval;
        this.hasWorkConfig = false;
    }

    public SyncConfig(int generalSyncInterval, int workSyncInterval, int workDays,
            long workStartTime,
            long workEndTime) {
        this.generalSyncInterval = generalSyncInterval;
        this.hasWorkConfig = true;
        this.workSyncInterval = workSyncInterval;
        this.workDays = workDays;
        // Keeps start <= end by swapping. For example, start 64800000 (18:00) and end 32400000
        // (09:00) are stored as 09:00 to 18:00; isWorkTime and getNextSwitchTime rely on this
        // order.
        if (workStartTime < workEndTime) {
            this.workStartTime = workStartTime;
            this.workEndTime = workEndTime;
        } else {
            this.workStartTime = workEndTime;
            this.workEndTime = workStartTime;
        }
    }

    public int getGeneralSyncInterval() {
        return generalSyncInterval;
    }

    public boolean hasWorkConfig() {
        return hasWorkConfig;
    }

    public int getWorkSyncInterval() {
        return workSyncInterval;
    }

    // bit flags: Monday = 1, Tuesday = 2, ... Sunday = 64
    public static int getWeekdayFlag(Calendar time) {
        int dayOfWeek = time.get(Calendar.DAY_OF_WEEK);
        int weekdayFlag = 0;
        switch (dayOfWeek) {
            case Calendar.MONDAY:
                weekdayFlag = 1;
                break;
            case Calendar.TUESDAY:
                weekdayFlag = 2;
                break;
            case Calendar.WEDNESDAY:
                weekdayFlag = 4;
                break;
            case Calendar.THURSDAY:
                weekdayFlag = 8;
                break;
            case Calendar.FRIDAY:
                weekdayFlag = 16;
                break;
            case Calendar.SATURDAY:
                weekdayFlag = 32;
                break;
            case Calendar.SUNDAY:
                weekdayFlag = 64;
                break;
            default:
                weekdayFlag = 128;
                break;

        }
        return weekdayFlag;
    }

    public static long getTimeOfDayMillis(Calendar time) {
        long timeOfDay = 0;

        // Sums the calendar's wall-clock fields into milliseconds since local midnight. For
        // example, 09:30:15.250 gives 32400000 + 1800000 + 15000 + 250 = 34215250.
        timeOfDay += TimeUnit.HOURS.toMillis(time.get(Calendar.HOUR_OF_DAY));
        timeOfDay += TimeUnit.MINUTES.toMillis(time.get(Calendar.MINUTE));
        timeOfDay += TimeUnit.SECONDS.toMillis(time.get(Calendar.SECOND));
        timeOfDay += time.get(Calendar.MILLISECOND);

        return timeOfDay;
    }

    public boolean isWorkDay(int weekdayFlag) {
        // For a single-bit flag this tests that bit: workDays 31 & 32 (Saturday) is 0, so the
        // result is false. With no work config, workDays is 0 and every day flag tests false.
        return (workDays & weekdayFlag) == weekdayFlag;
    }

    private boolean isWorkTime(long time) {
        boolean isWorkTime = false;

        // Uses the default time zone, so whether an instant falls in the window depends on that
        // zone. Both ends of the window are inclusive.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        int weekdayFlag = getWeekdayFlag(calendar);
        if (isWorkDay(weekdayFlag)) {
            long timeOfDay = getTimeOfDayMillis(calendar);
            isWorkTime = timeOfDay >= workStartTime && timeOfDay <= workEndTime;
        }
        return isWorkTime;
    }

    public int getCurrentSyncInterval() {
        long currentTime = System.currentTimeMillis();

        return hasWorkConfig && isWorkTime(currentTime) ? workSyncInterval : generalSyncInterval;
    }

    public boolean hasWorkSchedule() {
        // When the two intervals are equal, the interval never changes, so there is no switch time
        // to compute.
        return hasWorkConfig && generalSyncInterval != workSyncInterval;
    }

    // returns -1 if no switch time is found
    public long getNextSwitchTime() {
        long nextSwitchTime = -1L;

        if (hasWorkSchedule()) {
            long currentTime = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentTime);
            int weekdayFlag = getWeekdayFlag(calendar);
            long timeOfDay = getTimeOfDayMillis(calendar);
           // On a work day, before the start the next switch is the start, and from the start
           // until the end it is the end. After the end, control falls through to the search for
           // the next work day.
           if( isWorkDay(weekdayFlag)) {
                // work day: next switch is the work start time or the work end time
                if (workStartTime > timeOfDay) {
                    return currentTime + (workStartTime - timeOfDay);
                } else if (workEndTime > timeOfDay) {
                    return currentTime + (workEndTime - timeOfDay);
                }
            }
           
            //find next workday
            if (weekdayFlag == 64) {
                weekdayFlag = 1;
            } else {
                weekdayFlag = weekdayFlag << 1;
            }
            // Counts days ahead of today, beginning with tomorrow, whose bit was just computed
            // with Sunday (64) wrapping to Monday (1).
            int inteval = 1;
            // Seven steps cover every day up to the same weekday one week ahead. Example: on
            // Friday at 19:00, with workDays 31 and start 09:00, Saturday and Sunday are skipped
            // and Monday matches at inteval 3. The result is now + 3 days - 10 hours, which is
            // Monday 09:00. Only a workDays value with none of the seven day bits reaches the log
            // and the -1 result.
            for (int i = 0; i < 7; ++i) {
                if (isWorkDay(weekdayFlag)) {
                    return currentTime + TimeUnit.DAYS.toMillis(inteval) + (workStartTime - timeOfDay) ;
                }
                if (weekdayFlag == 64) {
                    weekdayFlag = 1;
                } else {
                    weekdayFlag = weekdayFlag << 1;
                }
                inteval ++;
            }
            Logger2.d(TAG, "Not find next switch time, workDays:%d, startTime:%d, endTimeTime:%d", workDays, workStartTime, workEndTime);
        }

        return nextSwitchTime;
    }

    /**
     * Writes the same keys fromJson reads, using the stored start and end, which are already
     * ordered, so fromJson(toJson()) yields an equal config. Returns null if building the JSON
     * fails.
     */
    public String toJson() {
        JSONObject syncConfigData;
        String syncConfigJson = null;
        try {
            syncConfigData = new JSONObject();
            syncConfigData.put("generalSyncInterval", generalSyncInterval);
            syncConfigData.put("isExistWorkConfig", hasWorkConfig);
            if (hasWorkConfig) {
                syncConfigData.put("workSyncInterval", workSyncInterval);
                syncConfigData.put("workDays", workDays);
                syncConfigData.put("workStartTime", workStartTime);
                syncConfigData.put("workEndTime", workEndTime);
            }

            syncConfigJson = syncConfigData.toString();
        } catch (JSONException e) {
            Logger2.d(TAG, " config data to json fail, " + e.toString());
        }

        return syncConfigJson;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SyncConfig)) {
            return false;
        }

        SyncConfig another = (SyncConfig) obj;
        // Work fields are compared only when both objects have a work config. This matches
        // hashCode, which mixes them in only in that case.
        return generalSyncInterval == another.generalSyncInterval
                && hasWorkConfig == another.hasWorkConfig && (!hasWorkConfig || (workSyncInterval == another.workSyncInterval
                && workDays == another.workDays
                && workStartTime == another.workStartTime && workEndTime == another.workEndTime));

    }

    @Override
    public int hashCode() {
        int result = generalSyncInterval;
        if (hasWorkConfig) {
            result = result * 31 + workSyncInterval;
            result = result * 31 + workDays;
            result = result * 31 + ((Long) workStartTime).hashCode();
            result = result * 31 + ((Long) workEndTime).hashCode();
        }

        return result;
    }
}
