package com.belrivio.implayer.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belrivio.implayer.listener.CatchupListener;

import java.util.List;

/**
 * The catch-up screen's list of external players; a click makes the chosen one the default.
 */
public class PlayerAdapter extends PackageListAdapter {

    private final CatchupListener listener;

    public PlayerAdapter(List<PackageInfo> players, Context context, CatchupListener listener) {
        super(players, context);
        this.listener = listener;
    }

    @Override
    void onPlayerClicked(PackageInfo packageInfo) {
        listener.selectPlayer(packageInfo);
    }
}
