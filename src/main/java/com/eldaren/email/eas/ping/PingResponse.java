/*
 * Carries what PingParser read from a Ping reply: the folder ids returned, a heartbeat action that
 * defaults to KEEP, and an optional new interval.
 */
package com.eldaren.email.eas.ping;

import java.util.ArrayList;

public class PingResponse {
    public enum HeartbeatAction {KEEP, INCREASE, DECREASE, UPDATE};
    private ArrayList<String> folderIds;
    private HeartbeatAction heartbeatAction;
    private int heartbeatInterval;
    
    public PingResponse() {
        folderIds = new ArrayList<String>();
        heartbeatAction = HeartbeatAction.KEEP;
        // -1 means no interval was received. setHeartbeatInterval is the only method that changes
        // it, and it also sets the action to UPDATE.
        heartbeatInterval = -1;
    }
    
    /**
     * Returns the list itself, not a copy.
     */
    public ArrayList<String> getFolderIds() {
        return folderIds;
    }
    
    void addFolderId(String folderId) {
        folderIds.add(folderId);
    }
    
    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }
    
    public void setHeartbeatInterval(int legalHeartbeat) {
        this.heartbeatAction = HeartbeatAction.UPDATE;
        this.heartbeatInterval = legalHeartbeat;
    }
    
    public HeartbeatAction getHeartbeatAction() {
        return heartbeatAction;
    }
    
    public void setHeartbeatAction(HeartbeatAction action) {
        this.heartbeatAction = action;
    }
}
