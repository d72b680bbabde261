/*
 * Runs a TV screen for managing scheduled recordings and reminders and for choosing where
 * recordings are written: a local folder or a folder on an SMB share. onCreate reads the user's
 * nickname and email from the intent, loads preferences, then loads both lists from JSON files in
 * the app's files directory and wires the menu. The list adapters report edits back through the
 * RecordingActionListener callbacks, which change the in-memory lists and rewrite the whole JSON
 * file. The NAS work runs in three AsyncTask inner classes that read the activity's NAS fields
 * instead of taking arguments, so those fields must be set before each task is started. On exit
 * the activity returns a "changed" flag to its caller.
 */
package com.belrivio.implayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.session.Session;
import com.belrivio.implayer.adapters.NasShareAdapter;
import com.belrivio.implayer.adapters.RecordingListAdapter;
import com.belrivio.implayer.adapters.ReminderListAdapter;
import com.belrivio.implayer.guides.RecordingGuideActivity;
import com.belrivio.implayer.listener.RecordingActionListener;
import com.belrivio.implayer.models.NasShare;
import com.belrivio.implayer.models.Recording;
import com.belrivio.implayer.models.Reminder;
import com.belrivio.implayer.models.SlideAnimation;
import com.belrivio.implayer.sync.RemoteRecordingSync;
import com.belrivio.implayer.utils.AppUtils;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;

import jp.wasabeef.blurry.Blurry;

import implayer.apphosts1.highway.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for both its list adapters and both offset spinners. Its fields are shared
 * between the UI callbacks and the background tasks below.
 */
public class RecordingActivity extends Activity implements RecordingActionListener, AdapterView.OnItemSelectedListener {
    //tv layouts
    private VerticalGridView scheduledRecordingGrid;

    //recording
    boolean autoReminder;

    //layouts
    private LinearLayout recordingManagerLayout, remindersLayout, nasDirLayout;

    //firebase
    private FirebaseFirestore firestore;
    /**
     * Firestore collection passed to RemoteRecordingSync when a NAS recording is removed and
     * recordingsEnabled is true.
     */
    private CollectionReference recordingsCollection;

    /**
     * Both offset spinners are looked up again each time the settings panel opens, so these
     * references are null until then.
     */
    private Spinner startOffsetSpinner;
    private Spinner endOffsetSpinner;
    private LinearLayout settingsLayout;
    private LinearLayout recordMenuLayout;
    private LinearLayout recordManagerLayout;
    private SharedPreferences prefs;
    //NAS
    private boolean enableNas;
    private boolean newNasModule;
    /**
     * Local recording folder, read from the "dir" preference. It defaults to the public Downloads
     * directory.
     */
    private String recordingDir;
    private String nasHostname = "";
    private String nasDomain = "";
    private String nasFolder = "";
    private String nasUsername = "";
    private String nasPassword = "";
    private String nasShareName = "";
    /**
     * The playNas fields hold the location of one recording's NAS file. They are filled in just
     * before a recording is played or deleted, and DeleteNasFileTask reads them from its
     * background thread.
     */
    private String playNasDomain;
    /**
     * Written by TestNasConnectionTask in the background and shown in that task's failure toast.
     */
    private String errorMessage = "";
    /**
     * Holds the share chooser dialog so that onNasConnected can close it after a folder is picked.
     */
    private Dialog dialog;

    //recording managing
    private List<Reminder> reminders = new ArrayList<>();
    private List<Recording> recordings = new ArrayList<>();

    //alarm
    private List<String> alarmNames = new ArrayList<>();
    /**
     * alarmNames gets two entries for each alarm time, the channel and then the program. The time
     * at index k belongs to the names at 2k and 2k + 1.
     */
    private List<Long> alarmTimes = new ArrayList<>();
    /**
     * Uses the same two-names-per-time layout as the alarm lists, but for reminders.
     */
    private List<String> reminderNames = new ArrayList<>();
    private List<Long> reminderTimes = new ArrayList<>();
    //NAS
    private String playNasHostname = "";
    private String playNasShareName = "";
    private String playNasUsername = "";
    private String playNasPassword = "";
    private String playNasFolder = "";
    private String playNasFileName = "";
    private String userEmail = "";
    /**
     * Stays false until the Firestore lookup in loadRemoteConfig completes and says otherwise.
     */
    private boolean recordingsEnabled = false;
    SharedPreferences reminderPrefs;
    private String userNickname;

    //preferences
    private boolean clockStyle;
    private boolean changed = false; //set when a recording was removed
    private boolean startOffsetFocused = false; //to set preferences for spinners
    private boolean endOffsetFocused = false; //to set preferences for spinners

