/*
 * Holds the mutable outcome of one Ping: changed folder ids in arrival order, a heartbeat hint
 * that starts at KEEP, and an interval that stays -1 until the server supplies one. Setting the
 * interval also forces the hint to UPDATE, and a later setHeartBeatStatus call replaces that hint.
 */
package com.eldaren.email.exchange.eas.ping;

import java.util.ArrayList;

public class PingResult {
    private ArrayList<String> changedFolders = new ArrayList<String>();
    private HeartBeatStatus heartBeatStatus = HeartBeatStatus.KEEP;

    public ArrayList<String> getChangedFolders() {
        // Returns the live list, so callers that change it change this result.
        return changedFolders;
    }

    /**
     * Package-private, so folders can be added only from code in this package, such as PingParser.
     */
    void addChangedFolder(String changedFolder) {
        changedFolders.add(changedFolder);
    }

    private int heartBeatInterval = -1;

    public int getHeartBeatInterval() {
        return heartBeatInterval;
    }

    public void setHeartBeatInterval(int heartBeatInterval) {
        this.heartBeatStatus = HeartBeatStatus.UPDATE;
        this.heartBeatInterval = heartBeatInterval;
    }

    public HeartBeatStatus getHeartBeatStatus() {
        return heartBeatStatus;
    }

    public void setHeartBeatStatus(HeartBeatStatus heartBeatStatus) {
        this.heartBeatStatus = heartBeatStatus;
    }

    public static enum HeartBeatStatus {
        KEEP, INCREASE, DECREASE, UPDATE
    }
}
