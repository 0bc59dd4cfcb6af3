/*
 * Turns a finished folder task into a single Result for a Loadable callback. CANCEL and SUCCESS
 * pass through with no error, while a FAIL is mapped from its exception: FolderException kinds map
 * onto Folder.FolderError values, bad or no responses become REFUSED_BY_SERVER with the exception
 * message, and anything else, including a missing exception, becomes REQUEST_ERROR. For a missing
 * folder or parent the held Account2 is also asked to resync its folder list. Only onFinished is
 * handled; every other event keeps EmptyTaskListener's empty body.
 */
package com.eldaren.email.task;

import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Account2;
import com.eldaren.email.exception.FolderException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Loadable;
import com.eldaren.email.sync.model.Result;

public class FolderTaskListener extends TaskListener.EmptyTaskListener {
    /**
     * Used without a null check, so it must be set whenever a task can fail with FOLDER_NOT_EXIST
     * or PARENT_NOT_EXIST.
     */
    private Account2 folder;
    /**
     * May be null; every branch checks it before calling, and then the outcome is simply dropped.
     */
    private Loadable<Folder.FolderError> callback;

    public FolderTaskListener(Account2 folder, Loadable<Folder.FolderError> callback) {
        super();
        this.callback = callback;
        this.folder = folder;
    }

    @Override
    public void onFinished(Task task, Task.TaskResult result) {
        // A null result would throw NullPointerException here.
        Task.TaskResult.JobResultCode code = result.getType();
        switch (code) {
            case CANCEL:
                if (callback != null) {
                    callback.onResult(new Result<>(
                            Result.Status.CANCEL, null));
                }
                break;
            case SUCCESS:
                if (callback != null) {
                    callback.onResult(new Result<>(
                            Result.Status.SUCCESS, null));
                }
                break;
            case FAIL:
                // The error is optional: TaskResult.failure() starts with none, and setError may
                // never be called.
                Throwable exception = result.getError();
                if (exception != null) {
                    // Only the message is logged, not the stack trace.
                    Logger2.d("FolderOperator", exception.getMessage());
                    if (exception instanceof FolderException) {
                        // A null error kind would throw NullPointerException in the switch below.
                        FolderException.FolderError error = ((FolderException) exception).getError();
                        switch (error) {
                            case FOLDER_NOT_EXIST:
                                if (callback != null) {
                                    callback.onResult(new Result<>(Result.Status.FAIL, Folder.FolderError.FOLDER_NOT_EXIST));
                                }
                                // The folder list is synced again after the callback is notified,
                                // even when there is no callback, and no listener is passed.
                                folder.syncFolders((TaskListener) null);
                                break;
                            case PARENT_NOT_EXIST:
                                if (callback != null) {
                                    callback.onResult(new Result<>(Result.Status.FAIL, Folder.FolderError.PARENT_NOT_EXIST));
                                }
                                // A missing parent gets the same folder sync as a missing folder.
                                folder.syncFolders((TaskListener) null);
                                break;
                            case SUBFOLDER_DISABLE:
                                if (callback != null) {
                                    callback.onResult(new Result<>(Result.Status.FAIL, Folder.FolderError.SUBFOLDER_DISABLE));
                                }
                                break;
                            case FOLDER_ALREADY_EXIST:
                                if (callback != null) {
                                    callback.onResult(new Result<>(Result.Status.FAIL, Folder.FolderError.FOLDER_ALREADY_EXIST));
                                }
                                break;
                            // A system folder is reported as ILLEGAL_OPERATION, and an invalid
                            // name in the next case as ILLEGAL_FOLDER_NAME, so these two kinds
                            // change names on the way to the callback.
                            case SYSTEM_FOLDER:
                                if (callback != null) {
                                    callback.onResult(new Result<>(Result.Status.FAIL, Folder.FolderError.ILLEGAL_OPERATION));
                                }
                                break;
                            case INVALID_FOLDER_NAME:
                                if (callback != null) {
                                    callback.onResult(new Result<>(Result.Status.FAIL, Folder.FolderError.ILLEGAL_FOLDER_NAME));
                                }
                                break;
                            case FOLDER_ALREADY_EXIST_OR_SYSTEM_FOLDER:
                                if (callback != null) {
                                    callback.onResult(new Result<>(Result.Status.FAIL, Folder.FolderError.FOLDER_ALREADY_EXIST_OR_SYSTEM_FOLDER));
                                }
                                break;
                            // Every FolderError value has its own case above, so this runs only
                            // for a value without one.
                            default:
                                if (callback != null) {
                                    callback.onResult(new Result<>(Result.Status.FAIL, Folder.FolderError.REQUEST_ERROR));
                                }
                                break;
                        }
                    } else if (exception instanceof BadResponseException
                            || exception instanceof NoResponseException) {
                        if (callback != null) {
                            callback.onResult(new Result<>(Result.Status.FAIL, Folder.FolderError.REFUSED_BY_SERVER, exception.getMessage()));
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(new Result<>(Result.Status.FAIL, Folder.FolderError.REQUEST_ERROR));
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(new Result<>(Result.Status.FAIL, Folder.FolderError.REQUEST_ERROR));
                    }
                }
                break;
            // JobResultCode's three values all have cases above, so this covers only a value
            // without one.
            default:
                if (callback != null) {
                    callback.onResult(new Result<>(Result.Status.FAIL, Folder.FolderError.REQUEST_ERROR));
                }
                break;
        }
    }
}