    /**
     * Binds every menu item. It needs loadPreferences to have run first, because it reads prefs,
     * the NAS flags, the folder and the layout fields.
     */
    private void setupMenuListeners() {
        final LinearLayout dirLayout = findViewById(R.id.dirLayout);
        final LinearLayout exitLayout = findViewById(R.id.exitLayout);
        final LinearLayout nasLayout = findViewById(R.id.nasLayout);
        final LinearLayout remindersButton = findViewById(R.id.remindersManagerButton);
        final LinearLayout recordingsLayout = findViewById(R.id.recordingManagerButton);
        final LinearLayout guideLayout = findViewById(R.id.recordGuideLayout);
        final LinearLayout settingsButton = findViewById(R.id.settingsMenuLayout);
        recordingsLayout.requestFocus();
        final TextView currentDirText = findViewById(R.id.dirTextView);
        // The label shows the share for the NAS module selected in preferences, the older
        // "network_dir" path for the other NAS mode, or the local folder with a trailing slash.
        if (enableNas) {
            if (newNasModule) {
                currentDirText.setText("(NAS) " + nasDomain + "/" + nasShareName);
            } else {
                currentDirText.setText("(NAS) " + prefs.getString("network_dir", ""));
            }
        } else {
            currentDirText.setText(recordingDir + "/");
        }

        final Button clearAllButton = findViewById(R.id.clearAllButton);
        // Empties the recording and alarm lists and deletes recording.json. A new adapter is built
        // over the new empty list, because the field now points to a fresh list object.
        clearAllButton.setOnClickListener(view -> {
            changed = true;
            recordings = new ArrayList<>();
            alarmNames = new ArrayList<>();
            alarmTimes = new ArrayList<>();
            File recordingJson = new File(getFilesDir() + "/recording.json");
            if (recordingJson.exists()) {
                recordingJson.delete();
            }
            RecordingListAdapter recordingListAdapter = new RecordingListAdapter(recordings, this, clockStyle, RecordingActivity.this);
            scheduledRecordingGrid.setAdapter(recordingListAdapter);
        });

        guideLayout.setOnClickListener( view -> {
            Intent intent = new Intent(this, RecordingGuideActivity.class);
            startActivity(intent);
        });

        dirLayout.setOnClickListener(v -> {
            // When more than one external media volume exists, such as a removable card, the
            // volume chooser dialog is shown. Otherwise the file picker opens at the external
            // storage root in directory mode, and its result comes back to onActivityResult with
            // request code 1502.
            if (getExternalMediaDirs().length > 1) {
                showLocalDirChooser();
            } else {
                Intent i = new Intent(this, FilePickerActivity.class);
                i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
                i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
                i.putExtra(FilePickerActivity.EXTRA_START_PATH,
                        Environment.getExternalStorageDirectory().getPath());
                startActivityForResult(i, 1502);
            }
        });

        // Shows the NAS form in place of the other panels and fills it from the current NAS
        // fields.
        nasLayout.setOnClickListener(view -> {
            nasDirLayout.setVisibility(View.VISIBLE);
            recordingManagerLayout.setVisibility(View.GONE);
            remindersLayout.setVisibility(View.GONE);
            SlideAnimation slideAnimation = new SlideAnimation(recordMenuLayout, 300, 1);
            recordMenuLayout.startAnimation(slideAnimation);

            final EditText hostNameEdit = findViewById(R.id.newHostNameEdit);
            final EditText domainEdit = findViewById(R.id.newNasDomainEdit);
            final EditText userEdit = findViewById(R.id.newNasUsernameEdit);
            final EditText passEdit = findViewById(R.id.newNasPasswordEdit);
            hostNameEdit.requestFocus();
            hostNameEdit.setText(nasHostname);
            domainEdit.setText(nasDomain);
            userEdit.setText(nasUsername);
            passEdit.setText(nasPassword);

            final Button nasSaveButton = findViewById(R.id.nasSaveButton);
            // The typed values go only into the fields here. They reach preferences in
            // onNasConnected, after a folder has been chosen from the listed shares.
            nasSaveButton.setOnClickListener(v -> {
                nasDomain = domainEdit.getText().toString();
                nasHostname = hostNameEdit.getText().toString();
                nasUsername = userEdit.getText().toString();
                nasPassword = passEdit.getText().toString();
                if (nasDomain.isEmpty() && nasShareName.isEmpty() && nasHostname.isEmpty()) {
                    Toast.makeText(this, "Make sure to fill all the required fields!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Connecting to the server, please wait...", Toast.LENGTH_SHORT).show();
                    // Lists the shares on a background thread. The share chooser opens from
                    // onPostExecute when at least one folder was found.
                    new ListNasSharesTask().execute();
                }

            });
            if (enableNas) {
                if (newNasModule) {
                    hostNameEdit.setText(nasHostname);
                    domainEdit.setText(nasDomain);
                    userEdit.setText(nasUsername);
                    passEdit.setText(nasPassword);
                }
            }
        });

        // The caller receives "changed", which is true once any recording was cleared or removed
        // in this session.
        exitLayout.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("changed", changed);
            setResult(RESULT_OK, intent);
            finish();
        });

        // The recordings panel opens only when there is at least one recording. Otherwise a toast
        // is shown.
        recordingsLayout.setOnClickListener(view -> {
            if (!recordings.isEmpty()) {
                nasDirLayout.setVisibility(View.GONE);
                recordingManagerLayout.setVisibility(View.VISIBLE);
                remindersLayout.setVisibility(View.GONE);
                findViewById(R.id.recordingManagerLinearLayout).setVisibility(View.VISIBLE);
                SlideAnimation slideAnimation = new SlideAnimation(recordMenuLayout, 500, 1);
                recordMenuLayout.startAnimation(slideAnimation);
            } else {
                Toast.makeText(RecordingActivity.this, getString(R.string.no_recording), Toast.LENGTH_LONG).show();
            }

        });


        // The reminders panel opens only when there is at least one reminder. Its adapter, clear
        // button and auto-reminder checkbox are bound again on each opening.
        remindersButton.setOnClickListener(view -> {
            if (!reminders.isEmpty()) {
                nasDirLayout.setVisibility(View.GONE);
                recordingManagerLayout.setVisibility(View.GONE);
                remindersLayout.setVisibility(View.VISIBLE);
                SlideAnimation slideAnimation = new SlideAnimation(recordMenuLayout, 300, 1);
                recordMenuLayout.startAnimation(slideAnimation);
                findViewById(R.id.remindersManagerLayout).setVisibility(View.VISIBLE);
                Button backButton = findViewById(R.id.remindersLayoutBackButton);
                Button clearButton = findViewById(R.id.clearRemindersButton);
                VerticalGridView remindersGridView = findViewById(R.id.remindersManagerGridView);
                ReminderListAdapter reminderListAdapter = new ReminderListAdapter(reminders, RecordingActivity.this, clockStyle, RecordingActivity.this);
                remindersGridView.setAdapter(reminderListAdapter);
                remindersGridView.requestFocus();
                // Clearing removes the per-user reminders file, named from the nickname, and
                // resets the reminder name and time lists to match.
                clearButton.setOnClickListener(v -> {
                    reminders = new ArrayList<>();
                    reminderNames = new ArrayList<>();
                    reminderTimes = new ArrayList<>();
                    File remindersJson = new File(getFilesDir().getAbsolutePath() + "/" + userNickname + "_reminders.json");
                    if (remindersJson.exists()) {
                        remindersJson.delete();
                    }
                    ReminderListAdapter clearedAdapter = new ReminderListAdapter(reminders, RecordingActivity.this, clockStyle, RecordingActivity.this);
                    remindersGridView.setAdapter(clearedAdapter);
                });
                final CheckBox checkBox = findViewById(R.id.reminderLayoutCheckBox);
                // The checkbox starts from the "auto_reminder" value that loadPreferences read
                // from the per-user preferences.
                checkBox.setChecked(autoReminder);
                AutoReminderCheckListener checkListener = new AutoReminderCheckListener(RecordingActivity.this);
                checkBox.setOnCheckedChangeListener(checkListener);
            } else {
                Toast.makeText(RecordingActivity.this, getString(R.string.no_reminders), Toast.LENGTH_LONG).show();
            }
        });

        settingsButton.setOnClickListener(view -> {
            setupSettingsPanel();
        });
    }

    /**
     * Shows the settings panel and rebuilds both spinners. The focus listeners set the flags that
     * onItemSelected checks before it stores a value, and they also update the help text.
     */
    private void setupSettingsPanel() {
        final TextView infoText = findViewById(R.id.androidTvSettingsText);
        settingsLayout.setVisibility(View.VISIBLE);
        recordManagerLayout.setVisibility(View.GONE);
        setupStartOffsetSpinner();
        setupEndOffsetSpinner();
        startOffsetSpinner.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus){
                infoText.setText("Choose how many minutes before the program EPG start time the recording should start.");
                startOffsetFocused = true;
            }else{
                startOffsetFocused = false;
            }

        });
        endOffsetSpinner.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus){
                infoText.setText("Choose how many minutes after the program EPG end time the recording should last.");
                endOffsetFocused = true;
            }else{
                endOffsetFocused = false;
            }

        });
        // Focusing the start spinner fires its focus listener, so startOffsetFocused becomes true
        // and the start help text is shown.
        startOffsetSpinner.requestFocus();
    }

    /**
     * Reads a per-user Firestore document keyed by the email. Only when its "enable" field is true
     * is recordingsEnabled copied from its "recordings" field. A missing field gives a null
     * Boolean, and the unboxing exception is swallowed, which leaves the flag unchanged.
     */
    private void loadRemoteConfig() {
       firestore.collection(getString(R.string.space2)).document(getString(R.string.update2)).collection(getString(R.string.ggg)).document(userEmail).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                try {
                    if (task.getResult().getBoolean("enable")) {
                        recordingsEnabled = task.getResult().getBoolean("recordings");
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * userNickname must already be set, because the reminder preferences file is named after it.
     * The view lookups here are why this has to run after setContentView.
     */
    private void loadPreferences() {
        recordManagerLayout = findViewById(R.id.recordManagerLayout);
        recordMenuLayout = findViewById(R.id.recordLayoutMenuLayout);
        prefs = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        reminderPrefs = this.getSharedPreferences(userNickname, Context.MODE_PRIVATE);
        firestore = FirebaseFirestore.getInstance();
        recordingsCollection = firestore.collection("myiptvonline").document("list").collection("list2");
        prefs.getString("network_dir", "");
        prefs.getString("network_pass", "");
        prefs.getString("network_domain", "");
        prefs.getString("network_user", "");
        // These saved NAS values fill the form and the label. The Save button overwrites them in
        // memory, and onNasConnected writes them back.
        nasDomain = prefs.getString("nas_domain", "");
        nasShareName = prefs.getString("nas_share_name", "");
        nasFolder = prefs.getString("nas_folder", "");
        nasHostname = prefs.getString("nas_hostname", "");
        nasUsername = prefs.getString("nas_username", "");
        nasPassword = prefs.getString("nas_password", "");
        enableNas = prefs.getBoolean("enable_nas", false);
        newNasModule = prefs.getBoolean("new_nas_module", false);
        // If no "dir" preference is saved, the public Downloads directory is used.
        String currentDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        recordingDir = prefs.getString("dir", currentDir);
        // Clock style and auto-reminder come from the per-user preferences rather than the shared
        // file.
        clockStyle = reminderPrefs.getBoolean(getString(R.string.clock_style), true);
        autoReminder = reminderPrefs.getBoolean("auto_reminder", false);
        recordingManagerLayout = findViewById(R.id.recordingManagerLinearLayout);
        remindersLayout = findViewById(R.id.remindersManagerLayout);
        nasDirLayout = findViewById(R.id.nasDirLayout);
        settingsLayout = findViewById(R.id.settingsLayout);

        // Completes asynchronously, so recordingsEnabled may still be false when the UI first
        // appears.
        loadRemoteConfig();
    }

    /**
     * Rebuilds both lists from disk. Each file is an object keyed "0", "1" and so on, and each key
     * holds a one-element array with the record. For example, {"0":[{...}],"1":[{...}]} has length
     * 2, so i takes the values 0 and 1. A missing key gives a null array and is skipped.
     */
    private void loadSavedRecordings() {
        try {
            if (new File(getFilesDir() + "/recording.json").exists()) {
                Calendar reminderCal = Calendar.getInstance();
                Calendar currentCal = Calendar.getInstance();
                JSONObject jsonObject = AppUtils.readJson(getFilesDir() + "/recording.json");
                for (int i = 0; i < jsonObject.length(); i++) {
                    JSONArray tempArray = jsonObject.optJSONArray("" + i);
                    if (tempArray != null) {
                        JSONObject individualObject = tempArray.optJSONObject(0);
                        String actionId;
                        String channelName;
                        String programName;
                        long startDate;
                        long endDate;
                        boolean isCanceled;
                        boolean stopped;
                        String file;
                        int id;
                        String logo;
                        boolean isNas;
                        String desc;
                        // The opt getters fill in defaults for missing keys: empty strings, 0 and
                        // false. So a partial record still loads.
                        actionId = individualObject.optString("actionID");
                        channelName = individualObject.optString("channelName");
                        programName = individualObject.optString("programName");
                        startDate = individualObject.optLong("startDate");
                        endDate = individualObject.optLong("endDate");
                        isCanceled = individualObject.optBoolean("isCanceled");
                        stopped = individualObject.optBoolean("isStopped");
                        file = individualObject.optString("file");
                        id = individualObject.optInt("id");
                        logo = individualObject.optString("logo");
                        isNas = individualObject.optBoolean("isNas", false);
                        desc = individualObject.optString("desc", "");
                        Calendar startDateCal = Calendar.getInstance();
                        startDateCal.setTimeInMillis(startDate);
                        Calendar endDateCal = Calendar.getInstance();
                        endDateCal.setTimeInMillis(endDate);
                        Recording recording = new Recording(channelName, programName, actionId, startDateCal, endDateCal);
                        recording.setStopped(stopped);
                        recording.setCanceled(isCanceled);
                        recording.setFile(file);
                        recording.setId(id);
                        recording.setLogo(logo);
                        recording.setDesc(desc);
                        // Connection details are read only for NAS records. Local ones keep the
                        // path in "file".
                        if (isNas) {
                            recording.setNasInfo(individualObject.optString("nas_domain", ""), individualObject.optString("nas_hostname", ""), individualObject.optString("nas_sharename", ""), individualObject.optString("nas_username", ""), individualObject.optString("nas_password", ""), individualObject.optString("nas_folder", ""), individualObject.optString("fileName", ""));
                        }
                        recordings.add(recording);
                        // Only active recordings that start in the future get an alarm, set one
                        // minute before the start. A recording starting at 20:00 gets an alarm at
                        // 19:59, with its channel and program added as that alarm's two names.
                        if (!isCanceled && !stopped) {
                            reminderCal.setTimeInMillis(startDate);
                            if (reminderCal.after(currentCal)) {
                                reminderCal.add(Calendar.MINUTE, -1);
                                alarmNames.add(channelName);
                                alarmTimes.add(reminderCal.getTimeInMillis());
                                alarmNames.add(programName);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reminders come from a separate per-user file. A failure in the recordings block above
        // does not stop this block from running.
        try {
            if (new File(getFilesDir() + "/" + userNickname + "_reminders.json").exists()) {
                Calendar currentDate = Calendar.getInstance();
                Calendar reminderCal = Calendar.getInstance();
                JSONObject jsonObject = AppUtils.readJson(getFilesDir() + "/" + userNickname + "_reminders.json");
                for (int i = 0; i < jsonObject.length(); i++) {
                    JSONArray tempArray = jsonObject.optJSONArray("" + i);
                    if (tempArray != null) {
                        JSONObject individualObject = tempArray.optJSONObject(0);
                        String actionId;
                        String channelName;
                        String programName;
                        long startDate;
                        boolean isCanceled;
                        int id;
                        String logo;

                        actionId = individualObject.optString("actionID");
                        channelName = individualObject.optString("channelName");
                        programName = individualObject.optString("programName");
                        startDate = individualObject.optLong("startDate");
                        isCanceled = individualObject.optBoolean("isCanceled");
                        id = individualObject.optInt("id");
                        logo = individualObject.optString("logo");
                        Reminder reminder = new Reminder(channelName, programName, startDate, actionId);
                        reminder.setCanceled(isCanceled);
                        reminder.setLogo(logo);
                        reminder.setId(id);
                        reminders.add(reminder);
                        // Unlike recordings, a reminder's time is its start time, with no
                        // one-minute offset.
                        if (!isCanceled) {
                            reminderCal.setTimeInMillis(startDate);
                            if (reminderCal.after(currentDate)) {
                                reminderNames.add(channelName);
                                reminderTimes.add(startDate);
                                reminderNames.add(programName);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a full-screen dialog with a grid of the found folders. The current share and folder
     * are passed in, and so is this activity, which implements onTestConnection and onNasConnected
     * for the folder buttons. Any error while building the dialog is ignored, and then no dialog
     * appears.
     */
    private void showShareChooser(List<NasShare> shares) {
        try {
            final Dialog videoChooseDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            View layout = getLayoutInflater().inflate(R.layout.general_dialog, null);
            ImageView layoutImageView = layout.findViewById(R.id.imageView);
            View decorView = getWindow().getDecorView();
            TextView title = layout.findViewById(R.id.title);
            TextView desc = layout.findViewById(R.id.descTextView);
            title.setText("Choose directory");
            desc.setText("Make sure to test the permissions before choosing a folder!");
            LinearLayout dirLayout = layout.findViewById(R.id.dirView);
            RecyclerView shareGrid = new VerticalGridView(this);
            dirLayout.addView(shareGrid);
            shareGrid.setAdapter(new NasShareAdapter(shares, nasShareName, nasFolder, this, this));
            final Button dismissDialog = layout.findViewById(R.id.cancel);
            final Button acceptButton = layout.findViewById(R.id.yes);
            // Blurs a capture of the screen behind as the dialog background. If the blur fails,
            // the dialog is shown without it.
            try {
                Blurry.Composer blurComposer = Blurry.with(this);
                blurComposer.radius(10);
                blurComposer.sampling(5);
                blurComposer.capture(decorView).into(layoutImageView);
            } catch (Exception ignored) {
            }
            videoChooseDialog.setContentView(layout);
            videoChooseDialog.show();
            dialog = videoChooseDialog;

            // There is no accept step here, because a folder is chosen from the grid itself.
            acceptButton.setVisibility(View.GONE);
            dismissDialog.setOnClickListener(view -> videoChooseDialog.cancel());

        } catch (Exception ignored) {

        }
    }

    /**
     * Lists one radio button per available external media directory. getExternalMediaDirs returns
     * null for volumes that are not mounted, which is why null entries are skipped. Accepting a
     * choice stores it as the local folder and turns both NAS modes off.
     */
    private void showLocalDirChooser() {
            try {
                final Dialog videoChooseDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                View layout = getLayoutInflater().inflate(R.layout.general_dialog, null);
                ImageView layoutImageView = layout.findViewById(R.id.imageView);
                View decorView = getWindow().getDecorView();
                TextView title = layout.findViewById(R.id.title);
                TextView desc = layout.findViewById(R.id.descTextView);
                title.setText(getString(R.string.rec_dir));
                desc.setText(getString(R.string.ext_strg) + "\n" + getString(R.string.ext_strg1));
                RadioGroup radioGroup = new RadioGroup(this);
                File[] dirs = getExternalMediaDirs();
                for (int i = 0; i<dirs.length; i++) {
                    if (dirs[i] != null) {
                        try {
                            RadioButton radioButton = new RadioButton(this);
                            radioButton.setText(dirs[i].getAbsolutePath());
                            radioButton.setBackground(getResources().getDrawable(R.drawable.switch_selector));
                            radioGroup.addView(radioButton);
                        } catch (Exception e) {

                        }
                    }
                }
                radioGroup.requestFocus();
                LinearLayout dirLayout = layout.findViewById(R.id.dirView);
                dirLayout.addView(radioGroup);
                final Button dismissDialog = layout.findViewById(R.id.cancel);
                final Button acceptButton = layout.findViewById(R.id.yes);
                try {
                    Blurry.Composer blurComposer = Blurry.with(this);
                    blurComposer.radius(10);
                    blurComposer.sampling(5);
                    blurComposer.capture(decorView).into(layoutImageView);
                } catch (Exception ignored) {
                }
                videoChooseDialog.setContentView(layout);
                videoChooseDialog.show();

                acceptButton.setText("Accept");
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            // getCheckedRadioButtonId returns -1 when nothing is checked, and that
                            // lookup returns null, so the user gets the "choose a folder first"
                            // toast.
                            final RadioButton radioButton = layout.findViewById(radioGroup.getCheckedRadioButtonId());
                            if (radioButton != null) {
                                String directoryString = radioButton.getText().toString();
                                final TextView currentDirText = findViewById(R.id.dirTextView);
                                currentDirText.setText(directoryString);
                                // The choice is saved to preferences and applied in memory, so the
                                // label and any later recording use the new folder right away.
                                prefs.edit().putString("dir", directoryString).apply();
                                prefs.edit().putBoolean("enable_nas", false).apply();
                                prefs.edit().putBoolean("new_nas_module", false).apply();
                                newNasModule = false;
                                enableNas = false;
                                recordingDir = directoryString;
                                videoChooseDialog.cancel();
                            } else {
                                Toast.makeText(RecordingActivity.this, getString(R.string.choose_dir_first), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                          e.printStackTrace();
                        }
                    }
                });
                dismissDialog.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        videoChooseDialog.cancel();
                    }
                });

            } catch (Exception ignored) {

            }
        }

     /**
      * Writes every recording to recording.json in the same layout that loadSavedRecordings reads.
      * When remake is true, it also rebuilds the alarm lists from scratch, using the same
      * one-minute-before rule for active future recordings. Any exception is printed and the file
      * is left as it was.
      */
     private void saveRecordings(boolean remake) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (remake) {
                alarmNames = new ArrayList<>();
                alarmTimes = new ArrayList<>();
            }
            Calendar reminderCal = Calendar.getInstance();
            Calendar currentCal = Calendar.getInstance();
            for (int i = 0; i < recordings.size(); i++) {
                JSONArray tempArray = new JSONArray();
                JSONObject individualObject = new JSONObject();
                Recording recording = recordings.get(i);
                individualObject.put("actionID", recordings.get(i).getActionId());
                individualObject.put("channelName", recordings.get(i).getChannelName());
                individualObject.put("startDate", recordings.get(i).getStartDate().getTimeInMillis());
                individualObject.put("programName", recordings.get(i).getProgramName());
                individualObject.put("endDate", recordings.get(i).getEndDate().getTimeInMillis());
                individualObject.put("isCanceled", recordings.get(i).isCanceled());
                individualObject.put("isStopped", recordings.get(i).isStopped());
                individualObject.put("file", recordings.get(i).getFile());
                individualObject.put("id", recordings.get(i).getId());
                individualObject.put("logo", recordings.get(i).getLogo());
                individualObject.put("isNas", recordings.get(i).isNas());
                individualObject.put("desc", recording.getDesc());
                individualObject.put("fileName", recording.getFileName());
                // NAS connection details are written only for NAS recordings, so local records do
                // not carry these keys.
                if (recording.isNas()) {
                    individualObject.put("nas_hostname", recording.getNasHostname());
                    individualObject.put("nas_sharename", recording.getNasShareName());
                    individualObject.put("nas_domain", recording.getNasDomain());
                    individualObject.put("nas_username", recording.getNasUsername());
                    individualObject.put("nas_password", recording.getNasPassword());
                    individualObject.put("nas_folder", recording.getNasFolder());
                }
                if (remake) {
                    if (!recordings.get(i).isStopped() && !recordings.get(i).isCanceled()) {
                        reminderCal.setTimeInMillis(recordings.get(i).getStartDate().getTimeInMillis());
                        if (reminderCal.after(currentCal)) {
                            reminderCal.add(Calendar.MINUTE, -1);
                            alarmNames.add(recordings.get(i).getChannelName());
                            alarmTimes.add(reminderCal.getTimeInMillis());
                            alarmNames.add(recordings.get(i).getProgramName());
                        }
                    }
                }

                tempArray.put(individualObject);
                // Keys follow list positions. After a removal the remaining records are renumbered
                // from 0, which keeps the keys contiguous for the index loop in
                // loadSavedRecordings.
                jsonObject.put("" + i, tempArray);
            }
            AppUtils.writeJson(getFilesDir().getAbsolutePath().toString() + "/recording.json", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reminder counterpart of saveRecordings. It writes the per-user reminders file, and when
     * remake is true it rebuilds the reminder lists using the start time itself. Exceptions are
     * dropped without logging.
     */
    private void saveReminders(boolean remake) {
        try {
            JSONObject jsonObject = new JSONObject();
            Calendar reminderCal = Calendar.getInstance();
            Calendar currentCal = Calendar.getInstance();
            if (remake) {
                reminderNames = new ArrayList<>();
                reminderTimes = new ArrayList<>();
            }
            for (int i = 0; i < reminders.size(); i++) {
                JSONArray tempArray = new JSONArray();
                JSONObject individualObject = new JSONObject();
                individualObject.put("actionID", reminders.get(i).getActionId());
                individualObject.put("channelName", reminders.get(i).getChannelName());
                individualObject.put("startDate", reminders.get(i).getStartDate());
                individualObject.put("programName", reminders.get(i).getProgramName());
                individualObject.put("id", reminders.get(i).getId());
                individualObject.put("isCanceled", reminders.get(i).isCanceled());
                individualObject.put("logo", reminders.get(i).getLogo());
                if (remake) {
                    if (!reminders.get(i).isCanceled()) {
                        reminderCal.setTimeInMillis(reminders.get(i).getStartDate());
                        if (reminderCal.after(currentCal)) {
                            reminderNames.add(reminders.get(i).getChannelName());
                            reminderTimes.add(reminders.get(i).getStartDate());
                            reminderNames.add(reminders.get(i).getProgramName());
                        }
                    }
                }

                tempArray.put(individualObject);
                jsonObject.put("" + i, tempArray);
            }
            AppUtils.writeJson(getFilesDir().getAbsolutePath().toString() + "/" + userNickname + "_reminders.json", jsonObject);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills the end spinner with 0 to 90 minutes in steps of 5, which is 19 entries. The listener
     * is attached before the saved value is selected, so the flag reset above keeps that selection
     * from being written back.
     */
    public void setupEndOffsetSpinner() {
        int selectedPos = 0;
        endOffsetFocused = false;
        endOffsetSpinner = (Spinner) findViewById(R.id.endSpinner);
        List<Integer> minutes = new ArrayList<>();
        minutes.add(0);
        minutes.add(5);
        minutes.add(10);
        minutes.add(15);
        minutes.add(20);
        minutes.add(25);
        minutes.add(30);
        minutes.add(35);
        minutes.add(40);
        minutes.add(45);
        minutes.add(50);
        minutes.add(55);
        minutes.add(60);
        minutes.add(65);
        minutes.add(70);
        minutes.add(75);
        minutes.add(80);
        minutes.add(85);
        minutes.add(90);

        ArrayAdapter adapter = new ArrayAdapter<Integer>(this, R.layout.simple_spinner_item, minutes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        endOffsetSpinner.setAdapter(adapter);
        endOffsetSpinner.setOnItemSelectedListener(this);
        final int min = prefs.getInt("recording_end_offset", 0);
        // Selects the first position whose value equals the saved end offset in minutes. A saved
        // 45 selects position 9, and the default 0 selects position 0.
        for (int minute : minutes) {
            if (minute == min) {
                break;
            }
            selectedPos++;
        }

        endOffsetSpinner.setSelection(selectedPos);
    }

    /**
     * Fills the start spinner with the same 19 minute values and selects the saved start offset.
     */
    public void setupStartOffsetSpinner() {
        int selectedPos = 0;
        startOffsetFocused = false;
        startOffsetSpinner = (Spinner) findViewById(R.id.startSpinner);
        List<Integer> minutes = new ArrayList<>();
        minutes.add(0);
        minutes.add(5);
        minutes.add(10);
        minutes.add(15);
        minutes.add(20);
        minutes.add(25);
        minutes.add(30);
        minutes.add(35);
        minutes.add(40);
        minutes.add(45);
        minutes.add(50);
        minutes.add(55);
        minutes.add(60);
        minutes.add(65);
        minutes.add(70);
        minutes.add(75);
        minutes.add(80);
        minutes.add(85);
        minutes.add(90);

        ArrayAdapter adapter = new ArrayAdapter<Integer>(this, R.layout.simple_spinner_item, minutes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        startOffsetSpinner.setAdapter(adapter);
        startOffsetSpinner.setOnItemSelectedListener(this);
        // Looks up the position in the same way as for the end offset. A saved 15 gives position
        // 3, and the default 0 gives position 0.
        final int min = prefs.getInt("recording_start_offset", 0);
        for (int minute : minutes) {
            if (minute == min) {
                break;
            }
            selectedPos++;
        }

        startOffsetSpinner.setSelection(selectedPos);
    }

    /**
     * Makes the chosen folder the current NAS share and folder in memory, then tries to write a
     * test file there in the background. Nothing is saved to preferences until onNasConnected.
     */
    @Override
    public void onTestConnection(NasShare nasShare) {
        Toast.makeText(this, "Connecting and writing a test file...", Toast.LENGTH_SHORT).show();
        nasFolder = nasShare.getFolder();
        nasShareName = nasShare.getShareName();
        new TestNasConnectionTask().execute();
    }

    /**
     * Accepts a folder as the recording target. It closes the chooser, saves the NAS mode flags
     * and every connection field from the form and the folder, applies them in memory and updates
     * the label.
     */
    @Override
    public void onNasConnected(NasShare nasShare) {
        nasFolder = nasShare.getFolder();
        nasShareName = nasShare.getShareName();
        final Button nasSaveButton = findViewById(R.id.nasSaveButton);
        final TextView currentDirText = findViewById(R.id.dirTextView);
        if (dialog != null) {
            dialog.cancel();
        }
        prefs.edit().putBoolean("enable_nas", true).apply();
        prefs.edit().putBoolean("new_nas_module", true).apply();
        prefs.edit().putString("nas_domain", nasDomain).apply();
        prefs.edit().putString("nas_share_name", nasShareName).apply();
        prefs.edit().putString("nas_folder", nasFolder).apply();
        prefs.edit().putString("nas_hostname", nasHostname).apply();
        prefs.edit().putString("nas_username", nasUsername).apply();
        prefs.edit().putString("nas_password", nasPassword).apply();
        enableNas = true;
        newNasModule = true;
        currentDirText.setText("(NAS) " + nasDomain + "/" + nasShareName);
        Toast.makeText(RecordingActivity.this, getString(R.string.ser_dara) + ", you can start recording!", Toast.LENGTH_SHORT).show();
    }

    /**
     * NAS recordings are streamed from the share by AppUtils.playNasFile, using the details stored
     * with that recording. Local ones open PlayerActivity with the file path, and "file" set to
     * true.
     */
    @Override
    public void onRecordingSelected(Recording recording) {
        if (recording.isNas()) {
            Log.d("Sam", "playRecording: " + recording.getFileName());
            playNasHostname = recording.getNasHostname();
            playNasDomain = recording.getNasDomain();
            playNasUsername = recording.getNasUsername();
            playNasPassword = recording.getNasPassword();
            playNasShareName = recording.getNasShareName();
            playNasFolder = recording.getNasFolder();
            playNasFileName = recording.getFileName();
            AppUtils.playNasFile(this, recording.getChannelName(), recording.getProgramName(), playNasDomain, playNasFolder, playNasShareName, playNasUsername, playNasPassword, playNasHostname, recording.getFileName());
        } else {
            Intent intent = new Intent(RecordingActivity.this, PlayerActivity.class);
            intent.putExtra("filePath", recording.getFile());
            intent.putExtra("file", true);
            intent.putExtra("name", recording.getChannelName());
            intent.putExtra("secondName", recording.getProgramName());
            startActivity(intent);
        }
    }

    @Override
    public void onRecordingsChanged() {
        saveRecordings(true);
    }

    @Override
    public void onRemindersChanged() {
        saveReminders(true);
    }

    @Override
    public void onRecordingRemoved(Recording recording, int position) {
        recordings.remove(recording);
        onRecordingsChanged();
        changed = true;
        try {
            if (recording.isNas()) {
                // DeleteNasFileTask takes no arguments and reads these fields. They must therefore
                // be filled before execute is called.
                playNasHostname = recording.getNasHostname();
                playNasDomain = recording.getNasDomain();
                playNasUsername = recording.getNasUsername();
                playNasPassword = recording.getNasPassword();
                playNasShareName = recording.getNasShareName();
                playNasFolder = recording.getNasFolder();
                playNasFileName = recording.getFileName();
                new DeleteNasFileTask().execute();
                if (recordingsEnabled) {
                    // Also removes the remote copy by recording id, but only when the Firestore
                    // config enabled recordings.
                    RemoteRecordingSync.removeRecording("" + recording.getId(), recordingsCollection, userEmail, this);
                }
            } else {
                // For a local recording, a false result from delete is reported as a missing file.
                File file = new File(recording.getFile());
                if (file.delete()) {
                    Toast.makeText(this, "File deleted successfully", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Couldn't find file", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);
        userNickname = getIntent().getStringExtra("nickname");
        userEmail = getIntent().getStringExtra("email");
        loadPreferences();
        loadSavedRecordings();
        setupMenuListeners();
        //tv layout
        scheduledRecordingGrid = findViewById(R.id.scheduledRecordingManagerVerticalGridView);
        RecordingListAdapter recordingAdapter = new RecordingListAdapter(recordings, this, clockStyle, this);
        scheduledRecordingGrid.setAdapter(recordingAdapter);
        LinearLayout recordingManagerButton = findViewById(R.id.recordingManagerButton);
        recordingManagerButton.requestFocus();
    }

    /**
     * Shared by both offset spinners. Spinners also report selections set from code, so a value is
     * only stored for the spinner that reported it, and only while it holds focus. The setup
     * methods clear the flags before setSelection for that reason.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // getItemAtPosition returns the Integer from the adapter list, and it is unboxed into
        // minutes.
        try {
            if (startOffsetFocused && parent == startOffsetSpinner) {
                final int min =  (int) parent.getItemAtPosition(pos);
                prefs.edit().putInt("recording_start_offset", min).apply();
            } else if (endOffsetFocused && parent == endOffsetSpinner) {
                final int min = (int) parent.getItemAtPosition(pos);
                prefs.edit().putInt("recording_end_offset", min).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (recordMenuLayout.getVisibility() == View.VISIBLE) {
                SlideAnimation slideAnimation = new SlideAnimation(recordMenuLayout, 300, 1);
                recordMenuLayout.startAnimation(slideAnimation);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (settingsLayout.getVisibility() == View.VISIBLE) {
                settingsLayout.setVisibility(View.GONE);
                recordManagerLayout.setVisibility(View.VISIBLE);
            } else if (recordMenuLayout.getVisibility() != View.VISIBLE) {
                SlideAnimation slideAnimation = new SlideAnimation(recordMenuLayout, 300, 0);
                recordMenuLayout.startAnimation(slideAnimation);
                recordMenuLayout.requestFocus();

            } else {
                SlideAnimation slideAnimation = new SlideAnimation(recordMenuLayout, 300, 1);
                recordMenuLayout.startAnimation(slideAnimation);
            }

        }

        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void onBackPressed() {}

    /**
     * Applies the folder chosen in the file picker (request code 1502), the way
     * showLocalDirChooser applies a chosen volume: local folder on, both NAS flags off.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1502 && resultCode == Activity.RESULT_OK) {
            // Multiple selection is turned off in the picker intent, so at most one folder is
            // expected. With several, the last one would win.
            List<Uri> files = Utils.getSelectedFilesFromResult(data);
            for (Uri uri : files) {
                File file = Utils.getFileForUri(uri);
                String dir = file.getAbsolutePath();
                prefs.edit().putString("dir", dir).apply();
                TextView dirTextView = findViewById(R.id.dirTextView);
                // Picking a local folder switches recordings away from the NAS.
                prefs.edit().putBoolean("enable_nas", false).apply();
                prefs.edit().putBoolean("new_nas_module", false).apply();
                enableNas = false;
                newNasModule = false;
                recordingDir = dir;
                dirTextView.setText(dir);
            }
        }
    }


    //nas
    private class ListNasSharesTask extends AsyncTask<File, Integer, List<NasShare>> {
        String errorText = "";

        @Override
        protected List<NasShare> doInBackground(File... files) {
            com.hierynomus.smbj.SMBClient smbClient = new com.hierynomus.smbj.SMBClient();
            List<NasShare> folders = new ArrayList<>();
            List<String> shareNames = new ArrayList<>();
            Session session;
            try {
                com.rapid7.client.dcerpc.transport.RPCTransport rpc;
                com.hierynomus.smbj.connection.Connection conn;
                try {
                    // A host name that cannot be reached or resolved ends the task here with an
                    // empty list.
                    conn = smbClient.connect(nasHostname);
                } catch (IOException e) {
                    errorText = "Unknown HostName: " + e.getMessage();
                    e.printStackTrace();
                    return folders;
                }

                com.hierynomus.smbj.auth.AuthenticationContext authContext = new com.hierynomus.smbj.auth.AuthenticationContext(nasUsername, nasPassword.toCharArray(), nasDomain);
                // anonymous login when no user name is set
                session = conn.authenticate(nasUsername.isEmpty() ? com.hierynomus.smbj.auth.AuthenticationContext.anonymous() : authContext);
                rpc = com.rapid7.client.dcerpc.transport.SMBTransportFactories.SRVSVC.getTransport(session);
                List<com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0> shares = new com.rapid7.client.dcerpc.mssrvs.ServerService(rpc).getShares0();
                for (com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0 share : shares
                ) {
                    Log.d("Sam", "doInBackground: " + share.toString());
                    try {
                        // The share name is taken by removing the class-name prefix from the share
                        // entry's text and reading "netName" as JSON. Entries that do not parse
                        // are logged and skipped.
                        String shareText = share.toString().replace("NetShareInfo0", "");
                        shareNames.add(new JSONObject(shareText).optString("netName", ""));
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }
                // Without share names there is nothing to browse, so the client is closed and the
                // error is reported.
                if (shareNames.isEmpty()) {
                    errorText = "No shares were found";
                    smbClient.close();
                    return folders;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorText = e.getMessage();
                smbClient.close();
                return folders;
            }
            // Each share is opened and closed on its own. A failing share only updates errorText,
            // and the loop goes on with the other shares.
            for (String shareName : shareNames) {
                try (com.hierynomus.smbj.share.DiskShare diskShare = (com.hierynomus.smbj.share.DiskShare) session.connectShare(shareName)) {
                    // Creating the folder before listing makes it appear among the choices. If the
                    // share refuses the mkdir, that is logged and the listing still goes ahead.
                    if (!diskShare.folderExists("implayer_recording")) {
                        try {
                            diskShare.mkdir("implayer_recording");
                        } catch (SMBApiException ignored) {
                            ignored.printStackTrace();
                        }
                    }
                    for (FileIdBothDirectoryInformation entry : diskShare.list("")) {
                        String name = entry.getFileName();
                        // The "." and ".." entries are skipped. Only directories become choices,
                        // paired with their share name.
                        if (!".".equals(name) && !"..".equals(name)) {
                            boolean isDirectory = com.hierynomus.protocol.commons.EnumWithValue.EnumUtils.isSet(entry.getFileAttributes(), com.hierynomus.msfscc.FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
                            if (isDirectory) {
                                folders.add(new NasShare(name, shareName));
                            }
                        }
                    }
                } catch (Exception e) {
                    errorText = e.getMessage();
                    e.printStackTrace();
                }
            }
            try {
                session.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            smbClient.close();
            return folders;
        }

        @Override
        protected void onPostExecute(List<NasShare> files) {
            // An empty list is shown as an error toast with the last recorded error, even when the
            // list is empty only because no share has subfolders.
            if (files.isEmpty()) {
                Toast.makeText(RecordingActivity.this, "ERROR: " + errorText, Toast.LENGTH_SHORT).show();
            } else {
                showShareChooser(files);
            }
        }
    }

    /**
     * Checks that the chosen share and folder can be written by creating or replacing a "test.txt"
     * file inside it. Unlike the share listing, this always signs in with the typed credentials,
     * so an empty user name is not turned into an anonymous login.
     */
    private class TestNasConnectionTask extends AsyncTask<File, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(File... files) {
            com.hierynomus.smbj.SMBClient smbClient = new com.hierynomus.smbj.SMBClient();
            try (com.hierynomus.smbj.connection.Connection connection = smbClient.connect(nasHostname)) {
                Session session = connection.authenticate(new com.hierynomus.smbj.auth.AuthenticationContext(nasUsername, nasPassword.toCharArray(), nasDomain));
                try (com.hierynomus.smbj.share.DiskShare share = (com.hierynomus.smbj.share.DiskShare) session.connectShare(nasShareName)) {
                    Set<com.hierynomus.msfscc.FileAttributes> fileAttributes = new HashSet<>();
                    fileAttributes.add(com.hierynomus.msfscc.FileAttributes.FILE_ATTRIBUTE_NORMAL);
                    Set<SMB2CreateOptions> createOptions = new HashSet<>();
                    createOptions.add(SMB2CreateOptions.FILE_RANDOM_ACCESS);
                    // FILE_OVERWRITE_IF creates the file or replaces an existing one. The path
                    // uses a backslash as the SMB separator between folder and file.
                    OutputStream outputStream = share.openFile(nasFolder + "\\test.txt",
                                    new HashSet<>(Arrays.asList(com.hierynomus.msdtyp.AccessMask.GENERIC_ALL)),
                                    fileAttributes,
                                    SMB2ShareAccess.ALL,
                                    SMB2CreateDisposition.FILE_OVERWRITE_IF,
                                    createOptions).getOutputStream();
                    outputStream.write("Just making sure everything works :)".getBytes());
                    outputStream.flush();
                    outputStream.close();
                    return true;
                } catch (Exception x) {
                    // A failure at the share or file level keeps its message, and
                    // try-with-resources still closes the share and the connection.
                    errorMessage = x.getMessage();
                }
            } catch (Exception e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            // The result is only reported to the user, and no NAS setting changes here.
            if (connected) {
                Toast.makeText(RecordingActivity.this, getString(R.string.conn_ok), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(RecordingActivity.this, getString(R.string.nas_error) + errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Deletes the recording at the folder and file name held in the playNas fields, which were
     * copied from the removed recording. It returns false on any connection, sign-in or delete
     * error.
     */
    private class DeleteNasFileTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... files) {
            com.hierynomus.smbj.SMBClient smbClient = new com.hierynomus.smbj.SMBClient();
            try (com.hierynomus.smbj.connection.Connection connection = smbClient.connect(playNasHostname)) {
                Session session = connection.authenticate(new com.hierynomus.smbj.auth.AuthenticationContext(playNasUsername, playNasPassword.toCharArray(), playNasDomain));
                try (com.hierynomus.smbj.share.DiskShare share = (com.hierynomus.smbj.share.DiskShare) session.connectShare(playNasShareName)) {
                    try {
                        // The NAS path is the recording's folder joined to its stored file name
                        // with a backslash.
                        share.rm(playNasFolder + "\\" + playNasFileName);
                        share.close();
                        session.close();
                        connection.close();
                        return true;
                    } catch (Exception x) {
                        x.printStackTrace();
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean deleted) {
            // A failed NAS delete shows the same "Couldn't find file" toast as a missing local
            // file.
            if (deleted) {
                Toast.makeText(RecordingActivity.this, "File deleted successfully", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(RecordingActivity.this, "Couldn't find file", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
