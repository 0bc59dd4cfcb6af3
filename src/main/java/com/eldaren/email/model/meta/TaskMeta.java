/*
 * Holds one task's values in boxed fields behind plain ITaskMeta getters and setters, and hands
 * itself to a task repository for storage. insert, update and delete each look up the provider
 * through MetaManager at call time and pass this object to the repository's save, update or
 * delete. copy builds a second TaskMeta by passing all thirty-three fields to the full constructor
 * in declaration order. Adding a field therefore means extending the field list, that constructor
 * and copy together.
 */
package com.eldaren.email.model.meta;

import com.eldaren.email.platform.database.MetaManager;

/**
 * One row of the Task table: an Exchange task with its dates, reminder and recurrence.
 * Fields are boxed, so null means the column is NULL. copy() keeps the id.
 */
public class TaskMeta implements ITaskMeta {

    /**
     * Every field starts as null and no setter checks its argument, so any field may be null when
     * read.
     */
    private Long id;
    private String description;
    private String categories;
    private Boolean complete;
    /**
     * Dates and times are held as Long. Nothing in this class converts them or checks their units,
     * and the utc fields are stored apart from dueDate and startDate rather than derived from
     * them.
     */
    private Long dateCompleted;
    private Long dueDate;
    private Integer importance;
    private Boolean reminderSet;
    private Long reminderTime;
    private Integer sensitivity;
    private Long startDate;
    private String subject;
    private Long utcDueDate;
    private Long utcStartDate;
    private String serverId;
    /**
     * The recurrence fields are independent values. Nothing here requires recurType to be set
     * before the others or checks the fields against each other.
     */
    private Integer recurType;
    private Long recurStart;
    private Long recurUntil;
    private Integer recurOccurrences;
    private Integer recurInterval;
    private Integer recurDayOfWeek;
    private Integer recurDayOfMonth;
    private Integer recurWeekOfMonth;
    private Integer recurMonthOfYear;
    private Integer recurRegenerate;
    private Integer recurDeadOccur;
    private Integer recurCalendarType;
    /**
     * recurLeapMonth is the only Boolean among the recurrence fields; the rest are Integer or
     * Long.
     */
    private Boolean recurLeapMonth;
    private Integer recurFirstDayOfWeek;
    /**
     * dirty and deleted are only stored here; neither the setters nor the persistence methods
     * below read them.
     */
    private Boolean dirty;
    private Boolean deleted;
    /**
     * Both keys are plain Longs; nothing in this class checks that they refer to existing rows.
     */
    private Long mailboxKey;
    private Long accountKey;

    /**
     * Leaves every field null, id included.
     */
    public TaskMeta() {
    }

    /**
     * Sets only id; every other field stays null.
     */
    public TaskMeta(Long id) {
        this.id = id;
    }

