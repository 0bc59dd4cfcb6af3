/*
 * Pairs each download size limit with a numeric code and a byte size. HEAD_ONLY has size 0, while
 * ALL and NOT_SET carry the negative sizes -1 and -2 rather than byte counts.
 */
package com.eldaren.email.sync.model;

public enum DownloadSizeLimit {
    NOT_SET(10, -2),
    ALL(9, -1),
    HEAD_ONLY(0, 0),
    SIZE_512B(1, 512),
    SIZE_1K(2, 1024),
    SIZE_2K(3, 2048),
    SIZE_5K(4, 5120),
    SIZE_10K(5, 10240),
    SIZE_20K(6, 20480),
    SIZE_50K(7, 51200),
    SIZE_100K(8, 102400);

    private int code;
    private int size;

    DownloadSizeLimit(int code, int size) {
        this.code = code;
        this.size = size;
    }

    public int getCode() {
        return code;
    }

    public int getSize() {
        return size;
    }

    /**
     * Searches the constants in order and returns the one whose code matches. A null code, or a
     * code no constant has, yields null: fromCode(4) gives SIZE_5K (5120 bytes), and fromCode(11)
     * gives null.
     */
    public static DownloadSizeLimit fromCode(Integer code) {
        DownloadSizeLimit option = null;
        if (code != null) {
            DownloadSizeLimit[] options = DownloadSizeLimit.values();
            for (DownloadSizeLimit limit : options) {
                if (limit.getCode() == code) {
                    option = limit;
                    break;
                }
            }
        }
        return option;
    }
}
