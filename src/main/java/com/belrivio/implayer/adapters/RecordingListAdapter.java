/*
 * Shows Recording entries as recording_row rows and forwards row events to a
 * RecordingActionListener. Binding loads the logo and fills in the names, a start-to-end time
 * range and a state text built from the canceled, stopped and NAS flags. The static formatTime is
 * also used by ReminderListAdapter.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.RecordingActionListener;
import com.belrivio.implayer.models.Recording;
import com.belrivio.implayer.utils.AppUtils;

import implayer.apphosts1.highway.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The recordings grid: logo, channel, program, start and end, and the state. A click plays the
 * recording; a long click removes it (the listener drops it from this list, the row goes here).
 */
public class RecordingListAdapter extends RecyclerView.Adapter<RecordingListAdapter.ViewHolder> {

    private final List<Recording> recordings;
    private final Context context;
    /**
     * True gives 24-hour times; false gives 12-hour times with AM/PM.
     */
    private final boolean clockStyle;
    private final RecordingActionListener listener;

    public RecordingListAdapter(List<Recording> recordings, Context context, boolean clockStyle, RecordingActionListener listener) {
        this.recordings = recordings;
        this.context = context;
        this.clockStyle = clockStyle;
        this.listener = listener;
    }

    /**
     * The time of millis after the day pattern (may be ""): "20:05", or "08:05 PM" when clockStyle
     * is false.
     */
    static String formatTime(String dayPattern, long millis, boolean clockStyle) {
        // The pattern is built by concatenation: dayPattern "EEE dd MMM, " with clockStyle false
        // gives "EEE dd MMM, hh:mm a". A new formatter is made on each call, so no state is
        // shared.
        return new SimpleDateFormat(dayPattern + (clockStyle ? "HH:mm" : "hh:mm a"), Locale.ENGLISH).format(millis);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.recording_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Recording recording = recordings.get(position);
        AppUtils.loadImage(holder.logo, recording.getLogo(), context);
        holder.channel.setText(recording.getChannelName());
        holder.program.setText(recording.getProgramName());
        // Only the start has the day part and the end shows the time alone, so the day appears
        // once per range.
        holder.time.setText(formatTime("EEE dd MMM, ", recording.getStartDate().getTimeInMillis(), clockStyle)
                + " - " + formatTime("", recording.getEndDate().getTimeInMillis(), clockStyle));
        // Canceled takes priority over stopped. The trailing space leaves room for the NAS suffix,
        // and trim removes it when there is no suffix. The result is "Canceled NAS", "Stopped",
        // "NAS" or empty.
        String state = recording.isCanceled() ? "Canceled " : recording.isStopped() ? "Stopped " : "";
        holder.state.setText((state + (recording.isNas() ? "NAS" : "")).trim());
        holder.itemView.setOnClickListener(v -> listener.onRecordingSelected(recording));
        holder.itemView.setOnLongClickListener(v -> {
            // The live position is read when the press happens, because the position captured at
            // bind can be out of date after earlier removals.
            int pos = holder.getAdapterPosition();
            listener.onRecordingRemoved(recording, pos);
            // This adapter does not remove from recordings itself; the listener is called first,
            // so the list is already shorter when the removal is announced.
            notifyItemRemoved(pos);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return recordings.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView channel;
        final TextView program;
        final TextView time;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.recordingLogo);
            channel = itemView.findViewById(R.id.recordingChannel);
            program = itemView.findViewById(R.id.recordingProgram);
            time = itemView.findViewById(R.id.recordingTime);
            state = itemView.findViewById(R.id.recordingState);
        }
    }
}
