/*
 * Mutable data object for one task, holding text, Long date values, Boolean flags, Integer codes,
 * a category list and an optional Recurrence. Most fields have a public getter and setter that
 * store and return references exactly as given, with no validation. serverId has only a getter and
 * no constructor assigns it, so it stays null for any instance built through this class's own
 * methods.
 */
package com.eldaren.email.api.model.tasks;

import java.util.List;

public class Task {
    private String subject;
    /**
     * The list is stored by reference, not copied, so later changes to the caller's list show up
     * in this task, and changes to the list returned by getCategories alter the task.
     */
    private List<String> categories;
    private Boolean reminderSet;
    private Long startDate;
    private Long dueDate;
    private Integer importance;
    /**
     * Also held by reference, so editing a Recurrence obtained from getRecurrence changes this
     * task's rule directly.
     */
    private Recurrence recurrence;
    private Boolean complete;
    private Long dateCompleted;
    private Integer sensitivity;
    private Long reminderTime;
    private String body;
    /**
     * Kept apart from startDate and dueDate; nothing in this class keeps the UTC and non-UTC
     * values in step.
     */
    private Long utcStartDate;
    private Long utcDueDate;
    private String serverId;
    private String notes;

    public Task() {
    };

    /**
     * Sets only notes, through setNotes; every other field is left null.
     */
    public Task(String notes) {
        setNotes(notes);
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public Boolean getReminderSet() {
        return reminderSet;
    }

    public void setReminderSet(Boolean reminderSet) {
        this.reminderSet = reminderSet;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getDueDate() {
        return dueDate;
    }

    public void setDueDate(Long dueDate) {
        this.dueDate = dueDate;
    }

    public Integer getImportance() {
        return importance;
    }

    public void setImportance(Integer importance) {
        this.importance = importance;
    }

    public Recurrence getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(Recurrence recurrence) {
        this.recurrence = recurrence;
    }

    public Boolean getComplete() {
        return complete;
    }

    public void setComplete(Boolean complete) {
        this.complete = complete;
    }

    public Long getDateCompleted() {
        return dateCompleted;
    }

    public void setDateCompleted(Long dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    public Integer getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(Integer sensitivity) {
        this.sensitivity = sensitivity;
    }

    public Long getReminderTime() {
        return reminderTime;
    }

    public void setReminderTime(Long reminderTime) {
        this.reminderTime = reminderTime;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Long getUtcStartDate() {
        return utcStartDate;
    }

    public void setUtcStartDate(Long utcStartDate) {
        this.utcStartDate = utcStartDate;
    }

    public Long getUtcDueDate() {
        return utcDueDate;
    }

    public void setUtcDueDate(Long utcDueDate) {
        this.utcDueDate = utcDueDate;
    }

    public String getServerId() {
        return serverId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
