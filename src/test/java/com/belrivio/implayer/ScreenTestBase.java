package com.belrivio.implayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.tv.TvContract;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import implayer.apphosts1.highway.R;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import standin.IptvServer;

/**
 * Base of the VOD and series screen tests: the stand-in server, the intents the screens are
 * started with, their grids, dialogs, keys, preferences and files, and an installed external
 * player. A TV-sized screen, so that every tile of a strip is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public abstract class ScreenTestBase {

    static final String PLAYER = "org.videolan.vlc";

    IptvServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The Xtream account extras, as the catch-up screen and the launcher send them. */
    Intent xtream(Class<? extends Activity> screen, String password) {
        return new Intent(app(), screen).putExtra("vod_link", server.baseUrl() + "player_api.php")
                .putExtra("username", "demo").putExtra("password", password).putExtra("nickname", "home");
    }

    /** The Plex extras, as the launcher sends them. */
    Intent plex(Class<? extends Activity> screen) {
        return xtream(screen, "secret").putExtra("plex", true).putExtra("ip", "127.0.0.1")
                .putExtra("port", String.valueOf(server.getPort())).putExtra("token", "plex-demo-token").putExtra("scheme", "http");
    }

    /** Starts the screen and waits until its load task has shown the result. */
    static <T extends Activity> T start(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestSupport.waitUntil("the load", () -> activity.findViewById(R.id.vodProgressBar).getVisibility() == View.GONE);
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    static String read(String name) {
        try {
            return new String(Files.readAllBytes(new File(app().getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void write(String name, String json) throws IOException {
        Files.write(new File(app().getFilesDir(), name).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void gridMode(Activity activity, boolean vertical) {
        ((CheckBox) activity.findViewById(R.id.verticalCheckBox)).setChecked(vertical);
    }

    /** Releases a key as the remote does; function keys and MENU act on key up. */
    static void key(Activity activity, int keyCode) {
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    static void longCenterPress(Activity activity) {
        activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER), KeyEvent.FLAG_LONG_PRESS));
    }

    /** Opens the settings panel through the menu. */
    static void settings(Activity activity) {
        activity.findViewById(R.id.menuButton).performClick();
        dialog().findViewById(R.id.settingsLayout).performClick();
    }

    /** Presses Back once the 300 ms double-press window (wall clock) has passed. */
    static void back(Activity activity) throws InterruptedException {
        long after = System.currentTimeMillis() + 350;
        TestSupport.waitUntil("the double-press window", () -> System.currentTimeMillis() > after);
        activity.onBackPressed();
    }

    /** The row at position of a grid, laid out. */
    static View row(Activity activity, int gridId, int position) {
        return row((RecyclerView) activity.findViewById(gridId), position);
    }

    static View row(RecyclerView grid, int position) {
        idle();
        return grid.getLayoutManager().findViewByPosition(position);
    }

    /** The text of every row of a grid: the row's own text, or the name of a poster tile. */
    static List<String> rows(Activity activity, int gridId) {
        RecyclerView grid = activity.findViewById(gridId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View row = row(grid, i);
            texts.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.posterName))).getText().toString());
        }
        return texts;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** Picks the first player of the chooser dialog's list. */
    static void pickListedPlayer() {
        row((RecyclerView) dialog().findViewById(R.id.recyclerView), 0).performClick();
    }

    /** An external player that opens video links and files, as the player choosers list them. */
    static void installPlayer() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PLAYER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PLAYER;
        info.applicationInfo.nonLocalizedLabel = "VLC";
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        packages.installPackage(info);
        ComponentName player = new ComponentName(PLAYER, PLAYER + ".Player");
        packages.addActivityIfNotPresent(player);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addDataScheme("http");
        links.addDataType("video/*");
        packages.addIntentFilterForActivity(player, links);
        IntentFilter files = new IntentFilter(Intent.ACTION_VIEW);
        files.addDataType("video/*");
        packages.addIntentFilterForActivity(player, files);
    }

    /**
     * Starts the screen with one favourite, the home-screen channel "home <channel>" (id 7,
     * program 90 stored), another channel (id 8, program 91) and fav_channel_update on in its VOD
     * preferences, and stops it: program 90 is deleted, one program for the favourite is inserted
     * and its id (1) is saved in the channel file, where the other channel keeps program 91.
     */
    static void assertStopRefreshesFavouritesChannel(Class<? extends Activity> screen, Intent intent, String favFile,
                                                     String favourite, String channel) throws Exception {
        write(favFile, "{\"fav\":[\"" + favourite + "\"]}");
        write("home_leanback_channels.json", "{\"0\":[{\"name\":\"home " + channel + "\",\"id\":7,\"nickname\":\"home\",\"programs\":[{\"0\":[90,[],[],[]]}]}],"
                + "\"1\":[{\"name\":\"home " + channel.replace("Favorites", "Drama") + "\",\"id\":8,\"nickname\":\"home\",\"programs\":[{\"0\":[91,[],[],[]]}]}]}");
        app().getSharedPreferences("iMPlayerVOD", Context.MODE_PRIVATE).edit().putBoolean("fav_channel_update", true).commit();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        TestSupport.waitUntil("the load", () -> controller.get().findViewById(R.id.vodProgressBar).getVisibility() == View.GONE);
        controller.pause().stop();
        TestSupport.waitUntil("the saved channel", () -> read("home_leanback_channels.json").contains("[{\"0\":[1,[],[],[]]}]"));
        assertTrue(read("home_leanback_channels.json").contains("[{\"0\":[91,[],[],[]]}]"));

        ShadowContentResolver provider = shadowOf(app().getContentResolver());
        assertEquals(asList(TvContract.buildPreviewProgramUri(90)), provider.getDeletedUris());
        ContentValues program = provider.getInsertStatements().get(0).getContentValues();
        assertEquals(favourite, program.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
        assertEquals(7L, (long) program.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));
    }
}
