package com.belrivio.implayer.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belrivio.implayer.Listing;
import com.belrivio.implayer.Parsing;
import com.belrivio.implayer.PlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Helpers shared by the screens: JSON files under the app's files folder, image loading, the
 * NAS player intent and the Xtream catch-up link.
 */
public class AppUtils {

    /**
     * Reads the whole file at the absolute path as one JSON object.
     */
    public static JSONObject readJson(String path) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Writes the object to the absolute path, replacing the file.
     */
    public static void writeJson(String path, JSONObject json) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * An intent for the VOD screen (vod true) or the TV series screen; the caller adds the
     * account extras. The theme is not used: there is one screen of each.
     */
    public static Intent getVodIntent(boolean vod, String theme, Context context) {
        return new Intent(context, vod ? Parsing.class : Listing.class);
    }

    public static void loadImage(ImageView view, String url, Context context) {
        Glide.with(context).load(url).into(view);
    }

    public static void loadImage(ImageView view, Uri uri, Context context) {
        Glide.with(context).load(uri).into(view);
    }

    /**
     * The interface's hardware address as lower-case hex pairs joined by ":". Throws when the
     * interface or its address is missing.
     */
    public static String getMacAddress(String interfaceName) throws SocketException {
        byte[] address = NetworkInterface.getByName(interfaceName).getHardwareAddress();
        StringBuilder mac = new StringBuilder();
        for (byte b : address) {
            if (mac.length() > 0) {
                mac.append(":");
            }
            mac.append(String.format("%02x", b));
        }
        return mac.toString();
    }

    /**
     * Opens a file on an SMB share in the player. The player connects to the share itself with
     * the temp* extras.
     */
    public static void playNasFile(Context context, String channelName, String title, String domain, String folder, String shareName, String username, String password, String hostname, String fileName) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("nas", true);
        intent.putExtra("catchup", true);
        intent.putExtra("name", channelName);
        intent.putExtra("secondName", title);
        intent.putExtra("tempDomain", domain);
        intent.putExtra("tempFolder", folder);
        intent.putExtra("tempSharename", shareName);
        intent.putExtra("tempUsername", username);
        intent.putExtra("tempPassword", password);
        intent.putExtra("tempHostName", hostname);
        intent.putExtra("tempFileName", fileName);
        context.startActivity(intent);
    }

    /**
     * The Xtream timeshift URL of a program. start is "yyyy-MM-dd:HH-mm". Type "PHP" gives the
     * timeshift.php form; "XC", null or any other type the path form.
     */
    public static String buildCatchupLink(String catchupType, String username, String password, String streamId, String start, long durationMinutes, String baseUrl) {
        if ("PHP".equals(catchupType)) {
            return baseUrl + "streaming/timeshift.php?username=" + username + "&password=" + password + "&stream=" + streamId + "&start=" + start + "&duration=" + durationMinutes;
        }
        return baseUrl + "timeshift/" + username + "/" + password + "/" + durationMinutes + "/" + start + "/" + streamId + ".ts";
    }

    /**
     * One label per calendar day, e.g. "Mon 05 Jan 2026".
     */
    public static String formatDate(Calendar calendar) {
        return new SimpleDateFormat("EEE dd MMM yyyy", Locale.ENGLISH).format(calendar.getTime());
    }
}
