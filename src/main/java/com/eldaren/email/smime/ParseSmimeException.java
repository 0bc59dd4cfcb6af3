package com.eldaren.email.smime;

public class ParseSmimeException extends Exception {
    private ParseSmimeException$ResolveSmimeResult result;

    public ParseSmimeException(ParseSmimeException$ResolveSmimeResult result, Throwable cause) {
        super(cause);
        this.result = result;
    }

    public ParseSmimeException(ParseSmimeException$ResolveSmimeResult result) {
        this.result = result;
    }

    public ParseSmimeException$ResolveSmimeResult getResult() {
        return this.result;
    }
}
