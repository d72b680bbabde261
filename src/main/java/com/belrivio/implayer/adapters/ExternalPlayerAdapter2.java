package com.belrivio.implayer.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belrivio.implayer.VodCallbacks;

import java.util.List;

/**
 * The VOD screen's player chooser at play time; a click plays the link in the chosen player.
 */
public class ExternalPlayerAdapter2 extends PackageListAdapter {

    private final String url;
    private final VodCallbacks listener;

    public ExternalPlayerAdapter2(List<PackageInfo> players, String url, Context context, VodCallbacks listener) {
        super(players, context);
        this.url = url;
        this.listener = listener;
    }

    @Override
    void onPlayerClicked(PackageInfo packageInfo) {
        listener.onExternalPlayerSelected(packageInfo, url);
    }
}
