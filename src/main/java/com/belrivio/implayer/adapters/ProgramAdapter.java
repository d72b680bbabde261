/*
 * Binds CatchupProgram entries to program_row rows and forwards row events to a CatchupListener.
 * Each row shows the start and stop time as HH:mm, the title and the description. The downloaded
 * marker appears only when isDownloaded is true. A click calls playCatchup, a long click calls
 * downloadProgram, and gaining focus calls setChannelsFocused(false).
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.models.CatchupProgram;

import implayer.apphosts1.highway.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Archived programs, each with its start and stop time, title, description and a mark once it
 * was downloaded. A click plays the program, a long click downloads it.
 */
public class ProgramAdapter extends RecyclerView.Adapter<ProgramAdapter.ViewHolder> {

    private final List<CatchupProgram> programs;
    private final Context context;
    private final CatchupListener listener;
    /**
     * One formatter serves all rows; RecyclerView binds on the main thread, so it is never used
     * concurrently from here.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

    public ProgramAdapter(List<CatchupProgram> programs, Context context, CatchupListener listener) {
        this.programs = programs;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.program_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CatchupProgram program = programs.get(position);
        // A program from 20:00 to 21:30 shows "20:00 - 21:30", always in 24-hour form with an
        // English locale.
        holder.time.setText(timeFormat.format(program.getStartTime().getTime()) + " - " + timeFormat.format(program.getStopTime().getTime()));
        holder.title.setText(program.getTitle());
        holder.description.setText(program.getDescription());
        // GONE rather than INVISIBLE, so the marker takes no space on rows that were never
        // downloaded. It is set on every bind, so a recycled row never keeps an old mark.
        holder.downloaded.setVisibility(program.isDownloaded() ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> listener.playCatchup(program));
        holder.itemView.setOnLongClickListener(v -> {
            listener.downloadProgram(program);
            // Returning true consumes the long press, so the click listener does not also fire and
            // start playback.
            return true;
        });
        // The channel list is no longer focused, so Left does not open the groups.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                listener.setChannelsFocused(false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView time;
        final TextView title;
        final TextView description;
        final TextView downloaded;

        ViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.programTime);
            title = itemView.findViewById(R.id.programTitle);
            description = itemView.findViewById(R.id.programDescription);
            downloaded = itemView.findViewById(R.id.programDownloaded);
        }
    }
}
