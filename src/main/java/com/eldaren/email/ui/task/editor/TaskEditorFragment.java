/*
 * Task editor screen: subject and content text fields, start and due time labels that open
 * date-time pickers, and a done/cancel action bar. In onActivityCreated it gets the presenter from
 * the host if none was set, then calls onConfirm, which makes the presenter deliver the draft
 * through showDraft. Time pickers write into the draft at once, but text is copied in only by
 * collectInputs, on save or close. Done hands the draft to the presenter, whose onSaved closes
 * without a prompt. Cancel and back offer to save or discard when the draft changed. onDestroy
 * calls presenter.onCancel, so the presenter stops calling back into the dead view.
 */
package com.eldaren.email.ui.task.editor;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.DateTimePickerDialog;
import com.eldaren.email.ui.dialog.ListDialog;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.attachment.ViewUtils;

public class TaskEditorFragment extends BaseFragment<TaskEditorFragment.Host> implements View.OnClickListener, TaskEditorContract.View2 {
    private EditText subjectEditor;
    private TextView startTimeView;
    private TextView dueTimeView;
    private EditText contentEditor;

    private TaskEditorContract.Presenter presenter;
    private TaskEditorContract.TaskDraft draft;

    public static TaskEditorFragment newInstance() {
        return new TaskEditorFragment();
    }

