package com.eldaren.email.model.contact;

public class GoogleContactsEntry$When{

    /**
     * Start and end times stay unparsed strings. Nothing here checks their format or that the end
     * follows the start.
     */
    @SerializedAttribute
    private String endTime;
    @SerializedAttribute
    private String label;
    @SerializedAttribute
    private String startTime;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
