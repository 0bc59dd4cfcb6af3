package com.eldaren.email.ui.task.editor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The task editor's draft: a new start time moves the due time with it, keeping the interval.
 */
public class TaskDraftTest {
    private static final long HOUR = 3600000L;

    @Test
    public void movingTheStartMovesTheDueTimeByTheSameAmount() {
        TaskEditorContract.TaskDraft draft = new TaskEditorContract.TaskDraft();
        long start = 1767254400000L;   // 2026-01-01 08:00 UTC
        draft.setStartTime(start);
        draft.setDueTime(start + 2 * HOUR);
        draft.setStartTime(start + 5 * HOUR);   // past the old due time
        assertEquals(start + 7 * HOUR, draft.getDueTime());
    }
}