    /**
     * Argument order must match the one copy() uses. Swapping two parameters of the same type,
     * such as dueDate and dateCompleted, would still compile but would silently move values
     * between fields.
     */
    public TaskMeta(Long id, String description, String categories, Boolean complete, Long dateCompleted, Long dueDate, Integer importance, Boolean reminderSet, Long reminderTime, Integer sensitivity, Long startDate, String subject, Long utcDueDate, Long utcStartDate, String serverId, Integer recurType, Long recurStart, Long recurUntil, Integer recurOccurrences, Integer recurInterval, Integer recurDayOfWeek, Integer recurDayOfMonth, Integer recurWeekOfMonth, Integer recurMonthOfYear, Integer recurRegenerate, Integer recurDeadOccur, Integer recurCalendarType, Boolean recurLeapMonth, Integer recurFirstDayOfWeek, Boolean dirty, Boolean deleted, Long mailboxKey, Long accountKey) {
        this.id = id;
        this.description = description;
        this.categories = categories;
        this.complete = complete;
        this.dateCompleted = dateCompleted;
        this.dueDate = dueDate;
        this.importance = importance;
        this.reminderSet = reminderSet;
        this.reminderTime = reminderTime;
        this.sensitivity = sensitivity;
        this.startDate = startDate;
        this.subject = subject;
        this.utcDueDate = utcDueDate;
        this.utcStartDate = utcStartDate;
        this.serverId = serverId;
        this.recurType = recurType;
        this.recurStart = recurStart;
        this.recurUntil = recurUntil;
        this.recurOccurrences = recurOccurrences;
        this.recurInterval = recurInterval;
        this.recurDayOfWeek = recurDayOfWeek;
        this.recurDayOfMonth = recurDayOfMonth;
        this.recurWeekOfMonth = recurWeekOfMonth;
        this.recurMonthOfYear = recurMonthOfYear;
        this.recurRegenerate = recurRegenerate;
        this.recurDeadOccur = recurDeadOccur;
        this.recurCalendarType = recurCalendarType;
        this.recurLeapMonth = recurLeapMonth;
        this.recurFirstDayOfWeek = recurFirstDayOfWeek;
        this.dirty = dirty;
        this.deleted = deleted;
        this.mailboxKey = mailboxKey;
        this.accountKey = accountKey;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getCategories() {
        return categories;
    }

    @Override
    public void setCategories(String categories) {
        this.categories = categories;
    }

    /**
     * Boolean getters return a boxed value that may be null, so assigning the result to a
     * primitive boolean without a null check throws NullPointerException.
     */
    @Override
    public Boolean getComplete() {
        return complete;
    }

    @Override
    public void setComplete(Boolean complete) {
        this.complete = complete;
    }

    @Override
    public Long getDateCompleted() {
        return dateCompleted;
    }

    @Override
    public void setDateCompleted(Long dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    @Override
    public Long getDueDate() {
        return dueDate;
    }

    @Override
    public void setDueDate(Long dueDate) {
        this.dueDate = dueDate;
    }

    /**
     * Integer getters such as this one can also return null, so unboxing into int needs the same
     * check.
     */
    @Override
    public Integer getImportance() {
        return importance;
    }

    @Override
    public void setImportance(Integer importance) {
        this.importance = importance;
    }

    @Override
    public Boolean getReminderSet() {
        return reminderSet;
    }

    @Override
    public void setReminderSet(Boolean reminderSet) {
        this.reminderSet = reminderSet;
    }

    @Override
    public Long getReminderTime() {
        return reminderTime;
    }

    @Override
    public void setReminderTime(Long reminderTime) {
        this.reminderTime = reminderTime;
    }

    @Override
    public Integer getSensitivity() {
        return sensitivity;
    }

    @Override
    public void setSensitivity(Integer sensitivity) {
        this.sensitivity = sensitivity;
    }

    @Override
    public Long getStartDate() {
        return startDate;
    }

    @Override
    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public Long getUtcDueDate() {
        return utcDueDate;
    }

    @Override
    public void setUtcDueDate(Long utcDueDate) {
        this.utcDueDate = utcDueDate;
    }

    @Override
    public Long getUtcStartDate() {
        return utcStartDate;
    }

    @Override
    public void setUtcStartDate(Long utcStartDate) {
        this.utcStartDate = utcStartDate;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    @Override
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    @Override
    public Integer getRecurType() {
        return recurType;
    }

    @Override
    public void setRecurType(Integer recurType) {
        this.recurType = recurType;
    }

    @Override
    public Long getRecurStart() {
        return recurStart;
    }

    @Override
    public void setRecurStart(Long recurStart) {
        this.recurStart = recurStart;
    }

    @Override
    public Long getRecurUntil() {
        return recurUntil;
    }

    @Override
    public void setRecurUntil(Long recurUntil) {
        this.recurUntil = recurUntil;
    }

    @Override
    public Integer getRecurOccurrences() {
        return recurOccurrences;
    }

    @Override
    public void setRecurOccurrences(Integer recurOccurrences) {
        this.recurOccurrences = recurOccurrences;
    }

    @Override
    public Integer getRecurInterval() {
        return recurInterval;
    }

    @Override
    public void setRecurInterval(Integer recurInterval) {
        this.recurInterval = recurInterval;
    }

    @Override
    public Integer getRecurDayOfWeek() {
        return recurDayOfWeek;
    }

    @Override
    public void setRecurDayOfWeek(Integer recurDayOfWeek) {
        this.recurDayOfWeek = recurDayOfWeek;
    }

    @Override
    public Integer getRecurDayOfMonth() {
        return recurDayOfMonth;
    }

    @Override
    public void setRecurDayOfMonth(Integer recurDayOfMonth) {
        this.recurDayOfMonth = recurDayOfMonth;
    }

    @Override
    public Integer getRecurWeekOfMonth() {
        return recurWeekOfMonth;
    }

    @Override
    public void setRecurWeekOfMonth(Integer recurWeekOfMonth) {
        this.recurWeekOfMonth = recurWeekOfMonth;
    }

    @Override
    public Integer getRecurMonthOfYear() {
        return recurMonthOfYear;
    }

    @Override
    public void setRecurMonthOfYear(Integer recurMonthOfYear) {
        this.recurMonthOfYear = recurMonthOfYear;
    }

    @Override
    public Integer getRecurRegenerate() {
        return recurRegenerate;
    }

    @Override
    public void setRecurRegenerate(Integer recurRegenerate) {
        this.recurRegenerate = recurRegenerate;
    }

    @Override
    public Integer getRecurDeadOccur() {
        return recurDeadOccur;
    }

    @Override
    public void setRecurDeadOccur(Integer recurDeadOccur) {
        this.recurDeadOccur = recurDeadOccur;
    }

    @Override
    public Integer getRecurCalendarType() {
        return recurCalendarType;
    }

    @Override
    public void setRecurCalendarType(Integer recurCalendarType) {
        this.recurCalendarType = recurCalendarType;
    }

    @Override
    public Boolean getRecurLeapMonth() {
        return recurLeapMonth;
    }

    @Override
    public void setRecurLeapMonth(Boolean recurLeapMonth) {
        this.recurLeapMonth = recurLeapMonth;
    }

    @Override
    public Integer getRecurFirstDayOfWeek() {
        return recurFirstDayOfWeek;
    }

    @Override
    public void setRecurFirstDayOfWeek(Integer recurFirstDayOfWeek) {
        this.recurFirstDayOfWeek = recurFirstDayOfWeek;
    }

    @Override
    public Boolean getDirty() {
        return dirty;
    }

    @Override
    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public Boolean getDeleted() {
        return deleted;
    }

    @Override
    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public Long getMailboxKey() {
        return mailboxKey;
    }

    @Override
    public void setMailboxKey(Long mailboxKey) {
        this.mailboxKey = mailboxKey;
    }

    @Override
    public Long getAccountKey() {
        return accountKey;
    }

    @Override
    public void setAccountKey(Long accountKey) {
        this.accountKey = accountKey;
    }

    @Override
    public void insert() {
        // The provider is fetched on every call rather than cached, so each call uses whatever
        // MetaManager returns at that moment. Whether save fills in id is left to the repository.
        MetaManager.getProvider().getTaskRepository().save(this);
    }

    @Override
    public void update() {
        // Passes the whole object, so the repository sees every field, including any that are
        // still null.
        MetaManager.getProvider().getTaskRepository().update(this);
    }

    @Override
    public void delete() {
        // Hands this object to the repository; this method itself leaves the in-memory fields, id
        // included, unchanged.
        MetaManager.getProvider().getTaskRepository().delete(this);
    }

    @Override
    public IEntityMeta copy() {
        // Arguments follow the full constructor's order, id included. Every field is an immutable
        // String, boxed number or Boolean, so sharing the references is enough: setting a field on
        // the copy never changes the original, and the reverse holds too.
        return new TaskMeta(id, description, categories, complete, dateCompleted, dueDate, importance, reminderSet, reminderTime, sensitivity, startDate, subject, utcDueDate, utcStartDate, serverId, recurType, recurStart, recurUntil, recurOccurrences, recurInterval, recurDayOfWeek, recurDayOfMonth, recurWeekOfMonth, recurMonthOfYear, recurRegenerate, recurDeadOccur, recurCalendarType, recurLeapMonth, recurFirstDayOfWeek, dirty, deleted, mailboxKey, accountKey);
    }
}
