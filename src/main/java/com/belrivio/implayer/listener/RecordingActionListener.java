/*
 * Callbacks the recordings screen's adapters use for NAS share actions, selecting and removing
 * recordings, and changes to the recording and reminder lists.
 */
package com.belrivio.implayer.listener;

import com.belrivio.implayer.models.NasShare;
import com.belrivio.implayer.models.Recording;

/**
 * Callbacks of the recordings screen's adapters.
 */
public interface RecordingActionListener {

    void onTestConnection(NasShare nasShare);

    void onNasConnected(NasShare nasShare);

    void onRecordingSelected(Recording recording);

    void onRecordingsChanged();

    void onRemindersChanged();

    /**
     * RecordingListAdapter passes the adapter position read at the long press.
     */
    void onRecordingRemoved(Recording recording, int position);
}