    public TaskEditorFragment() {
        super();
        className = "TEF";
        // Needed so onCreateOptionsMenu runs, which is where the done/cancel bar is built.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_editor, container, false);

        Toolbar toolbar = (Toolbar) ViewUtils.findChildView(view, R.id.toolbar_view);
        // The toolbar becomes the support action bar before onCreateOptionsMenu replaces its
        // content.
        activity.setSupportActionBar(toolbar);

        subjectEditor = (EditText) ViewUtils.findChildView(view, R.id.subject_editor);

        startTimeView = (TextView) ViewUtils.findChildView(view, R.id.start_time);
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartTimePicker();
            }
        });

        dueTimeView = (TextView) ViewUtils.findChildView(view, R.id.due_time);
        dueTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDueTimePicker();
            }
        });

        contentEditor = (EditText) ViewUtils.findChildView(view, R.id.task_content_editor);
        return view;
    }

    private void showStartTimePicker() {
        // The negative button, labelled to unselect, clears the start time.
        DateTimePickerDialog.create(draft.getStartTime(), getString(R.string.dialog_positive_label), getString(R.string.task_editor_unselect_time), new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // setStartTime may also shift the due time, so both labels are refreshed.
                        draft.setStartTime(((DateTimePickerDialog) dialog).getSelectedTime());
                        updateTimeLabels();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        draft.setStartTime(-1);
                        updateTimeLabels();
                        break;
                    default:
                        break;
                }
            }
        }).showInActivity(activity);
    }

    private void showDueTimePicker() {
        DateTimePickerDialog.create(draft.getDueTime(), getString(R.string.dialog_positive_label), getString(R.string.task_editor_unselect_time), new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        long dueTime = ((DateTimePickerDialog) dialog).getSelectedTime();
                        // The due time must be strictly after the start. Example: start 10:00 and
                        // picked due 10:00 is rejected with a toast. With no start (-1), any
                        // picked time that is not negative is accepted.
                        if (draft.getStartTime() < dueTime) {
                            draft.setDueTime(dueTime);
                            updateTimeLabels();
                        } else {
                            ToastManager.show(R.string.task_editor_invalid_due_time);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        draft.setDueTime(-1);
                        updateTimeLabels();
                        break;
                    default:
                        break;
                }
            }
        }).showInActivity(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity may already have set the presenter; a fragment reattached after recreation
        // asks the host.
        if (presenter == null) {
            presenter = host.createPresenter(this);
        }
        // The draft is set only once the presenter answers through showDraft, and the pickers and
        // collectInputs rely on it.
        presenter.onConfirm();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ActionBar ab = activity.getSupportActionBar();
        ViewUtils.resetActionBar(ab, menu);
        if (ab != null) {
            // Shows only the custom view, without title or home.
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View customView = activity.getLayoutInflater().inflate(R.layout.actionbar_custom_view_done_cancel, null);
            ab.setCustomView(customView, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));

            View done = ViewUtils.findChildView(customView, R.id.actionbar_done);
            TextView doneText = (TextView) ViewUtils.findChildView(customView, R.id.actionbar_done_text);
            Drawable doneDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_action_trust);
            doneText.setCompoundDrawablesWithIntrinsicBounds(doneDrawable, null, null, null);
            // Both buttons go to onClick, which tells them apart by id.
            done.setOnClickListener(this);

            View cancel = ViewUtils.findChildView(customView, R.id.actionbar_cancel);
            TextView cancelText = (TextView) ViewUtils.findChildView(customView, R.id.actionbar_cancel_text);
            Drawable cancelDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_action_remove);
            cancelText.setCompoundDrawablesWithIntrinsicBounds(cancelDrawable, null, null, null);
            cancel.setOnClickListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter drops its view reference here, so a later save does not call back into
        // this fragment.
        presenter.onCancel();
    }

    @Override
    public void showDraft(TaskEditorContract.TaskDraft draft) {
        this.draft = draft;
        bindDraft();
        // Puts the cursor at the end of the subject.
        subjectEditor.setSelection(subjectEditor.getText().length());
    }

    private void bindDraft() {
        subjectEditor.setText(draft.getSubject());
        updateTimeLabels();
        contentEditor.setText(draft.getContent().trim());
    }

    private void updateTimeLabels() {
        String startTimeText = draft.getStartTimeText();
        // Null text means the time is -1.
        if (startTimeText == null) {
            startTimeView.setText(R.string.task_list_no_date);
        } else {
            startTimeView.setText(startTimeText);
        }
        String dueTimeText = draft.getDueTimeText();
        if (dueTimeText == null) {
            dueTimeView.setText(R.string.task_list_no_date);
        } else {
            dueTimeView.setText(dueTimeText);
        }
    }

    /**
     * Text fields reach the draft only here, so the draft's subject and content are stale until a
     * save or close.
     */
    private void collectInputs() {
        draft.setSubject(subjectEditor.getText().toString());
        draft.setContent(contentEditor.getText().toString());
    }

    @Override
    public void onSaved() {
        // The changes are already stored, so the editor closes without a prompt.
        close(false);
    }

    @Override
    public void setPresenter(TaskEditorContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_cancel:
                close(true);
                break;
            case R.id.actionbar_done:
                save();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean handleBackPressed() {
        close(true);
        // Returning true marks the press as handled.
        return true;
    }

    private void save() {
        // Logs the event, copies in the text, then lets the presenter store the draft; its onSaved
        // callback closes the screen.
        onSubmit("save");
        collectInputs();
        presenter.saveDraft(draft);
    }

    private void close(boolean shouldWarning) {
        collectInputs();
        // collectInputs runs first so that typed text counts as a change.
        if (shouldWarning && draft.isModified()) {
            ListDialog dialog = new ListDialog()
                    .addAction(1, R.string.dialog_action_save_task, new BaseDialog.DialogClickListener() {
                        @Override
                        public void onButtonClick(BaseDialog dialog, int which) {
                            save();
                        }
                    });
            dialog.addAction(2, draft.getOriginalHash() == -1 ? R.string.dialog_action_discard_task : R.string.dialog_action_drop_modification, new BaseDialog.DialogClickListener() {
                        @Override
                        public void onButtonClick(BaseDialog dialog, int which) {
                            // Leaves without saving and logs a discard event.
                            onSubmit("discard");
                            host.finishEditor();
                        }
                    });
            dialog.setNegativeButton(R.string.dialog_negative_label, null)
                    .showInActivity(activity);
        } else {
            host.finishEditor();
        }
    }

    private void onSubmit(String actionName) {
        AnalyticsTracker.trackEvent(getContext(), "edit_task", actionName);
    }

    /**
     * Implemented by the activity, which supplies the presenter and performs the final close.
     */
    public interface Host {
        TaskEditorContract.Presenter createPresenter(TaskEditorContract.View2 view);

        void finishEditor();
    }
}
