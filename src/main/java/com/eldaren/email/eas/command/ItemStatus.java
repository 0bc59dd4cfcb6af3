package com.eldaren.email.eas.command;

/**
 * The Status of a Sync collection or of one item in its Responses (MS-ASCMD Sync status codes).
 * A code the table does not list is INVALID_STATUS.
 */
public enum ItemStatus {
    SUCCESS(1),
    INVALID_SYNC_KEY(3),
    PROTOCOL_ERROR(4),
    SERVER_ERROR(5),
    CONVERSION_ERROR(6),
    CONFLICT(7),
    OBJECT_NOT_FOUND(8),
    OUT_OF_SPACE(9),
    STALE_FOLDER_HIERARCHY(12),
    PARTIAL_REQUEST(13),
    INVALID_WAIT(14),
    TOO_MANY_COLLECTIONS(15),
    RETRY(16),
    INVALID_STATUS(-1);

    private final int code;

    ItemStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ItemStatus fromCode(int code) {
        for (ItemStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return INVALID_STATUS;
    }
}
