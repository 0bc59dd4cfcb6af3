/*
 * Hosts the task editor screen and wires its parts together. It reads the account, mailbox and
 * task ids from the launch intent or saved state and resolves them through MailStore. initFragment
 * then builds a TaskEditorPresenter for a new TaskEditorFragment from those fields, so the ids
 * must be resolved first. A task id of -1, or one not found, leaves the task null, and the
 * presenter then starts a new task. Back presses go to the fragment, which leaves through
 * finishEditor.
 */
package com.eldaren.email.ui.task.editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.Attachment;
import com.eldaren.email.sync.model.AttachmentHolder;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.ui.base.BaseActivity;

public class TaskEditorActivity extends BaseActivity implements TaskEditorFragment.Host {
    private TaskEditorFragment fragment;
    private TaskEditorPresenter presenter;
    private AttachmentHolder mailbox;
    private Folder account;
    private Attachment task;

    /**
     * Packs the three ids as extras under the keys restoreState reads.
     */
    public static void start(Context context, long accountId, long mailboxId, long taskId) {
        Intent intent = new Intent(context, TaskEditorActivity.class);
        intent.putExtra("account", accountId);
        intent.putExtra("mailbox", mailboxId);
        intent.putExtra("task", taskId);
        context.startActivity(intent);
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_task_editor);
    }

    @Override
    protected void resolveIntent(Intent intent) {
        // Intent extras and saved state use the same keys, so one parser serves both.
        restoreState(intent.getExtras());
    }

    @Override
    protected void initFragment() {
        fragment = TaskEditorFragment.newInstance();
        // The presenter's constructor already registers itself with the fragment through
        // setPresenter.
        presenter = new TaskEditorPresenter(mailbox, fragment, task);
        fragment.setPresenter(presenter);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "TaskEditorFragment").commit();
        pushTrack(fragment.getClassName());
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        try {
            // A missing key gives -1.
            long accountId = savedInstanceState.getLong("account", -1);
            account = MailStore.getInstance().getAccount(accountId);
            long mailboxId = savedInstanceState.getLong("mailbox", -1);
            mailbox = (AttachmentHolder) account.getMessageById(mailboxId);
            long taskId = savedInstanceState.getLong("task", -1);
            // Linear search by getId2; with no match the task stays null and the editor opens a
            // new task.
            for (Attachment attachment : mailbox.getAttachments()) {
                if (attachment.getId2() == taskId) {
                    task = attachment;
                    break;
                }
            }
        } catch (EntityException e) {
            // On a lookup failure the screen closes, and the fields may stay null.
            finish();
        }
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putLong("account", account.getId());
        outState.putLong("mailbox", mailbox.getId2());
        // The presenter's task is read rather than the field, because saving a new task creates it
        // inside the presenter; storing its id lets a recreated screen reopen that task instead of
        // a blank one.
        if (presenter.getTask() == null) {
            outState.putLong("task", -1);
        } else {
            outState.putLong("task", presenter.getTask().getId2());
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // After recreation the system reattaches the existing fragment, so the field is pointed at
        // it.
        if (fragment instanceof TaskEditorFragment) {
            this.fragment = (TaskEditorFragment) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called here, so the screen closes only when the fragment calls
        // finishEditor.
        if (fragment != null) {
            fragment.handleBackPressed();
        }
    }

    @Override
    public TaskEditorContract.Presenter createPresenter(TaskEditorContract.View2 view) {
        // Reuses the presenter initFragment made; otherwise, as for a reattached fragment, builds
        // one from the restored fields.
        if (presenter == null) {
            presenter = new TaskEditorPresenter(mailbox, view, task);
        }
        return presenter;
    }

    @Override
    public void finishEditor() {
        // Calls super to skip the override above, which would only hand the press back to the
        // fragment.
        super.onBackPressed();
    }
}
