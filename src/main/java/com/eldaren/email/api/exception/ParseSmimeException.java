/*
 * Checked S/MIME parse failure that carries a ResolveSmimeResult for the caller to inspect, with
 * or without an underlying cause.
 */
package com.eldaren.email.api.exception;

import com.eldaren.email.api.model.ISmime.ResolveSmimeResult;

public class ParseSmimeException extends Exception {

    private ResolveSmimeResult result;

    public ParseSmimeException(ResolveSmimeResult result, Throwable e){
        super(e);
        this.result = result;
    }

    /**
     * Leaves message and cause null, whereas super(e) takes its message from the cause.
     */
    public ParseSmimeException(ResolveSmimeResult result){
        this.result = result;
    }

    public ResolveSmimeResult getResult(){
        return result;
    }
}
