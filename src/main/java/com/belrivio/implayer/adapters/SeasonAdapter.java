package com.belrivio.implayer.adapters;

import android.content.Context;

import com.belrivio.implayer.SeriesCallbacks;
import com.belrivio.implayer.models.Episode;
import com.belrivio.implayer.models.SeriesInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per season of a series, in order of first appearance. Focusing or clicking a row
 * hands that season's episodes to the screen.
 */
public class SeasonAdapter extends TextListAdapter {

    private final List<List<Episode>> seasons = new ArrayList<>();
    private final SeriesCallbacks listener;

    public SeasonAdapter(SeriesInfo seriesInfo, Context context, SeriesCallbacks listener) {
        super(true);
        this.listener = listener;
        List<Integer> numbers = new ArrayList<>();
        for (Episode episode : seriesInfo.getEpisodes()) {
            int index = numbers.indexOf(episode.getSeason());
            if (index < 0) {
                numbers.add(episode.getSeason());
                seasons.add(new ArrayList<>());
                index = seasons.size() - 1;
            }
            seasons.get(index).add(episode);
        }
    }

    /**
     * The season's name, or "Season N" when the server gives none.
     */
    @Override
    String label(int position) {
        Episode first = seasons.get(position).get(0);
        return first.getSeasonName().isEmpty() ? "Season " + first.getSeason() : first.getSeasonName();
    }

    @Override
    void onRowChosen(int position) {
        listener.onEpisodesLoaded(seasons.get(position), position);
    }

    @Override
    public int getItemCount() {
        return seasons.size();
    }
}
