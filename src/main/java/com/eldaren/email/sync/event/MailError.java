/*
 * Builds MailError values, each holding a cause, a numeric code and a name, for the sync and login
 * flows. fromResult maps a ProtocolState status, fromFolderSyncException classifies a task failure
 * by its exception type, and the no-argument factories give fixed codes. The constructor is
 * private, so these static methods are the only way to get an instance, and nothing alters one
 * afterwards. isError treats only positive codes as errors.
 */
package com.eldaren.email.sync.event;

import com.eldaren.email.eas.status.PictureStatus;
import com.eldaren.email.eas.status.ServerStatus;
import com.eldaren.email.exception.AccountException;
import com.eldaren.email.sync.model.ProtocolState;
import com.eldaren.email.task.Task;

import java.io.Serializable;

public class MailError implements Serializable{
    private Throwable cause;
    private int errorCode;
    private String errorMessage;

    /**
     * A null status makes the enum switch throw NullPointerException. Any status not listed falls
     * to the default, code 100 AUTHENTICATION_FAIL.
     */
    public static MailError fromResult(ProtocolState result){
        MailError error = new MailError();
        error.cause = result.getException();

        switch (result.getStatus()){
            case SERVER_DISABLED:
                error.errorCode = 12;
                error.errorMessage = "SERVER_DISABLED";
                break;
            case WRONG_PASSWORD:
                error.errorCode = 104;
                error.errorMessage = "WRONG_PASSWORD";
                break;
            case RECV_ADDRESS_ERROR:
                error.errorCode = 102;
                error.errorMessage = "RECV_ADDRESS_ERROR";
                break;
            case SEND_ADDRESS_ERROR:
                error.errorCode = 103;
                error.errorMessage = "SEND_ADDRESS_ERROR";
                break;
            case CERTIFICATION_NOT_TRUSTED:
                error.errorCode = -1;
                error.errorMessage = "CERTIFICATION_NOT_TRUSTED";
                break;
            case WRONG_CERTIFICATION:
                error.errorCode = 101;
                error.errorMessage = "WRONG_CERTIFICATION";
                break;
            case AUTH_FAIL:
                error.errorCode = 105;
                error.errorMessage = "AUTH_FAIL";
                break;
            case OAUTH_FAIL:
                error.errorCode = 106;
                error.errorMessage = "OAUTH_FAIL";
                break;
            case REFRESH_TOKEN_FAIL:
                error.errorCode = 11;
                error.errorMessage = "REFRESH_TOKEN_FAIL";
                break;
            case OAUTH_NEEDED:
                error.errorCode = -2;
                error.errorMessage = "OAUTH_NEEDED";
                break;
            case IMAP_POP_DISABLED:
                error.errorCode = 13;
                error.errorMessage = "IMAP_POP_DISABLED";
                break;
            case UNKNOWN:
                error.errorCode = 1;
                error.errorMessage = "UNKNOWN";
                break;
            default:
                error.errorCode = 100;
                error.errorMessage = "AUTHENTICATION_FAIL";
                break;
        }

        return error;
    }

    /**
     * Starts at 200 FOLDER_SYNC_FAIL and only narrows it. An AccountException without an invalid
     * password, an unlisted exception type, or a null cause (instanceof is false for null) all
     * keep 200.
     */
    public static MailError fromFolderSyncException(Task.TaskResult result){
        MailError error = new MailError();
        error.cause = result.getError();
        error.errorCode = 200;
        error.errorMessage = "FOLDER_SYNC_FAIL";

        // The checks are exclusive: a cause that matches AccountException is never tested against
        // PictureStatus or ServerStatus.
        if(error.cause instanceof AccountException){
            if(((AccountException)error.cause).isInvalidUserPassword()){
                error.errorCode = 104;
                error.errorMessage = "WRONG_PASSWORD";
            }
        }else if(error.cause instanceof PictureStatus){
            error.errorCode = 201;
            error.errorMessage = "TOO_MANY_PARTNERSHIPS";
        }else if(error.cause instanceof ServerStatus){
            error.errorCode = 203;
            error.errorMessage = "QUOTA_EXCEEDED";
        }

        return error;
    }

    /**
     * The fixed-code factories leave cause null, so getCause returns null for them.
     */
    public static MailError wrongPassword() {
        MailError error = new MailError();
        error.errorCode = 104;
        error.errorMessage = "WRONG_PASSWORD";
        return error;
    }

    public static MailError inboxNotExist(){
        MailError error = new MailError();
        error.errorCode = 202;
        error.errorMessage = "INBOX_NOT_EXIST";
        return error;
    }

    public static MailError authFail(){
        MailError error = new MailError();
        error.errorCode = 105;
        error.errorMessage = "AUTH_FAIL";
        return error;
    }

    public static MailError noConfig(){
        MailError error = new MailError();
        error.errorCode = -3;
        error.errorMessage = "NO_CONFIG";
        return error;
    }

    private MailError(){

    }

    public Throwable getCause() {
        return cause;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Example: WRONG_PASSWORD gives 104 and true. CERTIFICATION_NOT_TRUSTED gives -1 and false, as
     * do OAUTH_NEEDED at -2 and noConfig at -3. No factory here yields 0.
     */
    public boolean isError(){
        return errorCode > 0;
    }
}
