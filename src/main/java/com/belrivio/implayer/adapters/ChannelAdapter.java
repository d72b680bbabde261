/*
 * Binds catch-up channels to RecyclerView rows inflated from the player row layout, with the logo
 * loaded through Glide and the name as text. The list reference can be swapped at run time, after
 * which every row is bound again from the new list.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.models.Channel;

import implayer.apphosts1.highway.R;

import java.util.List;

/**
 * The catch-up channels, each with its logo and name. A change of focus is handed to
 * tryCatchup, which loads the programs of the focused channel.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    /**
     * Not final because updateChannels replaces it; binding and the item count always read
     * whichever list is current.
     */
    private List<Channel> channels;
    private final Context context;
    private final CatchupListener listener;

    public ChannelAdapter(List<Channel> channels, Context context, CatchupListener listener) {
        this.channels = channels;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Shows another list (the search result). The list held before is left as it was.
     */
    public void updateChannels(List<Channel> channels) {
        this.channels = channels;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.player_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Channel channel = channels.get(position);
        holder.name.setText(channel.getName());
        Glide.with(context).load(channel.getLogo()).into(holder.logo);
        // Set again on every bind, because a recycled row view must report the channel now at its
        // position. The listener hears both gaining and losing focus, with hasFocus telling which.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> listener.tryCatchup(hasFocus, channel));
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.playerIcon);
            name = itemView.findViewById(R.id.playerLabel);
        }
    }
}
