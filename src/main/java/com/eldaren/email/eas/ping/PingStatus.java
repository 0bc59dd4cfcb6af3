/*
 * Ping status codes with the numeric values read from the response.
 */
package com.eldaren.email.eas.ping;

public enum PingStatus {
    INVALID_STATUS(-1),
    EXPIRED(1),
    CHANGED(2),
    LOSS_PARAMETER(3),
    SYNTAX_ERROR(4),
    INVALID_HEARTBEAT(5),
    TOO_MANY_FOLDER(6),
    STALE_FOLDER_HIERARCHY(7),
    SERVER_ERROR(8),
    ;
    
    private int code;
    private PingStatus(int code) {
        this.code = code;
    }
    
    /**
     * Uses a linear scan, and any code not listed, including -1, yields INVALID_STATUS.
     */
    public static PingStatus fromCode(int code) {
        for(PingStatus status : values()) {
            if(code == status.code) {
                return status;
            }
        }
        
        return INVALID_STATUS;
    }
    
    public int getCode() {
        return code;
    }
}
