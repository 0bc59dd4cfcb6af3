/*
 * Connects the task editor view to the mail model. onConfirm gives the view a blank draft when
 * there is no task, or one filled from the task. saveDraft writes the draft back: it adds a new
 * attachment to the mailbox or updates the existing task, then tells the view it saved. After
 * onCancel the view is null and these callbacks are skipped.
 */
package com.eldaren.email.ui.task.editor;

import com.google.common.base.Preconditions;
import com.eldaren.email.sync.model.Attachment;
import com.eldaren.email.sync.model.AttachmentHolder;
import com.eldaren.email.sync.model.ModelFactory;

class TaskEditorPresenter implements TaskEditorContract.Presenter {
    private TaskEditorContract.View2 view;
    private AttachmentHolder mailbox;
    private Attachment task;

    TaskEditorPresenter(AttachmentHolder mailbox, TaskEditorContract.View2 view, Attachment task) {
        this.mailbox = Preconditions.checkNotNull(mailbox);
        this.view = view;
        // Registers itself with the view at construction, so the view needs no separate wiring.
        view.setPresenter(this);
        this.task = task;
    }

    @Override
    public void onConfirm() {
        if (view != null) {
            if (task == null) {
                view.showDraft(new TaskEditorContract.TaskDraft());
            } else {
                view.showDraft(new TaskEditorContract.TaskDraft(task));
            }
        }
    }

    @Override
    public void onCancel() {
        view = null;
    }

    public Attachment getTask() {
        return task;
    }

    @Override
    public void saveDraft(TaskEditorContract.TaskDraft draft) {
        if (task == null) {
            // After the first save the task is non-null, so a second save updates it instead of
            // adding it again; the activity's saveState reads it through getTask.
            task = createTask(draft);
            mailbox.addAttachment(task);
        } else {
            // Edits go onto a copy, and the original changes only through copyFrom().
            Attachment duplicated = task.duplicate();
            applyDraft(duplicated, draft);
            task.copyFrom(duplicated);
        }

        if (view != null) {
            view.onSaved();
        }
    }

    /**
     * The local and UTC dates get the same millisecond values.
     */
    private void applyDraft(Attachment task, TaskEditorContract.TaskDraft draft) {
        task.setSubject(draft.getSubject());
        task.setStartDate(draft.getStartTime());
        task.setUtcStartDate(draft.getStartTime());
        task.setDueDate(draft.getDueTime());
        task.setUtcDueDate(draft.getDueTime());
        task.setDescription(draft.getContent());
    }

    private Attachment createTask(TaskEditorContract.TaskDraft draft) {
        // The new task object comes from ModelFactory's getServiceLocator, and then the draft
        // fills it.
        Attachment task = ModelFactory.getInstance().getServiceLocator();
        applyDraft(task, draft);
        return task;
    }
}
