/*
 * Declares paired getters and setters for one stored task, covering its dates, reminder,
 * recurrence fields and local dirty and deleted markers, on top of IEntityMeta. Five setters carry
 * @QueryMethod. All values are boxed or String and may be null.
 */
package com.eldaren.email.model.meta;

/**
 * Accessors of one stored task, as TaskMeta keeps them.
 */
public interface ITaskMeta extends IEntityMeta {

    public Long getId();

    public void setId(Long id);

    public String getDescription();

    @QueryMethod
    public void setDescription(String description);

    public String getCategories();

    public void setCategories(String categories);

    public Boolean getComplete();

    @QueryMethod
    public void setComplete(Boolean complete);

    /**
     * Dates are Long values; this interface fixes neither their unit nor their epoch, so match
     * what existing callers store.
     */
    public Long getDateCompleted();

    @QueryMethod
    public void setDateCompleted(Long dateCompleted);

    public Long getDueDate();

    @QueryMethod
    public void setDueDate(Long dueDate);

    public Integer getImportance();

    public void setImportance(Integer importance);

    public Boolean getReminderSet();

    public void setReminderSet(Boolean reminderSet);

    public Long getReminderTime();

    public void setReminderTime(Long reminderTime);

    public Integer getSensitivity();

    public void setSensitivity(Integer sensitivity);

    public Long getStartDate();

    public void setStartDate(Long startDate);

    public String getSubject();

    @QueryMethod
    public void setSubject(String subject);

    public Long getUtcDueDate();

    public void setUtcDueDate(Long utcDueDate);

    public Long getUtcStartDate();

    public void setUtcStartDate(Long utcStartDate);

    public String getServerId();

    public void setServerId(String serverId);

    /**
     * The recurrence parts are independent nullable fields; nothing here checks that together they
     * form a consistent rule.
     */
    public Integer getRecurType();

    public void setRecurType(Integer recurType);

    public Long getRecurStart();

    public void setRecurStart(Long recurStart);

    public Long getRecurUntil();

    public void setRecurUntil(Long recurUntil);

    public Integer getRecurOccurrences();

    public void setRecurOccurrences(Integer recurOccurrences);

    public Integer getRecurInterval();

    public void setRecurInterval(Integer recurInterval);

    public Integer getRecurDayOfWeek();

    public void setRecurDayOfWeek(Integer recurDayOfWeek);

    public Integer getRecurDayOfMonth();

    public void setRecurDayOfMonth(Integer recurDayOfMonth);

    public Integer getRecurWeekOfMonth();

    public void setRecurWeekOfMonth(Integer recurWeekOfMonth);

    public Integer getRecurMonthOfYear();

    public void setRecurMonthOfYear(Integer recurMonthOfYear);

    public Integer getRecurRegenerate();

    public void setRecurRegenerate(Integer recurRegenerate);

    public Integer getRecurDeadOccur();

    public void setRecurDeadOccur(Integer recurDeadOccur);

    public Integer getRecurCalendarType();

    public void setRecurCalendarType(Integer recurCalendarType);

    public Boolean getRecurLeapMonth();

    public void setRecurLeapMonth(Boolean recurLeapMonth);

    public Integer getRecurFirstDayOfWeek();

    public void setRecurFirstDayOfWeek(Integer recurFirstDayOfWeek);

    /**
     * dirty and deleted are plain Booleans set by callers; this interface does not change them
     * when other setters run.
     */
    public Boolean getDirty();

    public void setDirty(Boolean dirty);

    public Boolean getDeleted();

    public void setDeleted(Boolean deleted);

    public Long getMailboxKey();

    public void setMailboxKey(Long mailboxKey);

    public Long getAccountKey();

    public void setAccountKey(Long accountKey);
}
