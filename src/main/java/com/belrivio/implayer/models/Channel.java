package com.belrivio.implayer.models;

/**
 * An archive-capable live channel of the catch-up screen. Xtream channels carry a stream id,
 * Stalker channels a portal channel id; the other one stays empty.
 */
public class Channel {
    private String name = "";
    private String logo = "";
    private String streamId = "";
    private String stalkerId = "";
    private String categoryId = "";
    private String categoryName = "";

    public Channel(String name, String logo, String streamId, String stalkerId, String categoryId) {
        this.name = name;
        this.logo = logo;
        this.streamId = streamId;
        this.stalkerId = stalkerId;
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    /**
     * Xtream stream id, used for the EPG request.
     */
    public String getStreamId() {
        return streamId;
    }

    /**
     * Stalker portal channel id, sent as ch_id.
     */
    public String getStalkerId() {
        return stalkerId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
}
