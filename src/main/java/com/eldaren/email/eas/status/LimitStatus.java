/*
 * Type for fromCode's largest code group; extends EasStatusException via NonRetryableException.
 */
package com.eldaren.email.eas.status;

public class LimitStatus extends NonRetryableException {
    public LimitStatus(int code, String message){
        super(code, message);
    }
}
