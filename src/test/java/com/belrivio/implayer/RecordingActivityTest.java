/*
 * Robolectric tests for RecordingActivity on a TV-sized landscape screen. Each test seeds JSON
 * files in the application's files directory and SharedPreferences, then launches the screen with
 * nickname and email extras. It drives the screen with clicks, long clicks, spinner selections and
 * D-pad keys, and checks rows, toasts, started intents, stored files and the activity result. The
 * helpers build recording and reminder entries timed for tomorrow, write them in the keyed-list
 * shape the screen reads, and advance the main looper after each interaction so posted work runs.
 * A local server from TestSupport runs for each test and supplies the logo URLs.
 */
package com.belrivio.implayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.belrivio.implayer.guides.RecordingGuideActivity;
import com.belrivio.implayer.utils.AppUtils;
import com.nononsenseapps.filepicker.FilePickerActivity;

import implayer.apphosts1.highway.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import standin.IptvServer;

/**
 * The qualifiers give a 960x540 landscape screen in television UI mode, so the TV variants of the
 * resources are inflated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class RecordingActivityTest {

    /**
     * Started fresh before each test; its base URL prefixes every entry's logo field.
     */
    private IptvServer server;
    /**
     * The application's files directory, where the tests write the screen's JSON files and check
     * what it saved or deleted.
     */
    private File dir;
    /**
     * Set only by start(), so every helper that touches views must run after it.
     */
    private RecordingActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void tearDown() {
        // Stopping here keeps one test's server from outliving it, whether the test passed or
        // failed.
        server.stop();
    }

    /** Tomorrow at the given local time. */
    private static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // The day is added before the time is set, so the result is always in the future, whatever
        // time the test runs.
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // Milliseconds keep their current value, which the minute-level times on screen never
        // show; at(20, 5) is tomorrow at 20:05:00 and displays as 08:05 PM in 12-hour style.
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
    }

    /** An entry of recording.json; a NAS one when nasHost is given. */
    private JSONObject recording(int id, String program, String file, String nasHost) throws Exception {
        // Every recording runs from 20:05 to 21:30 tomorrow, and isNas is true exactly when
        // nasHost is non-null; fileName is the program plus ".ts", so "Iron Harbor" becomes "Iron
        // Harbor.ts".
        JSONObject o = new JSONObject().put("actionID", "a" + id).put("channelName", "Cine Classic")
                .put("programName", program).put("startDate", at(20, 5)).put("endDate", at(21, 30))
                .put("isCanceled", false).put("isStopped", false).put("file", file).put("id", id)
                .put("logo", server.baseUrl() + "images/k11.png").put("isNas", nasHost != null)
                .put("desc", "").put("fileName", program + ".ts");
        if (nasHost != null) {
            // These share, domain, folder and login values are the ones the NAS playback test
            // expects back in the player intent's temp extras.
            o.put("nas_hostname", nasHost).put("nas_sharename", "media").put("nas_domain", "WORKGROUP")
                    .put("nas_username", "demo").put("nas_password", "secret").put("nas_folder", "rec");
        }
        return o;
    }

    private JSONObject reminder(int id, String program) throws Exception {
        // Reminders are fixed at 18:00 tomorrow, which the reminder panel shows as "..., 18:00".
        return new JSONObject().put("actionID", "r" + id).put("channelName", "Hit Radio TV").put("programName", program)
                .put("startDate", at(18, 0)).put("id", id).put("isCanceled", false).put("logo", server.baseUrl() + "images/k21.png");
    }

    /** Writes the keyed list the screen reads: {"0":[entry], "1":[entry], ...}. */
    private void save(String name, JSONObject... entries) throws Exception {
        // The file is rebuilt from scratch, so any earlier content is replaced rather than merged.
        JSONObject json = new JSONObject();
        for (int i = 0; i < entries.length; i++) {
            // Keys are the entry indexes as strings, each holding a one-element array: two entries
            // give {"0":[a],"1":[b]}.
            json.put("" + i, new JSONArray().put(entries[i]));
        }
        AppUtils.writeJson(dir + "/" + name, json);
    }

    private JSONObject read(String name) throws Exception {
        return AppUtils.readJson(dir + "/" + name);
    }

    private SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /** The intent of the launcher, on a TV: D-pad, no touch mode. */
    private void start() {
        // Turning touch mode off makes focus behave as it does with a D-pad remote, which the
        // spinner focus checks depend on.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordingActivity.class)
                .putExtra("nickname", "demo").putExtra("email", "demo@example.com");
        // setup() runs create, start, resume and visible, so the views are inflated and the intent
        // extras have been read when this returns.
        activity = Robolectric.buildActivity(RecordingActivity.class, intent).setup().get();
    }

    private static void idle() {
        // Advancing the clock by 600 ms runs work posted with delays up to that long, not just
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private RecyclerView grid(int id) {
        return activity.findViewById(id);
    }

    private View row(int gridId, int position) {
        // Idling first lets the adapter bind and lay out the rows; a row that is not laid out has
        // no view holder, and the lookup would throw.
        idle();
        return grid(gridId).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searching from the decor view finds views anywhere in the window.
        return text(activity.getWindow().getDecorView(), id);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void key(int code) {
        // A down and up pair is sent because handlers may act on either edge of the key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    @Test
    public void loadsRecordingsAndRemindersAndShowsRowsInTheNicknamesClockStyle() throws Exception {
        // clock_style false in the nickname's own preferences ("demo") selects the 12-hour times
        // checked below.
        prefs("demo").edit().putBoolean("clock_style", false).commit();
        // The second entry has no local file and a NAS host, which is what makes its state read
        // "NAS".
        save("recording.json", recording(1, "Night Runner", "/x/1.ts", null), recording(2, "Iron Harbor", "", "127.0.0.1"));
        save("demo_reminders.json", reminder(1, "Morning Show"));
        start();

        click(R.id.recordingManagerButton);
        assertEquals(View.VISIBLE, visibility(R.id.recordingManagerLinearLayout));
        View first = row(R.id.scheduledRecordingManagerVerticalGridView, 0);
        assertEquals("Cine Classic", text(first, R.id.recordingChannel));
        assertEquals("Night Runner", text(first, R.id.recordingProgram));
        // The date prefix depends on when the test runs, so only the time range suffix is
        // compared; the actual text is the failure message.
        assertTrue(text(first, R.id.recordingTime), text(first, R.id.recordingTime).endsWith(", 08:05 PM - 09:30 PM"));
        assertEquals("", text(first, R.id.recordingState));
        assertEquals("NAS", text(row(R.id.scheduledRecordingManagerVerticalGridView, 1), R.id.recordingState));
        click(R.id.remindersManagerButton);
        assertEquals(1, grid(R.id.remindersManagerGridView).getAdapter().getItemCount());
    }

    @Test
    public void clickingALocalRecordingPlaysItsFile() throws Exception {
        save("recording.json", recording(1, "Night Runner", "/x/1.ts", null));
        start();
        click(R.id.recordingManagerButton);
        row(R.id.scheduledRecordingManagerVerticalGridView, 0).performClick();

        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), played.getComponent().getClassName());
        // The local path from the entry is passed through as is, with the file flag set.
        assertEquals("/x/1.ts", played.getStringExtra("filePath"));
        assertTrue(played.getBooleanExtra("file", false));
        assertEquals("Cine Classic", played.getStringExtra("name"));
        assertEquals("Night Runner", played.getStringExtra("secondName"));
    }

    @Test
    public void removingALocalRecordingDeletesItsEntryAndFileAndTheExitReportsIt() throws Exception {
        File file = new File(dir, "1.ts");
        // A real file is created so the test can show that the long click deletes it from disk,
        // not only from the list.
        assertTrue(file.createNewFile());
        save("recording.json", recording(1, "Night Runner", file.getPath(), null), recording(2, "Iron Harbor", "", "10.0.0.9"));
        start();
        click(R.id.recordingManagerButton);
        row(R.id.scheduledRecordingManagerVerticalGridView, 0).performLongClick();

        assertFalse(file.exists());
        assertEquals("File deleted successfully", ShadowToast.getTextOfLatestToast());
        JSONObject saved = read("recording.json");
        // One key is left, and its entry is stored under "0", so the remaining entries are written
        // from index 0 again.
        assertEquals(1, saved.length());
        JSONObject rest = saved.getJSONArray("0").getJSONObject(0);
        assertEquals("Iron Harbor", rest.getString("programName"));
        assertEquals("10.0.0.9", rest.getString("nas_hostname"));
        click(R.id.exitLayout);
        ShadowActivity shadow = shadowOf(activity);
        // Exit returns RESULT_OK, and the changed extra reports that an entry was removed during
        // this visit.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("changed", false));
    }

    @Test
    public void clearAllEmptiesTheListDeletesRecordingJsonOnlyAndTheExitReportsIt() throws Exception {
        save("recording.json", recording(1, "Night Runner", "/x/1.ts", null));
        save("demo_reminders.json", reminder(1, "Morning Show"));
        start();
        click(R.id.recordingManagerButton);
        click(R.id.clearAllButton);

        assertEquals(0, grid(R.id.scheduledRecordingManagerVerticalGridView).getAdapter().getItemCount());
        // Clear all deletes recording.json but leaves the reminders file for the same nickname
        // alone.
        assertFalse(new File(dir, "recording.json").exists());
        assertTrue(new File(dir, "demo_reminders.json").exists());
        click(R.id.exitLayout);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("changed", false));
    }

    @Test
    public void remindersPanelListsRemovesAndClearsRemindersAndSavesTheAutoReminderBox() throws Exception {
        save("demo_reminders.json", reminder(1, "Morning Show"), reminder(2, "Noon News"));
        start();
        click(R.id.remindersManagerButton);
        assertEquals(View.VISIBLE, visibility(R.id.remindersManagerLayout));
        View first = row(R.id.remindersManagerGridView, 0);
        assertEquals("Hit Radio TV", text(first, R.id.recordingChannel));
        assertEquals("Morning Show", text(first, R.id.recordingProgram));
        // No clock style is set in this test, and reminder times come out in 24-hour form.
        assertTrue(text(first, R.id.recordingTime).endsWith(", 18:00"));

        // A long click removes the reminder, and the file is rewritten with the rest of the
        // entries.
        first.performLongClick();
        JSONObject saved = read("demo_reminders.json");
        assertEquals(1, saved.length());
        assertEquals("Noon News", saved.getJSONArray("0").getJSONObject(0).getString("programName"));
        ((CheckBox) activity.findViewById(R.id.reminderLayoutCheckBox)).performClick();
        // Clicking the auto-reminder box stores its checked state under auto_reminder in the
        // nickname's preferences.
        assertTrue(prefs("demo").getBoolean("auto_reminder", false));
        // Clearing reminders deletes the whole file and empties the grid.
        click(R.id.clearRemindersButton);
        assertFalse(new File(dir, "demo_reminders.json").exists());
        assertEquals(0, grid(R.id.remindersManagerGridView).getAdapter().getItemCount());
    }

    @Test
    public void offsetSpinnersRestoreTheSavedValuesAndSaveOnlyTheFocusedOne() {
        SharedPreferences settings = prefs("settings");
        // Both offsets live in the "settings" preferences, and the spinners are expected to open
        // on these values.
        settings.edit().putInt("recording_start_offset", 45).putInt("recording_end_offset", 15).commit();
        start();
        click(R.id.settingsMenuLayout);
        // Opening settings hides the record manager panel.
        assertEquals(View.GONE, visibility(R.id.recordManagerLayout));
        Spinner startSpinner = activity.findViewById(R.id.startSpinner);
        Spinner endSpinner = activity.findViewById(R.id.endSpinner);
        // The spinner items are integer minute values, so they are compared with plain ints.
        assertEquals(45, startSpinner.getSelectedItem());
        assertEquals(15, endSpinner.getSelectedItem());
        // opening the panel focuses the start spinner: the end spinner's first report must not
        // land in the start offset
        assertEquals(45, settings.getInt("recording_start_offset", -1));

        startSpinner.setSelection(6);
        endSpinner.setSelection(12);
        idle();
        // Position 6 of the start spinner is stored as 30, while the end spinner's change to
        // position 12 is ignored because the start spinner has focus.
        assertEquals(30, settings.getInt("recording_start_offset", -1));
        assertEquals(15, settings.getInt("recording_end_offset", -1));
        endSpinner.requestFocus();
        // With focus on the end spinner, its position 13 is saved as 65 and the start offset stays
        // 30.
        endSpinner.setSelection(13);
        idle();
        assertEquals(30, settings.getInt("recording_start_offset", -1));
        assertEquals(65, settings.getInt("recording_end_offset", -1));
    }

    @Test
    public void thePickedFolderBecomesTheRecordingFolderAndTurnsTheNasOff() {
        SharedPreferences settings = prefs("settings");
        // With both NAS flags on, the folder line shows "(NAS) domain/share" instead of a local
        // path.
        settings.edit().putBoolean("enable_nas", true).putBoolean("new_nas_module", true)
                .putString("nas_domain", "WORKGROUP").putString("nas_share_name", "media").commit();
        start();
        assertEquals("(NAS) WORKGROUP/media", text(R.id.dirTextView));
        click(R.id.dirLayout);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The request code is checked so that receiveResult below delivers the result under the
        // same code the activity sent.
        assertEquals(1502, picker.requestCode);

        File folder = new File(dir, "recordings");
        // The chosen folder comes back as a file URI in the result's data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        assertEquals(folder.getAbsolutePath(), settings.getString("dir", null));
        // Picking a local folder switches both NAS flags off, so recordings go to the picked path.
        assertFalse(settings.getBoolean("enable_nas", true));
        assertFalse(settings.getBoolean("new_nas_module", true));
        assertEquals(folder.getAbsolutePath(), text(R.id.dirTextView));
    }

    @Test
    public void guideRowOpensTheGuideBackAndRightSlideTheMenuAndExitReturnsTheResult() {
        start();
        click(R.id.recordGuideLayout);
        assertEquals(RecordingGuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // DPAD_RIGHT slides the menu away; the first Back brings it back, and a second Back hides
        // it again.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.GONE, visibility(R.id.recordLayoutMenuLayout));
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, visibility(R.id.recordLayoutMenuLayout));
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, visibility(R.id.recordLayoutMenuLayout));
        click(R.id.settingsMenuLayout);
        key(KeyEvent.KEYCODE_BACK);
        // Back from the settings panel closes it and reopens the record manager rather than
        // finishing the activity.
        assertEquals(View.GONE, visibility(R.id.settingsLayout));
        assertEquals(View.VISIBLE, visibility(R.id.recordManagerLayout));
        assertFalse(activity.isFinishing());

        click(R.id.exitLayout);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default here is true, so passing means the result intent carries changed=false when
        // nothing was modified.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("changed", true));
    }

    @Test
    public void theRefusedRemoteSwitchKeepsNasRemovalsLocal() throws Exception {
        save("recording.json", recording(7, "Iron Harbor", "", "127.0.0.1"));
        start();
        click(R.id.recordingManagerButton);
        // the share's file is deleted on the calling thread, so nothing runs on after the test
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The NAS entry's removal runs its background deletion synchronously because of the
        // executor override above.
        row(R.id.scheduledRecordingManagerVerticalGridView, 0).performLongClick();
        idle();
        assertEquals(0, read("recording.json").length());
        // Nothing is logged under RemoteRecordingSync, so the removal stays local and no remote
        // sync is attempted.
        assertTrue(ShadowLog.getLogsForTag("RemoteRecordingSync").isEmpty());
    }

    @Test
    public void withNoReadableRecordingsOrRemindersThePanelsStayShutAndSaySo() throws Exception {
        // A lone "{" is invalid JSON, so the recordings cannot be read; no reminders file exists
        // at all.
        Files.write(new File(dir, "recording.json").toPath(), "{".getBytes());
        start();
        click(R.id.recordingManagerButton);
        // When nothing is readable, the panel stays hidden and a toast explains why.
        assertEquals(View.GONE, visibility(R.id.recordingManagerLinearLayout));
        assertEquals("No recordings were found", ShadowToast.getTextOfLatestToast());
        click(R.id.remindersManagerButton);
        assertEquals(View.GONE, visibility(R.id.remindersManagerLayout));
        assertEquals("No reminders were found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingsAndRemindersCloseTheNasPanelButKeepItsMenuEntry() throws Exception {
        // A saved NAS hostname is expected to prefill the host field when the NAS panel opens.
        prefs("settings").edit().putString("nas_hostname", "nas.local").commit();
        save("recording.json", recording(1, "Night Runner", "/x/1.ts", null));
        save("demo_reminders.json", reminder(1, "Morning Show"));
        start();
        // The same check runs for both buttons: opening either list closes the NAS panel while its
        // menu row stays visible.
        for (int button : new int[] {R.id.recordingManagerButton, R.id.remindersManagerButton}) {
            click(R.id.nasLayout);
            assertEquals(View.VISIBLE, visibility(R.id.nasDirLayout));
            assertEquals("nas.local", text(R.id.newHostNameEdit));
            click(button);
            assertEquals(View.GONE, visibility(R.id.nasDirLayout));
            assertEquals(View.VISIBLE, visibility(R.id.nasLayout));
        }
    }

    @Test
    public void aNasRecordingPlaysWithItsOwnServerAndAMissingLocalFileStillLeavesTheList() throws Exception {
        // The second entry points at a file that was never created in the files directory.
        save("recording.json", recording(1, "Iron Harbor", "", "10.0.0.9"), recording(2, "Night Runner", dir + "/gone.ts", null));
        start();
        click(R.id.recordingManagerButton);
        row(R.id.scheduledRecordingManagerVerticalGridView, 0).performClick();
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertTrue(played.getBooleanExtra("nas", false));
        assertEquals("Iron Harbor", played.getStringExtra("secondName"));
        // The seven temp extras, joined in this order, match the NAS fields recording() wrote and
        // the fileName derived from the program name.
        assertEquals("10.0.0.9 WORKGROUP media rec demo secret Iron Harbor.ts", String.join(" ",
                played.getStringExtra("tempHostName"), played.getStringExtra("tempDomain"), played.getStringExtra("tempSharename"),
                played.getStringExtra("tempFolder"), played.getStringExtra("tempUsername"), played.getStringExtra("tempPassword"),
                played.getStringExtra("tempFileName")));

        row(R.id.scheduledRecordingManagerVerticalGridView, 1).performLongClick();
        // The missing file raises a toast, but the entry is still removed: two entries were saved
        // and one remains.
        assertEquals("Couldn't find file", ShadowToast.getTextOfLatestToast());
        assertEquals(1, read("recording.json").length());
    }
}
