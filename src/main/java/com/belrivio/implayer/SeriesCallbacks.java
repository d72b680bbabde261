/*
 * Declares the events that the series screen's adapters send back to it. These cover categories,
 * series and seasons chosen, episodes clicked, focused or asked about, episode lists and video
 * info loaded, and players picked for a link. They also cover downloads started or finished, and
 * progress, index, group and item-list changes. CategoryAdapter reports through
 * onCategorySelected, and EpisodeAdapter reports through onEpisodeClicked.
 */
package com.belrivio.implayer;

import android.content.pm.PackageInfo;

import com.belrivio.implayer.models.DownloadedProgram;
import com.belrivio.implayer.models.Episode;
import com.belrivio.implayer.models.SeriesData;
import com.belrivio.implayer.models.VodGroup;
import com.github.kiulian.downloader.d.e.d_2;

import java.util.List;

/**
 * What the TV series screen's adapters report: a category, series, season, episode or player
 * chosen. Members without a caller are declared because the screen overrides them.
 */
public interface SeriesCallbacks {

    /**
     * position is the row in the season list, which is also the episode's index in that list.
     */
    void onEpisodeClicked(Episode episode, int position);

    void onValueChanged(String value);

    void onEpisodesLoaded(List<Episode> episodes, int seasonIndex);

    void onVideoInfoLoaded(d_2 videoInfo);

    /**
     * CategoryAdapter passes the group's index in the full group list here, hidden groups counted,
     * so 0 is favourites.
     */
    void onCategorySelected(List<SeriesData> categoryItems, int state);

    void onSeriesSelected(SeriesData series);

    void onSeriesClicked(SeriesData series);

    void onPlayerSelected(PackageInfo packageInfo, String link);

    void onEpisodeInfoRequested(Episode episode, int seasonIndex);

    void onEpisodeFocused(Episode episode, int seasonIndex);

    void onDownloadRequested(DownloadedProgram downloaded, String url);

    void onDownloadFinished(DownloadedProgram downloaded);

    void onProgressChanged(int progress);

    void onIndexChanged(int selectedIndex);

    void onGroupToggled(VodGroup group, boolean isExpanded);

    void onItemsChanged(List<SeriesData> items);
}
