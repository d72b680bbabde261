/*
 * Declares the callbacks the catch-up screen's adapters use to report user actions. These cover
 * NAS share testing and selection, playing and downloading programs, channel and group selection,
 * focus changes, player choice and deleting downloads.
 */
package com.belrivio.implayer.listener;

import android.content.pm.PackageInfo;

import com.belrivio.implayer.models.CatchupProgram;
import com.belrivio.implayer.models.Channel;
import com.belrivio.implayer.models.DownloadedProgram;
import com.belrivio.implayer.models.NasShare;

import java.util.List;

/**
 * Callbacks of the catch-up screen's adapters.
 */
public interface CatchupListener {

    void testNasShare(NasShare nasShare);

    void selectNasShare(NasShare nasShare);

    void playCatchup(CatchupProgram program);

    void tryCatchup(boolean focused, Channel channel);

    void showPrograms(List<CatchupProgram> catchupPrograms);

    /**
     * ProgramAdapter calls this with false when a program row gains focus.
     */
    void setChannelsFocused(boolean focused);

    void downloadProgram(CatchupProgram catchupProgram);

    void playDownloadedCatchup(DownloadedProgram downloadedProgram);

    void selectGroup(int selected);

    void selectPlayer(PackageInfo packageInfo);

    void deleteDownload(DownloadedProgram downloadedProgram);
}
