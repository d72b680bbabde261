package com.belrivio.implayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import implayer.apphosts1.highway.R;

/**
 * The launcher: the account's fields and one button per screen. Each button starts its screen
 * with the extras that screen reads.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.startVod).setOnClickListener(v -> startActivity(accountIntent(Parsing.class)));
        findViewById(R.id.startSeries).setOnClickListener(v -> startActivity(accountIntent(Listing.class)));
        findViewById(R.id.startCatchup).setOnClickListener(v -> startCatchup());
        findViewById(R.id.startRecordings).setOnClickListener(v -> startActivity(new Intent(this, RecordingActivity.class)
                .putExtra("nickname", field(R.id.nicknameField))));
    }

    private String field(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /**
     * The VOD or series screen with the Xtream endpoint, and the Plex server taken from the URL
     * when a Plex token is given.
     */
    private Intent accountIntent(Class<? extends Activity> screen) {
        Intent intent = new Intent(this, screen)
                .putExtra("vod_link", field(R.id.urlField) + "player_api.php")
                .putExtra("username", field(R.id.usernameField))
                .putExtra("password", field(R.id.passwordField))
                .putExtra("nickname", field(R.id.nicknameField));
        String token = field(R.id.plexTokenField);
        if (!token.isEmpty()) {
            Uri url = Uri.parse(field(R.id.urlField));
            intent.putExtra("plex", true)
                    .putExtra("ip", url.getHost())
                    .putExtra("port", String.valueOf(url.getPort()))
                    .putExtra("token", token)
                    .putExtra("scheme", url.getScheme());
        }
        return intent;
    }

    /**
     * Saves the catch-up categories (comma-separated titles) under the account's keys, then
     * opens catch-up for an Xtream account, or for a Stalker portal when a MAC is given.
     */
    private void startCatchup() {
        String[] categories = field(R.id.categoriesField).split("\\s*,\\s*");
        SharedPreferences.Editor editor = getSharedPreferences(field(R.id.nicknameField), MODE_PRIVATE).edit();
        editor.putInt(getString(R.string.hidden_num1), categories.length);
        for (int i = 0; i < categories.length; i++) {
            editor.putString(getString(R.string.hidden1_) + i, categories[i]);
        }
        editor.apply();
        Intent intent = new Intent(this, CatchupActivity.class)
                .putExtra("url", field(R.id.urlField))
                .putExtra("username", field(R.id.usernameField))
                .putExtra("password", field(R.id.passwordField))
                .putExtra("nickname", field(R.id.nicknameField));
        String mac = field(R.id.macField);
        if (mac.isEmpty()) {
            intent.putExtra("catchup_type", "XC");
        } else {
            intent.putExtra("stalker", true).putExtra("mac", mac);
        }
        startActivity(intent);
    }
}
