package com.belrivio.implayer.adapters;

import android.content.Context;

import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.models.Channel;

import java.util.List;

/**
 * The channel groups: "All Channels" first, then one row per category, named after the
 * category of its first channel. Focusing or clicking a row selects its group.
 */
public class GroupAdapter extends TextListAdapter {

    private final List<List<Channel>> groups;
    private final CatchupListener listener;

    public GroupAdapter(List<List<Channel>> groups, Context context, CatchupListener listener) {
        super(true);
        this.groups = groups;
        this.listener = listener;
    }

    @Override
    String label(int position) {
        return position == 0 ? "All Channels" : groups.get(position).get(0).getCategoryName();
    }

    @Override
    void onRowChosen(int position) {
        listener.selectGroup(position);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }
}
