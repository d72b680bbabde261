package com.belrivio.implayer.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belrivio.implayer.listener.PlayerEventListener;

import java.util.List;

/**
 * The player screen's list of external players; a click opens the link in the chosen one.
 */
public class ExternalPlayerAdapter extends PackageListAdapter {

    private final String link;
    private final PlayerEventListener listener;

    public ExternalPlayerAdapter(List<PackageInfo> players, String link, Context context, PlayerEventListener listener) {
        super(players, context);
        this.link = link;
        this.listener = listener;
    }

    @Override
    void onPlayerClicked(PackageInfo packageInfo) {
        listener.openInExternalPlayer(packageInfo, link);
    }
}
