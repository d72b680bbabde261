/*
 * Adapts SeriesData to PosterAdapter's tiles at a fixed width of 140 dp, taking each tile's image
 * from the cover and its text from the name. Focus and click go to a SeriesCallbacks listener;
 * long click keeps the base default of not consumed.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;

import com.belrivio.implayer.SeriesCallbacks;
import com.belrivio.implayer.models.SeriesData;

import java.util.List;

/**
 * Series tiles of the series screen: focus shows the series' details, a click opens it.
 */
public class SeriesItemAdapter extends PosterAdapter<SeriesData> {

    private final SeriesCallbacks listener;

    public SeriesItemAdapter(List<SeriesData> items, Context context, SeriesCallbacks listener) {
        super(items, context, 140);
        this.listener = listener;
    }

    @Override
    String posterUrl(SeriesData item) {
        return item.getCover();
    }

    @Override
    String name(SeriesData item) {
        return item.getName();
    }

    @Override
    void onItemFocused(SeriesData item) {
        listener.onSeriesSelected(item);
    }

    @Override
    void onItemClicked(SeriesData item) {
        listener.onSeriesClicked(item);
    }
}
