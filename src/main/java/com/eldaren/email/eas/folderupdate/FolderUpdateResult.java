/*
 * Maps FolderUpdate status numbers to named results; fromCode() scans values() in declaration
 * order and falls back to COMMON_ERROR.
 */
package com.eldaren.email.eas.folderupdate;

enum FolderUpdateResult {
    COMMON_ERROR(-1),
    SUCCESS(1),
    ALREADY_EXISTS_OR_SPECIAL_FOLDER(2),
    SYSTEM_PARENT(3),
    NOT_EXIST(4),
    PARENT_NOT_FOUND(5),
    SERVER_ERROR(6),
    BAD_SYNC_KEY(9),
    SYNTACTIC_ERROR(10),
    UNKNOWN(11);

    private int code;
    FolderUpdateResult(int code) {
        this.code = code;
    }

    public static FolderUpdateResult fromCode(int statusCode) {
        for(FolderUpdateResult result : values()) {
           if(statusCode == result.code) {
               return result;
           }
        }
        // Any unlisted code, such as 7 or 0, ends here, so callers never get null.
        return COMMON_ERROR;
    }
}
