package com.belrivio.implayer.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Details of one series with all its episodes (Xtream get_series_info, or built from a Plex
 * show). An empty one, made with the no-argument constructor, stands for a failed request.
 */
public class SeriesInfo {
    private int seriesId;
    private String name = "";
    private String cover = "";
    private String backdrop = "";
    private String url = "";
    private List<Episode> episodes = new ArrayList<>();

    public SeriesInfo() {
    }

    public SeriesInfo(int seriesId, String name, String cover, String backdrop, List<Episode> episodes) {
        this.seriesId = seriesId;
        this.name = name;
        this.cover = cover;
        this.backdrop = backdrop;
        this.episodes = episodes;
    }

    public int getSeriesId() {
        return seriesId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setBackdrop(String backdrop) {
        this.backdrop = backdrop;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Every episode in season order.
     */
    public List<Episode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(List<Episode> episodes) {
        this.episodes = episodes;
    }
}
