package com.belrivio.implayer.adapters;

import android.content.Context;

import com.belrivio.implayer.VodCallbacks;
import com.belrivio.implayer.models.VodItem;

import java.util.List;

/**
 * Movie tiles of the VOD screen: focus shows the movie's details, a click opens it. vertical
 * picks the smaller tile of the six-column grid instead of the one-row strip's.
 */
public class ItemsAdapter extends PosterAdapter<VodItem> {

    private final VodCallbacks listener;

    public ItemsAdapter(List<VodItem> items, Context context, VodCallbacks listener, boolean vertical) {
        super(items, context, vertical ? 120 : 160);
        this.listener = listener;
    }

    @Override
    String posterUrl(VodItem item) {
        return item.getIconUrl();
    }

    @Override
    String name(VodItem item) {
        return item.getName();
    }

    @Override
    void onItemFocused(VodItem item) {
        listener.showVodDetails(item);
    }

    @Override
    void onItemClicked(VodItem item) {
        listener.onVodItemClicked(item);
    }

    @Override
    boolean onItemLongClicked(VodItem item) {
        listener.onVodItemLongClicked(item);
        return true;
    }
}
