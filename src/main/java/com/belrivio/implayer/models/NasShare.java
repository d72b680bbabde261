package com.belrivio.implayer.models;

/**
 * A top-level folder inside an SMB share, offered as a download or recording target.
 */
public class NasShare {
    private String folder = "";
    private String shareName = "";

    public NasShare(String folder, String shareName) {
        this.folder = folder;
        this.shareName = shareName;
    }

    public String getFolder() {
        return folder;
    }

    public String getShareName() {
        return shareName;
    }
}
