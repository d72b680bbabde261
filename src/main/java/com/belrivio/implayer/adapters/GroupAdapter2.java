/*
 * Shows each group name as a check-box row and keeps its own set of ticked, that is hidden, names,
 * seeded from hiddenGroups. Ticking or unticking changes only that set. The result is read through
 * getHiddenGroups, which rebuilds the list in groupNames order.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import implayer.apphosts1.highway.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The group manager: one check box per group name, ticked when the group is hidden. The screens
 * read getHiddenGroups() when the panel closes.
 */
public class GroupAdapter2 extends RecyclerView.Adapter<GroupAdapter2.ViewHolder> {

    private final List<String> groupNames;
    private final Set<String> hidden;
    private final Context context;

    public GroupAdapter2(List<String> groupNames, List<String> hiddenGroups, Context context) {
        this.groupNames = groupNames;
        // Copied into a set so that ticks never change the caller's list. Names in it that are
        // absent from groupNames are left out by getHiddenGroups.
        this.hidden = new HashSet<>(hiddenGroups);
        this.context = context;
    }

    /**
     * A new list of the ticked names, in list order.
     */
    public List<String> getHiddenGroups() {
        List<String> names = new ArrayList<>();
        for (String name : groupNames) {
            if (hidden.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.group_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String name = groupNames.get(position);
        // Cleared before setChecked; otherwise restoring a recycled box's state would fire the
        // previous row's listener and add or remove the wrong name.
        holder.box.setOnCheckedChangeListener(null);
        holder.box.setText(name);
        holder.box.setChecked(hidden.contains(name));
        holder.box.setOnCheckedChangeListener((box, checked) -> {
            if (checked) {
                hidden.add(name);
            } else {
                hidden.remove(name);
            }
        });
    }

    @Override
    public int getItemCount() {
        return groupNames.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox box;

        ViewHolder(View itemView) {
            super(itemView);
            // The group row layout's root view must itself be a CheckBox, or this cast throws.
            box = (CheckBox) itemView;
        }
    }
}
