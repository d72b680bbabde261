/*
 * Drives CatchupActivity under Robolectric in a landscape TV-sized configuration against a local
 * IPTV server that is started before each test, and checks channel and program loading for Xtream
 * and Stalker accounts, playback intents, downloads, settings, the home-screen channel, search and
 * the navigation buttons. Each test first writes the account's category list into the nickname's
 * SharedPreferences, then launches the screen with account extras; start also polls until the
 * programs grid has rows, since loading runs off the main thread. The grid helpers idle the main
 * looper before reading rows, because leanback grids lay out rows in posted passes. tearDown ends
 * the activity, stops the server and restores the default time zone that one test changes.
 */
package com.belrivio.implayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import com.belrivio.implayer.guides.CatchupGuideActivity;
import com.belrivio.implayer.models.db.ArchiveRecord;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.orm.SugarRecord;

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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.IptvServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class CatchupActivityTest {

    /**
     * Names both the account's SharedPreferences file and the prefix of the downloads list file,
     * so the seeding helpers and the screen work on the same account.
     */
    private static final String NICK = "home";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is built so tearDown can undo TimeZone.setDefault from the
     * time-zone test; otherwise later tests in the same JVM would run in that zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private IptvServer server;
    /**
     * Stays null until launch runs; tearDown checks it so a test that never launched the screen
     * does not fail there.
     */
    private ActivityController<CatchupActivity> controller;

    @Before
    public void setUp() throws Exception {
        // A fresh server for every test, stopped again in tearDown.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Takes the activity through pause, stop and destroy before the server it talks to is
            // stopped.
            controller.pause().stop().destroy();
        }
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** Saves the categories as the live-TV part does, then starts the screen as the launcher does. */
    private CatchupActivity launch(boolean stalker, String... categories) {
        // The count under hidden_num1 plus one string per index under hidden1_ + i is the layout
        // MainActivity also writes; for ("News", "Sports") this stores 2, then "News" at index 0
        // and "Sports" at index 1.
        SharedPreferences.Editor account = context.getSharedPreferences(NICK, Context.MODE_PRIVATE).edit()
                .putInt(context.getString(R.string.hidden_num1), categories.length);
        for (int i = 0; i < categories.length; i++) {
            account.putString(context.getString(R.string.hidden1_) + i, categories[i]);
        }
        // commit writes synchronously, so the values are in place before the activity starts
        // reading them.
        account.commit();
        // A Stalker account points at the portal/c/ path of the same server; the MAC and
        // catchup_type extras are passed either way.
        Intent intent = new Intent(context, CatchupActivity.class)
                .putExtra("url", stalker ? server.baseUrl() + "portal/c/" : server.baseUrl())
                .putExtra("username", "demo").putExtra("password", "secret")
                .putExtra("nickname", NICK).putExtra("catchup_type", "XC")
                .putExtra("stalker", stalker).putExtra("mac", "00:1A:79:00:00:01");
        // setup() runs create, start, post-create, resume and makes the window visible, so the
        // views exist when the activity is returned.
        controller = Robolectric.buildActivity(CatchupActivity.class, intent).setup();
        return controller.get();
    }

    /** Launches and waits for the first channel's programs. */
    private CatchupActivity start(boolean stalker, String... categories) throws Exception {
        CatchupActivity activity = launch(stalker, categories);
        // Waits for at least one laid-out program row, which means the first channel's programs
        // have loaded.
        TestSupport.waitUntil("programs", () -> grid(activity, R.id.catchUpProgramsVerticalGridView).getChildCount() > 0);
        return activity;
    }

    private static VerticalGridView grid(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static View row(Activity activity, int gridId, int position) {
        // Lets posted layout run first; the position must already be laid out, or
        // findViewHolderForAdapterPosition yields no holder and itemView throws.
        idle();
        return grid(activity, gridId).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of view textId (0: the row itself) in each row laid out. */
    private static List<String> texts(Activity activity, int gridId, int textId) {
        idle();
        VerticalGridView grid = grid(activity, gridId);
        List<String> texts = new ArrayList<>();
        // Only rows currently laid out as children are read, so a grid longer than the screen
        // yields just its visible rows.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            // textId 0 stands for grids whose row view is itself the TextView, such as the groups
            // and dates grids.
            texts.add(((TextView) (textId == 0 ? row : row.findViewById(textId))).getText().toString());
        }
        return texts;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Advances the main looper's clock by half a second, so delayed posts inside that window
        // run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.descTextView)).getText().toString();
    }

    private SharedPreferences prefs() {
        // The "settings" file holds the app-wide choices tested here: external player, download
        // folder, NAS flag and home-screen channel switch.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Writes local downloads (one file each) to the list file as the screen writes it. */
    private List<File> writeDownloads(String... titles) throws Exception {
        // Keys are entry indexes as strings ("0", "1", ...), each holding a one-element array;
        // "Morning Report" becomes the file Morning Report.mp4 with fileName "Morning Report_1".
        // The 2048 zero bytes give each file a non-zero length.
        JSONObject list = new JSONObject();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            File file = new File(context.getFilesDir(), titles[i] + ".mp4");
            Files.write(file.toPath(), new byte[2048]);
            files.add(file);
            list.put("" + i, new JSONArray().put(new JSONObject().put("fileName", titles[i] + "_1").put("title", titles[i])
                    .put("startInMills", 1700000000000L).put("channelName", "City News").put("path", file.getPath()).put("isNas", false)));
        }
        // Same file name and place the download test later finds after a real download, so the
        // screen reads these entries as its own.
        Files.write(new File(context.getFilesDir(), NICK + "_downloaded_list_fetch.json").toPath(), list.toString().getBytes());
        return files;
    }

    @Test
    public void xtreamChannelsOfTheSavedCategoriesLoadInGroups() throws Exception {
        CatchupActivity activity = start(false, "News", "Sports");

        // With two categories saved, the first list holds the channels of both, in saved order,
        // and the first one is selected.
        assertEquals(List.of("City News", "Arena Sport"), texts(activity, R.id.channelsVerticalGridView, R.id.playerLabel));
        assertEquals("City News", text(activity, R.id.channelName));
        // Loading the screen starts CatchupGuideActivity, which is the first activity recorded.
        assertEquals(CatchupGuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // DPAD_LEFT brings up the groups list, which leads with "All Channels" before the saved
        // categories.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(List.of("All Channels", "News", "Sports"), texts(activity, R.id.groupsVerticalGridView, 0));
        // Position 2 is "Sports"; choosing it narrows the channels to that category and sets the
        // category title.
        row(activity, R.id.groupsVerticalGridView, 2).performClick();
        assertEquals(List.of("Arena Sport"), texts(activity, R.id.channelsVerticalGridView, R.id.playerLabel));
        assertEquals("Sports", text(activity, R.id.categoryName));
    }

    @Test
    public void withNoSavedCategoryTheErrorDialogClosesTheScreen() throws Exception {
        // launch with no categories stores a count of 0, which makes the screen show its error
        // dialog instead of loading.
        CatchupActivity activity = launch(false);
        TestSupport.waitUntil("the error dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("No channels with catch-up were found!", dialogText());

        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        // Dismissing the error dialog ends the screen with the same result as leaving it by the
        // back key.
        assertFinishedWithTheCatchupResult(activity);
    }

    @Test
    public void stalkerPortalChannelsLoadThroughTheHandshake() throws Exception {
        CatchupActivity activity = start(true, "Cinema", "Music");

        // The Stalker channels differ from the Xtream ones, showing the list came through the
        // portal path and MAC.
        assertEquals(List.of("Cine Classic", "Hit Radio TV"), texts(activity, R.id.channelsVerticalGridView, R.id.playerLabel));
        assertEquals("Cine Classic", text(activity, R.id.channelName));
        // Non-empty day labels show the program list also loaded through the portal.
        assertFalse(texts(activity, R.id.datesGridView, 0).isEmpty());
    }

    @Test
    public void programsAreGroupedByDayNewestFirstInTheDeviceZone() throws Exception {
        // A non-UTC default zone makes the test depend on day grouping and hour labels being
        // formatted in the device zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Taken before launching and again after, because the hour may roll over while loading;
        // either value passes.
        String newest = newestHour();
        CatchupActivity activity = start(false, "News");

        List<String> days = texts(activity, R.id.datesGridView, 0);
        SimpleDateFormat label = new SimpleDateFormat("EEE dd MMM yyyy", Locale.ENGLISH);
        // Each day label must parse to a later day than the label after it, so days are strictly
        // newest first with no duplicates.
        for (int i = 1; i < days.size(); i++) {
            assertTrue(days.toString(), label.parse(days.get(i - 1)).after(label.parse(days.get(i))));
        }
        String first = texts(activity, R.id.catchUpProgramsVerticalGridView, R.id.programTime).get(0);
        assertTrue(first + " is not " + newest, first.equals(newest) || first.equals(newestHour()));

        row(activity, R.id.datesGridView, 1).performClick();
        // The second day's first program is 23:00 - 00:00, so programs are newest first within a
        // day and days break at local midnight.
        assertEquals("23:00 - 00:00", texts(activity, R.id.catchUpProgramsVerticalGridView, R.id.programTime).get(0));
    }

    /** "HH:mm - HH:mm" of the last whole hour that has ended, in the default zone. */
    private static String newestHour() {
        // Truncating now to the hour gives the end of the last finished hour; at 14:37 the result
        // is "13:00 - 14:00".
        ZonedDateTime stop = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS);
        DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm");
        return format.format(stop.minusHours(1)) + " - " + format.format(stop);
    }

    @Test
    public void aProgramPlaysInThePlayerThroughItsTimeshiftLink() throws Exception {
        CatchupActivity activity = start(false, "News");
        // Drops the guide activity started on load, so the next recorded activity is the one the
        // click starts.
        shadowOf(activity).clearNextStartedActivities();
        String title = texts(activity, R.id.catchUpProgramsVerticalGridView, R.id.programTitle).get(0);

        row(activity, R.id.catchUpProgramsVerticalGridView, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("catchup", false));
        assertEquals("City News", intent.getStringExtra("name"));
        assertEquals(title, intent.getStringExtra("secondName"));
        String link = intent.getStringExtra("link");
        // The link must begin with the timeshift path holding the account's username and password
        // and the fixed segment 60, and end with /301.ts; what lies between is not checked.
        assertTrue(link, link.startsWith(server.baseUrl() + "timeshift/demo/secret/60/") && link.endsWith("/301.ts"));
    }

    @Test
    public void aStalkerProgramPlaysWithThePortalExtras() throws Exception {
        CatchupActivity activity = start(true, "Cinema");
        shadowOf(activity).clearNextStartedActivities();

        row(activity, R.id.catchUpProgramsVerticalGridView, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("stalker", false) && intent.getBooleanExtra("stalker_archive", false));
        // Stalker playback passes the portal's server/ path next to the portal/c/ URL, the MAC, a
        // cookie string led by that MAC and an all-digit archive id.
        assertEquals(server.baseUrl() + "portal/server/", intent.getStringExtra("server"));
        assertEquals("00:1A:79:00:00:01", intent.getStringExtra("mac"));
        assertTrue(intent.getStringExtra("cookies").startsWith("mac=00:1A:79:00:00:01;"));
        assertTrue(intent.getStringExtra("archive_id").matches("\\d+"));
    }

    @Test
    public void aSavedExternalPlayerGetsTheLinkAndAFailedStartClearsIt() throws Exception {
        // A package name saved under default_player_catchup routes playback to that app instead of
        // PlayerActivity.
        prefs().edit().putString("default_player_catchup", "org.example.player").commit();
        CatchupActivity activity = start(false, "News");
        shadowOf(activity).clearNextStartedActivities();

        row(activity, R.id.catchUpProgramsVerticalGridView, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("org.example.player", intent.getPackage());
        assertEquals("video/*", intent.getType());
        assertTrue(intent.getDataString().contains("/timeshift/"));

        // With checkActivities on, startActivity throws when nothing resolves the intent, and this
        // package is not installed; the second click therefore fails and the screen resets the
        // saved player to "".
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(activity, R.id.catchUpProgramsVerticalGridView, 0).performClick();
        assertEquals("", prefs().getString("default_player_catchup", null));
    }

    @Test
    public void aProgramDownloadsToTheFolderAndIsMarkedDownloaded() throws Exception {
        // The folder does not exist yet; the download itself has to create it.
        File folder = new File(context.getFilesDir(), "catchup");
        prefs().edit().putString("catchup_download_dir", folder.getPath()).commit();
        CatchupActivity activity = start(false, "News");
        String title = texts(activity, R.id.catchUpProgramsVerticalGridView, R.id.programTitle).get(0);

        // A long click on a program row starts downloading it.
        row(activity, R.id.catchUpProgramsVerticalGridView, 0).performLongClick();
        File list = new File(context.getFilesDir(), NICK + "_downloaded_list_fetch.json");
        // Waits for the list file and exactly one non-empty file in the folder, since the download
        // runs off the main thread.
        TestSupport.waitUntil("the download", () -> list.exists() && folder.list() != null && folder.list().length == 1 && folder.listFiles()[0].length() > 0);
        String name = folder.list()[0];
        // The saved name is the program title, an underscore, a digit run ending in 000 and .mp4.
        assertTrue(name, name.matches(title + "_\\d+000\\.mp4"));
        // The first download is stored under key "0" as a one-element array, the same shape
        // writeDownloads produces.
        JSONObject entry = new JSONObject(new String(Files.readAllBytes(list.toPath()))).getJSONArray("0").getJSONObject(0);
        assertEquals(new File(folder, name).getPath(), entry.getString("path"));
        assertEquals(name.replace(".mp4", ""), entry.getString("fileName"));

        shadowOf(activity).clearNextStartedActivities();
        // Ends the first activity so the fresh launch has to read the download list back from
        // disk.
        controller.pause().stop().destroy();
        CatchupActivity again = start(false, "News");
        assertEquals(View.VISIBLE, row(again, R.id.catchUpProgramsVerticalGridView, 0).findViewById(R.id.programDownloaded).getVisibility());
        // The relaunch records no started activity, unlike the first launch in
        // xtreamChannelsOfTheSavedCategoriesLoadInGroups, which opened the guide.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void withoutFolderOrDownloadsOrWhenTheDownloadFailsTheErrorDialogShows() throws Exception {
        CatchupActivity activity = start(false, "News");

        // With no list file, opening the downloads manager shows an error instead of an empty
        // list.
        click(activity, R.id.downloadManagerButton);
        assertEquals("No downloads were found!", dialogText());
        row(activity, R.id.catchUpProgramsVerticalGridView, 0).performLongClick();
        // No folder is saved yet, so a download is refused before it starts.
        assertEquals("Please set a download directory first at settings", dialogText());

        File notAFolder = new File(context.getFilesDir(), "file");
        Files.write(notAFolder.toPath(), new byte[1]);
        // Delivers a folder choice through request code 114 whose path lies under a regular file,
        // so the folder cannot be created and the next download fails asynchronously.
        shadowOf(activity).callOnActivityResult(114, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(notAFolder, "sub"))));
        row(activity, R.id.catchUpProgramsVerticalGridView, 0).performLongClick();
        TestSupport.waitUntil("the error dialog", () -> dialogText().startsWith("Couldn't download the catch-up."));
    }

    @Test
    public void theDownloadsManagerPlaysAndDeletesALocalDownload() throws Exception {
        // One local download is seeded before launch so the manager has an entry to show.
        File file = writeDownloads("Morning Report").get(0);
        CatchupActivity activity = start(false, "News");
        shadowOf(activity).clearNextStartedActivities();

        click(activity, R.id.downloadManagerButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.catchupDownloadManager).getVisibility());
        assertEquals(List.of("Morning Report"), texts(activity, R.id.downloderVerticalGridView, R.id.downloadTitle));
        // A click plays the download from its file path; a long click below deletes it.
        row(activity, R.id.downloderVerticalGridView, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("file", false));
        assertEquals(file.getPath(), intent.getStringExtra("filePath"));

        row(activity, R.id.downloderVerticalGridView, 0).performLongClick();
        assertFalse(file.exists());
        assertEquals(0, grid(activity, R.id.downloderVerticalGridView).getAdapter().getItemCount());
        // Deleting the only entry removes the file and rewrites the list as an empty JSON object.
        assertEquals("{}", new String(Files.readAllBytes(new File(context.getFilesDir(), NICK + "_downloaded_list_fetch.json").toPath())));
    }

    @Test
    public void settingsChooseAndClearThePlayerSetTheFolderAndOpenTheGuide() throws Exception {
        PackageInfo player = new PackageInfo();
        player.packageName = "org.example.player";
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = player.packageName;
        player.applicationInfo.nonLocalizedLabel = "Movie Player";
        shadowOf(context.getPackageManager()).installPackage(player);
        ComponentName component = new ComponentName(player.packageName, "org.example.player.Play");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("video/*");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        CatchupActivity activity = start(false, "News");
        shadowOf(activity).clearNextStartedActivities();

        click(activity, R.id.settingsButton);
        click(activity, R.id.externalPlayerLayout);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker grid lays out in posted passes; without idling, getChildAt(0) would be null.
        idle();
        ((VerticalGridView) picker.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // Picking the row saves its package and closes the picker.
        assertEquals("org.example.player", prefs().getString("default_player_catchup", ""));
        assertFalse(picker.isShowing());
        click(activity, R.id.clearPlayerLayout);
        // Clearing stores an empty string rather than removing the key.
        assertEquals("", prefs().getString("default_player_catchup", null));

        click(activity, R.id.downloadDirLayout);
        // With a single external volume, confirming goes straight to the file picker activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        File folder = context.getExternalFilesDir(null);
        // receiveResult routes the picker's answer back to the request that started it; the chosen
        // path is saved and shown in settings.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        assertEquals(folder.getPath(), prefs().getString("catchup_download_dir", ""));
        assertEquals(folder.getPath(), text(activity, R.id.directoryTextView));

        click(activity, R.id.guideLayout);
        assertEquals(CatchupGuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withSeveralVolumesTheFolderIsChosenInTheVolumesDialog() throws Exception {
        // Two extra external dirs make the screen ask which volume to use instead of opening the
        // file picker.
        ShadowEnvironment.addExternalDir("volume1");
        ShadowEnvironment.addExternalDir("volume2");
        CatchupActivity activity = start(false, "News");

        click(activity, R.id.settingsButton);
        click(activity, R.id.downloadDirLayout);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Dialog volumes = ShadowDialog.getLatestDialog();
        // Confirming with no volume selected only shows a toast and leaves the dialog open.
        volumes.findViewById(R.id.yes).performClick();
        assertEquals(context.getString(R.string.choose_dir_first), ShadowToast.getTextOfLatestToast());

        // The dialog's first child of dirView is a RadioGroup whose first button is the first
        // volume.
        RadioButton volume = (RadioButton) ((RadioGroup) ((ViewGroup) volumes.findViewById(R.id.dirView)).getChildAt(0)).getChildAt(0);
        volume.performClick();
        volumes.findViewById(R.id.yes).performClick();
        assertEquals(volume.getText().toString(), prefs().getString("catchup_download_dir", ""));
        // Choosing a volume saves its path, turns NAS off and closes the dialog.
        assertFalse(prefs().getBoolean("catchup_enable_nas", true));
        assertFalse(volumes.isShowing());
    }

    @Test
    public void theHomeScreenChannelListsTheDownloadsAndFollowsTheirChanges() throws Exception {
        writeDownloads("Morning Report", "World Today");
        CatchupActivity activity = start(false, "News");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream logo = new ByteArrayOutputStream();
        // The screen's logo write for channel 1 lands in this stream, so the test can see that a
        // logo was written.
        resolver.registerOutputStream(TvContract.buildChannelLogoUri(1), logo);
        shadowOf(activity).clearNextStartedActivities();

        click(activity, R.id.settingsButton);
        // Turning the switch on inserts the channel and one preview program per download: 1 + 2 =
        // 3 inserts, plus one ArchiveRecord per program, and starts an activity carrying channel
        // id 1.
        click(activity, R.id.buildChannelSwitch);
        TestSupport.waitUntil("the channel", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getLongExtra("android.media.tv.extra.CHANNEL_ID", 0));
        assertTrue(logo.size() > 0);
        assertEquals(NICK + " Downloaded Catch-Up", resolver.getInsertStatements().get(0).getContentValues().getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
        assertEquals(3, resolver.getInsertStatements().size());
        // The program's intent URI carries the file path, with the space escaped as %20 by the URI
        // form of the intent.
        assertTrue(resolver.getInsertStatements().get(1).getContentValues().getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI).contains("Morning%20Report.mp4"));
        assertEquals(2, SugarRecord.count(ArchiveRecord.class));

        click(activity, R.id.downloadManagerButton);
        // Deleting one download on the home channel gives two deletes, one more insert (3 to 4)
        // and one ArchiveRecord left.
        row(activity, R.id.downloderVerticalGridView, 0).performLongClick();
        assertEquals(2, resolver.getDeleteStatements().size());
        assertEquals(4, resolver.getInsertStatements().size());
        assertEquals(1, SugarRecord.count(ArchiveRecord.class));

        click(activity, R.id.buildChannelSwitch);
        // Turning the switch off deletes the channel itself as the third delete and saves
        // catchup_channel_enabled as false, which the reopened settings reflect.
        assertEquals(TvContract.buildChannelUri(1), resolver.getDeletedUris().get(2));
        assertFalse(prefs().getBoolean("catchup_channel_enabled", true));
        click(activity, R.id.settingsButton);
        assertFalse(((Switch) activity.findViewById(R.id.buildChannelSwitch)).isChecked());
    }

    @Test
    public void searchFiltersAllChannelsAndTakesAVoiceResult() throws Exception {
        CatchupActivity activity = start(false, "News", "Sports");
        shadowOf(activity).clearNextStartedActivities();

        ((TextView) activity.findViewById(R.id.searchTextView)).setText("ARENA");
        // Typing filters the channels of all categories without regard to case ("ARENA" matches
        // "Arena Sport") and titles the list "Search".
        assertEquals(List.of("Arena Sport"), texts(activity, R.id.channelsVerticalGridView, R.id.playerLabel));
        assertEquals("Search", text(activity, R.id.categoryName));

        click(activity, R.id.voiceSearchButton);
        Intent voice = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        ArrayList<String> results = new ArrayList<>(List.of("city"));
        // The first recognition result is written into the search box, which filters the list
        // again.
        shadowOf(activity).receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        assertEquals("city", text(activity, R.id.searchTextView));
        assertEquals(List.of("City News"), texts(activity, R.id.channelsVerticalGridView, R.id.playerLabel));
    }

    @Test
    public void theButtonsAndTheBackKeyDoWhatTheCodeSays() throws Exception {
        CatchupActivity activity = start(false, "News");
        shadowOf(activity).clearNextStartedActivities();

        click(activity, R.id.settingsButton);
        // The first back press only closes settings; the second finishes the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.settingsLayout).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertFinishedWithTheCatchupResult(activity);
        // Live TV leaves the same way as back; the helper reset the finishing flag so this check
        // proves a new finish.
        click(activity, R.id.liveTvButton);
        assertFinishedWithTheCatchupResult(activity);

        click(activity, R.id.vodButton);
        Intent vod = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.belrivio.implayer.Parsing", vod.getComponent().getClassName());
        // VOD opens Parsing with player_api.php on the account's base URL and the nickname; series
        // opens Listing and finishes the screen.
        assertEquals(server.baseUrl() + "player_api.php", vod.getStringExtra("vod_link"));
        assertEquals(NICK, vod.getStringExtra("nickname"));
        click(activity, R.id.tvSeriesButton);
        assertEquals("com.belrivio.implayer.Listing", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Clears the flag left by the series button so the close button's finish is checked on its
        // own.
        shadowOf(activity).resetIsFinishing();
        click(activity, R.id.closeButton);
        assertTrue(activity.isFinishing());
    }

    private static void assertFinishedWithTheCatchupResult(CatchupActivity activity) {
        assertTrue(activity.isFinishing());
        // The result is RESULT_OK with extra "result" set to "catchup".
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("catchup", shadowOf(activity).getResultIntent().getStringExtra("result"));
        // Clears the finishing flag and result so a later check in the same test sees only calls
        // made after this one.
        shadowOf(activity).resetIsFinishing();
        activity.setResult(Activity.RESULT_CANCELED, null);
    }
}
