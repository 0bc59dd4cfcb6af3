/*
 * parse makes one left-to-right scan: digits accumulate into a number until a unit letter stores
 * it in that unit's field and resets it, while T only checks that no number is pending. getMillis
 * then folds the stored fields into milliseconds. The fields live on between calls, so after a
 * failed parse they are zero or partly filled.
 */
package com.eldaren.email.util.ical.parser;

/**
 * An iCalendar DURATION value (RFC 5545 3.3.6): [+|-]P then either nW, or nD and/or T with nH, nM,
 * nS, e.g. "PT1H", "P1DT30M", "-P2W".
 */
public class ICalDuration {
    private int sign = 1;
    private int weeks;
    private int days;
    private int hours;
    private int minutes;
    private int seconds;

    public ICalDuration() {
    }

    /**
     * Replaces the fields with the parsed value.
     */
    public void parse(String value) throws ICalParseException {
        // Reset first so no value from an earlier parse survives.
        sign = 1;
        weeks = 0;
        days = 0;
        hours = 0;
        minutes = 0;
        seconds = 0;

        if (value == null || value.length() == 0) {
            throw new ICalParseException("empty duration");
        }
        int index = 0;
        char c = value.charAt(0);
        if (c == '-') {
            sign = -1;
            index++;
        } else if (c == '+') {
            index++;
        }
        // A lone sign such as "-" fails here because the index has reached the end.
        if (index >= value.length() || value.charAt(index) != 'P') {
            throw new ICalParseException("duration must start with P: " + value);
        }
        index++;

        int number = 0;
        boolean hasNumber = false;
        boolean hasField = false;
        for (; index < value.length(); index++) {
            c = value.charAt(index);
            if (c >= '0' && c <= '9') {
                // For "P12D" the number becomes 1, then 12, before D stores it.
                number = number * 10 + (c - '0');
                hasNumber = true;
                continue;
            }
            // A T right after digits fails, as in "P1T2H"; otherwise T is skipped, so 'M' is read
            // as minutes wherever it appears and "P1H" is accepted without T.
            if (c == 'T') {
                if (hasNumber) {
                    throw new ICalParseException("number without unit before T: " + value);
                }
                continue;
            }
            if (!hasNumber) {
                throw new ICalParseException("unit without number: " + value);
            }
            // A unit given twice keeps the later number, so "PT1H2H" gives 2 hours.
            switch (c) {
                case 'W':
                    weeks = number;
                    break;
                case 'D':
                    days = number;
                    break;
                case 'H':
                    hours = number;
                    break;
                case 'M':
                    minutes = number;
                    break;
                case 'S':
                    seconds = number;
                    break;
                default:
                    throw new ICalParseException("bad duration character '" + c + "': " + value);
            }
            number = 0;
            hasNumber = false;
            hasField = true;
        }
        // Rejects trailing digits such as "PT5" and a bare "P" or "PT".
        if (hasNumber || !hasField) {
            throw new ICalParseException("incomplete duration: " + value);
        }
    }

    /**
     * The duration in milliseconds, negative for a negative duration.
     */
    public long getMillis() {
        // The long literals widen the sum before it can grow; "-P1DT30M" gives (24*60+30)*60 =
        // 88200 seconds, times -1000 = -88200000 ms.
        long total = (((weeks * 7L + days) * 24L + hours) * 60L + minutes) * 60L + seconds;
        return sign * total * 1000L;
    }
}
