/*
 * Generic base adapter for poster tiles; subclasses supply each item's poster URL and name and
 * handle focus, click and long click. onCreateViewHolder inflates a poster_tile and sets its width
 * from tileWidthDp. onBindViewHolder fills the tile through AppUtils.loadImage and wires three
 * listeners that capture the bound item. setItems swaps the backing list and redraws every tile.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.utils.AppUtils;

import implayer.apphosts1.highway.R;

import java.util.List;

/**
 * Tiles of a poster and a name. Focus hands the item to onItemFocused, a click to onItemClicked
 * and a long click to onItemLongClicked.
 */
public abstract class PosterAdapter<T> extends RecyclerView.Adapter<PosterAdapter.ViewHolder> {

    private List<T> items;
    private final Context context;
    /**
     * Tile width in dp, converted to pixels each time a tile is created.
     */
    private final int tileWidthDp;

    PosterAdapter(List<T> items, Context context, int tileWidthDp) {
        this.items = items;
        this.context = context;
        this.tileWidthDp = tileWidthDp;
    }

    abstract String posterUrl(T item);

    abstract String name(T item);

    abstract void onItemFocused(T item);

    abstract void onItemClicked(T item);

    /**
     * Returns whether the long click was used; by default it is not.
     */
    boolean onItemLongClicked(T item) {
        return false;
    }

    /**
     * Shows another list (search results) in place of the current one.
     */
    public void setItems(List<T> items) {
        this.items = items;
        // notifyDataSetChanged rebinds every tile, because the new list may differ in length and
        // order; no per-item comparison is done.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View tile = LayoutInflater.from(context).inflate(R.layout.poster_tile, parent, false);
        // Converts dp to pixels by screen density: 140 dp at density 2.0 gives 280 px, rounded to
        // the nearest pixel.
        tile.getLayoutParams().width = Math.round(tileWidthDp * context.getResources().getDisplayMetrics().density);
        return new ViewHolder(tile);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        T item = items.get(position);
        holder.name.setText(name(item));
        AppUtils.loadImage(holder.poster, posterUrl(item), context);
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                onItemFocused(item);
            }
        });
        holder.itemView.setOnClickListener(v -> onItemClicked(item));
        // The hook's return value becomes the long-click result; the default false means the press
        // is not consumed.
        holder.itemView.setOnLongClickListener(v -> onItemLongClicked(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.posterImage);
            name = itemView.findViewById(R.id.posterName);
        }
    }
}
