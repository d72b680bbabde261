/*
 * Fills the VOD screen's category column from groups of movies. Each group is named by its first
 * movie's category, and the chosen group goes to the VOD callbacks.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;

import com.belrivio.implayer.VodCallbacks;
import com.belrivio.implayer.models.VodItem;

import java.util.List;

/**
 * The VOD screen's category column; focusing or clicking a row selects its group.
 */
public class CategoryAdapter2 extends GroupListAdapter<VodItem> {

    private final VodCallbacks listener;

    public CategoryAdapter2(List<List<VodItem>> groups, List<String> hiddenGroups, Context context, VodCallbacks listener) {
        // Groups whose name appears in hiddenGroups get no row; the favourites and "ALL" rows stay
        // regardless.
        super(groups, hiddenGroups);
        this.listener = listener;
    }

    @Override
    String categoryName(VodItem item) {
        return item.getCategoryName();
    }

    @Override
    void onGroupChosen(List<VodItem> group, int index) {
        // index is the group's place in the full list, so hidden rows before it still count.
        listener.onCategorySelected(group, index);
    }
}
