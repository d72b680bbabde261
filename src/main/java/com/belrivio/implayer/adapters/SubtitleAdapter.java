/*
 * Lists SubtitleItem search results as subtitle_row rows with file name and language, and passes a
 * clicked item to PlayerEventListener.loadSubtitle. The list is kept by reference in a final field
 * with no setter. New results therefore need either a new adapter or a change to the same list
 * followed by a notify call.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.PlayerEventListener;
import com.belrivio.implayer.models.SubtitleItem;

import implayer.apphosts1.highway.R;

import java.util.List;

/**
 * Subtitle search results: file name and language. A click loads the subtitle into the player.
 */
public class SubtitleAdapter extends RecyclerView.Adapter<SubtitleAdapter.ViewHolder> {

    private final List<SubtitleItem> items;
    private final Context context;
    private final PlayerEventListener listener;

    public SubtitleAdapter(List<SubtitleItem> items, Context context, PlayerEventListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.subtitle_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SubtitleItem item = items.get(position);
        holder.fileName.setText(item.getFileName());
        holder.language.setText(item.getLanguage());
        // Each bind sets a new listener capturing this item, so a recycled row loads the subtitle
        // it currently shows.
        holder.itemView.setOnClickListener(v -> listener.loadSubtitle(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView fileName;
        final TextView language;

        ViewHolder(View itemView) {
            super(itemView);
            fileName = itemView.findViewById(R.id.subtitleFileName);
            language = itemView.findViewById(R.id.subtitleLanguage);
        }
    }
}
