package com.belrivio.implayer.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belrivio.implayer.VodCallbacks;

import java.util.List;

/**
 * The VOD settings' default-player list; a click makes the chosen player the default.
 */
public class PlayerAdapter2 extends PackageListAdapter {

    private final VodCallbacks listener;

    public PlayerAdapter2(List<PackageInfo> players, Context context, VodCallbacks listener) {
        super(players, context);
        this.listener = listener;
    }

    @Override
    void onPlayerClicked(PackageInfo packageInfo) {
        listener.onPlayerPicked(packageInfo);
    }
}
