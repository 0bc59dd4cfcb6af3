/*
 * Carries the error id and integer exception type that FailResponseParser returns when a failure
 * response matches a rule.
 */
package com.eldaren.email.common;

public class FailInfo {
    private String errorId;
    private int exceptionType;
    public FailInfo(String errorId, int type){
        this.errorId = errorId;
        exceptionType = type;
    }
    public String getErrorId(){
        return errorId;
    }
    public int getExceptionType(){
        return exceptionType;
    }
}
