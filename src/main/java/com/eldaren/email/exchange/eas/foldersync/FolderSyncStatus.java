/*
 * Maps FolderSync status codes to names. fromCode scans values in order and returns COMMON_STATUS
 * for any code without its own entry, for example 2 or 108. Passing -1 also yields COMMON_STATUS.
 */
package com.eldaren.email.exchange.eas.foldersync;

public enum FolderSyncStatus {
    COMMON_STATUS(-1),
    SUCCESS(1), SERVER_ERROR(6), BAD_SYNC_KEY(9), SYNTACTIC_ERROR(10), RETRY(11), UNKNOWN(12);
    private int code;

    FolderSyncStatus(final int code){
        this.code = code;
    }

    public static FolderSyncStatus fromCode(final int code){
        FolderSyncStatus[] values = FolderSyncStatus.values();
        for(FolderSyncStatus status : values){
            if(code == status.code){
                return status;
            }
        }
        return COMMON_STATUS;
    }
}
