/*
 * Holds one program reminder. Channel, program, start time and action id are fixed by the
 * constructor, while the cancel flag, logo and numeric id are set afterwards and start as false,
 * empty and 0.
 */
package com.belrivio.implayer.models;

/**
 * A program reminder read from the reminders file; the start date is in milliseconds.
 */
public class Reminder {
    private String channelName = "";
    private String programName = "";
    private long startDate;
    private String actionId = "";
    private boolean canceled;
    private String logo = "";
    private int id;

    public Reminder(String channelName, String programName, long startDate, String actionId) {
        this.channelName = channelName;
        this.programName = programName;
        this.startDate = startDate;
        this.actionId = actionId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getProgramName() {
        return programName;
    }

    public long getStartDate() {
        return startDate;
    }

    public String getActionId() {
        return actionId;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Setting canceled only flips this flag; nothing here removes the reminder or clears its
     * action id.
     */
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
