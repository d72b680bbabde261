package com.belrivio.implayer.adapters;

import java.util.ArrayList;
import java.util.List;

/**
 * The category column of the VOD and series screens. Row 0 is the favourites slot; every other
 * group is named after its first item's category. Groups whose name is hidden get no row, and
 * the callback still gives a group's index in the full list.
 */
public abstract class GroupListAdapter<T> extends TextListAdapter {

    private final List<List<T>> groups;
    private final List<Integer> shown = new ArrayList<>();

    GroupListAdapter(List<List<T>> groups, List<String> hiddenGroups) {
        super(true);
        this.groups = groups;
        setHiddenGroups(hiddenGroups);
    }

    abstract String categoryName(T item);

    abstract void onGroupChosen(List<T> group, int index);

    /**
     * Hides the rows whose group name is in the list. Rows 0 (favourites) and 1 ("ALL") always
     * show.
     */
    public void setHiddenGroups(List<String> hiddenGroups) {
        shown.clear();
        for (int i = 0; i < groups.size(); i++) {
            if (i < 2 || !hiddenGroups.contains(name(i))) {
                shown.add(i);
            }
        }
        notifyDataSetChanged();
    }

    private String name(int index) {
        return index == 0 ? "Favorites" : categoryName(groups.get(index).get(0));
    }

    @Override
    String label(int position) {
        return name(shown.get(position));
    }

    @Override
    void onRowChosen(int position) {
        int index = shown.get(position);
        onGroupChosen(groups.get(index), index);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}
