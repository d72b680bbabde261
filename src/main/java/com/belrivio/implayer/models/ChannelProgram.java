package com.belrivio.implayer.models;

import java.util.List;

/**
 * A preview-program row inserted into a home-screen channel, kept so it can be deleted later.
 */
public class ChannelProgram {
    private long programId;
    private List<String> genres;
    private List<Long> weekDays;
    private List<Long> seconds;

    public ChannelProgram(long programId, List<String> genres, List<Long> weekDays, List<Long> seconds) {
        this.programId = programId;
        this.genres = genres;
        this.weekDays = weekDays;
        this.seconds = seconds;
    }

    /**
     * The preview-program row id of the TV provider.
     */
    public long getProgramId() {
        return programId;
    }

    public List<String> getGenres() {
        return genres;
    }

    public List<Long> getWeekDays() {
        return weekDays;
    }

    public List<Long> getSeconds() {
        return seconds;
    }
}
