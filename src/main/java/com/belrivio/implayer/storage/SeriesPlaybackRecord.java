package com.belrivio.implayer.storage;

/**
 * Saved progress of an episode, kept in the Realm named "progress". The generated name
 * ("<title> S<season>E<episode>") is its key, so a new write replaces the old one.
 */
public class SeriesPlaybackRecord {

    private String title = "";
    private String generatedName = "";
    private int episode;
    private int season;
    private int progress;
    private long progressInMillis;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setGeneratedName(String generatedName) {
        this.generatedName = generatedName;
    }

    public void setEpisode(int episode) {
        this.episode = episode;
    }

    public void setSeason(int season) {
        this.season = season;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setProgressInMillis(long progressInMillis) {
        this.progressInMillis = progressInMillis;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SeriesPlaybackRecord && String.valueOf(generatedName).equals(((SeriesPlaybackRecord) o).generatedName);
    }

    @Override
    public int hashCode() {
        return String.valueOf(generatedName).hashCode();
    }
}
