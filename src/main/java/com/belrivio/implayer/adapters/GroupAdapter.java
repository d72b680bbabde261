package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.models.Channel;

import implayer.apphosts1.highway.R;

import java.util.List;

/**
 * The channel groups: "All Channels" first, then one row per category, named after the
 * category of its first channel. Focusing or clicking a row selects its group.
 */
public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {

    private final List<List<Channel>> groups;
    private final Context context;
    private final CatchupListener listener;

    public GroupAdapter(List<List<Channel>> groups, Context context, CatchupListener listener) {
        this.groups = groups;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.text_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.name.setText(position == 0 ? "All Channels" : groups.get(position).get(0).getCategoryName());
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                listener.selectGroup(position);
            }
        });
        holder.itemView.setOnClickListener(v -> listener.selectGroup(position));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView;
        }
    }
}
