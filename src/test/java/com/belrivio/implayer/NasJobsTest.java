/*
 * Exercises the NAS features of the catch-up and recordings screens against a real SMB share, and
 * checks each result through the test's own SMBJ session on that share. setUp starts the local
 * IptvServer, connects and authenticates to the share, and makes sure a videos folder exists. Each
 * test starts its activities through start, which records their controllers so tearDown can
 * destroy them before it stops the server and closes the connection. Helpers drive the NAS panel
 * (shareRow, listedRow, testAndSelect), seed the JSON lists the screens read (saveNasEntry), and
 * write or read share files (put, get). Assertions compare saved preferences, list entries, toasts
 * and files on the share.
 */
package com.belrivio.implayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.utils.AppUtils;
import com.google.android.exoplayer2.ui.PlayerView;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.UnaryOperator;

import standin.IptvServer;

/**
 * The SMB jobs of the catch-up, recordings and player screens against a real Samba server:
 * run through .ci/samba.sh, which sets SMB_HOST, SMB_USER, SMB_PASSWORD and SMB_SHARE. Without
 * them every test here fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class NasJobsTest {

    /**
     * The test logs in with this domain and also types it into the NAS panel, so saved settings
     * can be compared against the same value.
     */
    private static final String DOMAIN = "WORKGROUP";
    /**
     * The Robolectric application context. The activities use the same preferences and files
     * directory, so values written here are what the screens read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each connection setting comes from a system property, or else from the environment variable
     * of the same name. It is null when neither is set.
     */
    private final String host = setting("SMB_HOST");
    private final String user = setting("SMB_USER");
    private final String password = setting("SMB_PASSWORD");
    private final String shareName = setting("SMB_SHARE");
    /**
     * Every activity started through start is added here, so tearDown can pause, stop and destroy
     * it.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private IptvServer server;
    private Connection connection;
    private DiskShare share;

    /**
     * System.getProperty returns its fallback argument when the property is absent, so a -D value
     * takes precedence over the environment.
     */
    private static String setting(String name) {
        return System.getProperty(name, System.getenv(name));
    }

    @Before
    public void setUp() throws Exception {
        // Only host is checked here. A null password would instead fail at toCharArray below.
        assertNotNull("SMB_HOST is not set: run the tests through .ci/samba.sh (README)", host);
        server = TestSupport.startServer();
        // The test keeps its own authenticated session, separate from the app, to prepare files
        // and to check what the app did on the share.
        connection = new SMBClient().connect(host);
        share = (DiskShare) connection.authenticate(new AuthenticationContext(user, password.toCharArray(), DOMAIN)).connectShare(shareName);
        // saveNasEntry, put and the download test all place files under videos, so the folder must
        // exist before any test runs.
        if (!share.folderExists("videos")) {
            share.mkdir("videos");
        }
    }

    @After
    public void tearDown() throws Exception {
        // Activities are torn down first, so none is still using the server or share when those
        // are closed.
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        // server is null only if setUp stopped at the host assertion, which happens before the
        // server and the connection are created.
        if (server != null) {
            server.stop();
            connection.close();
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views exist and its first loads have begun when this returns.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** The catch-up screen as the launcher starts it, once its programs are shown. */
    private CatchupActivity catchup() throws Exception {
        // The "home" preferences file matches the nickname extra below. One hidden entry named
        // News is stored under keys taken from string resources before the screen starts.
        context.getSharedPreferences("home", 0).edit().putInt(context.getString(R.string.hidden_num1), 1)
                .putString(context.getString(R.string.hidden1_) + 0, "News").commit();
        CatchupActivity activity = start(CatchupActivity.class, new Intent(context, CatchupActivity.class)
                .putExtra("url", server.baseUrl()).putExtra("username", "demo").putExtra("password", "secret")
                .putExtra("nickname", "home"));
        // Waits until the programs grid has children, which requires the screen's request to the
        // local server to have been answered.
        TestSupport.waitUntil("programs", () -> ((ViewGroup) activity.findViewById(R.id.catchUpProgramsVerticalGridView)).getChildCount() > 0);
        // Drops any activity the screen started while loading, so later getNextStartedActivity
        // calls see only what the test triggers.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private RecordingActivity recordings() {
        return start(RecordingActivity.class, new Intent(context, RecordingActivity.class).putExtra("nickname", "home"));
    }

    private static void click(Activity activity, int... ids) {
        // The ids are clicked in order, each click opening the view the next id lives in; for
        // example settings, then the NAS panel, then save.
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    private static View firstRow(Activity activity, int gridId) throws Exception {
        RecyclerView grid = activity.findViewById(gridId);
        // The adapter binds rows asynchronously, so position 0 may have no holder yet. Waiting
        // avoids a null holder on the next line.
        TestSupport.waitUntil("a row", () -> grid.findViewHolderForAdapterPosition(0) != null);
        return grid.findViewHolderForAdapterPosition(0).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("settings", 0);
    }

    /** The saved host, domain, share, folder, user and password, each read by its key part. */
    private void assertNas(String folder, UnaryOperator<String> value) {
        // value maps each key part to a saved string. The parts are in the same order as the
        // expected list, so "share_name" lines up with shareName.
        List<String> saved = new ArrayList<>();
        for (String key : new String[] {"hostname", "domain", "share_name", "folder", "username", "password"}) {
            saved.add(value.apply(key));
        }
        assertEquals(List.of(host, DOMAIN, shareName, folder, user, password), saved);
    }

    /** Types the server and account into the open NAS panel and saves; returns folder's row. */
    private View shareRow(Activity activity, String pass, String folder) throws Exception {
        // values and ids are parallel arrays: host goes into the host field, DOMAIN into the
        // domain field, and so on.
        String[] values = {host, DOMAIN, user, pass};
        int[] ids = {R.id.newHostNameEdit, R.id.newNasDomainEdit, R.id.newNasUsernameEdit, R.id.newNasPasswordEdit};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) activity.findViewById(ids[i])).setText(values[i]);
        }
        // The dialog open before saving is remembered, so the wait below ignores it and accepts
        // only the new share-list dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        click(activity, R.id.nasSaveButton);
        // Both conditions are needed, because a new dialog may not have its rows yet.
        TestSupport.waitUntil("the share list", () -> ShadowDialog.getLatestDialog() != before && listedRow(folder) != null);
        return listedRow(folder);
    }

    private View listedRow(String folder) {
        // The rows sit inside the first child of dirView. A missing or empty list gives null, so
        // the caller's wait keeps polling.
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.dirView);
        ViewGroup grid = list == null || list.getChildCount() == 0 ? null : (ViewGroup) list.getChildAt(0);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            // Rows are matched by prefix. For example, with folder videos and a share named
            // public, the row's name must start with "videos on public".
            if (text(grid.getChildAt(i), R.id.nasShareName).startsWith(folder + " on " + shareName)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** Lists the share's folders with the right password, tests folder and selects it. */
    private void testAndSelect(Activity activity, String folder) throws Exception {
        // Removing the folder first means the assertion below proves that saving the panel's
        // settings created it on the share.
        if (share.folderExists(folder)) {
            share.rmdir(folder, true);
        }
        View row = shareRow(activity, password, folder);
        assertTrue(share.folderExists(folder));
        row.findViewById(R.id.nasShareTest).performClick();
        // The test button reports success with the conn_ok toast. After that, test.txt in the
        // folder must hold the fixed text the app writes.
        TestSupport.waitUntil("the test file", () -> context.getString(R.string.conn_ok).equals(toast()));
        assertEquals("Just making sure everything works :)", get(folder + "\\test.txt"));
        row.findViewById(R.id.nasShareSelect).performClick();
        // Selecting a row shows "(NAS) WORKGROUP/<share>". The catch-up and recordings screens
        // show this label under different view ids.
        assertEquals("(NAS) " + DOMAIN + "/" + shareName, text(activity.getWindow().getDecorView(),
                activity instanceof CatchupActivity ? R.id.directoryTextView : R.id.dirTextView));
    }

    private void put(String path, String text) throws Exception {
        // FILE_OVERWRITE_IF creates the file or truncates an existing one, so each call leaves
        // exactly the given text.
        try (File file = share.openFile(path, EnumSet.of(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, null);
             OutputStream out = file.getOutputStream()) {
            out.write(text.getBytes());
        }
    }

    /** The file's text, or null when it can't be read. */
    private String get(String path) {
        // FILE_OPEN fails when the file is absent. That failure, like any read failure, becomes
        // null, so waits can poll on this method.
        try (File file = share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
             InputStream in = file.getInputStream()) {
            return new String(in.readAllBytes());
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes list as both screens write it, {"0":[entry]}, with one entry for videos\\fileName. */
    private void saveNasEntry(String list, String fileName, String pass, String titleKey) throws Exception {
        // The entry carries its own connection fields, so pass can differ from the real password
        // to simulate a stale login. titleKey is "title" for the download list and "programName"
        // for recordings.
        JSONObject entry = new JSONObject().put("isNas", true).put("fileName", fileName).put(titleKey, "Evening").put("channelName", "City News")
                .put("nas_hostname", host).put("nas_domain", DOMAIN).put("nas_sharename", shareName)
                .put("nas_username", user).put("nas_password", pass).put("nas_folder", "videos");
        // The list is keyed by "0" and holds a one-entry array. It replaces any earlier file of
        // that name.
        AppUtils.writeJson(context.getFilesDir() + "/" + list, new JSONObject().put("0", new JSONArray().put(entry)));
    }

    /** Removes a NAS download and a NAS recording saved with pass; waits for message each time. */
    private void removeDownloadAndRecording(String name, String pass, String message) throws Exception {
        // The download is stored on the share with an .mp4 extension, but its entry names it
        // without one. The recording entry below includes .ts.
        put("videos\\" + name + ".mp4", "downloaded");
        saveNasEntry("home_downloaded_list_fetch.json", name, pass, "title");
        CatchupActivity catchup = catchup();
        click(catchup, R.id.downloadManagerButton);
        // Resetting toasts before each long click keeps an earlier toast with the same text from
        // satisfying the wait.
        ShadowToast.reset();
        firstRow(catchup, R.id.downloderVerticalGridView).performLongClick();
        TestSupport.waitUntil(message, () -> message.equals(toast()));

        // The same steps are repeated for the recordings screen, whose list file and grid id
        // differ.
        put("videos\\" + name + ".ts", "recorded");
        saveNasEntry("recording.json", name + ".ts", pass, "programName");
        RecordingActivity recordings = recordings();
        click(recordings, R.id.recordingManagerButton);
        ShadowToast.reset();
        firstRow(recordings, R.id.scheduledRecordingManagerVerticalGridView).performLongClick();
        TestSupport.waitUntil(message, () -> message.equals(toast()));
    }

    private static String playerUri(PlayerActivity player) {
        // Reads the URI of the media item the player was given. This throws if the view has no
        // player or no item.
        return ((PlayerView) player.findViewById(R.id.playerView)).getPlayer().getCurrentMediaItem().playbackProperties.uri.toString();
    }

    @Test
    public void catchupNasSetupListsTheFoldersTestsOneAndSelectsIt() throws Exception {
        CatchupActivity activity = catchup();
        // Saving with every field empty must be rejected with the required-fields toast before
        // anything is typed.
        click(activity, R.id.settingsButton, R.id.nasLayout, R.id.nasSaveButton);
        assertEquals("Make sure to fill all the required fields!", toast());

        testAndSelect(activity, "implayer_catchup");
        // The catch-up screen stores its NAS settings under catchup_nas_ keys, together with its
        // own enable flag.
        assertTrue(prefs().getBoolean("catchup_enable_nas", false));
        assertNas("implayer_catchup", key -> prefs().getString("catchup_nas_" + key, ""));
    }

    @Test
    public void recordingsNasSetupListsTheFoldersTestsOneAndSelectsIt() throws Exception {
        RecordingActivity activity = recordings();
        click(activity, R.id.nasLayout);
        testAndSelect(activity, "implayer_recording");
        // The recordings screen stores unprefixed nas_ keys and sets two flags, both of which must
        // be true.
        assertTrue(prefs().getBoolean("enable_nas", false) && prefs().getBoolean("new_nas_module", false));
        assertNas("implayer_recording", key -> prefs().getString("nas_" + key, ""));
    }

    @Test
    public void aProgramDownloadsToTheSelectedNasFolderAndIsListedThere() throws Exception {
        // Stores the catch-up NAS settings directly, so a download goes to videos without using
        // the panel.
        prefs().edit().putBoolean("catchup_enable_nas", true).putString("catchup_nas_hostname", host).putString("catchup_nas_domain", DOMAIN)
                .putString("catchup_nas_share_name", shareName).putString("catchup_nas_folder", "videos")
                .putString("catchup_nas_username", user).putString("catchup_nas_password", password).commit();
        CatchupActivity activity = catchup();
        // A long click on the first program starts its download, which writes an entry to the
        // downloaded list.
        firstRow(activity, R.id.catchUpProgramsVerticalGridView).performLongClick();

        JSONObject entry = AppUtils.readJson(context.getFilesDir() + "/home_downloaded_list_fetch.json").getJSONArray("0").getJSONObject(0);
        // The entry stores nas_sharename with no underscore, so share_name is mapped to sharename
        // before lookup. The other key parts pass unchanged.
        assertNas("videos", key -> entry.optString("nas_" + key.replace("_name", "name")));
        String path = "videos\\" + entry.getString("fileName") + ".mp4";
        // The first get call skips a file that does not exist yet; the second matches the body the
        // local server returns for the catch-up request of the demo/secret account.
        TestSupport.waitUntil(path, () -> get(path) != null && get(path).matches("stand-in stream /timeshift/demo/secret/60/.*/301\\.ts\n"));
        click(activity, R.id.downloadManagerButton);
        // The download manager's first row must report NAS as the status of the download.
        assertEquals("NAS", text(firstRow(activity, R.id.downloderVerticalGridView), R.id.downloadStatus));
    }

    @Test
    public void aNasRecordingPlaysFromTheShareThroughTheLocalAddress() throws Exception {
        put("videos\\Iron Harbor.ts", "0123456789");
        saveNasEntry("recording.json", "Iron Harbor.ts", password, "programName");
        RecordingActivity recordings = recordings();
        click(recordings, R.id.recordingManagerButton);
        firstRow(recordings, R.id.scheduledRecordingManagerVerticalGridView).performClick();
        // The row's click started PlayerActivity. Building the activity from that intent
        // reproduces what the system would launch.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(recordings).getNextStartedActivity()).setup();

        String uri = playerUri(player.get());
        // The share file is served through a local HTTP address, and the test reads it back here
        // as a plain URL.
        assertTrue(uri, uri.startsWith("http://127.0.0.1:"));
        assertEquals("0123456789", new String(new URL(uri).openStream().readAllBytes()));

        // Back from the player, the played file is removed from the share, not left delete-pending.
        player.pause().stop().destroy();
        // Long-clicking the same row after the player is destroyed deletes the file. A success
        // toast shows the file was not held open.
        firstRow(recordings, R.id.scheduledRecordingManagerVerticalGridView).performLongClick();
        TestSupport.waitUntil("the removal", () -> "File deleted successfully".equals(toast()));
        // Listing the folder confirms the removal independently of the toast.
        assertTrue(share.list("videos").stream().noneMatch(file -> file.getFileName().equals("Iron Harbor.ts")));
    }

    @Test
    public void aNasDownloadAndANasRecordingAreDeletedFromTheShare() throws Exception {
        // Both files are deleted, because the entries store the correct password.
        removeDownloadAndRecording("Evening_1712", password, "File deleted successfully");
        assertFalse(share.fileExists("videos\\Evening_1712.mp4") || share.fileExists("videos\\Evening_1712.ts"));
    }

    @Test
    public void aFailedLoginIsReportedByEveryNasTask() throws Exception {
        CatchupActivity catchup = catchup();
        // Opens the NAS panel on both screens up front; the loop then works on each screen in
        // turn.
        click(catchup, R.id.settingsButton, R.id.nasLayout);
        RecordingActivity recordings = recordings();
        click(recordings, R.id.nasLayout);
        for (Activity activity : new Activity[] {catchup, recordings}) {
            // The row is obtained with the correct password, so there is a row to test after the
            // password field is changed.
            View row = shareRow(activity, password, "videos");
            ((TextView) activity.findViewById(R.id.newNasPasswordEdit)).setText("wrong");
            click(activity, R.id.nasSaveButton);
            // Only the start of the toast is checked, up to the logon-failure status.
            TestSupport.waitUntil("the list error", () -> toast().startsWith("ERROR: STATUS_LOGON_FAILURE"));
            row.findViewById(R.id.nasShareTest).performClick();
            TestSupport.waitUntil("the test error", () -> toast().startsWith("NAS error: STATUS_LOGON_FAILURE"));
        }

        // With "wrong" stored in both entries, neither file can be removed, and both remain on the
        // share.
        removeDownloadAndRecording("Stale_1712", "wrong", "Couldn't find file");
        assertTrue(share.fileExists("videos\\Stale_1712.mp4") && share.fileExists("videos\\Stale_1712.ts"));
    }

    @Test
    public void aMissingNasRecordingShowsThePlayerError() throws Exception {
        // No file is written, so the recording names a file that is absent from videos.
        saveNasEntry("recording.json", "missing.ts", password, "programName");
        RecordingActivity recordings = recordings();
        click(recordings, R.id.recordingManagerButton);
        firstRow(recordings, R.id.scheduledRecordingManagerVerticalGridView).performClick();
        PlayerActivity player = start(PlayerActivity.class, shadowOf(recordings).getNextStartedActivity());

        // A recording whose file cannot be found gives the player an empty URI, and the error
        // panel is shown instead.
        assertEquals("", playerUri(player));
        TestSupport.waitUntil("the error panel", () -> player.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
    }
}
