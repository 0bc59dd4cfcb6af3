/*
 * Records one operation's name, target, status, cancel flag, error text and timestamp in a mutable
 * holder with no validation. operationId and timestamp have setters only, so they cannot be read
 * back through this class.
 */
package com.eldaren.email.protocol.data;

public class OperationData{

    private Long operationId;
    private String name;
    private String target;
    private Integer status;
    /**
     * cancelable and status are wrappers, so getCancelable and getStatus may return null, and
     * unboxing either one when it is unset throws NullPointerException.
     */
    private Boolean cancelable;
    private String error;
    private Long timestamp;

    public void setOperationId(Long operationId) {
        this.operationId = operationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Boolean getCancelable() {
        return cancelable;
    }

    public void setCancelable(Boolean cancelable) {
        this.cancelable = cancelable;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
