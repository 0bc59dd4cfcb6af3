package com.eldaren.email.eas.sync;

/**
 * Base of the item sync results: the parsed items live in the subclass, the response frame
 * (sync key, MoreAvailable) here. Without a response there is no new key and no more data.
 */
public class EasResult {
    private EasResponse response;

    public EasResponse getResponse() {
        return response;
    }

    public void setResponse(EasResponse response) {
        this.response = response;
    }

    public String getSyncKey() {
        return response != null ? response.getSyncKey() : null;
    }

    public boolean isMoreAvailable() {
        return response != null && response.isMoreAvailable();
    }

    public boolean hasMore() {
        return isMoreAvailable();
    }

    public boolean hasMoreData() {
        return isMoreAvailable();
    }
}
