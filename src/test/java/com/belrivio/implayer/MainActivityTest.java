/*
 * Fills MainActivity's account form and checks the extras each launch button passes on: VOD and
 * series get the player_api.php link and credentials, catch-up gets the base URL and has the
 * categories saved, recordings gets the nickname alone. A non-empty MAC and Plex token switch
 * catch-up to the Stalker portal and VOD to Plex, where the URL is split into scheme, host and
 * port.
 */
package com.belrivio.implayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import implayer.apphosts1.highway.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start(String mac, String plexToken) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Values in the same order as the field ids; categories are one comma-separated string
        // with a space after each comma.
        String[] fields = {"http://127.0.0.1:8080/", "demo", "secret", "home", mac, plexToken, "News, Sports"};
        int[] ids = {R.id.urlField, R.id.usernameField, R.id.passwordField, R.id.nicknameField, R.id.macField, R.id.plexTokenField, R.id.categoriesField};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(fields[i]);
        }
        return activity;
    }

    private static Intent press(MainActivity activity, int button, Class<?> screen) {
        activity.findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns, so each press checks only its own
        // launch.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void eachButtonOpensItsScreenWithTheAccount() {
        MainActivity activity = start("", "");

        for (Class<?> screen : new Class<?>[] {Parsing.class, Listing.class}) {
            Intent intent = press(activity, screen == Parsing.class ? R.id.startVod : R.id.startSeries, screen);
            assertEquals("http://127.0.0.1:8080/player_api.php", intent.getStringExtra("vod_link"));
            assertEquals("demo", intent.getStringExtra("username"));
            assertEquals("secret", intent.getStringExtra("password"));
            assertEquals("home", intent.getStringExtra("nickname"));
            // With an empty Plex token both screens are started with plex off.
            assertEquals(false, intent.getBooleanExtra("plex", false));
        }

        Intent catchup = press(activity, R.id.startCatchup, CatchupActivity.class);
        assertEquals("http://127.0.0.1:8080/", catchup.getStringExtra("url"));
        assertEquals("XC", catchup.getStringExtra("catchup_type"));
        assertEquals("home", catchup.getStringExtra("nickname"));
        assertEquals(false, catchup.getBooleanExtra("stalker", false));
        SharedPreferences account = activity.getSharedPreferences("home", 0);
        // "News, Sports" is saved as two entries, and index 1 is "Sports" without the leading
        // space.
        assertEquals(2, account.getInt(activity.getString(R.string.hidden_num1), 0));
        assertEquals("Sports", account.getString(activity.getString(R.string.hidden1_) + 1, ""));

        Intent recordings = press(activity, R.id.startRecordings, RecordingActivity.class);
        assertEquals("home", recordings.getStringExtra("nickname"));
        // Only the nickname is passed; no other extra appears.
        assertEquals(1, recordings.getExtras().size());
    }

    @Test
    public void aPlexTokenAndAMacSwitchToPlexAndTheStalkerPortal() {
        MainActivity activity = start("00:1A:79:00:00:01", "plex-demo-token");

        Intent vod = press(activity, R.id.startVod, Parsing.class);
        assertEquals(true, vod.getBooleanExtra("plex", false));
        assertEquals("127.0.0.1", vod.getStringExtra("ip"));
        assertEquals("8080", vod.getStringExtra("port"));
        assertEquals("plex-demo-token", vod.getStringExtra("token"));
        assertEquals("http", vod.getStringExtra("scheme"));

        Intent catchup = press(activity, R.id.startCatchup, CatchupActivity.class);
        assertEquals(true, catchup.getBooleanExtra("stalker", false));
        assertEquals("00:1A:79:00:00:01", catchup.getStringExtra("mac"));
        // With a MAC given, catch-up is started as Stalker and no catchup_type is sent.
        assertEquals(null, catchup.getStringExtra("catchup_type"));
    }
}
