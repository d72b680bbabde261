package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.models.CatchupProgram;
import com.belrivio.implayer.utils.AppUtils;

import implayer.apphosts1.highway.R;

import java.util.List;

/**
 * The days of a channel's archive, one row per day labelled with its date. Focusing or clicking
 * a day shows its programs.
 */
public class DateAdapter extends RecyclerView.Adapter<DateAdapter.ViewHolder> {

    private final List<List<CatchupProgram>> days;
    private final Context context;
    private final CatchupListener listener;

    public DateAdapter(List<List<CatchupProgram>> days, Context context, CatchupListener listener) {
        this.days = days;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.text_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        List<CatchupProgram> day = days.get(position);
        holder.date.setText(AppUtils.formatDate(day.get(0).getStartTime()));
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                listener.showPrograms(day);
            }
        });
        holder.itemView.setOnClickListener(v -> listener.showPrograms(day));
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView date;

        ViewHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView;
        }
    }
}
