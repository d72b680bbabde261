package com.belrivio.implayer.models;

/**
 * A catch-up program downloaded to a local folder or to an SMB share (NAS). NAS entries keep
 * their own server details, so they can still be played or deleted after the settings change.
 */
public class DownloadedProgram {
    private String fileName = "";
    private long startInMillis;
    private String title = "";
    private String description = "";
    private int downloadId;
    private String path = "";
    private String channelName = "";
    private String channelLogo = "";
    private String background = "";
    private boolean nas;
    private String nasHostname = "";
    private String nasDomain = "";
    private String nasFolder = "";
    private String nasUsername = "";
    private String nasPassword = "";
    private String nasShareName = "";

    public DownloadedProgram(String fileName, long startInMillis, String title, String description, int downloadId, String path) {
        this.fileName = fileName;
        this.startInMillis = startInMillis;
        this.title = title;
        this.description = description;
        this.downloadId = downloadId;
        this.path = path;
    }

    /**
     * Marks the download as stored on an SMB share and keeps that share's details.
     */
    public void setNas(String hostname, String domain, String folder, String username, String password, String shareName) {
        this.nas = true;
        this.nasHostname = hostname;
        this.nasDomain = domain;
        this.nasFolder = folder;
        this.nasUsername = username;
        this.nasPassword = password;
        this.nasShareName = shareName;
    }

    public String getFileName() {
        return fileName;
    }

    public long getStartInMillis() {
        return startInMillis;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public String getPath() {
        return path;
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

    /**
     * Never set by the app; stays empty.
     */
    public String getBackground() {
        return background;
    }

    public boolean isNas() {
        return nas;
    }

    public String getNasHostname() {
        return nasHostname;
    }

    public String getNasDomain() {
        return nasDomain;
    }

    public String getNasFolder() {
        return nasFolder;
    }

    public String getNasUsername() {
        return nasUsername;
    }

    public String getNasPassword() {
        return nasPassword;
    }

    public String getNasShareName() {
        return nasShareName;
    }
}
