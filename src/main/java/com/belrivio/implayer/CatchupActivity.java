/*
 * Lists the archived programmes of an IPTV account's channels, plays them, downloads them to local
 * storage or an SMB share, and can publish the downloads as an Android TV preview channel.
 * onCreate reads the account from the intent, initViews restores preferences and the saved
 * download list, and then LoadStalkerChannelsTask or LoadXtreamChannelsTask fetches categories and
 * channels on a background thread, whose onPostExecute hands them to populateChannels. Focusing a
 * channel calls tryCatchup, which starts the matching program task, and its result goes through
 * showProgramsByDate into the date and program grids. The downloads list is the shared state
 * behind the download manager, the JSON file written by saveDownloadedList, the downloadedNames
 * keys used to mark programmes, and the TV channel rebuilt by refreshTvChannelPrograms. The
 * Stalker program task depends on the dates list filled by the Stalker channel task, and every
 * Stalker call uses the token from that task's latest handshake.
 */
package com.belrivio.implayer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.leanback.widget.VerticalGridView;

import com.bumptech.glide.Glide;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.session.Session;
import com.belrivio.implayer.adapters.ChannelAdapter;
import com.belrivio.implayer.adapters.DateAdapter;
import com.belrivio.implayer.adapters.DownloadsAdapter;
import com.belrivio.implayer.adapters.GroupAdapter;
import com.belrivio.implayer.adapters.NasShareAdapter;
import com.belrivio.implayer.adapters.PlayerAdapter;
import com.belrivio.implayer.adapters.ProgramAdapter;
import com.belrivio.implayer.broadcast.DownloadReceiver;
import com.belrivio.implayer.guides.CatchupGuideActivity;
import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.listener.StalkerApi;
import com.belrivio.implayer.models.CatchupProgram;
import com.belrivio.implayer.models.Channel;
import com.belrivio.implayer.models.DownloadedProgram;
import com.belrivio.implayer.models.NasShare;
import com.belrivio.implayer.models.SlideAnimation;
import com.belrivio.implayer.models.SlideOutAnimation;
import com.belrivio.implayer.models.db.ArchiveRecord;
import com.belrivio.implayer.parsers.ChannelParser;
import com.belrivio.implayer.tasks.NasDownloadTask;
import com.belrivio.implayer.utils.AppUtils;
import com.belrivio.implayer.utils.StalkerUtils;
import com.belrivio.implayer.utils.TvProgramUris;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;
import com.orm.SugarContext;
import com.orm.SugarRecord;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import d.f.a.d_2;
import d.f.a.n;
import d.f.a.q;

import implayer.apphosts1.highway.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

public class CatchupActivity extends Activity implements CatchupListener {
    private String logTag = "Robin";
    private ImageView channelLogoView;
    private TextView channelNameView;
    private TextView categoryNameView;
    private String password;
    private String username;
    private String baseUrl;
    /**
     * Replaced by the loaded list in onPostExecute and placed first in channelGroups. That makes
     * index 0 the unfiltered list that the search box filters.
     */
    private List<Channel> channels = new ArrayList<>();
    /**
     * Index 0 holds every loaded channel. populateChannels appends one list per category that has
     * at least one channel, in categoryIds order. For example, ids [10, 20, 30] with channels only
     * in 10 and 30 give [all, cat10, cat30], so a group index does not equal a category index.
     */
    private List<List<Channel>> channelGroups = new ArrayList<>();
    /**
     * Parallel to categoryIds: entry j here is the title of category id j there. populateChannels
     * relies on this when it copies titles onto channels.
     */
    private List<String> categoryTitles = new ArrayList<>();
    private VerticalGridView groupsGridView;
    private VerticalGridView channelsGridView;
    private VerticalGridView programsGridView;
    private GroupAdapter groupsAdapter;
    private ChannelAdapter channelsAdapter;
    /**
     * Set by tryCatchup and setChannelsFocused. onKeyDown reads it so that DPAD_LEFT opens the
     * groups panel only while the channel list has focus.
     */
    private boolean channelsFocused = false;
    private List<String> categoryIds = new ArrayList<>();
    private ImageView transformationImageView;
    private TextView transformationTextView;
    private Handler handler;
    /**
     * prefs is the app-wide preference file. nickPrefs is opened in initViews with the account
     * nickname as the file name, so it must not be opened before onCreate sets nickName.
     */
    private SharedPreferences prefs, nickPrefs;
    private String nickName = "";
    private String accountNickname;
    /**
     * Matched in onActivityResult. Voice search uses request code 1115, and the browsable-channel
     * request uses 1110.
     */
    private int filePickerRequestCode = 114;
    private String downloadDir;
    /**
     * Built in onCreate, used by downloadCatchup and passed to DownloadsAdapter, and closed in
     * onDestroy.
     */
    private d_2 fetch;
    private VerticalGridView downloaderGridView;
    /**
     * Every recorded download, whether local or on the NAS. It is the source for the saved JSON
     * list, the download manager grid and the TV channel programs.
     */
    private List<DownloadedProgram> downloads = new ArrayList<>();
    /**
     * Keys compared with catchupKey(program) to mark programmes as downloaded. At download time
     * the value added is catchupKey; at load time it is the stored fileName.
     */
    private List<String> downloadedNames = new ArrayList<>();
    /**
     * downloadToNas selects the NAS branch in downloadProgram. channelEnabled decides whether
     * download list changes rebuild the TV channel.
     */
    private boolean downloadToNas = false, channelEnabled = false;
    ImageButton liveTvButton, vodButton, tvSeriesButton, downloadManagerButton, settingsButton, closeButton;
    /**
     * The server's time zone id, which loadTimeZone overwrites for Xtream accounts.
     * parseCatchupPrograms uses it to shift listed times into the device zone.
     */
    private String timeZone = "UTC";
    /**
     * Overwritten by the "catchup_type" intent extra and passed unchanged to
     * AppUtils.buildCatchupLink.
     */
    private String catchupType = "XC";
    private ImageButton voiceSearchButton;
    private TextView searchTextView;
    /**
     * For Stalker accounts onCreate builds cookies, host and referer. They are sent with every
     * StalkerApi call and forwarded to PlayerActivity for archive playback.
     */
    private String cookies = "";
    private String host = "";
    private String referer = "";
    private String mac, stalkerUrl;
    /**
     * The most recently opened NAS share or player picker dialog. selectNasShare and selectPlayer
     * close it after a choice is made.
     */
    private Dialog dialog;
    /**
     * Written by TestNasWriteTask on its background thread and shown in that task's onPostExecute
     * toast.
     */
    String nasError = "";
    /**
     * Category titles restored from the account preferences. Only categories whose title appears
     * here have their ids added to selectedCategoryIds.
     */
    private List<String> savedCategories;
    /**
     * Ids of the saved categories. They are the only ids passed to the channel parsers, so
     * channels outside them are never loaded.
     */
    private List<String> selectedCategoryIds = new ArrayList<>();
    private boolean stalker;
    /**
     * Set by tryCatchup before a program task starts. The program tasks copy its logo and name
     * onto every parsed programme.
     */
    private Channel selectedChannel;
    private Retrofit retrofit;
    private StalkerApi stalkerApi;
    /**
     * Filled only by LoadStalkerChannelsTask with archive dates that are not in the future.
     * LoadStalkerProgramsTask requests one EPG table per entry.
     */
    private List<String> dates;
    /**
     * Replaced by every Stalker handshake. The token already carries the "Bearer " prefix for the
     * authorization header.
     */
    private String bearerToken = "", randomKey = "";
    /**
     * Set from the request id in the downloadCatchup callback. downloadViaNas stores whatever
     * value it holds at that moment; the field starts at 0.
     */
    private int downloadId;
    /**
     * The Stalker portal URL turned into its server path. It is the Retrofit base URL and is also
     * passed to the channel parser and the player.
     */
    private String serverPath = "";
    /**
     * Loaded in initViews, edited by showNasSetup, and narrowed to a share and folder by
     * testNasShare and selectNasShare. They feed both the SMB tasks and new NAS downloads.
     */
    private String nasHostname = "", nasPassword = "", nasUsername = "", nasDomain = "", nasFolder = "", nasShareName = "";

    //load catchup channels based on the selected ones
    private void populateChannels() {
        // The three grids are looked up here rather than in initViews, because this is the first
        // method that binds adapters to them.
        groupsGridView = findViewById(R.id.groupsVerticalGridView);
        channelsGridView = findViewById(R.id.channelsVerticalGridView);
        programsGridView = findViewById(R.id.catchUpProgramsVerticalGridView);

        //group the channels by category
        if (!categoryTitles.isEmpty()) {
            // Runs once per category and scans every channel, so the cost is categories ×
            // channels. Each channel also gets its category's title for use by selectGroup.
            for (int j = 0; j < categoryIds.size(); j++) {
                List<Channel> group = new ArrayList<>();
                String id = categoryIds.get(j);
                for (int i = 0; i < channels.size(); i++) {

                    //if category match, add to group list
                    if (id.equals(channels.get(i).getCategoryId())) {
                        channels.get(i).setCategoryName(categoryTitles.get(j));
                        group.add(channels.get(i));
                    }
                }
                // Empty categories are dropped so that selectGroup's get(0) never runs on an empty
                // group.
                if (!group.isEmpty()) {
                    channelGroups.add(group);
                }
            }
        }


        // Both channel tasks add the full list as group 0 before calling, so it is never empty
        // when it reaches here.
        if (!channelGroups.isEmpty()) {

            //load category grid view
            groupsAdapter = new GroupAdapter(channelGroups, this, this);
            groupsGridView.setAdapter(groupsAdapter);

            //load channels grid view
            channelsAdapter = new ChannelAdapter(channelGroups.get(0), this, this);
            channelsGridView.setAdapter(channelsAdapter);
            // Focus and selection go to the first channel. The tryCatchup call below then loads
            // its programmes, because the header does not yet show its name.
            channelsGridView.requestFocus();
            channelsGridView.setSelectedPosition(0);

            // Group 0 is the non-empty loaded list here, since onPostExecute only calls this
            // method when channels is not empty.
            tryCatchup(true, channelGroups.get(0).get(0));
            categoryNameView.setText("All Channels");

        } else {
            Toast.makeText(this, "No catch-up channels were found!", Toast.LENGTH_LONG).show();
        }

        //show the catchup guide once
        if (!prefs.getBoolean("catchup_guide", false)) {
            // The flag is written before the guide starts, so the guide is not shown again even if
            // it is closed at once.
            prefs.edit().putBoolean("catchup_guide", true).apply();
            startActivity(new Intent(this, CatchupGuideActivity.class));
        }

    }

