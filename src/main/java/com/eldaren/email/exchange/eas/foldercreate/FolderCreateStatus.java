/*
 * Maps FolderCreate status names to codes 1 through 12, with 4, 7 and 8 absent.
 */
package com.eldaren.email.exchange.eas.foldercreate;

public enum FolderCreateStatus {
    SUCCESS(1),
    ALREADY_EXISTS(2),
    SYSTEM_PARENT(3),
    PARENT_NOT_FOUND(5),
    SERVER_ERROR(6),
    BAD_SYNCKEY(9),
    SYNTACTIC_ERROR(10),
    RETRY(11),
    UN_KNOW(12);

    private int code;
    FolderCreateStatus(int i) {
        code = i;
    }

}
