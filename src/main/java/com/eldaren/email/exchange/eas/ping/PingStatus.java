/*
 * Maps the Ping status codes 1 to 8 to constants; fromCode searches them in order and returns
 * SERVER_ERROR for any other code, such as 0 or 9.
 */
package com.eldaren.email.exchange.eas.ping;

public enum PingStatus {
    EXPIRED(1),
    CHANGED(2),
    LOSS_PARAMETER(3),
    SYNTAX_ERROR(4),
    INVALID_HERTBEAT(5),
    TOO_MANY_FOLDER(6),
    STALE_FOLDER_HIERARCHY(7),
    SERVER_ERROR(8);

    private int code;

    PingStatus(int code){
        this.code = code;
    }

    public static PingStatus fromCode(int code){
        PingStatus[] statuses = values();
        for (PingStatus status : statuses){
            if (code == status.code){
                return status;
            }
        }
        return SERVER_ERROR;
    }

    public int getCode(){
        return code;
    }
}
