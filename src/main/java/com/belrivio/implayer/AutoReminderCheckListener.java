package com.belrivio.implayer;

import android.widget.CompoundButton;

/**
 * The reminders panel's auto-reminder box: keeps the screen's flag and the nickname's
 * "auto_reminder" preference in step with the box.
 */
public class AutoReminderCheckListener implements CompoundButton.OnCheckedChangeListener {

    private final RecordingActivity activity;

    public AutoReminderCheckListener(RecordingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        activity.autoReminder = isChecked;
        activity.reminderPrefs.edit().putBoolean("auto_reminder", isChecked).apply();
    }
}
