/*
 * Lists downloaded catch-up programs in a RecyclerView, one download row per entry, and passes
 * clicks and long clicks to the catch-up listener. The start-time format is fixed once, when the
 * adapter is built. Each bind checks the local file again, so a file that no longer exists shows
 * "No file" the next time its row is bound.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.models.DownloadedProgram;

import implayer.apphosts1.highway.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import d.f.a.d_2;

/**
 * The catch-up downloads: channel logo and name, title, start (24-hour clock when useClock) and
 * a status, "NAS" for downloads on an SMB share, otherwise the size of the local file or "No
 * file". A click plays the download, a long click deletes it.
 */
public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.ViewHolder> {

    private final List<DownloadedProgram> downloads;
    private final Context context;
    private final CatchupListener listener;
    private final SimpleDateFormat startFormat;

    public DownloadsAdapter(List<DownloadedProgram> downloads, d_2 fetch, Context context, boolean useClock, CatchupListener listener) {
        this.downloads = downloads;
        this.context = context;
        this.listener = listener;
        // Locale.ENGLISH keeps the AM/PM marker in English whatever the device language. For
        // example, a start at 14:05 shows as 14:05 with useClock and as 02:05 PM without it.
        this.startFormat = new SimpleDateFormat(useClock ? "dd/MM/yyyy HH:mm" : "dd/MM/yyyy hh:mm a", Locale.ENGLISH);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.download_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DownloadedProgram download = downloads.get(position);
        Glide.with(context).load(download.getChannelLogo()).into(holder.logo);
        holder.channel.setText(download.getChannelName());
        holder.title.setText(download.getTitle());
        // The start is epoch milliseconds wrapped in a Date and formatted in the device's default
        // time zone, since the format sets none.
        holder.start.setText(startFormat.format(new Date(download.getStartInMillis())));
        // The File is built before the NAS check, so getPath must not return null even for NAS
        // entries, because new File(null) throws.
        File file = new File(download.getPath());
        if (download.isNas()) {
            holder.status.setText("NAS");
        } else if (file.exists()) {
            // Shows a rounded size with its unit, localised through the context.
            holder.status.setText(Formatter.formatShortFileSize(context, file.length()));
        } else {
            holder.status.setText("No file");
        }
        holder.itemView.setOnClickListener(v -> listener.playDownloadedCatchup(download));
        // The activity removes the entry from this very list without notifying.
        holder.itemView.setOnLongClickListener(v -> {
            listener.deleteDownload(download);
            // Rebinds every row after the listener's delete, so the count and positions follow the
            // now shorter list.
            notifyDataSetChanged();
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView channel;
        final TextView title;
        final TextView start;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.downloadLogo);
            channel = itemView.findViewById(R.id.downloadChannel);
            title = itemView.findViewById(R.id.downloadTitle);
            start = itemView.findViewById(R.id.downloadStart);
            status = itemView.findViewById(R.id.downloadStatus);
        }
    }
}
