/*
 * Pairs the untagged responses a command produced with its final tagged completion response; isOk
 * reports whether that completion said OK.
 */
package com.eldaren.email.imap.elements;

import java.util.List;

public class CmdResponses {
    private List<Response> completion;
    private Response responses;

    public CmdResponses(List<Response> r, Response c) {
        completion = r;
        responses = c;
    }

    public Response getCompletion() {
        return responses;
    }

    public List<Response> getResponses() {
        return completion;
    }

    public boolean isOk() {
        return responses.isOk();
    }
}
