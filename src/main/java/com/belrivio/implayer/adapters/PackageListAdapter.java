/*
 * Base RecyclerView adapter that shows a list of PackageInfo entries as rows with an app label and
 * icon, and passes a row click to an abstract hook. onCreateViewHolder inflates one player_row per
 * row. onBindViewHolder fills the row through the context's PackageManager and attaches a click
 * listener. Each subclass decides what a click does by implementing onPlayerClicked.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import implayer.apphosts1.highway.R;

import java.util.List;

/**
 * Rows of installed players, each with the app's label and icon. A click hands the package to
 * onPlayerClicked; the subclasses pass it on to their screen's listener.
 */
public abstract class PackageListAdapter extends RecyclerView.Adapter<PackageListAdapter.ViewHolder> {

    /**
     * The list is stored by reference and getItemCount reads its size live, so changes made
     * elsewhere need a notify call before they show.
     */
    private final List<PackageInfo> players;
    private final Context context;

    PackageListAdapter(List<PackageInfo> players, Context context) {
        this.players = players;
        this.context = context;
    }

    abstract void onPlayerClicked(PackageInfo packageInfo);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.player_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PackageInfo packageInfo = players.get(position);
        PackageManager pm = context.getPackageManager();
        holder.label.setText(packageInfo.applicationInfo.loadLabel(pm));
        holder.icon.setImageDrawable(packageInfo.applicationInfo.loadIcon(pm));
        // The lambda captures this row's PackageInfo. Rebinding a recycled holder replaces the
        // listener, so a click reaches the package the row currently shows.
        holder.itemView.setOnClickListener(v -> onPlayerClicked(packageInfo));
    }

    @Override
    public int getItemCount() {
        return players.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.playerIcon);
            label = itemView.findViewById(R.id.playerLabel);
        }
    }
}
