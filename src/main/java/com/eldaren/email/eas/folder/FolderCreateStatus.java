/*
 * Maps FolderCreate status numbers to constants. fromCode scans values() linearly and returns the
 * match, so 2 gives ALREADY_EXISTS, while an unlisted number such as 4 or 101 falls back to
 * COMMON_ERROR.
 */
package com.eldaren.email.eas.folder;

enum FolderCreateStatus {
    COMMON_ERROR(-1),
    SUCCESS(1),
    ALREADY_EXISTS(2),
    RECIPIENT_INFORMATION(3),
    PARENT_NOT_FOUND(5),
    SERVER_ERROR(6),
    BAD_SYNC_KEY(9),
    SYNTACTIC_ERROR(10),
    UNKNOWN(11),
    CODE_UN_KNOW(12),
    ;

    private int code;

    FolderCreateStatus(int code){
        this.code = code;
    }

    public static FolderCreateStatus fromCode(int code){
        FolderCreateStatus[] values = FolderCreateStatus.values();
        for(FolderCreateStatus status : values){
            if(code == status.code){
                return status;
            }
        }
        return COMMON_ERROR;
    }
}
