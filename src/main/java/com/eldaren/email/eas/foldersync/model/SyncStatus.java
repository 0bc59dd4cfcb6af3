/*
 * Status codes of a folder sync reply. fromCode returns the matching constant, or INVALID_STATUS
 * for any code not listed (such as 2), so a lookup never yields null.
 */
package com.eldaren.email.eas.foldersync.model;

public enum SyncStatus {
    INVALID_STATUS(-1), // invalid status
    SUCCESS(1),
    SERVER_ERROR(6), // 服务器错误
    BAD_SYNC_KEY(9), // 同步字段不对
    SYNTACTIC_ERROR(10), // 语法错误
    RETRY(11),
    UNKNOWN(12),;

    private int code;

    private SyncStatus(int code) {
        this.code = code;
    }

    public static SyncStatus fromCode(int code) {
        for (SyncStatus status : values()) {
            if (code == status.code)
                return status;
        }
        return INVALID_STATUS;
    }
}
