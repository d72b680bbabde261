package com.belrivio.implayer.adapters;

import android.content.Context;

import com.belrivio.implayer.SeriesCallbacks;
import com.belrivio.implayer.models.SeriesData;

import java.util.ArrayList;
import java.util.List;

/**
 * The series screen's category column; focusing or clicking a row selects its group. The flag
 * is not used.
 */
public class CategoryAdapter extends GroupListAdapter<SeriesData> {

    private final SeriesCallbacks listener;

    public CategoryAdapter(List<List<SeriesData>> groups, Context context, SeriesCallbacks listener, boolean flag) {
        super(groups, new ArrayList<>());
        this.listener = listener;
    }

    @Override
    String categoryName(SeriesData item) {
        return item.getCategoryName();
    }

    @Override
    void onGroupChosen(List<SeriesData> group, int index) {
        listener.onCategorySelected(group, index);
    }
}
