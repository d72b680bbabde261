/*
 * Declares the events that the VOD screen's adapters send back to it: shares, downloads, groups
 * and movies clicked, focused, long-clicked or checked; categories and players chosen; and counts,
 * positions and item lists changed. CategoryAdapter2 calls onCategorySelected. ItemsAdapter calls
 * showVodDetails on focus and onVodItemClicked and onVodItemLongClicked on clicks.
 * ExternalPlayerAdapter2 calls onExternalPlayerSelected with the link it was built with.
 */
package com.belrivio.implayer;

import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belrivio.implayer.models.DownloadedProgram;
import com.belrivio.implayer.models.NasShare;
import com.belrivio.implayer.models.VodGroup;
import com.belrivio.implayer.models.VodItem;
import com.github.kiulian.downloader.d.e.d_2;

import java.util.List;

/**
 * What the VOD screen's adapters report: a category, movie or player chosen, a movie focused.
 * Members without a caller are declared because the screen overrides them.
 */
public interface VodCallbacks {

    void onShareClicked(NasShare share);

    void onShareLongClicked(NasShare share);

    void showVodDetails(VodItem item);

    void onDownloadDeleted(DownloadedProgram program);

    void onVodItemFocused(VodItem vodItem);

    void onVodItemRecordToggled(VodItem item, boolean isRecording);

    void onVodItemLongClicked(VodItem vodItem);

    void onGroupClicked(VodGroup group, boolean contentGroup);

    void onDownloadClicked(DownloadedProgram program);

    void onVodItemChecked(VodItem item, boolean isRecording);

    void onItemCountChanged(int size);

    void onRowFocused(LinearLayout main, ViewGroup container, LinearLayout row, VodItem rowItem);

    void onSeasonItemClicked(d_2 seasonItem);

    void onPlayerPicked(PackageInfo packageInfo);

    /**
     * index is the group's place in the full group list, hidden groups counted, not the row that
     * was chosen.
     */
    void onCategorySelected(List<VodItem> items, int index);

    void onExternalPlayerSelected(PackageInfo packageInfo, String url);

    void onVodNameSelected(String vodName);

    void onPositionSelected(int index);

    void onVodItemClicked(VodItem item);

    void onItemsChanged(List<VodItem> items);
}
