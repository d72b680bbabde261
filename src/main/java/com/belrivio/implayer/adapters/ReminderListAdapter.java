/*
 * Binds Reminder entries into the same recording_row layout and ViewHolder as
 * RecordingListAdapter, showing logo, channel, program and start time. A long click removes the
 * entry from the reminders list here, then notifies the listener. No click action is set.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.RecordingActionListener;
import com.belrivio.implayer.models.Reminder;
import com.belrivio.implayer.utils.AppUtils;

import implayer.apphosts1.highway.R;

import java.util.List;

/**
 * The reminders grid, in the recordings' rows: logo, channel, program and start. A long click
 * removes the reminder from this list and tells the listener, which saves the list.
 */
public class ReminderListAdapter extends RecyclerView.Adapter<RecordingListAdapter.ViewHolder> {

    private final List<Reminder> reminders;
    private final Context context;
    private final boolean clockStyle;
    private final RecordingActionListener listener;

    public ReminderListAdapter(List<Reminder> reminders, Context context, boolean clockStyle, RecordingActionListener listener) {
        this.reminders = reminders;
        this.context = context;
        this.clockStyle = clockStyle;
        this.listener = listener;
    }

    @Override
    public RecordingListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses RecordingListAdapter's holder; its state view is never set here, so it keeps the
        // text the layout gives it.
        return new RecordingListAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.recording_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecordingListAdapter.ViewHolder holder, int position) {
        Reminder reminder = reminders.get(position);
        AppUtils.loadImage(holder.logo, reminder.getLogo(), context);
        holder.channel.setText(reminder.getChannelName());
        holder.program.setText(reminder.getProgramName());
        // getStartDate is passed directly as milliseconds, formatted with the day part and no end
        // time.
        holder.time.setText(RecordingListAdapter.formatTime("EEE dd MMM, ", reminder.getStartDate(), clockStyle));
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // The entry is removed before notifyItemRemoved so the list size matches the
            // RecyclerView; onRemindersChanged runs last and sees the shorter list.
            reminders.remove(pos);
            notifyItemRemoved(pos);
            listener.onRemindersChanged();
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return reminders.size();
    }
}
