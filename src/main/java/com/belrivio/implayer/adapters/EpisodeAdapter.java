/*
 * Lists one season's episodes as text rows, labelling each with its episode number and title and
 * sending a click to the series callbacks.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;

import com.belrivio.implayer.SeriesCallbacks;
import com.belrivio.implayer.models.Episode;

import java.util.List;

/**
 * The episodes of one season, as "number. title"; a click plays the episode.
 */
public class EpisodeAdapter extends TextListAdapter {

    private final List<Episode> episodes;
    private final SeriesCallbacks listener;

    public EpisodeAdapter(List<Episode> episodes, Context context, SeriesCallbacks listener) {
        super(false);
        this.episodes = episodes;
        this.listener = listener;
    }

    @Override
    String label(int position) {
        Episode episode = episodes.get(position);
        // For example, episode 3 titled Pilot shows as "3. Pilot".
        return episode.getEpisodeNumber() + ". " + episode.getTitle();
    }

    @Override
    void onRowChosen(int position) {
        // The row position doubles as the index into the season's episode list.
        listener.onEpisodeClicked(episodes.get(position), position);
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }
}
