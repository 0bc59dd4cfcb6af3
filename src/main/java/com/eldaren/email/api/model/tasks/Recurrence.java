/*
 * Mutable holder for a task's recurrence rule, with one boxed field per rule part and a plain
 * getter and setter for each. Every field is a wrapper type, so any of them can be null. Only
 * deadOccurrence and calendarType start at 0; every other field starts null. Setters store values
 * as given, with no range checks and no checks across fields, so code reading this object must
 * handle null and any integer.
 */
package com.eldaren.email.api.model.tasks;

public class Recurrence {
    private Integer type;
    private Long until;
    private Long startDate;
    private Integer dayOfMonth;
    private Integer dayOfWeek;
    private Integer weekOfMonth;
    private Integer monthOfYear;
    private Integer interval;
    private Integer occurrences;
    /**
     * Starts at 0 rather than null, so getDeadOccurrence returns 0 on a fresh instance; calling
     * setDeadOccurrence(null) can still make it null.
     */
    private Integer deadOccurrence = 0;
    /**
     * Also defaults to 0; like deadOccurrence, it becomes null only if null is set explicitly.
     */
    private Integer calendarType = 0;
    private Integer firstDayOfWeek;
    /**
     * Boolean wrapper, so getRegenerate may return null, and unboxing that result in a condition
     * would throw NullPointerException.
     */
    private Boolean regenerate;
    private Integer dayOfYear;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getUntil() {
        return until;
    }

    public void setUntil(Long until) {
        this.until = until;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Integer getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(Integer dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public Integer getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(Integer dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public Integer getWeekOfMonth() {
        return weekOfMonth;
    }

    public void setWeekOfMonth(Integer weekOfMonth) {
        this.weekOfMonth = weekOfMonth;
    }

    public Integer getMonthOfYear() {
        return monthOfYear;
    }

    public void setMonthOfYear(Integer monthOfYear) {
        this.monthOfYear = monthOfYear;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public Integer getOccurrences() {
        return occurrences;
    }

    public void setOccurrences(Integer occurrences) {
        this.occurrences = occurrences;
    }

    public Integer getDeadOccurrence() {
        return deadOccurrence;
    }

    public void setDeadOccurrence(Integer deadOccurrence) {
        this.deadOccurrence = deadOccurrence;
    }

    public Integer getCalendarType() {
        return calendarType;
    }

    public void setCalendarType(Integer calendarType) {
        this.calendarType = calendarType;
    }

    public Integer getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public void setFirstDayOfWeek(Integer firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public Boolean getRegenerate() {
        return regenerate;
    }

    public void setRegenerate(Boolean regenerate) {
        this.regenerate = regenerate;
    }

    public Integer getDayOfYear() {
        return dayOfYear;
    }

    public void setDayOfYear(Integer dayOfYear) {
        this.dayOfYear = dayOfYear;
    }

}
