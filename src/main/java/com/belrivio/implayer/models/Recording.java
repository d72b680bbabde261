/*
 * Holds one scheduled recording. The constructor fixes channel, program, action id and time span,
 * and the setters fill in the stop and cancel flags, output file, numeric id, logo and description
 * afterwards. setNasInfo switches the record to NAS storage and stores the share details together
 * with the file name; until it is called, isNas() is false and every nas field and fileName stay
 * empty.
 */
package com.belrivio.implayer.models;

import java.util.Calendar;

/**
 * A scheduled recording read from the recordings file. NAS recordings keep their own server
 * details, set together through setNasInfo.
 */
public class Recording {
    private String channelName = "";
    private String programName = "";
    private String actionId = "";
    private Calendar startDate;
    private Calendar endDate;
    private boolean stopped;
    private boolean canceled;
    private String file = "";
    private int id;
    private String logo = "";
    private String desc = "";
    private boolean nas;
    private String nasDomain = "";
    private String nasHostname = "";
    private String nasShareName = "";
    private String nasUsername = "";
    private String nasPassword = "";
    private String nasFolder = "";
    private String fileName = "";

    /**
     * The two Calendar objects are stored as passed, not copied, so changing them later, through
     * the caller or through getStartDate and getEndDate, changes this recording's times.
     */
    public Recording(String channelName, String programName, String actionId, Calendar startDate, Calendar endDate) {
        this.channelName = channelName;
        this.programName = programName;
        this.actionId = actionId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Marks the recording as stored on an SMB share and keeps that share's details.
     */
    public void setNasInfo(String nasDomain, String nasHostname, String nasShareName, String nasUsername, String nasPassword, String nasFolder, String fileName) {
        // Nothing here sets nas back to false; once marked, the recording stays a NAS recording.
        this.nas = true;
        this.nasDomain = nasDomain;
        this.nasHostname = nasHostname;
        this.nasShareName = nasShareName;
        this.nasUsername = nasUsername;
        this.nasPassword = nasPassword;
        this.nasFolder = nasFolder;
        this.fileName = fileName;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getProgramName() {
        return programName;
    }

    public String getActionId() {
        return actionId;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    /**
     * stopped and canceled are independent flags; both start false and either can be set without
     * the other.
     */
    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * file and fileName are separate fields: file is set only by setFile, fileName only by
     * setNasInfo.
     */
    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    /**
     * id stays 0 until setId is called.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isNas() {
        return nas;
    }

    public String getNasDomain() {
        return nasDomain;
    }

    public String getNasHostname() {
        return nasHostname;
    }

    public String getNasShareName() {
        return nasShareName;
    }

    public String getNasUsername() {
        return nasUsername;
    }

    public String getNasPassword() {
        return nasPassword;
    }

    public String getNasFolder() {
        return nasFolder;
    }

    /**
     * The file name on the share; empty for local recordings.
     */
    public String getFileName() {
        return fileName;
    }
}
