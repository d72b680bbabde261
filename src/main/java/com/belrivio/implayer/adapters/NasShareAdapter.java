/*
 * Lists folders on an SMB server as rows, each showing the folder and share name with Test and
 * Select buttons. One adapter serves two screens: each constructor stores one listener type and
 * leaves the other null. The button handlers check the catch-up listener first to decide which one
 * to call, and both buttons hand the row's share object to it.
 */
package com.belrivio.implayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.listener.RecordingActionListener;
import com.belrivio.implayer.models.NasShare;

import implayer.apphosts1.highway.R;

import java.util.List;

/**
 * The folders of an SMB server, each with a Test and a Select button, for the catch-up screen or
 * the recordings screen, whichever listener is given. The folder now configured is marked.
 */
public class NasShareAdapter extends RecyclerView.Adapter<NasShareAdapter.ViewHolder> {

    private final List<NasShare> shares;
    private final String currentShareName;
    private final String currentFolder;
    private final Context context;
    /**
     * Each constructor sets only one of these two, and the other stays null; that is why neither
     * is final.
     */
    private CatchupListener catchupListener;
    private RecordingActionListener recordingListener;

    public NasShareAdapter(List<NasShare> shares, String currentShareName, String currentFolder, Context context, CatchupListener listener) {
        this.shares = shares;
        this.currentShareName = currentShareName;
        this.currentFolder = currentFolder;
        this.context = context;
        this.catchupListener = listener;
    }

    public NasShareAdapter(List<NasShare> shares, String currentShareName, String currentFolder, Context context, RecordingActionListener listener) {
        this.shares = shares;
        this.currentShareName = currentShareName;
        this.currentFolder = currentFolder;
        this.context = context;
        this.recordingListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.nas_share_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NasShare share = shares.get(position);
        // A row is marked only when both its share name and its folder equal the current ones. For
        // example, folder Movies on share media shows "Movies on media (current)". equals is
        // called on the row's values, so those must not be null, while the current values may be.
        String current = share.getShareName().equals(currentShareName) && share.getFolder().equals(currentFolder) ? " (current)" : "";
        holder.name.setText(share.getFolder() + " on " + share.getShareName() + current);
        holder.test.setOnClickListener(v -> {
            // Whenever the catch-up listener is null, the recording listener is called instead.
            if (catchupListener != null) {
                catchupListener.testNasShare(share);
            } else {
                recordingListener.onTestConnection(share);
            }
        });
        holder.select.setOnClickListener(v -> {
            if (catchupListener != null) {
                catchupListener.selectNasShare(share);
            } else {
                recordingListener.onNasConnected(share);
            }
        });
    }

    @Override
    public int getItemCount() {
        return shares.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final Button test;
        final Button select;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.nasShareName);
            test = itemView.findViewById(R.id.nasShareTest);
            select = itemView.findViewById(R.id.nasShareSelect);
        }
    }
}
