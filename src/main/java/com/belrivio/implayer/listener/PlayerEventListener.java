package com.belrivio.implayer.listener;

import android.content.pm.PackageInfo;

import com.belrivio.implayer.models.SubtitleItem;

/**
 * Callbacks of the player screen's adapters: the subtitle list and the external player list.
 */
public interface PlayerEventListener {

    void loadSubtitle(SubtitleItem subtitleItem);

    void openInExternalPlayer(PackageInfo packageInfo, String link);
}
