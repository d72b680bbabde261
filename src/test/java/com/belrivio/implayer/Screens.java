package com.belrivio.implayer;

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
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import implayer.apphosts1.highway.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.IptvServer;

/**
 * Shared by the VOD and series screen tests: the intents the screens are started with, grid rows,
 * preferences and files, and an installed external player.
 */
final class Screens {

    static final String PLAYER = "org.videolan.vlc";

    private Screens() {
    }

    /** The Xtream account extras, as the catch-up screen and the launcher send them. */
    static Intent xtream(Class<? extends Activity> screen, IptvServer server, String password) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("vod_link", server.baseUrl() + "player_api.php")
                .putExtra("username", "demo").putExtra("password", password).putExtra("nickname", "home");
    }

    /** The Plex extras, as the launcher sends them. */
    static Intent plex(Class<? extends Activity> screen, IptvServer server) {
        return xtream(screen, server, "secret").putExtra("plex", true).putExtra("ip", "127.0.0.1")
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

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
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

    /** An external player that opens http video links, as the player choosers list them. */
    static void installPlayer() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PLAYER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PLAYER;
        info.applicationInfo.nonLocalizedLabel = "VLC";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName player = new ComponentName(PLAYER, PLAYER + ".Player");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(player, filter);
    }
}
