package com.belrivio.implayer.adapters;

import android.content.Context;

import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.models.CatchupProgram;
import com.belrivio.implayer.utils.AppUtils;

import java.util.List;

/**
 * The days of a channel's archive, one row per day labelled with its date. Focusing or clicking
 * a day shows its programs.
 */
public class DateAdapter extends TextListAdapter {

    private final List<List<CatchupProgram>> days;
    private final CatchupListener listener;

    public DateAdapter(List<List<CatchupProgram>> days, Context context, CatchupListener listener) {
        super(true);
        this.days = days;
        this.listener = listener;
    }

    @Override
    String label(int position) {
        return AppUtils.formatDate(days.get(position).get(0).getStartTime());
    }

    @Override
    void onRowChosen(int position) {
        listener.showPrograms(days.get(position));
    }

    @Override
    public int getItemCount() {
        return days.size();
    }
}
