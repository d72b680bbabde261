package com.belrivio.implayer.models.db;

import com.orm.SugarRecord;

/**
 * Sugar table row remembering one preview program inserted into the catch-up home-screen
 * channel, so the program can be deleted when the channel is refreshed.
 */
public class ArchiveRecord extends SugarRecord {
    private long programId;
    private String channelName = "";

    public ArchiveRecord() {
    }

    public ArchiveRecord(long programId, String channelName) {
        this.programId = programId;
        this.channelName = channelName;
    }

    /**
     * The preview-program row id of the TV provider.
     */
    public long getProgramId() {
        return programId;
    }
}