    private void initViews() {
        // Depends on onCreate having already set nickName and accountNickname. Both name
        // preference files, and nickName also names the downloaded-list file read below.
        channelLogoView = findViewById(R.id.channelLogo);
        channelNameView = findViewById(R.id.channelName);
        categoryNameView = findViewById(R.id.categoryName);
        transformationTextView = findViewById(R.id.transformationTextView);
        transformationImageView = findViewById(R.id.transformationImageView);
        liveTvButton = findViewById(R.id.liveTvButton);
        vodButton = findViewById(R.id.vodButton);
        tvSeriesButton = findViewById(R.id.tvSeriesButton);
        downloadManagerButton = findViewById(R.id.downloadManagerButton);
        settingsButton = findViewById(R.id.settingsButton);
        closeButton = findViewById(R.id.closeButton);
        // Created on the main thread. tryCatchup clears its pending posts whenever a new channel
        // is loaded.
        handler = new Handler();
        prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        nickPrefs = getSharedPreferences(nickName, MODE_PRIVATE);
        Log.d(logTag, "mNickName: " + nickName);

        // An empty value means no local directory is set. downloadProgram then refuses unless NAS
        // mode is on.
        downloadDir = prefs.getString("catchup_download_dir", "");
        downloaderGridView = findViewById(R.id.downloderVerticalGridView);
        loadDownloadedList();

        searchTextView = findViewById(R.id.searchTextView);
        voiceSearchButton = findViewById(R.id.voiceSearchButton);

        // channelEnabled mirrors catchup_channel_enabled, the flag createTvChannel sets. When it is
        // true, every change to downloads rebuilds the TV channel's programs.
        channelEnabled = prefs.getBoolean("catchup_channel_enabled", false);
        // Each NAS setting first tries its catch-up specific key and falls back to the shared
        // nas_* key, so settings saved elsewhere in the app still apply.
        nasDomain = prefs.getString("catchup_nas_domain", prefs.getString("nas_domain", ""));
        nasShareName = prefs.getString("catchup_nas_share_name", prefs.getString("nas_share_name", ""));
        nasFolder = prefs.getString("catchup_nas_folder", prefs.getString("nas_folder", ""));
        nasHostname = prefs.getString("catchup_nas_hostname", prefs.getString("nas_hostname", ""));
        nasUsername = prefs.getString("catchup_nas_username", prefs.getString("nas_username", ""));
        nasPassword = prefs.getString("catchup_nas_password", prefs.getString("nas_password", ""));
        downloadToNas = prefs.getBoolean("catchup_enable_nas", false);

        // The account's own preference file, named by the nickname passed in the intent.
        SharedPreferences accountPrefs = getSharedPreferences(accountNickname, MODE_PRIVATE);

        //restore categories
        savedCategories = new ArrayList<>();
        // A count is stored under one resource-named key and the titles under another with the
        // index appended. A missing entry becomes an empty string, which matches no category.
        int size = accountPrefs.getInt(getString(R.string.hidden_num1), 0);
        for (int i = 0; i < size; i++) {
            savedCategories.add(accountPrefs.getString(getString(R.string.hidden1_) + i, ""));
        }
    }

