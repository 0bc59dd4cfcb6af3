/*
 * Defines the view and presenter roles of the task editor, and the TaskDraft value they pass
 * between them. The presenter pushes a draft through View2.showDraft, the view sends it back
 * through saveDraft, and onSaved reports completion. TaskDraft holds the editable fields, with -1
 * meaning no time. It remembers a hash of its starting values so isModified can tell whether
 * anything changed. It also moves the due time along when the start time changes.
 */
package com.eldaren.email.ui.task.editor;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.eldaren.email.sync.model.Attachment;
import com.eldaren.email.ui.base.Binder2;
import com.eldaren.email.ui.base.Callback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

interface TaskEditorContract {
    interface View2 extends Binder2<TaskEditorContract.Presenter> {
        void showDraft(TaskDraft draft);

        void onSaved();
    }

    class TaskDraft {
        private String subject = "";
        private long startTime = -1;
        private long dueTime = -1;
        private String content = "";
        /**
         * Hash of the values at construction, which isModified compares against the current
         * values.
         */
        private final long originalHash;

        TaskDraft() {
            originalHash = Objects.hashCode(subject, startTime, dueTime, content);
        }

        /**
         * A null subject or description becomes an empty string, and the description is trimmed.
         */
        TaskDraft(Attachment task) {
            subject = task.getSubject() == null ? "" : task.getSubject();
            startTime = task.getStartDate();
            dueTime = task.getDueDate();
            content = task.getDescription() == null ? "" : task.getDescription().trim();
            originalHash = Objects.hashCode(subject, startTime, dueTime, content);
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            // checkNotNull throws NullPointerException on null, so the fields are never null.
            this.subject = Preconditions.checkNotNull(subject);
        }

        public long getStartTime() {
            return startTime;
        }

        public String getStartTimeText() {
            return formatTime(startTime);
        }

        /**
         * Clearing the start with -1 leaves the due time as it was.
         */
        public void setStartTime(long startTime) {
            if (startTime != -1) {
                // computeDueTime runs before the new start is stored, so getStartTime() inside it
                // still returns the old value.
                this.dueTime = computeDueTime(startTime);
            }
            this.startTime = startTime;
        }

        /**
         * With no due time, or no previous start and a due time before the new start, the due time
         * becomes the next midnight. With no previous start and a due time at or after the new
         * start, it is kept.
         */
        private long computeDueTime(long startTime) {
            long dueTime = getDueTime();
            if ((dueTime == -1 || (dueTime < startTime && getStartTime() == -1))) {
                // No usable due time: default to the start of the following day.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startTime);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                dueTime = calendar.getTimeInMillis();
            } else if (getStartTime() != -1) {
                long oldDiff = dueTime - getStartTime();
                if (oldDiff <= 0) {
                    oldDiff = 0;
                }
                dueTime = startTime + oldDiff;
            }
            return dueTime;
        }

        public long getDueTime() {
            return dueTime;
        }

        public String getDueTimeText() {
            return formatTime(dueTime);
        }

        public void setDueTime(long dueTime) {
            this.dueTime = dueTime;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = Preconditions.checkNotNull(content);
        }

        public long getOriginalHash() {
            return originalHash;
        }

        public boolean isModified() {
            return originalHash != Objects.hashCode(subject, startTime, dueTime, content);
        }

        private String formatTime(long time) {
            // Negative means no time; callers show a placeholder for null.
            if (time < 0) {
                return null;
            }
            Calendar timeInstance = Calendar.getInstance();
            timeInstance.setTimeInMillis(time);
            return formatCalendar(timeInstance);
        }

        private String formatCalendar(Calendar calendar) {
            // A new formatter is built on each call, using the device's default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d HH:mm", Locale.getDefault());
            return dateFormat.format(calendar.getTime());
        }
    }

    interface Presenter extends Callback {
        void saveDraft(TaskDraft draft);
    }
}
