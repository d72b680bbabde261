package com.belrivio.implayer.models;

/**
 * One OpenSubtitles search result: its gzip download link, file name and language.
 */
public class SubtitleItem {
    private String downloadUrl = "";
    private String fileName = "";
    private String language = "";

    public SubtitleItem(String downloadUrl, String fileName, String language) {
        this.downloadUrl = downloadUrl;
        this.fileName = fileName;
        this.language = language;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String getLanguage() {
        return language;
    }
}
