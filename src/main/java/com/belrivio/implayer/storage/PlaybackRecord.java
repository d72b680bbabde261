package com.belrivio.implayer.storage;

/**
 * Saved progress of a movie, kept in the Realm named "progress". The title is its key: a record
 * equals another with the same title, so a new write replaces the old one.
 */
public class PlaybackRecord {

    private String title = "";
    private int progress;
    private long progressInMillis;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setProgressInMillis(long progressInMillis) {
        this.progressInMillis = progressInMillis;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlaybackRecord && String.valueOf(title).equals(((PlaybackRecord) o).title);
    }

    @Override
    public int hashCode() {
        return String.valueOf(title).hashCode();
    }
}
