package com.belrivio.implayer.utils;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

/**
 * Intent URIs of Android TV preview programs. The launcher opens the player with them when a
 * program row is clicked, so they carry the extras the player reads.
 */
public class TvProgramUris {

    private static Intent playerIntent() {
        return new Intent().setComponent(new ComponentName("implayer.apphosts1.highway", "com.belrivio.implayer.PlayerActivity"));
    }

    /**
     * A movie or series entry: plays link with the account.
     */
    public static Uri buildIntentUri(String name, String nickname, long channelId, String link, String vodLink, String infoQuery, String username, String password) {
        Intent intent = playerIntent();
        intent.putExtra("link", link);
        intent.putExtra("catchup", true);
        intent.putExtra("name", name);
        intent.putExtra("nickname", nickname);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        return Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
    }

    /**
     * A downloaded catch-up program: a local file ("no") plays at once; a NAS one ("yes") names
     * its file on the share.
     */
    public static Uri buildProgramUri(String channelName, String accountNickname, long channelId, String path, long startInMillis, String kind, String nas) {
        Intent intent = playerIntent();
        intent.putExtra("name", channelName);
        intent.putExtra("nickname", accountNickname);
        intent.putExtra("catchup", true);
        if ("yes".equals(nas)) {
            intent.putExtra("nas", true);
            intent.putExtra("tempFileName", path + ".mp4");
        } else {
            intent.putExtra("filePath", path);
            intent.putExtra("file", true);
        }
        return Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
    }
}
