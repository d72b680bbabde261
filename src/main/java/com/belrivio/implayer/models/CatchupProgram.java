package com.belrivio.implayer.models;

import java.util.Calendar;

/**
 * One archived program of a channel. Xtream programs carry a ready playable link; Stalker
 * programs carry the portal's archive id instead and have an empty link.
 */
public class CatchupProgram {
    private String link = "";
    private String title = "";
    private String description = "";
    private Calendar startTime;
    private Calendar stopTime;
    private String streamId = "";
    private String archiveId = "";
    private boolean stalker;
    private String channelName = "";
    private String channelLogo = "";
    private boolean downloaded;

    /**
     * Xtream program with its playable link.
     */
    public CatchupProgram(String link, String title, String description, Calendar start, Calendar stop) {
        this.link = link;
        this.title = title;
        this.description = description;
        this.startTime = start;
        this.stopTime = stop;
        this.stalker = false;
    }

    /**
     * Stalker program: streamId is the EPG real_id and archiveId the EPG entry id.
     */
    public CatchupProgram(String title, String description, Calendar start, Calendar stop, String streamId, String archiveId) {
        this.title = title;
        this.description = description;
        this.startTime = start;
        this.stopTime = stop;
        this.streamId = streamId;
        this.archiveId = archiveId;
        this.stalker = true;
    }

    /**
     * The playable link; empty for Stalker programs, which play through the archive id.
     */
    public String getLink() {
        return link;
    }

    public boolean isStalker() {
        return stalker;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public Calendar getStopTime() {
        return stopTime;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelLogo() {
        return channelLogo;
    }

    public void setChannelLogo(String channelLogo) {
        this.channelLogo = channelLogo;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
