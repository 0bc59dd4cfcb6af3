/*
 * Status codes a folder-delete reply can carry, and fromCode to map an int to its constant.
 */
package com.eldaren.email.eas.foldersync.command;

enum FolderDeleteStatus {
    COMMON_ERROR(-1), // Common error.
    SUCCESS(1), // Success.
    SYSTEM_FOLDER(3), // 系统文件夹
    NOT_EXIST(4), // 文件夹不存在
    SERVER_ERROR(6), // 服务器错误
    BAD_SYNC_KEY(9), // 同步字段错误
    SYNTACTIC_ERROR(10), // 语法错误
    UNKNOWN(11); // 未知错误

    private int code;

    private FolderDeleteStatus(int code) {
        this.code = code;
    }

    /**
     * Searches the constants in order. A code with no match, such as 2 or 5, returns COMMON_ERROR
     * rather than null, so callers can switch on the result directly.
     */
    public static FolderDeleteStatus fromCode(int code) {
        for (FolderDeleteStatus status : FolderDeleteStatus.values()) {
            if (status.code == code)
                return status;
        }
        return COMMON_ERROR;
    }
}
