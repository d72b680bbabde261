package com.belrivio.implayer.sync;

import android.content.Context;
import android.util.Log;

import com.google.firebase.firestore.CollectionReference;

/**
 * Keeps the remote list of a user's NAS recordings in step with the recordings screen.
 */
public class RemoteRecordingSync {

    /**
     * Deletes the recording's document under the user's "recordings" collection. A failure is
     * only logged.
     */
    public static void removeRecording(String recordingId, CollectionReference recordings, String userEmail, Context context) {
        recordings.document(userEmail).collection("recordings").document(recordingId).delete()
                .addOnFailureListener(e -> Log.e("RemoteRecordingSync", "removeRecording: " + e.getMessage()));
    }
}
