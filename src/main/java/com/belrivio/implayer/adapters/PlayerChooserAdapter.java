package com.belrivio.implayer.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belrivio.implayer.SeriesCallbacks;

import java.util.List;

/**
 * The series screen's player chooser at play time; a click plays the link in the chosen player.
 */
public class PlayerChooserAdapter extends PackageListAdapter {

    private final String link;
    private final SeriesCallbacks listener;

    public PlayerChooserAdapter(List<PackageInfo> players, String link, Context context, SeriesCallbacks listener) {
        super(players, context);
        this.link = link;
        this.listener = listener;
    }

    @Override
    void onPlayerClicked(PackageInfo packageInfo) {
        listener.onPlayerSelected(packageInfo, link);
    }
}
