/*
 * Folder operation failure holding a FolderError kind and an integer status; the status is read
 * only by toString, which prints it before the message.
 */
package com.eldaren.email.exception;

public class FolderException extends BaseMailException {
    public enum FolderError {
        FOLDER_ALREADY_EXIST_OR_SYSTEM_FOLDER,
        FOLDER_ALREADY_EXIST,
        FOLDER_NOT_EXIST,
        SYSTEM_FOLDER,
        PARENT_NOT_EXIST,
        INVALID_FOLDER_NAME,
        SUBFOLDER_DISABLE
    }

    private FolderError error;
    private int status;

    public FolderException(String errorMsg, FolderError error, int status) {
        super(errorMsg);
        this.error = error;
        this.status = status;
    }

    /**
     * FolderTaskListener switches on this value to choose the error it sends to its callback.
     */
    public FolderError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "status:" + status + " message:" + getMessage();
    }
}
