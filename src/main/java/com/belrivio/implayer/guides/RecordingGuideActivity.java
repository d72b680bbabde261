/*
 * Shows a fixed help text about the recordings screen in a TextView created in code instead of
 * inflated from a layout.
 */
package com.belrivio.implayer.guides;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * A one-screen how-to of the recordings screen. Back closes it.
 */
public class RecordingGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView guide = new TextView(this);
        // Padding is in raw pixels, so it looks smaller on denser screens; setTextSize uses sp by
        // default.
        guide.setPadding(48, 48, 48, 48);
        guide.setTextSize(20);
        // Paragraphs are separated by blank lines made with "\n\n".
        guide.setText("Recordings: lists the scheduled and finished recordings. Click one to play it, "
                + "hold the button to remove it and its file. Clear all empties the list.\n\n"
                + "Reminders: lists the program reminders. Hold the button on one to remove it.\n\n"
                + "NAS: enter the server of a network share, save, test a folder and select it; "
                + "recordings are then written there.\n\n"
                + "Folder: choose the local folder recordings are written to.\n\n"
                + "Settings: how many minutes a recording starts early and ends late.\n\n"
                + "Back and right hide or show the menu. Exit leaves the screen.");
        setContentView(guide);
    }
}
