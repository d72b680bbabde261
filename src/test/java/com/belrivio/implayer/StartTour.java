/*
 * Walks the launcher the way a user would. The server starts first so its base URL can fill the
 * URL field, then the launcher is drawn to a PNG. For each start button, the click only records
 * the next started intent; the tour builds that activity from the same intent, waits for its
 * progress bar and, for the first two screens, for its posters, and then draws the screen too.
 * Screens are built one after another from the single launcher instance.
 */
package com.belrivio.implayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import implayer.apphosts1.highway.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.IptvServer;

/**
 * The README's start: the stand-in server with stubs/catalog.json, then the app from its launcher
 * with that server filled in. Presses each button and saves a PNG of the launcher and of each
 * screen it opens under target/screens/, the VOD and series screens once their first row's posters
 * are shown. Not a test: its name keeps it out of `mvn test`; run it
 * with `mvn -B test -Dtest=StartTour`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class StartTour {

    @Test
    public void pressEachButton() throws Exception {
        IptvServer server = TestSupport.startServer();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fields and ids arrays are parallel: each value goes into the EditText of the id at
        // the same index.
        String[] fields = {server.baseUrl(), "demo", "secret", "home", "News, Sports"};
        int[] ids = {R.id.urlField, R.id.usernameField, R.id.passwordField, R.id.nicknameField, R.id.categoriesField};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) launcher.findViewById(ids[i])).setText(fields[i]);
        }
        shoot(launcher, "launcher");

        int[] buttons = {R.id.startVod, R.id.startSeries, R.id.startCatchup, R.id.startRecordings};
        // This array is parallel to buttons, and 0 means that screen has no progress bar to wait
        // for, as with recordings.
        int[] loading = {R.id.vodProgressBar, R.id.vodProgressBar, R.id.progressBar, 0};
        String[] names = {"vod", "series", "catchup", "recordings"};
        for (int i = 0; i < buttons.length; i++) {
            launcher.findViewById(buttons[i]).performClick();
            // Robolectric does not launch the activity on a click, so the tour reads the recorded
            // intent and builds the screen from it to keep all its extras.
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
            if (loading[i] != 0) {
                View progress = screen.findViewById(loading[i]);
                TestSupport.waitUntil(names[i] + " to load", () -> progress.getVisibility() == View.GONE);
            }
            // Only indices 0 and 1, vod and series, have an itemsGrid of poster tiles to wait for.
            if (i < 2) {
                ViewGroup firstRow = screen.findViewById(R.id.itemsGrid);
                TestSupport.waitUntil(names[i] + " posters", () -> postersShown(firstRow));
            }
            shoot(screen, names[i]);
        }
        // The server is stopped only after every screen has been shot; a failed wait throws before
        // this line.
        server.stop();
    }

    /**
     * Returns false as soon as a tile has no drawable in its poster view; an empty row also counts
     * as not shown, so the wait goes on until tiles exist.
     */
    private static boolean postersShown(ViewGroup row) {
        for (int i = 0; i < row.getChildCount(); i++) {
            if (((ImageView) row.getChildAt(i).findViewById(R.id.posterImage)).getDrawable() == null) {
                return false;
            }
        }
        return row.getChildCount() > 0;
    }

    private static void shoot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view; NATIVE graphics mode makes draw()
        // render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists, and that case is fine here.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screens/" + name + ".png");
    }
}