    private void loadDownloadedList() {
        // The file maps the keys "0", "1", … to a one-element array holding the program object. It
        // is read by counting up to the object's length, so keys must run 0..n-1 without gaps, as
        // saveDownloadedList writes them.
        try {
            if (new File(getFilesDir() + "/" + nickName + "_downloaded_list_fetch.json").exists()) {
                JSONObject json = AppUtils.readJson(getFilesDir() + "/" + nickName + "_downloaded_list_fetch.json");
                JSONObject jsonObject;
                for (int i = 0; i < json.length(); i++) {
                    JSONArray jsonArray = json.optJSONArray("" + i);
                    if (jsonArray != null) {
                        jsonObject = jsonArray.optJSONObject(0);

                        String fileName = jsonObject.optString("fileName");
                        String title = jsonObject.optString("title");
                        String description = jsonObject.optString("desc");
                        long timeStamp = jsonObject.optLong("startInMills");
                        int downloadId = jsonObject.optInt("downloadID");
                        String path = jsonObject.optString("path");
                        String channelName = jsonObject.optString("channelName");
                        String channelLogo = jsonObject.optString("channelLogo");
                        // NAS entries restore the credentials and folder used at download time.
                        // Playback and deletion therefore reach the original share even after the
                        // settings change.
                        boolean isNas = jsonObject.optBoolean("isNas", false);
                        DownloadedProgram downloadedProgram = new DownloadedProgram(fileName, timeStamp, title, description, downloadId, path);
                        downloadedProgram.setChannelLogo(channelLogo);
                        downloadedProgram.setChannelName(channelName);
                        if (isNas) {
                            String nasHostName = jsonObject.optString("nas_hostname", "");
                            String nasDomain = jsonObject.optString("nas_domain", "");
                            String nasShareName = jsonObject.optString("nas_sharename", "");
                            String nasUsername = jsonObject.optString("nas_username", "");
                            String nasPassword = jsonObject.optString("nas_password", "");
                            String nasFolder = jsonObject.optString("nas_folder", "");

                            downloadedProgram.setNas(nasHostName, nasDomain, nasFolder, nasUsername, nasPassword, nasShareName);
                        }
                        // fileName is also added to downloadedNames, so restored entries can mark
                        // programmes whose catchupKey equals it.
                        downloads.add(downloadedProgram);
                        downloadedNames.add(fileName);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showNasShareDialog(List<NasShare> list) {
        try {

            // Full-screen dialog listing the folders found by ListNasSharesTask. The adapter
            // receives the current share and folder plus this activity, whose testNasShare and
            // selectNasShare handle its rows.
            Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            LayoutInflater layoutInflater = getLayoutInflater();

            View layout = layoutInflater.inflate(R.layout.general_dialog, null);

            ImageView imageView = layout.findViewById(R.id.imageView);

            View decorView = getWindow().getDecorView();

            TextView titleTextView = layout.findViewById(R.id.title);
            TextView descriptionTextView = layout.findViewById(R.id.descTextView);
            titleTextView.setText("Choose directory");
            descriptionTextView.setText("Make sure to test the permissions before choosing a folder!");

            LinearLayout linearLayout = layout.findViewById(R.id.dirView);
            final VerticalGridView gridView = new VerticalGridView(this);
            linearLayout.addView(gridView);

            NasShareAdapter adapter = new NasShareAdapter(list, nasShareName, nasFolder, this, this);
            gridView.setAdapter(adapter);

            final Button cancel = layout.findViewById(R.id.cancel);
            final Button yes = layout.findViewById(R.id.yes);

            try {
                // A blurred capture of the activity's screen becomes the dialog backdrop. Any
                // failure is ignored and the dialog still opens without it.
                jp.wasabeef.blurry.Blurry.Composer composer = jp.wasabeef.blurry.Blurry.with(this);
                composer.radius(10);
                composer.sampling(5);
                composer.capture(decorView).into(imageView);
            } catch (Exception ignored) {
            }
            dialog.setContentView(layout);
            dialog.show();

            // Stored so that selectNasShare can close this dialog once a folder is chosen. Only
            // the cancel button is shown.
            this.dialog = dialog;
            yes.setVisibility(View.GONE);
            cancel.setOnClickListener(view -> dialog.cancel());
        } catch (Exception ignored) {
        }
    }

    private void saveDownloadedList() {
        // Rebuilds the whole file from downloads on every call, using list positions as keys. A
        // removal therefore renumbers the remaining entries without leaving gaps. Any exception is
        // ignored.
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray;
            for (int i = 0; i < downloads.size(); i++) {
                jsonArray = new JSONArray();
                JSONObject jsonObj = new JSONObject();
                DownloadedProgram downloadedProgram = downloads.get(i);
                jsonObj.put("fileName", downloads.get(i).getFileName());
                jsonObj.put("desc", downloads.get(i).getDescription());
                jsonObj.put("title", downloads.get(i).getTitle());
                jsonObj.put("startInMills", downloads.get(i).getStartInMillis());
                jsonObj.put("downloadID", downloads.get(i).getDownloadId());
                jsonObj.put("channelName", downloads.get(i).getChannelName());
                jsonObj.put("channelLogo", downloads.get(i).getChannelLogo());
                jsonObj.put("path", downloads.get(i).getPath());
                jsonObj.put("background", downloads.get(i).getBackground());
                jsonObj.put("isNas", downloadedProgram.isNas());
                // Credentials are written only for NAS entries, which matches the isNas check in
                // loadDownloadedList.
                if (downloadedProgram.isNas()) {
                    jsonObj.put("nas_hostname", downloadedProgram.getNasHostname());
                    jsonObj.put("nas_domain", downloadedProgram.getNasDomain());
                    jsonObj.put("nas_sharename", downloadedProgram.getNasShareName());
                    jsonObj.put("nas_username", downloadedProgram.getNasUsername());
                    jsonObj.put("nas_password", downloadedProgram.getNasPassword());
                    jsonObj.put("nas_folder", downloadedProgram.getNasFolder());
                }
                jsonArray.put(jsonObj);
                jsonObject.put("" + i, jsonArray);
            }
            AppUtils.writeJson(getFilesDir().getAbsolutePath() + "/" + nickName + "_downloaded_list_fetch.json", jsonObject);
        } catch (Exception ignored) {
        }
    }

    private void loadTimeZone() throws JSONException {
        // Reads server_info.timezone from the server info response. A missing object leaves
        // timeZone unchanged, and a missing field gives "UTC".
        JSONObject json = fetchServerInfo();
        JSONObject jsonObject = json.optJSONObject("server_info");
        if (jsonObject != null) {
            timeZone = jsonObject.optString("timezone", "UTC");
        }
        Log.d(logTag, "setTimeZone: " + timeZone);
    }

    /**
     * Runs the Stalker login and catalogue requests in order: handshake, signed profile, genres,
     * all channels, then archive dates. Any failure returns an empty list, and onPostExecute then
     * shows an error that closes the activity. It fills the category lists and dates from the
     * background thread, and they are read only after onPostExecute starts.
     */
    public class LoadStalkerChannelsTask extends AsyncTask<String, Integer, List<Channel>> {

        @Override
        protected List<Channel> doInBackground(String... strings) {
            List<Channel> loadedChannels = new ArrayList<>();
            try {

                //log details
                Log.d(logTag, "Server: " + serverPath);
                Log.d(logTag, "Cookies: " + cookies);
                Log.d(logTag, "Host: " + host);
                Log.d(logTag, "Referer: " + referer);

                // A missing response body fails here, and the exception ends up in this task's
                // catch, which returns an empty list.
                String handshakeBody = stalkerApi.handshake(referer, host, cookies).execute().body().string();
                JSONObject handshakeJson = new JSONObject(handshakeBody);

                //get token
                bearerToken = "Bearer " + handshakeJson.optJSONObject("js").optString("token", "");
                randomKey = handshakeJson.optJSONObject("js").optString("random", "");
                Log.d(logTag, "Token received");

                //get profile
                String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
                String signature = StalkerUtils.buildSignature(mac, randomKey);
                // The profile body is read but not used.
                stalkerApi.getProfile(referer, host, cookies, bearerToken, signature, timestamp).execute().body().string();

                //get categories
                String genresResponse = stalkerApi.getGenres(referer, host, cookies, bearerToken).execute().body().string();
                JSONArray genreArray = new JSONObject(genresResponse).optJSONArray("js");

                //collect the categories and remember the ids of the saved ones
                for (int i = 0; i < genreArray.length(); i++) {
                    String title = genreArray.getJSONObject(i).optString("title", "");
                    // The genre titled "All" (any case) is skipped, so it never becomes a group;
                    // group 0 already holds every channel.
                    if (!title.equalsIgnoreCase("All")) {
                        categoryTitles.add(title);
                        categoryIds.add(genreArray.getJSONObject(i).optString("id", ""));
                        if (savedCategories.contains(title)) {
                            selectedCategoryIds.add(genreArray.getJSONObject(i).optString("id", ""));
                        }
                    }
                }

                //get channels
                String jsonChannels = stalkerApi.getAllChannels(baseUrl, StalkerUtils.getHost(baseUrl), cookies, bearerToken).execute().body().string();
                JSONObject channelsJson = new JSONObject(jsonChannels);
                // Only the ids of saved categories are passed, together with serverPath.
                loadedChannels = ChannelParser.parseStalkerChannels(channelsJson, serverPath, selectedCategoryIds);

                //load the dates that have archived programs, skipping future ones
                String archivedDates = stalkerApi
                        .getEpgDates(baseUrl, StalkerUtils.getHost(baseUrl), cookies, bearerToken).execute().body().string();

                dates = new ArrayList<>();
                JSONObject datesJson = new JSONObject(archivedDates);
                java.util.Date nowDate = new java.util.Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

                // Each f_mysql value is parsed as yyyy-MM-dd midnight in the device zone. Today's
                // date is kept because its midnight is not after now, and later dates are dropped.
                // One unparsable date throws and fails the whole task.
                for (int i = 0; i < datesJson.optJSONArray("js").length(); i++) {
                    String date = datesJson.optJSONArray("js").optJSONObject(i).optString("f_mysql", "");
                    java.util.Date archivedDate = dateFormat.parse(date);
                    if (!archivedDate.after(nowDate)) {
                        dates.add(date);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
            return loadedChannels;
        }

        @Override
        protected void onPostExecute(List<Channel> channels) {
            // Installs the list as group 0 before populateChannels appends the category groups
            // after it, then reveals the grids and the search bar.
            if (!channels.isEmpty()) {
                CatchupActivity.this.channels = channels;
                channelGroups.add(CatchupActivity.this.channels);
                populateChannels();
                ProgressBar progressBar = findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);
                LinearLayout gridLayout = findViewById(R.id.gridLayout);
                gridLayout.setVisibility(View.VISIBLE);
                LinearLayout searchLayout = findViewById(R.id.searchLayout);
                searchLayout.setVisibility(View.VISIBLE);
            } else {
                // Passing true makes the dialog's button finish this activity with the "catchup"
                // result.
                showMessageDialog("Error", "No channels with catch-up were found!", true);
            }
        }
    }

    /**
     * Xtream path: fetches categories, records all of them and selects the saved ones, loads
     * channels for the selected ids, then loads the server time zone. The time zone is therefore
     * set before any program parsing starts.
     */
    public class LoadXtreamChannelsTask extends AsyncTask<String, Integer, List<Channel>> {

        @Override
        protected List<Channel> doInBackground(String... strings) {
            List<Channel> loadedChannels = new ArrayList<>();
            try {
                String link = baseUrl;
                // Form parameters are built from string resources around the username and
                // password.
                String params = getString(R.string.u) + username + getString(R.string.p) + password + getString(R.string.ac_live);

                ChannelParser channelParser = new ChannelParser(link + getString(R.string.p2), params, getApplicationContext());
                JSONArray jsonArray = fetchCategoriesJson(username, password);
                if (!jsonArray.equals("")) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String category = jsonArray.getJSONObject(i).getString("category_name");
                        String categoryId = jsonArray.getJSONObject(i).getString("category_id");

                        categoryTitles.add(category);
                        categoryIds.add(categoryId);

                        if (savedCategories.contains(category)) {
                            selectedCategoryIds.add(categoryId);
                        }

                    }
                }

                loadedChannels = channelParser.getChannels(selectedCategoryIds);
                // Runs after the channels load, inside the same try. A failure here still makes
                // the task return an empty list, so no channels are shown.
                loadTimeZone();

            } catch (Exception e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
            return loadedChannels;
        }

        @Override
        protected void onPostExecute(List<Channel> channels) {
            if (!channels.isEmpty()) {
                CatchupActivity.this.channels = channels;
                channelGroups.add(CatchupActivity.this.channels);
                populateChannels();
                ProgressBar progressBar = findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);
                LinearLayout gridLayout = findViewById(R.id.gridLayout);
                gridLayout.setVisibility(View.VISIBLE);
                LinearLayout searchLayout = findViewById(R.id.searchLayout);
                searchLayout.setVisibility(View.VISIBLE);
            } else {
                showMessageDialog("Error", "No channels with catch-up were found!", true);
            }
        }
    }

    @Override
    public void testNasShare(NasShare nasShare) {
        // The chosen share and folder replace the in-memory values without being saved, and the
        // write test runs against them.
        Toast.makeText(this, "Connecting and writing a test file...", Toast.LENGTH_SHORT).show();
        nasFolder = nasShare.getFolder();
        nasShareName = nasShare.getShareName();
        new TestNasWriteTask().execute();
    }

    @Override
    public void selectNasShare(NasShare nasShare) {
        // Persists the full NAS setup with this share and folder and switches downloads to NAS
        // mode. It closes the share dialog and the setup panel and returns focus to the NAS
        // settings row.
        nasFolder = nasShare.getFolder();
        nasShareName = nasShare.getShareName();
        TextView dirTextView = findViewById(R.id.directoryTextView);

        if (dialog != null) {
            dialog.cancel();
        }

        prefs.edit()
                .putBoolean("catchup_enable_nas", true)
                .putBoolean("catchup_new_nas_module", true)
                .putString("catchup_nas_domain", nasDomain)
                .putString("catchup_nas_share_name", nasShareName)
                .putString("catchup_nas_folder", nasFolder)
                .putString("catchup_nas_hostname", nasHostname)
                .putString("catchup_nas_username", nasUsername)
                .putString("catchup_nas_password", nasPassword)
                .apply();

        downloadToNas = true;
        dirTextView.setText("(NAS) " + nasDomain + "/" + nasShareName);
        Toast.makeText(this, getString(R.string.ser_dara) + ", you can start downloading!", Toast.LENGTH_SHORT).show();
        LinearLayout linearLayout = findViewById(R.id.nasDirLayout);
        linearLayout.setVisibility(View.GONE);
        LinearLayout nasLayout = findViewById(R.id.nasLayout);
        nasLayout.requestFocus();
    }

    //load the archived programs of the selected stalker channel
    public class LoadStalkerProgramsTask extends AsyncTask<String, Integer, List<CatchupProgram>> {

        @Override
        protected List<CatchupProgram> doInBackground(String... strings) {
            try {
                List<CatchupProgram> catchupPrograms = new ArrayList<>();

                //handshake to get the token and random value, needed for authentication
                String handshakeBody = stalkerApi.handshake(referer, host, cookies).execute().body().string();
                JSONObject handshakeJson = new JSONObject(handshakeBody);

                //get token
                bearerToken = "Bearer " + handshakeJson.optJSONObject("js").optString("token", "");
                randomKey = handshakeJson.optJSONObject("js").optString("random", "");
                Log.d(logTag, "Token received");

                //get profile
                String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
                String signature = StalkerUtils.buildSignature(mac, randomKey);
                stalkerApi.getProfile(referer, host, cookies, bearerToken, signature, timestamp).execute();

                for (String date : dates) {
                    String jsonEpg = stalkerApi.getEpgTable(referer, host, cookies, bearerToken, date, strings[0], "0").execute().body().string();
                    JSONObject json = new JSONObject(jsonEpg);
                    catchupPrograms.addAll(parseArchivePrograms(json));
                }

                for (CatchupProgram program : catchupPrograms) {
                    if (selectedChannel != null) {
                        program.setChannelLogo(selectedChannel.getLogo());
                        program.setChannelName(selectedChannel.getName());
                    }
                }
                return catchupPrograms;
            } catch (Exception ex) {
                ex.printStackTrace();
                // null and an empty list are treated the same by onPostExecute: both show the
                // no-programmes toast.
                return null;
            }
        }


        @Override
        protected void onPostExecute(List<CatchupProgram> programList) {
            // The loading view is hidden and the programme view shown whatever the result, so a
            // failure does not leave the spinner up.
            LinearLayout loadingLayout = findViewById(R.id.loadingLayout);
            loadingLayout.setVisibility(View.GONE);
            LinearLayout programsLayout = findViewById(R.id.programsLayout);
            programsLayout.setVisibility(View.VISIBLE);

            if (programList != null && !programList.isEmpty()) {
                try {
                    showProgramsByDate(programList);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Toast.makeText(CatchupActivity.this, getString(R.string.c_no2), Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    public void playCatchup(CatchupProgram program) {
        String customPlayer = prefs.getString("default_player_catchup", "");
        String link = program.getLink();
        Log.d(logTag, "tryCatchup: " + link);

        if (program.isStalker()) {
            //play the stalker archive in the app player
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("link", link);
            intent.putExtra("catchup", true);
            intent.putExtra("name", program.getChannelName());
            intent.putExtra("secondName", program.getTitle());
            intent.putExtra("stalker", stalker);
            intent.putExtra("host", host);
            intent.putExtra("server", serverPath);
            intent.putExtra("referer", referer);
            intent.putExtra("cookies", cookies);
            intent.putExtra("mac", mac);
            intent.putExtra("archive_id", program.getArchiveId());
            intent.putExtra("stalker_archive", true);
            startActivity(intent);
        } else if (customPlayer.isEmpty()) {
            try {
                Intent intent = new Intent(this, PlayerActivity.class);
                intent.putExtra("link", link);
                intent.putExtra("catchup", true);
                intent.putExtra("name", program.getChannelName());
                intent.putExtra("secondName", program.getTitle());
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(program.getLink()));
                intent.setDataAndType(Uri.parse(link), "video/*");
                intent.setPackage(customPlayer);
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, "Try again: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                // If the saved package cannot play, for example because it was uninstalled, the
                // choice is cleared so the next attempt uses the built-in player.
                prefs.edit().putString("default_player_catchup", "").apply();
            }
        }
    }

    @Override
    public void tryCatchup(boolean focused, Channel channel) {
        //load the programs of the focused channel
        channelsFocused = focused;
        // Programmes reload only when the channel is focused and its name differs from the header
        // text. Refocusing the current channel, or a different channel with the same name, does
        // not fetch again.
        if (focused && !channel.getName().equals(channelNameView.getText().toString())) {

            LinearLayout loadingLayout = findViewById(R.id.loadingLayout);
            loadingLayout.setVisibility(View.VISIBLE);
            LinearLayout programsLayout = findViewById(R.id.programsLayout);
            programsLayout.setVisibility(View.GONE);

            // Drops anything still pending on handler before switching channels.
            handler.removeCallbacksAndMessages(null);
            // An empty adapter clears the previous channel's programmes while the new ones load.
            ProgramAdapter programAdapter = new ProgramAdapter(new ArrayList<>(), this, this);
            programsGridView.setAdapter(programAdapter);
            selectedChannel = channel;

            if (stalker) {
                // Stalker channels are looked up by their Stalker id and Xtream channels by their
                // stream id.
                new LoadStalkerProgramsTask().execute(String.valueOf(channel.getStalkerId()));
            } else {
                new LoadXtreamProgramsTask().execute(String.valueOf(channel.getStreamId()));
            }


        }
        // The header follows the channel even when it is not focused, and that text is what the
        // next tryCatchup compares against.
        channelNameView.setText(channel.getName());
        Glide.with(this).load(channel.getLogo()).into(channelLogoView);
    }

    @Override
    public void showPrograms(List<CatchupProgram> catchupPrograms) {
        // Replaces the programme grid with the given list without touching the date grid.
        ProgramAdapter programAdapter = new ProgramAdapter(catchupPrograms, this, this);
        programsGridView.setAdapter(programAdapter);
    }

    @Override
    public void setChannelsFocused(boolean focused) {
        channelsFocused = focused;
    }

    @Override
    public void downloadProgram(CatchupProgram catchupProgram) {
        //a download directory or a NAS is required
        if (downloadDir.isEmpty() && !downloadToNas) {
            showMessageDialog("ERROR", "Please set a download directory first at settings", false);
        } else {
            checkStoragePermission();
            if (downloadToNas) {
                downloadViaNas(catchupProgram.getTitle(), catchupProgram.getLink(), catchupProgram);
            } else {
                // The local name is the cleaned title, an underscore, the start time in
                // milliseconds and ".mp4". For example "News/Sport" starting at 1000 ms becomes
                // "News_Sport_1000.mp4".
                File file = new File(downloadDir + "/" + fileNamePart(catchupProgram.getTitle()) + "_" + catchupProgram.getStartTime().getTimeInMillis() + ".mp4");
                downloadCatchup(file, catchupProgram.getTitle(), catchupProgram.getLink(), catchupProgram);
            }
        }
    }

    @Override
    public void playDownloadedCatchup(DownloadedProgram downloadedProgram) {
        //play downloaded program
        try {
            String customPlayer = prefs.getString("default_player_catchup", "");
            // NAS entries are opened with the share settings saved alongside them, plus the ".mp4"
            // extension that downloadViaNas used. Local entries go to PlayerActivity by path, or
            // to the saved external player as a file URI.
            if (downloadedProgram.isNas()) {
                Log.d(logTag, "playDownloadedCatchup: ");
                AppUtils.playNasFile(this, downloadedProgram.getChannelName(), downloadedProgram.getTitle(), downloadedProgram.getNasDomain(), downloadedProgram.getNasFolder(), downloadedProgram.getNasShareName(), downloadedProgram.getNasUsername(), downloadedProgram.getNasPassword(), downloadedProgram.getNasHostname(), downloadedProgram.getFileName() + ".mp4");
            } else if (customPlayer.isEmpty()) {
                try {
                    Intent intent = new Intent(this, PlayerActivity.class);
                    intent.putExtra("filePath", downloadedProgram.getPath());
                    intent.putExtra("file", true);
                    intent.putExtra("name", downloadedProgram.getChannelName());
                    Log.d(logTag, "playDownloadedCatchup: " + downloadedProgram.getPath());
                    startActivity(intent);
                } catch (Exception ex) {
                    Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(downloadedProgram.getPath())));
                    intent.setDataAndType(Uri.fromFile(new File(downloadedProgram.getPath())), "video/*");
                    intent.setPackage(customPlayer);
                    startActivity(intent);
                } catch (Exception ex) {
                    Toast.makeText(this, "Try again: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    // As in playCatchup, a failing external player is forgotten so the built-in
                    // player is used next time.
                    prefs.edit().putString("default_player_catchup", "").apply();
                }
            }
        } catch (Exception ex) {
            Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void selectGroup(int selected) {
        // The index points into channelGroups, so 0 is the full list. Other labels come from the
        // category name that populateChannels set on the group's first channel.
        channelsAdapter = new ChannelAdapter(channelGroups.get(selected), this, this);
        channelsGridView.setAdapter(channelsAdapter);

        if (selected == 0) {
            categoryNameView.setText("All Channels");
        } else {
            categoryNameView.setText(channelGroups.get(selected).get(0).getCategoryName());
        }
    }

    @Override
    public void selectPlayer(PackageInfo packageInfo) {
        try {
            // The package name is saved for both playCatchup and playDownloadedCatchup. dialog is
            // the player picker opened by showPlayerPicker.
            prefs.edit().putString("default_player_catchup", packageInfo.packageName).apply();
            dialog.cancel();
            Toast.makeText(this, "Player is set successfully", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void deleteDownload(DownloadedProgram downloadedProgram) {
        File file = new File(downloadedProgram.getPath());
        // A NAS entry starts NasDownloadTask with the entry's own share settings and file name,
        // and is removed from the list without waiting for that task.
        if (downloadedProgram.isNas()) {
            NasDownloadTask nasDownloadTask = new NasDownloadTask(this, downloadedProgram.getNasDomain(), downloadedProgram.getNasFolder(), downloadedProgram.getNasShareName(), downloadedProgram.getNasUsername(), downloadedProgram.getNasPassword(), downloadedProgram.getNasHostname(), downloadedProgram.getFileName());
            nasDownloadTask.execute();
            downloads.remove(downloadedProgram);
            saveDownloadedList();

        } else {
            // A local entry is removed only if the file deletes successfully. If the file is
            // already gone, the entry is removed anyway.
            if (file.exists()) {
                if (file.delete()) {
                    downloads.remove(downloadedProgram);
                    saveDownloadedList();
                    Toast.makeText(this, "File deleted successfully!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "File does not exits!", Toast.LENGTH_SHORT).show();
                downloads.remove(downloadedProgram);
                saveDownloadedList();

            }
        }
        // With the TV channel enabled, its programmes are rebuilt from the shortened list.
        if (channelEnabled) {
            refreshTvChannelPrograms();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker runs in single-directory mode. If several URIs come back, the last one
        // becomes the directory, and choosing one turns NAS mode off.
        if (requestCode == filePickerRequestCode && resultCode == Activity.RESULT_OK) {
            List<Uri> files = Utils.getSelectedFilesFromResult(data);
            for (Uri uri : files) {
                File file = Utils.getFileForUri(uri);
                String[] fileArray = file.getAbsolutePath().split("/");
                String fileName = fileArray[fileArray.length - 1];
                String dir = file.getAbsolutePath();
                prefs.edit().putString("catchup_download_dir", dir).apply();

                TextView dirTextView = findViewById(R.id.directoryTextView);
                prefs.edit().putBoolean("catchup_enable_nas", false).apply();
                downloadToNas = false;
                downloadDir = dir;
                dirTextView.setText(dir);
            }
        } else if (requestCode == 1115 && resultCode == RESULT_OK) {
            // The first recognition result becomes the search text, which fires the TextWatcher
            // filter set up in onCreate.
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            searchTextView.setText(results.get(0));
        }
    }

    @Override
    public void onBackPressed() {

        // Back closes the innermost layer first: the NAS setup panel inside settings, then
        // settings, then the download manager. Only when none of these is open does it leave the
        // activity.
        LinearLayout settingsLayout = findViewById(R.id.settingsLayout);
        ImageButton settingsButton = findViewById(R.id.settingsButton);
        LinearLayout downloadLayout = findViewById(R.id.catchupDownloadManager);
        LinearLayout nasDirLayout = findViewById(R.id.nasDirLayout);

        if (settingsLayout.getVisibility() == View.VISIBLE) {
            if (nasDirLayout.getVisibility() == View.VISIBLE) {
                LinearLayout nasLayout = findViewById(R.id.nasLayout);
                nasDirLayout.setVisibility(View.GONE);
                nasLayout.requestFocus();
            } else {
                settingsLayout.setVisibility(View.GONE);
                settingsButton.requestFocus();
            }

        } else if (downloadLayout.getVisibility() == View.VISIBLE) {
            LinearLayout gridsLayout = findViewById(R.id.gridsLayout);
            LinearLayout mainLayout = findViewById(R.id.mainLayout);
            mainLayout.setVisibility(View.VISIBLE);
            downloadLayout.startAnimation(new SlideOutAnimation(downloadLayout, 300, 1));
            gridsLayout.startAnimation(new SlideAnimation(gridsLayout, 300, 0));

        } else {
            // Returns RESULT_OK with "result" = "catchup", the same result the live TV button and
            // the closing error dialog send.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", "catchup");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catchup);

        //Server details
        baseUrl = getIntent().getStringExtra("url");
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        accountNickname = getIntent().getStringExtra("nickname");
        catchupType = getIntent().getStringExtra("catchup_type");
        stalker = getIntent().getBooleanExtra("stalker", false);
        Log.d(logTag, "onCreate: " + catchupType);
        nickName = accountNickname;

        initViews();

        if (stalker) {
            stalkerUrl = getIntent().getStringExtra("url");
            mac = getIntent().getStringExtra("mac");
            // replace removes every "c/" in the URL, not only the last segment; for example "x/c/"
            // becomes "x/" and then "x/server/".
            serverPath = stalkerUrl.replace("c/", "") + "server/";
            // The cookie carries the MAC, a fixed "en" language and the device's time zone id.
            cookies = "mac=" + mac + "; stb_lang=en; timezone=" + TimeZone.getDefault().getID();
            host = StalkerUtils.getHost(stalkerUrl);
            referer = stalkerUrl;

            //init Retrofit
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(serverPath);
            retrofit = builder.build();
            stalkerApi = retrofit.create(StalkerApi.class);

            new LoadStalkerChannelsTask().execute();
        } else {
            new LoadXtreamChannelsTask().execute();
        }

        //init fetch
        d.f.a.e_2.a configBuilder = new d.f.a.e_2.a(this);
        configBuilder.c(3);
        configBuilder.b(false);
        d.f.a.e_2 fetchConfiguration = configBuilder.a();
        fetch = d_2.a_4.a(fetchConfiguration);

        // Opens the VOD screen for this account with the player_api.php link and credentials, then
        // finishes this activity. The series button below does the same with its own theme
        // preference.
        vodButton.setOnClickListener(v -> {
            Intent vodIntent = AppUtils.getVodIntent(true, prefs.getString("default_vod_theme_new", "Apple"), CatchupActivity.this);
            vodIntent.putExtra("vod_link", baseUrl + "player_api.php");
            vodIntent.putExtra("username", username);
            vodIntent.putExtra("password", password);
            vodIntent.putExtra("nickname", nickName);
            startActivity(vodIntent);
            finish();
        });

        liveTvButton.setOnClickListener(v -> {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", "catchup");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        });

        tvSeriesButton.setOnClickListener(v -> {
            Intent vodIntent = AppUtils.getVodIntent(false, prefs.getString("default_series_theme", "Apple"), CatchupActivity.this);
            vodIntent.putExtra("vod_link", baseUrl + "player_api.php");
            vodIntent.putExtra("username", username);
            vodIntent.putExtra("password", password);
            vodIntent.putExtra("nickname", nickName);
            startActivity(vodIntent);
            finish();
        });

        settingsButton.setOnClickListener(v -> showSettings());

        // Closes every activity in this task below this one as well.
        closeButton.setOnClickListener(v -> finishAffinity());

        downloadManagerButton.setOnClickListener(view -> showDownloads());

        searchTextView.setVisibility(View.VISIBLE);
        searchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                try {
                    List<Channel> channelList = new ArrayList<>();

                    //find channel
                    List<Channel> channels = channelGroups.get(0);
                    if (channels != null) {
                        for (Channel channel : channels) {
                            if (channel.getName().toLowerCase().contains(text.toString().toLowerCase())) {
                                channelList.add(channel);
                            }
                        }
                    }

                    ((ChannelAdapter) channelsGridView.getAdapter()).updateChannels(channelList);
                    categoryNameView.setText("Search");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        voiceSearchButton.setOnClickListener(v -> startVoiceSearch(1115));
        // Sugar ORM is started here for the ArchiveRecord rows and stopped in onDestroy.
        SugarContext.init(this);
    }

    private void startVoiceSearch(int requestCode) {
        // Asks for free-form speech. The result comes back to onActivityResult under the request
        // code passed in.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Voice Search");

        try {
            startActivityForResult(intent, requestCode);

        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), "Oops! First you must download \"Voice Search\" App from Store", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each cleanup has its own try, so a failure in one still lets the other run.
        try {
            SugarContext.terminate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            fetch.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LinearLayout groupsLayout = findViewById(R.id.groupsLayout);

        // Slides the groups panel in, moves focus to it and flips the hint to "Channels". The
        // event is still passed to super.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && channelsFocused) {
            groupsLayout.startAnimation(new SlideAnimation(groupsLayout, 300, 0));
            groupsGridView.requestFocus();
            transformationTextView.setText("Channels");
            Glide.with(this).load(R.drawable.right_arrow).into(transformationImageView);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LinearLayout groupsLayout = findViewById(R.id.groupsLayout);

        // Slides the groups panel out only while it is visible and returns focus to the channels.
        // MENU and SETTINGS only move focus to their buttons.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (groupsLayout.getVisibility() == View.VISIBLE) {
                transformationTextView.setText("Groups");
                groupsLayout.startAnimation(new SlideAnimation(groupsLayout, 300, 1));
                channelsGridView.requestFocus();
                Glide.with(this).load(R.drawable.left_arrow).into(transformationImageView);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            ImageButton liveTvButton = findViewById(R.id.liveTvButton);
            liveTvButton.requestFocus();
        } else if (keyCode == KeyEvent.KEYCODE_SETTINGS) {
            ImageButton settingsButton = findViewById(R.id.settingsButton);
            settingsButton.requestFocus();
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Xtream path: fetches the EPG for the stream id in strings[0], keeps the archived entries and
     * stamps them with the selected channel. A programme is marked downloaded when its key, for
     * example "Match_5000" for title "Match" starting at 5000 ms, is in downloadedNames.
     */
    public class LoadXtreamProgramsTask extends AsyncTask<String, Integer, List<CatchupProgram>> {

        @Override
        protected List<CatchupProgram> doInBackground(String... strings) {
            try {
                JSONObject programsJsonObject = fetchProgramsJson(strings[0]);
                List<CatchupProgram> programs = parseCatchupPrograms(programsJsonObject, strings[0]);
                for (CatchupProgram program : programs) {
                    if (selectedChannel != null) {
                        program.setChannelLogo(selectedChannel.getLogo());
                        program.setChannelName(selectedChannel.getName());
                    }
                    if (downloadedNames.contains(catchupKey(program))) {
                        program.setDownloaded(true);
                    }
                }
                return programs;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }


        @Override
        protected void onPostExecute(List<CatchupProgram> programList) {
            LinearLayout loadingLayout = findViewById(R.id.loadingLayout);
            loadingLayout.setVisibility(View.GONE);
            LinearLayout programsLayout = findViewById(R.id.programsLayout);
            programsLayout.setVisibility(View.VISIBLE);

            if (programList != null && !programList.isEmpty()) {
                try {
                    showProgramsByDate(programList);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Toast.makeText(CatchupActivity.this, getString(R.string.c_no2), Toast.LENGTH_LONG).show();
            }

        }
    }

    //download catch-up program to the NAS
    private void downloadViaNas(String programName, String link, CatchupProgram catchupProgram) {
        Intent intent = new Intent(this, DownloadReceiver.class);
        Calendar now = Calendar.getInstance();
        // Day, month and hour are joined without padding or separators. Day 5 of month 11 at hour
        // 9 gives "5119", and different times can produce the same text.
        String timeStamp = "" + now.get(Calendar.DAY_OF_MONTH) + (now.get(Calendar.MONTH) + 1) + now.get(Calendar.HOUR_OF_DAY);
        // Colons are removed and slashes replaced. For example "News: Live" becomes "News
        // Live_5119".
        programName = fileNamePart(programName.trim().replaceAll(":", "")) + "_" + timeStamp.trim();
        // Each call builds a distinct action from the current time. The link, the name and the NAS
        // settings travel to DownloadReceiver in the broadcast.
        intent.setAction("implayer.downloading." + System.currentTimeMillis());
        intent.putExtra("actionId", "implayer.downloading." + System.currentTimeMillis());
        intent.putExtra(getString(R.string.r_link), link);
        intent.putExtra("program", programName);
        intent.putExtra("extension", "mp4");
        intent.putExtra("nas_hostname", nasHostname);
        intent.putExtra("nas_folder", nasFolder);
        intent.putExtra("nas_share_name", nasShareName);
        intent.putExtra("nas_username", nasUsername);
        intent.putExtra("nas_password", nasPassword);
        intent.putExtra("nas_domain", nasDomain);
        sendBroadcast(intent);
        Toast.makeText(this, catchupProgram.getTitle() + " download as been started, you can check it's progress at the Catch-Up Download Manager", Toast.LENGTH_LONG).show();
        // The entry is recorded as soon as the broadcast is sent. Its file name and path are both
        // the built name, and its key in downloadedNames is catchupKey.
        DownloadedProgram downloadedProgram = new DownloadedProgram(programName, catchupProgram.getStartTime().getTimeInMillis(), catchupProgram.getTitle(), catchupProgram.getDescription(), downloadId, programName);
        downloadedProgram.setChannelName(catchupProgram.getChannelName());
        downloadedProgram.setChannelLogo(catchupProgram.getChannelLogo());
        downloadedProgram.setNas(nasHostname, nasDomain, nasFolder, nasUsername, nasPassword, nasShareName);
        downloads.add(downloadedProgram);
        downloadedNames.add(catchupKey(catchupProgram));
        saveDownloadedList();
        if (channelEnabled) {
            refreshTvChannelPrograms();
        }
    }


    private void showLocalDirDialog() {
        try {
            Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            LayoutInflater layoutInflater = getLayoutInflater();
            View layout = layoutInflater.inflate(R.layout.general_dialog, null);
            ImageView imageView = layout.findViewById(R.id.imageView);
            View decorView = getWindow().getDecorView();
            TextView titleTextView = layout.findViewById(R.id.title);
            TextView descriptionTextView = layout.findViewById(R.id.descTextView);
            titleTextView.setText("Downloads Directory");
            descriptionTextView.setText(getString(R.string.ext_strg) + "\n" + getString(R.string.ext_strg1));
            final RadioGroup group = new RadioGroup(this);
            // One radio button is added for each non-null app-specific directory on the external
            // volumes; an unavailable volume comes back as null and is skipped.
            File[] externalFilesDirs = getExternalFilesDirs("");

            for (int i = 0; i < externalFilesDirs.length; i++) {
                if (externalFilesDirs[i] != null) {
                    try {
                        RadioButton radioButton = new RadioButton(this);
                        radioButton.setText(externalFilesDirs[i].getAbsolutePath());
                        radioButton.setBackground(getResources().getDrawable(R.drawable.switch_selector));
                        group.addView(radioButton);
                    } catch (Exception ignored) {
                    }
                }
            }
            group.requestFocus();

            LinearLayout linearLayout = layout.findViewById(R.id.dirView);
            linearLayout.addView(group);
            final Button cancel = layout.findViewById(R.id.cancel);
            final Button yes = layout.findViewById(R.id.yes);
            try {
                jp.wasabeef.blurry.Blurry.Composer composer = jp.wasabeef.blurry.Blurry.with(this);
                composer.radius(10);
                composer.sampling(5);
                composer.capture(decorView).into(imageView);
            } catch (Exception ignored) {
            }
            dialog.setContentView(layout);
            dialog.show();
            yes.setText("Accept");
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Accept requires a selection. The chosen path becomes the download
                        // directory and NAS mode is turned off; without a selection a toast asks
                        // for one and the dialog stays open.
                        RadioButton checkedRadioButton = layout.findViewById(group.getCheckedRadioButtonId());
                        if (checkedRadioButton != null) {
                            String checkedRadioButtonText = checkedRadioButton.getText().toString();
                            TextView dirTextView = findViewById(R.id.directoryTextView);
                            dirTextView.setText(checkedRadioButtonText);
                            prefs.edit().putString("catchup_download_dir", checkedRadioButtonText).apply();
                            prefs.edit().putBoolean("catchup_enable_nas", false).apply();
                            downloadToNas = false;
                            downloadDir = checkedRadioButtonText;
                            dialog.cancel();
                        } else {
                            Toast.makeText(CatchupActivity.this, getString(R.string.choose_dir_first), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        } catch (Exception ignored) {
        }


    }

    private void showPlayerPicker() {
        List<String> playerNames = new ArrayList<>();
        Dialog dialog = new Dialog(this
                , R.style.PauseDialog);

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.external_player_vod_layout, null);

        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        List<PackageInfo> playersList = new ArrayList<>();

        //load all the players
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("link"), "video/*");
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        if (resInfos != null && resInfos.size() > 0) {
            String playerName;
            for (int i = 0; i < resInfos.size(); i++) {
                playerName = resInfos.get(i).loadLabel(packageManager).toString();
                if (!playerName.equalsIgnoreCase("iMPlayer") || !playerName.contains("iMPlayer")) {
                    playerNames.add(playerName);
                }
            }
        }


        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);

            String appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                for (String playerName : playerNames) {
                    if (playerName.contains(appName)) {
                        playersList.add(packageInfo);
                        break;
                    }
                }
            }
        }

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // The picker sits at the left edge of the screen on a transparent background.
        wlp.gravity = Gravity.LEFT;
        window.setAttributes(wlp);

        final VerticalGridView gridView = dialogLayout.findViewById(R.id.recyclerView);
        PlayerAdapter playerAdapter = new PlayerAdapter(playersList, getApplicationContext(), this);
        gridView.setAdapter(playerAdapter);
        gridView.requestFocus();
        gridView.smoothScrollToPosition(0);
        gridView.scrollToPosition(0);

        dialog.setContentView(dialogLayout);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Stored so that selectPlayer can close the picker after a choice.
        this.dialog = dialog;
        try {
            gridView.smoothScrollToPosition(0);
            gridView.setSelectedPosition(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        CheckBox defaultPlayerCheckBox = dialogLayout.findViewById(R.id.defaultPlayer);
        defaultPlayerCheckBox.setVisibility(View.GONE);

        // When nothing qualifies, the dialog is closed right after opening and a toast explains
        // why.
        if (playersList.isEmpty()) {
            dialog.cancel();
            Toast.makeText(this, "No players were found", Toast.LENGTH_SHORT).show();
        }
    }

    private void showMessageDialog(String title, String desc, boolean finishActivity) {
        // Shows a blurred full-screen message with only the cancel button. With finishActivity it
        // also returns the "catchup" result and closes the activity.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        LayoutInflater layoutInflater = getLayoutInflater();
        View layout = layoutInflater.inflate(R.layout.general_dialog, null);

        ImageView imageView = layout.findViewById(R.id.imageView);
        View decorView = getWindow().getDecorView();

        TextView titleTextView = layout.findViewById(R.id.title);
        TextView descriptionTextView = layout.findViewById(R.id.descTextView);
        titleTextView.setText(title);
        descriptionTextView.setText(desc);

        final Button cancel = layout.findViewById(R.id.cancel);
        final Button yes = layout.findViewById(R.id.yes);

        try {
            jp.wasabeef.blurry.Blurry.Composer composer = jp.wasabeef.blurry.Blurry.with(this);
            composer.radius(10);
            composer.sampling(5);
            composer.capture(decorView).into(imageView);
        } catch (Exception ignored) {
        }
        dialog.setContentView(layout);
        dialog.show();
        yes.setVisibility(View.GONE);
        cancel.setOnClickListener(v -> {
            dialog.cancel();
            if (finishActivity) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", "catchup");
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }

        });
    }

    private class TestNasWriteTask extends AsyncTask<File, Integer, Boolean> {


        @Override
        protected Boolean doInBackground(File... files) {
            // Connects to nasHostname, authenticates with the username, password and domain, opens
            // nasShareName and overwrites nasFolder\test.txt with a fixed line. The result is true
            // only if the write finishes; otherwise the error message goes to nasError for the
            // toast.
            com.hierynomus.smbj.SMBClient smbClient = new com.hierynomus.smbj.SMBClient();
            try (com.hierynomus.smbj.connection.Connection connection = smbClient.connect(nasHostname)) {
                Session session = connection.authenticate(new com.hierynomus.smbj.auth.AuthenticationContext(nasUsername, nasPassword.toCharArray(), nasDomain));
                try (com.hierynomus.smbj.share.DiskShare share = (com.hierynomus.smbj.share.DiskShare) session.connectShare(nasShareName)) {

                    //test write file
                    Set<com.hierynomus.msfscc.FileAttributes> fileAttributes = new HashSet<>();
                    fileAttributes.add(com.hierynomus.msfscc.FileAttributes.FILE_ATTRIBUTE_NORMAL);

                    Set<SMB2CreateOptions> createOptions = new HashSet<>();
                    createOptions.add(SMB2CreateOptions.FILE_RANDOM_ACCESS);

                    Set<com.hierynomus.msdtyp.AccessMask> permissionMask = new HashSet<>();
                    permissionMask.add(com.hierynomus.msdtyp.AccessMask.GENERIC_ALL);

                    // SMB paths use backslashes. FILE_OVERWRITE_IF creates the file or replaces an
                    // earlier test file.
                    OutputStream out = share.openFile(nasFolder + "\\test.txt", permissionMask, fileAttributes, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, createOptions).getOutputStream();
                    out.write("Just making sure everything works :)".getBytes());
                    out.flush();
                    out.close();
                    return true;
                } catch (Exception ex) {
                    nasError = ex.getMessage();
                }
            } catch (Exception e) {
                nasError = e.getMessage();
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean written) {
            if (written) {
                Toast.makeText(CatchupActivity.this, "Everything is good, you can select the folder", Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(CatchupActivity.this, getString(R.string.nas_error) + nasError, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Lists every share on the host and, inside each one, its top-level directories, returned as
     * NasShare(folder, share) pairs for the share dialog. For example share "media" with folders
     * "movies" and "implayer_catchup" gives two entries. shareError keeps the last failure for the
     * toast shown when the list is empty.
     */
    private class ListNasSharesTask extends AsyncTask<File, Integer, List<NasShare>> {

        String shareError = "";

        @Override
        protected List<NasShare> doInBackground(File... files) {
            com.hierynomus.smbj.SMBClient smbClient = new com.hierynomus.smbj.SMBClient();
            List<NasShare> shares = new ArrayList<>();

            try {
                com.hierynomus.smbj.connection.Connection connection;
                try {
                    // A connection failure is reported as an unknown host and ends the task with
                    // an empty list.
                    connection = smbClient.connect(nasHostname);
                } catch (IOException e) {
                    shareError = "Unknown HostName: " + e.getMessage();
                    e.printStackTrace();
                    return shares;
                }
                com.hierynomus.smbj.auth.AuthenticationContext authenticationContext = new com.hierynomus.smbj.auth.AuthenticationContext(nasUsername, nasPassword.toCharArray(), nasDomain);
                // An empty username uses anonymous authentication; otherwise the username,
                // password and domain are used.
                Session session = connection.authenticate(nasUsername.isEmpty() ? com.hierynomus.smbj.auth.AuthenticationContext.anonymous() : authenticationContext);
                com.rapid7.client.dcerpc.transport.RPCTransport rpc = com.rapid7.client.dcerpc.transport.SMBTransportFactories.SRVSVC.getTransport(session);
                List<com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0> sharesList = new com.rapid7.client.dcerpc.mssrvs.ServerService(rpc).getShares0();
                List<String> shareNames = new ArrayList<>();
                for (com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0 shareInfo0 : sharesList) {
                    Log.d(logTag, "doInBackground: " + shareInfo0.toString());
                    String shareInfo = shareInfo0.toString();

                    try {
                        // Each share's name is taken from its text form, with the class name
                        // stripped and the rest parsed as JSON for "netName". An entry that does
                        // not parse is skipped.
                        shareInfo = shareInfo.replace("NetShareInfo0", "");
                        JSONObject jsonObject = new JSONObject(shareInfo);
                        String share = jsonObject.optString("netName", "");
                        shareNames.add(share);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (shareNames.isEmpty()) {
                    shareError = "No shares were found";
                    return shares;
                }

                for (String share : shareNames) {
                    try (com.hierynomus.smbj.share.DiskShare diskShare = (com.hierynomus.smbj.share.DiskShare) session.connectShare(share)) {
                        // An implayer_catchup folder is created in each share if missing; a failed
                        // mkdir is only logged. The listing below therefore normally includes that
                        // folder as a choice.
                        if (!diskShare.folderExists("implayer_catchup")) {
                            try {
                                diskShare.mkdir("implayer_catchup");
                            } catch (SMBApiException exception) {
                                exception.printStackTrace();
                            }
                        }
                        for (FileIdBothDirectoryInformation entry : diskShare.list("")) {
                            String filename = entry.getFileName();
                            // The "." and ".." entries are skipped, and only directories are kept.
                            if (".".equals(filename) || "..".equals(filename)) {
                                continue;
                            }

                            if (com.hierynomus.protocol.commons.EnumWithValue.EnumUtils.isSet(entry.getFileAttributes(), com.hierynomus.msfscc.FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                                shares.add(new NasShare(filename, share));
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A failing share records its message and the loop moves on to the next
                        // share.
                        shareError = ex.getMessage();
                    }
                }
                try {
                    session.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                shareError = e.getMessage();
                return shares;
            } finally {
                // The client is closed on every path, including the early returns.
                smbClient.close();
            }
            return shares;
        }

        @Override
        protected void onPostExecute(List<NasShare> shares) {
            if (shares.isEmpty()) {
                Toast.makeText(CatchupActivity.this, "ERROR: " + shareError, Toast.LENGTH_SHORT).show();
            } else {
                showNasShareDialog(shares);
            }
        }
    }

    private void downloadCatchup(File file, String title, String link, CatchupProgram catchupProgram) {
        // Downloads the link to the given file. The first callback records the entry as soon as
        // the request is accepted, without waiting for the download to finish, and the second
        // shows the error text in a dialog.
        q request = new q(link, file.getAbsolutePath());
        request.j(d.f.a.o.HIGH);
        request.i(n.ALL);

        fetch.b(request, updatedRequest -> {
            downloadId = request.getId();
            Toast.makeText(CatchupActivity.this, catchupProgram.getTitle() + " download as been started, you can check it's progress at the Catch-Up Download Manager", Toast.LENGTH_LONG).show();

            // The entry's file name is catchupKey and its path is the absolute local path. The
            // same key goes into downloadedNames so the programme shows as downloaded.
            DownloadedProgram downloadedProgram = new DownloadedProgram(catchupKey(catchupProgram), catchupProgram.getStartTime().getTimeInMillis(), catchupProgram.getTitle(), catchupProgram.getDescription(), downloadId, file.getAbsolutePath());
            downloadedProgram.setChannelName(catchupProgram.getChannelName());
            downloadedProgram.setChannelLogo(catchupProgram.getChannelLogo());
            downloads.add(downloadedProgram);

            downloadedNames.add(catchupKey(catchupProgram));
            saveDownloadedList();
            if (channelEnabled) {
                refreshTvChannelPrograms();
            }
        }, error -> {
            showMessageDialog("ERROR", "Couldn't download the catch-up.\nERROR: " + error.toString(), false);
        });
    }

    private String catchupKey(CatchupProgram catchupProgram) {
        // Title and start time in milliseconds joined by "_"; for example title "Match" starting
        // at 5000 ms gives "Match_5000".
        return catchupProgram.getTitle() + "_" + catchupProgram.getStartTime().getTimeInMillis();
    }

    //keep a program title within a single file name
    private String fileNamePart(String title) {
        // Both kinds of slash become underscores; for example "A/B\C" becomes "A_B_C".
        return title.replace('/', '_').replace('\\', '_');
    }

    /**
     * Keeps only EPG entries whose archive flag is 1. The catch-up link is built from the
     * server-listed start time and the duration; the displayed start and stop are then shifted
     * into the device zone.
     */
    private List<CatchupProgram> parseCatchupPrograms(JSONObject json, String streamId) throws JSONException, ParseException {
        String link = baseUrl;

        JSONArray epgArray = json.optJSONArray(getString(R.string.nnn));
        List<CatchupProgram> catchupPrograms = new ArrayList<>();
        for (int i = 0; i < epgArray.length(); i++) {
            JSONObject jsonObject = epgArray.getJSONObject(i);
            int hasArchive = jsonObject.getInt(getString(R.string.has));
            if (hasArchive == 1) {
                String startTimestamp = jsonObject.get(getString(R.string.s)).toString();
                String stopTimestamp = jsonObject.get("end").toString();
                String title = jsonObject.getString(getString(R.string.title));
                String desc = jsonObject.getString(getString(R.string.desc2));
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                //get start and stop time
                long startTimeStamp = jsonObject.getLong(getString(R.string.s_time));
                java.util.Calendar startTime = java.util.Calendar.getInstance();
                startTime.setTime(new java.util.Date(startTimeStamp * 1000L));

                long stopTimeStamp = jsonObject.getLong(getString(R.string.e_time));
                java.util.Calendar stopTime = java.util.Calendar.getInstance();
                stopTime.setTime(new java.util.Date(stopTimeStamp * 1000L));

                // The duration comes from the start and end Unix timestamps in seconds. For
                // example 1000 s to 4600 s gives 60 minutes.
                long minutesBetween = minutesBetween(startTime, stopTime);
                java.util.Calendar listedStart = java.util.Calendar.getInstance();
                listedStart.setTime(format.parse(startTimestamp));
                int month = listedStart.get(java.util.Calendar.MONTH) + 1;
                String monthString = String.valueOf(month);
                String minutes = listedStart.get(java.util.Calendar.HOUR_OF_DAY) + "-" + listedStart.get(java.util.Calendar.MINUTE);
                if (month < 10) {
                    monthString = "0" + monthString;
                }
                // Only the month is zero-padded: year Y, month 3, day 7 at 9:05 gives
                // "Y-03-7:9-5". This text and the duration go into AppUtils.buildCatchupLink.
                String timeStamp = listedStart.get(java.util.Calendar.YEAR) + "-" + monthString + "-" + listedStart.get(java.util.Calendar.DAY_OF_MONTH) + ":" + minutes;
                String programLink = AppUtils.buildCatchupLink(catchupType, username, password, streamId, timeStamp, minutesBetween, link);

                format.setTimeZone(java.util.TimeZone.getDefault());
                java.util.Date startDate = format.parse(startTimestamp);
                java.util.Date stopDate = format.parse(stopTimestamp);

                java.util.Calendar start = java.util.Calendar.getInstance();
                start.setTime(startDate);
                java.util.Calendar stop = java.util.Calendar.getInstance();
                stop.setTime(stopDate);

                //shift the times from the server time zone to the device time zone
                long current = System.currentTimeMillis();
                int serverOffset = TimeZone.getTimeZone(timeZone).getOffset(current);
                int deviceOffset = java.util.TimeZone.getDefault().getOffset(current);
                // The difference is in whole hours, and integer division drops any half hour. For
                // example a server at +1 h and a device at +3 h give 2, while a device at +5:30
                // and a server at 0 give 19800000 / 3600000 = 5.
                int diff = (deviceOffset - serverOffset) / 3600000;
                start.add(Calendar.HOUR_OF_DAY, diff);
                stop.add(Calendar.HOUR_OF_DAY, diff);
                CatchupProgram catchupProgram = new CatchupProgram(programLink, title, desc, start, stop);
                catchupPrograms.add(catchupProgram);
            }
        }
        return catchupPrograms;
    }

    /**
     * Stalker EPG entries live under js.data. Entries with mark_archive 1 become programmes
     * carrying real_id as the stream id and id as the archive id. Display times are parsed from
     * the "time" and "time_to" texts in the device zone with no shift.
     */
    private List<CatchupProgram> parseArchivePrograms(JSONObject jsonObject) throws JSONException, ParseException {

        //get epg array
        JSONObject jsonObj = jsonObject.optJSONObject("js");
        JSONArray epgArray = jsonObj.optJSONArray("data");
        List<CatchupProgram> catchupPrograms = new ArrayList<>();
        for (int i = 0; i < epgArray.length(); i++) {
            JSONObject programJson = epgArray.getJSONObject(i);

            //check if program has archive
            if (programJson.optInt("mark_archive", 0) == 1) {

                //load relevant program details
                String startTimestamp = programJson.optString("time", "");
                String stopTimestamp = programJson.optString("time_to", "");
                String title = programJson.optString("name", "");
                String desc = programJson.optString("descr", "");
                String streamId = programJson.optString("real_id", "");
                String archiveId = programJson.optString("id", "");

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                String startTimeStampString = programJson.optString("start_timestamp", "");
                // Long.valueOf throws NumberFormatException on a missing or non-numeric timestamp.
                // That ends the whole parse and makes the program task return null.
                long startTimeStamp = Long.valueOf(startTimeStampString);
                java.util.Calendar startTime = java.util.Calendar.getInstance();
                startTime.setTime(new java.util.Date(startTimeStamp * 1000L));

                String stopTimeStampString = programJson.optString("stop_timestamp", "");
                long stopTimeStamp = Long.valueOf(stopTimeStampString);
                java.util.Calendar stopTime = java.util.Calendar.getInstance();
                stopTime.setTime(new java.util.Date(stopTimeStamp * 1000L));

                java.util.Date startDate = format.parse(startTimestamp);
                java.util.Date stopDate = format.parse(stopTimestamp);

                java.util.Calendar start = java.util.Calendar.getInstance();
                start.setTime(startDate);
                java.util.Calendar stop = java.util.Calendar.getInstance();
                stop.setTime(stopDate);

                CatchupProgram catchupProgram = new CatchupProgram(title, desc, start, stop, streamId, archiveId);
                catchupPrograms.add(catchupProgram);
            }
        }
        return catchupPrograms;
    }

    //fetch catchup programs
    private JSONObject fetchProgramsJson(String streamId) throws JSONException {
        // POSTs the credentials, the action string from resources and the stream id, then joins
        // the response lines without line breaks and parses the result.
        String link = baseUrl;
        HttpURLConnection urlConnection;

        try {
            URL url = new URL(link + getString(R.string.p_3));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);


            String params = getString(R.string.u) + username + getString(R.string.p) + password + getString(R.string.ac_simple) + streamId;
            Log.d(logTag, "getCatchupProgramsJSON: " + link);
            urlConnection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(params);
            wr.flush();
            wr.close();

            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer response = new StringBuffer();
            String responseString = "";
            while ((responseString = reader.readLine()) != null) {
                response.append(responseString);
            }
            reader.close();
            return new JSONObject(response.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When anything above fails, constructing a JSONObject from an empty string makes org.json
        // throw JSONException. Callers therefore see a failure as that exception.
        return new JSONObject("");
    }

    private JSONArray fetchCategoriesJson(String username, String password) throws JSONException {
        // Same request pattern as fetchProgramsJson, sent to player_api.php with category
        // parameters from resources. Here too a failure ends in the JSONException from parsing an
        // empty string.
        String link = baseUrl + "player_api.php";
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(link);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            String params = getString(R.string.u_4) + username + getString(R.string.sa) + password + getString(R.string.ytruty);
            urlConnection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(params);
            wr.flush();
            wr.close();

            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer response = new StringBuffer();
            String responseString = "";
            while ((responseString = reader.readLine()) != null) {
                response.append(responseString);
            }
            reader.close();
            return new JSONArray(response.toString());
        } catch (Exception e) {
            return new JSONArray("");
        }
    }

    private long minutesBetween(java.util.Calendar c1, java.util.Calendar c2) {
        long milliseconds1 = c1.getTimeInMillis();
        long milliseconds2 = c2.getTimeInMillis();
        // Truncates toward zero: 150000 ms gives 2 minutes, and a stop before the start gives a
        // negative count.
        long diff = milliseconds2 - milliseconds1;
        return TimeUnit.MILLISECONDS.toMinutes(diff);
    }

    private JSONObject fetchServerInfo() throws JSONException {
        // Same endpoint as fetchProgramsJson but with only the credentials, which returns the
        // account and server info that loadTimeZone reads.
        String link = baseUrl;
        HttpURLConnection urlConnection;

        try {
            URL url = new URL(link + getString(R.string.p_3));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            String params = getString(R.string.u) + username + getString(R.string.p) + password;
            urlConnection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(params);
            wr.flush();
            wr.close();

            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer response = new StringBuffer();
            String responseString = "";
            while ((responseString = reader.readLine()) != null) {
                response.append(responseString);
            }
            reader.close();
            return new JSONObject(response.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject("");
    }

    private void showProgramsByDate(List<CatchupProgram> programs) {
        // Builds the date groups for the date grid and shows the first group's programmes.
        List<List<CatchupProgram>> dayRuns = new ArrayList<>();

        //group consecutive programs of the same day
        for (int i = 0; i < programs.size(); i++) {
            Calendar startTime = programs.get(i).getStartTime();
            if (i == 0) {
                List<CatchupProgram> dayPrograms = new ArrayList<>();
                dayPrograms.add(programs.get(i));
                dayRuns.add(dayPrograms);
            } else {
                int index = dayRuns.size() - 1;
                Calendar groupStart = dayRuns.get(index).get(0).getStartTime();
                // A new run starts when the day of month or the month differs from the run's first
                // programme; the year is not compared.
                if (startTime.get(java.util.Calendar.DAY_OF_MONTH) == groupStart.get(java.util.Calendar.DAY_OF_MONTH) && startTime.get(Calendar.MONTH) == groupStart.get(java.util.Calendar.MONTH)) {
                    dayRuns.get(index).add(programs.get(i));
                } else {
                    List<CatchupProgram> dayPrograms = new ArrayList<>();
                    dayPrograms.add(programs.get(i));
                    dayRuns.add(dayPrograms);
                }
            }
        }

        //create a list of dates from the list at hand
        List<String> programDates = new ArrayList<>();
        for (int i = 0; i < programs.size(); i++) {
            programDates.add(AppUtils.formatDate(programs.get(i).getStartTime()));
        }

        //mark where a new date starts
        List<Boolean> markersList = new ArrayList<>();
        // The marker is true at index 0 and wherever the formatted date differs from the previous
        // one.
        for (int i = 0; i < programDates.size(); i++) {
            if (i == 0) {
                markersList.add(true);
            } else {
                try {
                    if (programDates.get(i).equals(programDates.get(i - 1))) {
                        markersList.add(false);
                    } else {
                        markersList.add(true);
                    }
                } catch (Exception ignored) {
                    markersList.add(false);
                }
            }
        }

        // dayRuns is empty only when programs is empty, so this guards the groups.get(0) below.
        if (!dayRuns.isEmpty()) {
            List<CatchupProgram> programList = new ArrayList<>();
            // The list is reversed and then grouped by formatted date, appending to the first
            // group with the same date. Input A (day 1, 10:00), B (day 1, 12:00), C (day 2, 09:00)
            // gives [[C], [B, A]], so ascending input shows newest first.
            for (int i = programs.size() - 1; i >= 0; i--) {
                programList.add(programs.get(i));
            }

            List<List<CatchupProgram>> groups = new ArrayList<>();
            for (int i = 0; i < programList.size(); i++) {
                CatchupProgram currentProgram = programList.get(i);
                String currentDate = AppUtils.formatDate(currentProgram.getStartTime());

                if (!groups.isEmpty()) {
                    boolean added = false;
                    for (List<CatchupProgram> group : groups) {
                        String date = AppUtils.formatDate(group.get(0).getStartTime());
                        if (date.equalsIgnoreCase(currentDate)) {
                            group.add(currentProgram);
                            added = true;
                            break;
                        }
                    }
                    if (!added) {
                        List<CatchupProgram> newGroup = new ArrayList<>();
                        newGroup.add(currentProgram);
                        groups.add(newGroup);
                    }
                } else {
                    List<CatchupProgram> group = new ArrayList<>();
                    group.add(currentProgram);
                    groups.add(group);
                }
            }


            VerticalGridView datesGridView = findViewById(R.id.datesGridView);
            // Each date row holds its own programme list, and the programme grid starts with the
            // first group.
            DateAdapter dateAdapter = new DateAdapter(groups, this, this);
            datesGridView.setAdapter(dateAdapter);
            ProgramAdapter programAdapter = new ProgramAdapter(groups.get(0), this, this);
            programsGridView.setAdapter(programAdapter);
        }
    }

    //check if we got the permissions to write to the external storage
    public boolean checkStoragePermission() {
        // Runtime permissions exist from API 23. A missing permission is requested with code 1 and
        // the method returns false without waiting for the answer.
        if (Build.VERSION.SDK_INT >= 23) {

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                Log.e("Permission error", "You have permission");
                return true;
            } else {

                Log.e("Permission error", "You have asked for permission");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            Log.e("Permission error", "You already have the permission");
            return true;
        }
    }

    private void showDownloads() {
        // The manager opens only when there are downloads; otherwise an error dialog is shown.
        if (!downloads.isEmpty()) {

            LinearLayout downloadLayout = findViewById(R.id.catchupDownloadManager);
            LinearLayout gridsLayout = findViewById(R.id.gridsLayout);
            LinearLayout mainLayout = findViewById(R.id.mainLayout);
            Button backButton = findViewById(R.id.downloaderBackButton);
            ImageButton refreshDownloadsButton = findViewById(R.id.refreshDownloads);

            downloadLayout.startAnimation(new SlideOutAnimation(downloadLayout, 300, 0));
            gridsLayout.startAnimation(new SlideAnimation(gridsLayout, 300, 1));
            mainLayout.setVisibility(View.GONE);
            // The clock style comes from the account's preferences and defaults to true.
            boolean useClock = nickPrefs.getBoolean(getString(R.string.clock_style), true);
            DownloadsAdapter downloadsAdapter = new DownloadsAdapter(downloads, fetch, this, useClock, CatchupActivity.this);
            downloaderGridView.setAdapter(downloadsAdapter);
            downloaderGridView.requestFocus();
            downloaderGridView.setSelectedPosition(0);

            // Refresh sets the same adapter instance again, which rebinds every row and moves the
            // selection back to the top.
            refreshDownloadsButton.setOnClickListener(v -> {
                downloaderGridView.setAdapter(downloadsAdapter);
                downloaderGridView.requestFocus();
                downloaderGridView.setSelectedPosition(0);
                Toast.makeText(this, "Download list refreshed", Toast.LENGTH_SHORT).show();
            });

            backButton.setOnClickListener(v -> {
                mainLayout.setVisibility(View.VISIBLE);
                downloadLayout.startAnimation(new SlideOutAnimation(downloadLayout, 300, 1));
                gridsLayout.startAnimation(new SlideAnimation(gridsLayout, 300, 0));
            });
        } else {
            showMessageDialog("ERROR", "No downloads were found!", false);
        }
    }

    private void showNasSetup() {
        LinearLayout linearLayout = findViewById(R.id.nasDirLayout);
        linearLayout.setVisibility(View.VISIBLE);
        EditText hostnameEditText = findViewById(R.id.newHostNameEdit);
        EditText domainEditText = findViewById(R.id.newNasDomainEdit);
        EditText usernameEditText = findViewById(R.id.newNasUsernameEdit);
        EditText passwordEditText = findViewById(R.id.newNasPasswordEdit);
        // The form is filled with the current NAS settings. Save copies the fields back into those
        // settings before searching for shares.
        hostnameEditText.requestFocus();

        hostnameEditText.setText(nasHostname);
        domainEditText.setText(nasDomain);
        usernameEditText.setText(nasUsername);
        passwordEditText.setText(nasPassword);

        Button saveButton = findViewById(R.id.nasSaveButton);
        saveButton.setOnClickListener(v -> {
            nasDomain = domainEditText.getText().toString();
            nasHostname = hostnameEditText.getText().toString();
            nasUsername = usernameEditText.getText().toString();
            nasPassword = passwordEditText.getText().toString();

            // Save is refused only when domain, share name and hostname are all empty. For example
            // a filled domain alone is enough to go on to ListNasSharesTask.
            if (nasDomain.isEmpty() && nasShareName.isEmpty() && nasHostname.isEmpty()) {
                Toast.makeText(this, "Make sure to fill all the required fields!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Connecting to the server, please wait...", Toast.LENGTH_SHORT).show();
                new ListNasSharesTask().execute();
            }
        });

        hostnameEditText.setText(nasHostname);
        domainEditText.setText(nasDomain);
        usernameEditText.setText(nasUsername);
        passwordEditText.setText(nasPassword);
    }

    private void showSettings() {
        LinearLayout settingsLayout = findViewById(R.id.settingsLayout);
        settingsLayout.setVisibility(View.VISIBLE);
        LinearLayout externalPlayerLayout = findViewById(R.id.externalPlayerLayout);
        LinearLayout clearExternalPlayerLayout = findViewById(R.id.clearPlayerLayout);
        LinearLayout directoryLayout = findViewById(R.id.downloadDirLayout);
        LinearLayout guideLayout = findViewById(R.id.guideLayout);
        LinearLayout nasLayout = findViewById(R.id.nasLayout);
        Switch buildChannelSwitch = findViewById(R.id.buildChannelSwitch);
        // Set from the current flag; a callback fires only when this changes the switch's state.
        buildChannelSwitch.setChecked(channelEnabled);
        TextView settingsTextView = findViewById(R.id.settingsText);
        TextView dirinfoTextView = findViewById(R.id.directoryTextView);
        externalPlayerLayout.requestFocus();

        // Shows the local directory or "None", replaced by the NAS domain, share and folder
        // whenever NAS mode is on.
        if (downloadDir.isEmpty()) {
            dirinfoTextView.setText("None");
        } else {
            dirinfoTextView.setText(downloadDir);
        }

        if (downloadToNas) {
            dirinfoTextView.setText(nasDomain + "/" + nasShareName + "/" + nasFolder);
        }

        // Every call registers its listeners again, replacing those set by the previous call.
        externalPlayerLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                settingsTextView.setText("Choose the external player you would like to play catch-up with.");
            }
        });

        externalPlayerLayout.setOnClickListener(v -> {
            showPlayerPicker();
        });

        clearExternalPlayerLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                settingsTextView.setText("Clear the external player choice and use the app default player");
            }
        });

        clearExternalPlayerLayout.setOnClickListener(v -> {
            prefs.edit().putString("default_player_catchup", "").apply();
            Toast.makeText(this, "Successfully cleared external player choice", Toast.LENGTH_SHORT).show();
        });

        directoryLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                settingsTextView.setText("Choose the download directory for your catch-up");
            }
        });

        directoryLayout.setOnClickListener(v -> {
            showDownloadDirDialog();
        });

        nasLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                settingsTextView.setText("Choose the download directory for your catch-up");
            }
        });

        nasLayout.setOnClickListener(v -> {
            showNasSetup();
        });

        guideLayout.setOnClickListener(v -> {
            startActivity(new Intent(this, CatchupGuideActivity.class));
        });

        buildChannelSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Turning the switch on needs at least one download. The catch covers only
                // creating and starting the TvChannelCreator thread.
                if (downloads.isEmpty()) {
                    Toast.makeText(this, "No downloads were found", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        Toast.makeText(this, "Creating channel...", Toast.LENGTH_SHORT).show();
                        TvChannelCreator creator = new TvChannelCreator(this);
                        Thread creatorThread = new Thread(creator);
                        creatorThread.start();
                    } catch (Exception ex) {
                        showMessageDialog("ERROR", "This feature is available only on certified Android TV devices, such as: Mi Box, NVIDIA Shield etc.", false);
                    }

                }
            } else {
                // Turning it off deletes the channel stored under catchup_channel_id and clears
                // the flag so downloads stop rebuilding it.
                deleteTvChannel();
                channelEnabled = false;
                prefs.edit().putBoolean("catchup_channel_enabled", false).apply();
                Toast.makeText(this, "Channel deleted!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //choose the download directory
    private void showDownloadDirDialog() {
        // The dialog offers two targets. The yes button, relabelled Local/External, picks a local
        // folder; the cancel button, relabelled SMB, opens the NAS setup panel.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        LayoutInflater layoutInflater = getLayoutInflater();
        View layout = layoutInflater.inflate(R.layout.general_dialog, null);

        ImageView imageView = layout.findViewById(R.id.imageView);
        View decorView = getWindow().getDecorView();
        String title = "Download Directory";
        String desc = "Would you like to set SMB directory or local/external storage?";
        TextView titleTextView = layout.findViewById(R.id.title);
        TextView descriptionTextView = layout.findViewById(R.id.descTextView);
        titleTextView.setText(title);
        descriptionTextView.setText(desc);

        final Button cancel = layout.findViewById(R.id.cancel);
        final Button yes = layout.findViewById(R.id.yes);
        yes.setText("Local/External");
        cancel.setText("SMB");

        try {
            jp.wasabeef.blurry.Blurry.Composer composer = jp.wasabeef.blurry.Blurry.with(this);
            composer.radius(10);
            composer.sampling(5);
            composer.capture(decorView).into(imageView);
        } catch (Exception ignored) {
        }
        dialog.setContentView(layout);
        dialog.show();

        yes.setOnClickListener(view -> {
            dialog.cancel();
            // With more than one external media directory, the radio list of app directories is
            // shown. Otherwise a directory-only file picker opens at the primary external storage
            // and its result returns under filePickerRequestCode.
            if (getExternalMediaDirs().length > 1) {
                showLocalDirDialog();
            } else {
                Intent intent = new Intent(this, FilePickerActivity.class);
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                intent.putExtra("nononsense.intent.MODE", FilePickerActivity.MODE_DIR);
                intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
                startActivityForResult(intent, filePickerRequestCode);
            }
        });

        cancel.setOnClickListener(view -> {
            dialog.cancel();
            LinearLayout linearLayout = findViewById(R.id.nasDirLayout);
            linearLayout.setVisibility(View.VISIBLE);
            EditText hostnameEditText = findViewById(R.id.newHostNameEdit);
            hostnameEditText.requestFocus();
            showNasSetup();
        });
    }

    final void createTvChannel() {
        // Inserts the row built by channelBuilder and takes channelId from the returned URI, then
        // adds one program row per download. Each row id is stored as an ArchiveRecord so
        // refreshTvChannelPrograms can delete it later. An exception stops the loop and leaves
        // rows inserted so far.
        try {
            c.v.a.a.c_2.a channelBuilder = new c.v.a.a.c_2.a();
            channelBuilder.c("TYPE_PREVIEW");
            channelBuilder.b(accountNickname + " Downloaded Catch-Up");
            final Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.myiptv_log);

            Uri channelUri = getContentResolver().insert(c.v.a.a.g_2.a.a, channelBuilder.a().b());
            long channelId = ContentUris.parseId(channelUri);
            c.v.a.a.d_2.a(this, channelId, icon);
            Iterator<DownloadedProgram> iterator = downloads.iterator();

            while (iterator.hasNext()) {
                DownloadedProgram catchupProgram = iterator.next();
                String path = catchupProgram.getPath();
                Uri coverUri = Uri.parse(catchupProgram.getChannelLogo());
                String nasEnabled = "no";
                if (catchupProgram.isNas()) {
                    nasEnabled = "yes";
                }
                // The program URI carries the channel name, account, channel id, path, start time,
                // "catchup" and whether the file is on the NAS.
                Uri programUri = TvProgramUris.buildProgramUri(catchupProgram.getChannelName(), accountNickname, channelId, path, catchupProgram.getStartInMillis(), "catchup", nasEnabled);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(catchupProgram.getStartInMillis());
                c.v.a.a.f_2.a program = new c.v.a.a.f_2.a();
                program.k(channelId);
                program.i(TvContract.PreviewPrograms.TYPE_CHANNEL);
                program.c(catchupProgram.getChannelName());
                // The text is the title, the start time's Date.toString(), a newline and the
                // description.
                program.a(catchupProgram.getTitle() + " " + calendar.getTime().toString() + "\n" + catchupProgram.getDescription());
                program.b(coverUri);
                program.d(programUri);
                program.e(catchupProgram.getChannelName());
                Uri programInsertUri = getContentResolver().insert(c.v.a.a.g_2.b_2.a, program.j().b());

                long programId = ContentUris.parseId(programInsertUri);
                ArchiveRecord archiveRecord = new ArchiveRecord(programId, catchupProgram.getChannelName());
                archiveRecord.save();
            }


            try {
                Intent channelIntent = new Intent("android.media.tv.action.REQUEST_CHANNEL_BROWSABLE");
                channelIntent.putExtra("android.media.tv.extra.CHANNEL_ID", channelId);
                // The channel id and the enabled flag are saved before asking the system, with
                // request 1110, to make the channel browsable.
                prefs.edit().putLong("catchup_channel_id", channelId).apply();
                prefs.edit().putBoolean("catchup_channel_enabled", true).apply();
                channelEnabled = true;
                startActivityForResult(channelIntent, 1110);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private c.v.a.a.f_2 buildTvProgram(DownloadedProgram catchupProgram, long channelId) {
        // Builds the same program fields as the loop in createTvChannel for one download under the
        // given channel id.
        String path = catchupProgram.getPath();
        Uri coverUri = Uri.parse(catchupProgram.getChannelLogo());
        String nasEnabled = "no";
        if (catchupProgram.isNas()) {
            nasEnabled = "yes";
        }
        Uri programUri = TvProgramUris.buildProgramUri(catchupProgram.getChannelName(), accountNickname, channelId, path, catchupProgram.getStartInMillis(), "catchup", nasEnabled);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(catchupProgram.getStartInMillis());
        c.v.a.a.f_2.a program = new c.v.a.a.f_2.a();
        program.k(channelId);
        program.i(TvContract.PreviewPrograms.TYPE_CHANNEL);
        program.c(catchupProgram.getChannelName());
        program.a(catchupProgram.getTitle() + " " + calendar.getTime().toString() + "\n" + catchupProgram.getDescription());
        program.b(coverUri);
        program.d(programUri);
        program.e(catchupProgram.getChannelName());
        return program.j();
    }

    private void refreshTvChannelPrograms() {
        try {
            // Deletes every program row listed in ArchiveRecord and clears those records, then
            // inserts one row per current download under the saved channel id, which defaults to
            // 0. A failed delete is skipped, but a failed insert stops the rest.
            long channelId = prefs.getLong("catchup_channel_id", 0);
            List<ArchiveRecord> records = SugarRecord.listAll(ArchiveRecord.class);
            Iterator<ArchiveRecord> iterator = records.iterator();
            while (iterator.hasNext()) {
                ArchiveRecord archiveRecord = iterator.next();
                try {
                    getContentResolver().delete(c.v.a.a.g_2.b(archiveRecord.getProgramId()), null, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            SugarRecord.deleteAll(ArchiveRecord.class);

            Iterator<DownloadedProgram> downloadIterator = downloads.iterator();
            while (downloadIterator.hasNext()) {
                DownloadedProgram catchupProgram = downloadIterator.next();
                c.v.a.a.f_2 program = buildTvProgram(catchupProgram, channelId);
                Uri programInsertUri = getContentResolver().insert(c.v.a.a.g_2.b_2.a, program.b());
                long programId = ContentUris.parseId(programInsertUri);
                ArchiveRecord archiveRecord = new ArchiveRecord(programId, catchupProgram.getChannelName());
                archiveRecord.save();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void deleteTvChannel() {
        // Deletes the channel row for the saved id, which is 0 if none was ever saved. The stored
        // id and the ArchiveRecord rows are left as they are.
        long channelId = prefs.getLong("catchup_channel_id", 0);
        getContentResolver().delete(c.v.a.a.g_2.a(channelId), null, null);
    }

}
