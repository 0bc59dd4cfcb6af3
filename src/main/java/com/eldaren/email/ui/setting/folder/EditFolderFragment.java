/*
 * Shows an account's folders in a list and turns row taps and the menu into dialogs that ask the
 * presenter to create, rename, move or delete folders. The presenter comes from the host's
 * PresenterFactory once the activity exists, is started with onConfirm, and is stopped with
 * onCancel when the view is destroyed. Answers come back through the EditFolderView callbacks,
 * which log an analytics event and map each Folder.FolderError to an InfoDialog title. One
 * ProgressDialog covers every running request, and cancelling it leaves the screen.
 */
package com.eldaren.email.ui.setting.folder;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.eldaren.himail.R;

import com.google.common.base.Preconditions;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.EditDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.dialog.ListDialog;
import com.eldaren.email.ui.dialog.ProgressDialog;
import com.eldaren.email.ui.list2.MailboxListItem;

/**
 * The host, typed by BaseFragment's parameter, must implement PresenterFactory, because
 * onActivityCreated asks it for the presenter.
 */
public class EditFolderFragment extends BaseFragment<EditFolderFragment.PresenterFactory>
        implements EditFolderContract.EditFolderView {
    /**
     * A factory that returns null makes onActivityCreated close the screen.
     */
    public interface PresenterFactory {
        EditFolderContract.EditFolderPresenter createPresenter(EditFolderContract.EditFolderView view);
    }

    private FolderAdapter folderAdapter;
    private EditFolderContract.EditFolderPresenter presenter;
    /**
     * Created once in the constructor and reused, so setProgressVisible can ask whether it is
     * already on screen.
     */
    private ProgressDialog progressDialog;

    public EditFolderFragment() {
        className = "EFF";
        setHasOptionsMenu(true);
        progressDialog = new ProgressDialog();
        // Cancelling the progress dialog leaves the screen through onBackPressed; a request that
        // is already running is not stopped here.
        progressDialog.setCancelable(true);
        progressDialog.setCancelListener(new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                activity.onBackPressed();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.edit_folder_fragment, container, false);
        Toolbar toolbar = ViewUtils.findChildView(view, R.id.toolbar_view);
        activity.setSupportActionBar(toolbar);

        ListView listView = ViewUtils.findChildView(view, R.id.folder_list);
        // Every row opens the options dialog for its item, and the adapter's items are cast to
        // MailboxListItem on that assumption.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                final MailboxListItem item = (MailboxListItem)folderAdapter.getItem(position);
                showFolderOptions(item);
            }
        });

        // The list stays empty until the presenter calls showAccount.
        folderAdapter = new FolderAdapter(getContext());
        listView.setAdapter(folderAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A presenter already held, for example one given through setPresenter, is reused rather
        // than built again.
        if (presenter == null) {
            presenter = host.createPresenter(this);
            if (presenter == null) {
                activity.onBackPressed();
                return;
            }
        }
        // onConfirm registers the presenter's listeners and calls back showAccount to fill the
        // list.
        presenter.onConfirm();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit_folder, menu);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // The title is the account's display name, taken from the presenter.
            actionBar.setTitle(presenter.getTitle());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.create_folder:
                AnalyticsTracker.trackEvent(getContext(), "edit_folder", "create_folder");
                // A null parent makes the new folder a top-level folder of the account.
                showCreateDialog(null);
                break;
        }
        // True is returned for every item, handled or not, so every selection counts as consumed
        // here.
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the presenter detaches its listeners and clears its view, so results that
        // arrive after the view is gone are ignored.
        if (presenter != null) {
            presenter.onCancel();
        }
    }

    @Override
    public void setPresenter(EditFolderContract.EditFolderPresenter presenter) {
        // A null presenter is rejected at once with a NullPointerException.
        this.presenter = Preconditions.checkNotNull(presenter);
    }

    @Override
    public void showAccount(Folder account) {
        folderAdapter.addFolders(account);
        // When offline the folders are still shown, and the error dialog closes the screen once
        // its button is pressed.
        if (!NetworkStatusMonitor.getInstance().isConnected()) {
            showError(Folder.FolderError.NETWORK_ERROR, null, null, true);
        }
    }

    @Override
    public void addFolder(Message2 folder) {
        folderAdapter.addFolder(folder);
    }

    @Override
    public void removeFolder(Message2 folder) {
        folderAdapter.removeFolder(folder);
    }

    @Override
    public void updateFolder(Message2 folder) {
        // The changed folder is not looked up; the whole list is redrawn.
        folderAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateFolderResult(boolean success, Folder.FolderError error, String message) {
        if (success) {
            AnalyticsTracker.trackEvent(getContext(), "edit_folder", "create_SUCCESSFUL");
            return;
        }
        AnalyticsTracker.trackEvent(getContext(), "edit_folder", "create_failed");
        // Failures from the request or the server get a fixed create-failed title, with the
        // server's message as the dialog details. Other codes, such as the validation errors, get
        // their title from showError; for example EMPTY_NAME shows the empty-name text with no
        // details.
        if (error == Folder.FolderError.REQUEST_ERROR ||
            error == Folder.FolderError.ILLEGAL_OPERATION ||
            error == Folder.FolderError.REFUSED_BY_SERVER) {
            showError(null,
                getString(R.string.edit_folder_error_create_error),
                message,
                false);
        } else {
            showError(error, null, message, false);
        }
    }

    @Override
    public void onRenameFolderResult(boolean success, Folder.FolderError error, String message) {
        if (success) {
            AnalyticsTracker.trackEvent(getContext(), "edit_folder", "rename_successful");
        } else {
            AnalyticsTracker.trackEvent(getContext(), "edit_folder", "rename_failed");
            // Same split as for creation, with the rename-failed title for request and server
            // errors.
            if (error == Folder.FolderError.REQUEST_ERROR ||
                error == Folder.FolderError.ILLEGAL_OPERATION ||
                error == Folder.FolderError.REFUSED_BY_SERVER) {
                showError(null,
                    getString(R.string.edit_folder_error_rename_error),
                    message,
                    false);
            } else {
                showError(error, null, message, false);
            }
        }
    }

    @Override
    public void onDeleteFolderResult(boolean success, Folder.FolderError error, String message) {
        if (success) {
            AnalyticsTracker.trackEvent(getContext(), "edit_folder", "delete_successful");
        } else {
            AnalyticsTracker.trackEvent(getContext(), "edit_folder", "delete_failed");
            // Same split again, with the delete-failed title.
            if (error == Folder.FolderError.REQUEST_ERROR ||
                error == Folder.FolderError.ILLEGAL_OPERATION ||
                error == Folder.FolderError.REFUSED_BY_SERVER) {
                showError(null,
                    getString(R.string.edit_folder_error_delete_error),
                    message,
                    false);
            } else {
                showError(error, null, message, false);
            }
        }
    }

    @Override
    public void onSoftDeleteResult(boolean success, MailboxListItem item, Folder.FolderError error, String message) {
        if (success) {
            AnalyticsTracker.trackEvent(getContext(), "edit_folder", "soft_delete_successful");
        } else {
            AnalyticsTracker.trackEvent(getContext(), "edit_folder", "soft_delete_failed");
            // Unlike the other results, a server refusal is not shown as an error but offers a
            // permanent delete. The presenter also reports this code when the account has no trash
            // folder, so such a folder can then only be deleted outright.
            if (error == Folder.FolderError.REQUEST_ERROR ||
                error == Folder.FolderError.ILLEGAL_OPERATION) {
                showError(null,
                    getString(R.string.edit_folder_error_delete_error),
                    message,
                    false);
            } else if (error == Folder.FolderError.REFUSED_BY_SERVER) {
                showTryDeleteWarning(item);
            } else {
                showError(error, null, message, false);
            }
        }
    }

    /**
     * When error is set, message is replaced by the text for that code and the passed message is
     * lost; details is shown separately in every case. With both error and message null, the title
     * becomes the unknown-error text. finishOnPositive set to true makes the positive button close
     * the screen.
     */
    private void showError(Folder.FolderError error,
                           String message, String details, boolean finishOnPositive) {
        if (error != null) {
            switch (error) {
                case EMPTY_NAME:
                    message = getContext().getString(R.string.edit_folder_error_empty_name);
                    break;
                case TOO_LONG_NAME:
                    message = getContext().getString(R.string.edit_folder_error_too_long_name);
                    break;
                case ILLEGAL_FOLDER_NAME:
                    message = getContext().getString(R.string.edit_folder_error_illegal_folder_name);
                    break;
                case FOLDER_ALREADY_EXIST:
                    message = getString(R.string.edit_folder_error_folder_exist);
                    break;
                case FOLDER_ALREADY_EXIST_OR_SYSTEM_FOLDER:
                    message = getString(R.string.edit_folder_error_folder_exist_or_system_folder);
                    break;
                case PARENT_NOT_EXIST:
                    message = getContext().getString(R.string.edit_folder_error_folder_not_exist);
                    break;
                case ILLEGAL_OPERATION:
                case REQUEST_ERROR:
                    message = getContext().getString(R.string.edit_folder_error_create_error);
                    break;
                case NETWORK_ERROR:
                    message = getContext().getString(R.string.available_network_not_found_message);
                    break;
                default:
                    message = getContext().getString(R.string.edit_folder_error_unknown_error);
            }
        } else if (message == null) {
            message = getContext().getString(R.string.edit_folder_error_unknown_error);
        }
        BaseDialog.DialogClickListener listener = finishOnPositive ? new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                activity.onBackPressed();
            }
        } : null;
        new InfoDialog()
            .setDetails(details, null)
            .setTitle(message)
            .setPositiveButton(R.string.dialog_positive_label, listener)
            .showInActivity(activity);
    }

    @Override
    public void setProgressVisible(boolean visible) {
         // The isShowingDialog check stops a second request, such as the move that follows a
         // rename, from showing the dialog twice.
         if(visible && !progressDialog.isShowingDialog()) {
             progressDialog.showInActivity(getActivity());
         }
        if (!visible) {
            // Hiding always calls dismiss, even when the dialog is not showing.
            progressDialog.dismiss();
        }
    }

    /**
     * Create subfolder is always offered. Rename and delete are added only when
     * item.getMailbox().isSystemFolder() returns false.
     */
    private void showFolderOptions(final MailboxListItem item) {

        final ListDialog listDialog = new ListDialog();

        listDialog.addAction(1, R.string.edit_folder_create_subfolder, new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                AnalyticsTracker.trackEvent(getContext(), "edit_folder", "create_sub_folder");
                showCreateDialog(item);
            }
        });

        if (!item.getMailbox().isSystemFolder()) {
            listDialog.addAction(2, R.string.edit_folder_rename_folder, new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    AnalyticsTracker.trackEvent(getContext(), "edit_folder", "rename_sub_folder");
                    showRenameDialog(item);
                }
            }).addAction(3, R.string.edit_folder_delete_folder, new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    AnalyticsTracker.trackEvent(getContext(), "edit_folder", "delete_sub_folder");
                    // hasNoSystemParent decides between moving the folder into the trash and
                    // deleting it outright.
                    showDeleteConfirm(item, hasNoSystemParent(item));
                }
            });
        }

        listDialog.setNegativeButton(R.string.dialog_negative_label, null).showInActivity(activity);
    }

    private void showCreateDialog(final MailboxListItem parent) {
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                // Only the positive button carries this listener, so the button is not checked
                // here.
                String newName = ((EditDialog) dialog).getText().toString();
                        presenter.createFolder(newName, parent);
            }
        };

        BaseDialog.ClickInterceptor interceptor = new BaseDialog.ClickInterceptor() {
            @Override
            public boolean canProceed(BaseDialog dialog) {
                // TextUtils.isEmpty rejects only zero-length text, so a name made of spaces gets
                // past this check and past the presenter's EMPTY_NAME test as well.
                boolean invalid = TextUtils.isEmpty(((EditDialog) dialog).getText().toString());
                if (invalid) {
                    ToastManager.show(R.string.edit_folder_error_empty_name);
                }
                return !invalid;
            }
        };

        new EditDialog().setInputType(InputType.TYPE_CLASS_TEXT)
            .setTitleRes(parent == null ? R.string.menu_create_folder : R.string.edit_folder_create_subfolder)
            .setPositiveButton(R.string.dialog_positive_label, listener)
            .setNegativeButton(R.string.dialog_negative_label, null)
            .setClickInterceptor(interceptor)
            .showInActivity(activity);
    }

    private void showRenameDialog(final MailboxListItem item) {
        BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                // The negative button also reaches this listener, so only the positive one leads
                // to a rename.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String newName = ((EditDialog) dialog).getText().toString();
                    // An unchanged name is dropped here, without a request or a message.
                    if (!item.getDisplayName().equals(newName)) {
                        presenter.renameFolder(item, newName);
                    }
                }
            }
        };

        BaseDialog.ClickInterceptor interceptor = new BaseDialog.ClickInterceptor() {
            @Override
            public boolean canProceed(BaseDialog dialog) {
                boolean invalid = TextUtils.isEmpty(((EditDialog) dialog).getText().toString());
                if (invalid) {
                    ToastManager.show(R.string.edit_folder_error_empty_name);
                }
                return !invalid;
            }
        };

        new EditDialog().setInputType(InputType.TYPE_CLASS_TEXT)
            .setText(item.getDisplayName())
            .setTitleRes(R.string.edit_folder_rename_folder)
            .setPositiveButton(R.string.dialog_positive_label, listener)
            .setNegativeButton(R.string.dialog_negative_label, null)
            .setClickInterceptor(interceptor)
            .showInActivity(activity);
    }

    // A folder under a system folder (the trash among them) is deleted for good instead of being moved to the trash.
    private boolean hasNoSystemParent(MailboxListItem item) {
        // Every ancestor is checked, not only the direct parent, so a folder two levels below a
        // system folder also gets false and is deleted outright.
        MailboxListItem parent = (MailboxListItem) item.getParent();
        while (parent != null) {
            if (parent.getMailbox().isSystemFolder()) {
                return false;
            }
            parent = (MailboxListItem) parent.getParent();
        }

        // A top-level item, whose parent is null, reaches here at once and is therefore moved to
        // the trash.
        return true;
    }

    private void showDeleteConfirm(final MailboxListItem item, final boolean moveToTrash) {
        // The warning text matches the action that showConfirmDialog will run on confirmation.
        showConfirmDialog(item, moveToTrash  ?
            getString(R.string.edit_folder_warning_move_to_trash) :
            getString(R.string.edit_folder_warning_delete), moveToTrash);
    }

    private void showTryDeleteWarning(MailboxListItem item) {
        // Reached after a refused move; confirming deletes the folder outright instead.
        showConfirmDialog(item, getString(R.string.edit_folder_warning_try_delete), false);
    }

    private void showConfirmDialog(final MailboxListItem item, String message, final boolean moveToTrash) {
        new InfoDialog()
            .setTitle(message)
            .setPositiveButton(R.string.dialog_positive_label, new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    // The move goes through createSubFolder, which first renames the folder if its
                    // name is taken in the trash; the other branch deletes the folder.
                    if (moveToTrash) {
                        presenter.createSubFolder(item);
                    } else {
                        presenter.deleteFolder(item);
                    }
                }
            })
            .setNegativeButton(R.string.dialog_negative_label, null)
            .showInActivity(activity);

    }
}
