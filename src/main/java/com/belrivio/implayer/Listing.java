/*
 * Lists a provider's TV series on a TV-style screen, where the user can browse by category, sort,
 * search, keep favorites, open seasons and episodes and pass an episode link to a player. onCreate
 * reads the account from the intent and starts VodSeriesLoader or PlexSeriesLoader in the
 * background. The loader's onPostExecute fills categories, allSeries and groupedSeries and then
 * calls setupGrids, which gives groupedSeries its fixed layout: an empty list at index 0, an ALL
 * list of copies at index 1, and one list per category after that. The grids, season list and
 * episode list report back through the SeriesCallbacks methods, which update the detail panel,
 * start SeriesInfoLoader and start playback. Favorites, hidden groups and home-screen channel
 * records are JSON files named after the nickname in the app files directory. When the
 * favorites-channel update setting is on, onStop rebuilds that channel's preview programs and
 * rewrites the channel file.
 */
package com.belrivio.implayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;

import c.v.a.a.f_2;
import c.v.a.a.g_2;

import com.bumptech.glide.Glide;
import com.github.kiulian.downloader.d.e.d_2;
import com.belrivio.implayer.adapters.CategoryAdapter;
import com.belrivio.implayer.adapters.EpisodeAdapter;
import com.belrivio.implayer.adapters.GroupAdapter2;
import com.belrivio.implayer.adapters.PlayerChooserAdapter;
import com.belrivio.implayer.adapters.SeasonAdapter;
import com.belrivio.implayer.adapters.SeriesItemAdapter;
import com.belrivio.implayer.models.Category;
import com.belrivio.implayer.models.Channel2;
import com.belrivio.implayer.models.ChannelProgram;
import com.belrivio.implayer.models.DownloadedProgram;
import com.belrivio.implayer.models.Episode;
import com.belrivio.implayer.models.SeriesData;
import com.belrivio.implayer.models.SeriesInfo;
import com.belrivio.implayer.models.SlideAnimation;
import com.belrivio.implayer.models.VodGroup;
import com.belrivio.implayer.parsers.ChannelParser;
import com.belrivio.implayer.utils.AppUtils;
import com.belrivio.implayer.utils.ExitDialogHelper;
import com.belrivio.implayer.utils.TvProgramUris;

import implayer.apphosts1.highway.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Listing extends Activity implements SeriesCallbacks, AdapterView.OnItemSelectedListener {

    /**
     * Categories from the last loader run. VodSeriesLoader matches their ids against each series'
     * category id to form groups, while PlexSeriesLoader fetches one series list per category.
     */
    private List<Category> categories = new ArrayList<>();
    /**
     * Every series loaded, in provider order. Favorites lookups and the favorites channel search
     * this list by name. In Plex mode it is the flattened content of the category groups, taken
     * before setupGrids adds the ALL copies.
     */
    private List<SeriesData> allSeries = new ArrayList<>();
    /**
     * Series lists shown by the category grid. After setupGrids, index 0 is an empty list, index 1
     * holds ALL (copies of every grouped series) and index 2 onward holds one list per non-empty
     * category. Code that reads get(1) or starts at 2 depends on this order.
     */
    private List<List<SeriesData>> groupedSeries = new ArrayList<>();
    private String logTag = "alex";
    /**
     * Names of favorite series, matched by name rather than id, so two series with the same name
     * both count as favorites. Saved under the key fav in <nickname>_series_fav.json.
     */
    private List<String> favorites = new ArrayList<>();
    /**
     * Time of the last back press in epoch milliseconds. It is static, so it survives across
     * instances of this activity, and a press soon after reopening can count as the second press
     * of a pair.
     */
    private static long lastBackPressTime;
    private VerticalGridView verticalItemsGrid;
    private CategoryAdapter categoryAdapter;
    private TextWatcher searchWatcher;
    private VerticalGridView categoryGrid;
    private HorizontalGridView itemsGrid;
    private VerticalGridView seasonsGrid;
    private VerticalGridView episodesGrid;
    /**
     * Series last focused in a grid; the detail panel and the main favorite button act on it.
     */
    private SeriesData selectedItem;
    /**
     * Series last clicked. Season loading, player titles and the detail-dialog buttons read it, so
     * it must be set before SeriesInfoLoader runs.
     */
    private SeriesData selectedSeries;
    private SeriesInfo seriesInfo;
    /**
     * Provider API address from the intent. Every playback and series link is built from its text
     * before the first "player", so it must contain that word or substring throws.
     */
    String vodLink;
    String username;
    String password;
    /**
     * The iMPlayerVOD preferences; of these, only fav_channel_update drives a decision here.
     */
    private SharedPreferences vodPrefs;
    private SharedPreferences prefs;
    /**
     * Latest player chooser, kept so onPlayerSelected can close it once a package is picked.
     */
    private Dialog currentDialog;
    private Spinner sortSpinner;
    /**
     * Key codes the user mapped to the matching xxxFunc actions. The default -1 matches no key
     * event, because key codes are not negative.
     */
    private int firstCode = -1;
    private int secondCode = -1;
    private int thirdCode = -1;
    private int forthCode = -1;
    private int fifthCode = -1;
    private int sixCode = -1;
    private int sevenCode = -1;
    private int eightCode = -1;
    private int nineCode = -1;
    private int tenCode = -1;
    /**
     * Action names read from preferences for each mapped key. openSection acts only on
     * OPEN_LIVE_TV and OPEN_VOD.
     */
    private String firstFunc = "";
    private String secondFunc = "";
    private String thirdFunc = "";
    private String forthFunc = "";
    private String fifthFunc = "";
    private String sixFunc = "";
    private String sevenFunc = "";
    private String eightFunc = "";
    private String nineFunc = "";
    private String tenFunc = "";
    /**
     * Picks the scaled layout in onCreate.
     */
    private boolean scaleMode = false;
    /**
     * State of the chooser's default-player checkbox. Because it is a field, it keeps its last
     * value across choosers until the box is toggled again.
     */
    private boolean defaultPlayerChosen = false;
    /**
     * True when the six-column vertical grid replaces the single-row grid. It is saved as
     * vertical_on, and the search filter uses it to pick which adapter to update.
     */
    private boolean verticalMode = false;
    /**
     * Home-screen channel records, read from and written back to
     * <nickname>_leanback_channels.json.
     */
    private List<Channel2> channels = new ArrayList<>();
    /**
     * These three flags come from the channel file and preferences, and they set the initial
     * states of the settings switches.
     */
    private boolean hasFavChannel = false;
    private boolean hasSeriesChannel = false;
    private boolean updateFavChannels = false;
    /**
     * Category names listed in the group manager.
     */
    private List<String> groupNames = new ArrayList<>();
    /**
     * Category names the user hid. They are loaded in onCreate, edited in the group manager,
     * passed to CategoryAdapter and saved to <nickname>series_hidden_groups.json.
     */
    private List<String> hiddenGroups = new ArrayList<>();
    private boolean plexMode = false;
    private String plexIp = "";
    private String plexPort = "";
    private String plexToken = "";
    private String plexScheme = "";
    private String nickname;
    private GroupAdapter2 groupManagerAdapter;
    /**
     * Entries read from <nickname>_watched_list.json in onCreate.
     */
    private List<String> watchedList = new ArrayList<>();

    public Listing() {
        new Handler() {
            @Override
            public void handleMessage(Message message) {
                showMessageDialog("ERROR",
                        "This feature is available only on certified Android TV 8.0+ devices, such as: Mi Box, NVIDIA Shield etc.",
                        false);
            }
        };
        new Handler() {
            @Override
            public void handleMessage(Message message) {
                Toast.makeText(Listing.this, "Seems like ur device is not supporting this feature!", Toast.LENGTH_SHORT).show();
            }
        };
    }

    // Builds the Android TV home screen preview program for a series.
    private f_2 buildPreviewProgram(SeriesData seriesData, long channelId) {
        // Playback link: the prefix of vodLink up to "player", then
        // movie/<username>/<password>/<id>.<extension>. For a series with id 42 and extension mkv
        // it ends in movie/<username>/<password>/42.mkv. Without "player", indexOf returns -1 and
        // substring throws.
        String link = vodLink.substring(0, vodLink.indexOf("player")) + "movie/" + username + "/" + password + "/" + seriesData.getId() + "." + seriesData.getExtension();
        Uri coverUri = Uri.parse(seriesData.getCover());
        // Info query for this series, passed with the link, credentials and channel id to
        // TvProgramUris.buildIntentUri.
        String infoQuery = "username=" + username + "&password=" + password + "&action=get_series_info&series_id=" + seriesData.getId();
        Uri intentUri = TvProgramUris.buildIntentUri(seriesData.getName(), nickname, channelId, link, vodLink, infoQuery, username, password);
        String description = seriesData.getPlot();
        f_2.a programBuilder = new f_2.a();
        programBuilder.k(channelId);
        programBuilder.i(TvContract.PreviewPrograms.TYPE_TV_SERIES);
        programBuilder.c(seriesData.getName());
        programBuilder.b(coverUri);
        programBuilder.d(intentUri);
        programBuilder.g(TvContract.PreviewPrograms.ASPECT_RATIO_2_3);
        programBuilder.e(seriesData.getName());
        programBuilder.a(description);
        return programBuilder.j();
    }

    /**
     * Runs the Plex section and series requests off the UI thread, then builds the grids on the UI
     * thread.
     */
    public class PlexSeriesLoader extends AsyncTask<String,Integer,Boolean> {
        @Override
        protected Boolean doInBackground(String... strArr) {
            // Builds the groups directly, one per section from parsePlexSections that yields at least
            // one series, then flattens them into allSeries. These fields are written off the UI
            // thread and read by setupGrids only after onPostExecute.
            try {
                String plexUrl = plexScheme+"://" + plexIp + ":" + plexPort;
                String plexUrl2 = plexScheme+"://" + plexIp + ":" + plexPort + "/library/sections";
                new ChannelParser(vodLink, "",getApplicationContext());
                // Only sections of type show are requested, and the token is sent as the
                // X-Plex-Token query parameter.
                categories = ChannelParser.parsePlexSections(plexUrl2+"?X-Plex-Token="+plexToken,"show",false);
                Iterator<Category> it = categories.iterator();
                while (it.hasNext()) {
                    Category cat = it.next();
                    List<SeriesData> seriesData = ChannelParser.parsePlexSeries(plexUrl2+"/" + cat.getId() + "/all?X-Plex-Token="+plexToken,plexUrl,plexToken,cat.getName());
                    // Empty sections are skipped, so the number and positions of groups can differ
                    // from those of categories.
                    if (!seriesData.isEmpty()) {
                        groupedSeries.add(seriesData);
                    }
                }
                Iterator<List<SeriesData>> it2 = groupedSeries.iterator();
                while (it2.hasNext()) {
                    allSeries.addAll(it2.next());
                }
                return Boolean.TRUE;
            } catch (Exception e3) {
                e3.printStackTrace();
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog flag is true, so closing the notice also finishes the activity;
            // setupGrids still runs beneath it.
            if (allSeries.isEmpty()){
                showMessageDialog("Error","Seems like your provider does not offer any Series service!",true);
            }
            ((ProgressBar) findViewById(R.id.vodProgressBar)).setVisibility(View.GONE);
            // Runs even after a failed load. With no series, the get calls in setupGrids throw and
            // are caught, leaving the grids empty.
            setupGrids();
        }
    }

    /**
     * Swaps the main grid for the seasons panel and binds a SeasonAdapter over seriesInfo. The
     * header starts as <name> - Season 1 until onEpisodesLoaded replaces it. Nothing happens while
     * seriesInfo is null.
     */
    private void showSeasons() {
        if (seriesInfo != null) {
            ((LinearLayout)findViewById(R.id.seasonsLayout)).setVisibility(View.VISIBLE);
            ((LinearLayout)findViewById(R.id.mainGridLayout)).setVisibility(View.GONE);
            seasonsGrid = findViewById(R.id.seasonsGirdView);
            episodesGrid = findViewById(R.id.episodesGridView);
            SeasonAdapter seasonAdapter = new SeasonAdapter(seriesInfo,Listing.this,Listing.this);
            seasonsGrid.setAdapter(seasonAdapter);
            seasonsGrid.requestFocus();
            ((TextView)findViewById(R.id.serieName)).setText(seriesInfo.getName()+" - Season 1");
        }
    }

    private void showExternalPlayerChooser(String link) {
        List<String> playerLabels = new ArrayList<>();
        final Dialog dialog = new Dialog(this);
        View inflate = getLayoutInflater().inflate(R.layout.external_player_vod_layout, null);
        List<PackageInfo> installedPackages = getPackageManager().getInstalledPackages(0);
        List<PackageInfo> playerPackages = new ArrayList<>();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse(link), "video/*");
        PackageManager packageManager = getPackageManager();
        // MATCH_UNINSTALLED_PACKAGES also returns handlers from packages that were uninstalled but
        // kept their data.
        List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        if (queryIntentActivities != null && queryIntentActivities.size() > 0) {
            for (int i = 0; i < queryIntentActivities.size(); i++) {
                String label = queryIntentActivities.get(i).loadLabel(packageManager).toString();
                if (!label.equalsIgnoreCase("iMPlayer") || !label.contains("iMPlayer")) {
                    playerLabels.add(label);
                }
            }
        }
        // Matching is by text containment: a package labelled Player X is kept when some handler
        // label, such as Player X Pro, contains it. The break stops one package from being added
        // twice.
        for (int i = 0; i < installedPackages.size(); i++) {
            PackageInfo packageInfo = installedPackages.get(i);
            String appLabel = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
            // System apps are left out even when they can handle the link.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                Iterator<String> it = playerLabels.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    if (it.next().contains(appLabel)) {
                        playerPackages.add(packageInfo);
                        break;
                    }
                }
            }
        }
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Anchors the chooser to the left edge of the screen.
        attributes.gravity = Gravity.LEFT;
        window.setAttributes(attributes);
        VerticalGridView verticalGridView = (VerticalGridView) inflate.findViewById(R.id.recyclerView);
        verticalGridView.setAdapter(new PlayerChooserAdapter(playerPackages, link, getApplicationContext(), this));
        dialog.setContentView(inflate);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((CheckBox) inflate.findViewById(R.id.defaultPlayer)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    defaultPlayerChosen = true;
                } else {
                    defaultPlayerChosen = false;
                }
            }
        });
        // Stored so onPlayerSelected can cancel this dialog.
        currentDialog = dialog;
        verticalGridView.requestFocus();
        verticalGridView.setSelectedPosition(0);
        ((LinearLayout) inflate.findViewById(R.id.row)).setOnClickListener(view -> {
            if (defaultPlayerChosen) {
                prefs.edit().putString("default_player_vod",  "iMPlayer").apply();
            }
            try {
                dialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent playerIntent = new Intent(this, PlayerActivity.class);
            playerIntent.putExtra("link", link);
            playerIntent.putExtra("catchup", true);
            playerIntent.putExtra("name", selectedSeries.getName());
            startActivity(playerIntent);
        });
    }

    /**
     * Opens the chooser layout from settings to set a default player. The checkbox is hidden, and
     * a click on the built-in player row stores iMPlayer under default_player_vod, which
     * onEpisodeClicked reads.
     */
    private void showExternalPlayerDefault() {
        List<String> playerLabels = new ArrayList<>();
        final Dialog dialog = new Dialog(this);
        View inflate = getLayoutInflater().inflate(R.layout.external_player_vod_layout, null);
        List<PackageInfo> installedPackages = getPackageManager().getInstalledPackages(0);
        List<PackageInfo> playerPackages = new ArrayList<>();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse("link"), "video/*");
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        if (queryIntentActivities != null && queryIntentActivities.size() > 0) {
            for (int i = 0; i < queryIntentActivities.size(); i++) {
                String label = queryIntentActivities.get(i).loadLabel(packageManager).toString();
                if (!label.equalsIgnoreCase("iMPlayer") || !label.contains("iMPlayer")) {
                    playerLabels.add(label);
                }
            }
        }
        for (int i = 0; i < installedPackages.size(); i++) {
            PackageInfo packageInfo = installedPackages.get(i);
            String appLabel = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                Iterator<String> it = playerLabels.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    if (it.next().contains(appLabel)) {
                        playerPackages.add(packageInfo);
                        break;
                    }
                }
            }
        }
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.LEFT;
        window.setAttributes(attributes);
        VerticalGridView verticalGridView = (VerticalGridView) inflate.findViewById(R.id.recyclerView);
        verticalGridView.requestFocus();
        verticalGridView.smoothScrollToPosition(0);
        verticalGridView.scrollToPosition(0);
        dialog.setContentView(inflate);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog = dialog;
        try {
            verticalGridView.smoothScrollToPosition(0);
            verticalGridView.setSelectedPosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((CheckBox) inflate.findViewById(R.id.defaultPlayer)).setVisibility(View.GONE);
        ((LinearLayout) inflate.findViewById(R.id.row)).setOnClickListener(view -> {
            prefs.edit().putString("default_player_vod", "iMPlayer").apply();
            dialog.cancel();
        });
    }
    /**
     * Shows a full-screen notice over a blurred snapshot of the current window, with a single
     * close button. When flag is true, closing it also finishes the activity.
     */
    private void showMessageDialog(String title, String message, boolean flag) {
        final Dialog dialog = new Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View inflate = getLayoutInflater().inflate(R.layout.general_dialog, null);
        ImageView imageView = (ImageView)inflate.findViewById(R.id.imageView);
        View view = getWindow().getDecorView();
        TextView titleView = (TextView) inflate.findViewById(R.id.title);
        TextView messageView = (TextView) inflate.findViewById(R.id.descTextView);
        titleView.setText(title);
        messageView.setText(message);
        Button button = (Button) inflate.findViewById(R.id.cancel);
        Button button2 = (Button) inflate.findViewById(R.id.yes);
        // The blur only decorates. Any failure leaves the image view unset, and the dialog still
        // shows.
        try {
            jp.wasabeef.blurry.Blurry.Composer blurry = jp.wasabeef.blurry.Blurry.with(this);
            blurry.radius(10);
            blurry.sampling(5);
            blurry.capture(view).into(imageView);
        } catch (Exception e) {}
        dialog.setContentView(inflate);
        dialog.show();
        // The second button is hidden once the dialog is shown, so only the close button remains.
        button2.setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (flag) {
                    dialog.cancel();
                    finish();
                } else {
                    dialog.cancel();
                }
            }
        });
    }
    /**
     * Opens the hide-groups panel listing category names. The choices take effect when the panel's
     * back button or the back key closes it.
     */
    private void showGroupManager() {
        ((LinearLayout)findViewById(R.id.groupsHideLayout)).setVisibility(View.VISIBLE);
        VerticalGridView verticalGridView = (VerticalGridView) findViewById(R.id.settingsGroupManagerGrid);
        final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.groupsHideLayout);
        linearLayout.setVisibility(View.VISIBLE);
        groupNames = new ArrayList<>();
        // Starts at 2 to skip the empty list at index 0 and ALL at index 1, so neither can be
        // hidden. Each name comes from the group's first series; an empty group throws, is logged
        // and is skipped.
        for (int i = 2; i < groupedSeries.size(); i++) {
            try {
                groupNames.add(groupedSeries.get(i).get(0).getCategoryName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The adapter gets its own copy of the names. hiddenGroups is passed in directly and read
        // back through getHiddenGroups on close.
        ArrayList<String> new_group_names = new ArrayList<>(groupNames);
        groupManagerAdapter = new GroupAdapter2(new_group_names, hiddenGroups , Listing.this);
        verticalGridView.setAdapter(groupManagerAdapter);
        verticalGridView.requestFocus();
        ((Button) findViewById(R.id.groupsHideBack)).setOnClickListener(view -> {
            if (groupManagerAdapter != null) {
                hiddenGroups = groupManagerAdapter.getHiddenGroups();
            }
            saveHiddenGroups();
            linearLayout.setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.settingsGroupManagerLayout)).requestFocus();
            if (categoryAdapter != null) {
                try {
                    categoryAdapter.setHiddenGroups(hiddenGroups);
                } catch (Exception r3) {
                    r3.printStackTrace();
                }
            }
        });
    }
    /**
     * Shows the settings panel with three home-screen channel switches, a default-player entry and
     * the group-manager entry. A help text line changes as focus moves.
     */
    private void showVodSettings() {
        ((LinearLayout)findViewById(R.id.vodSettingsLayout)).setVisibility(View.VISIBLE);
        Switch buildFavChannelSwitch = (Switch) findViewById(R.id.buildFavChannelSwitch);
        Switch updateFavChannelsSwitch = (Switch) findViewById(R.id.updateFavChannelsSwitch);
        Switch buildChannelsSwitch = (Switch) findViewById(R.id.buildChannelsSwitch);
        LinearLayout defautPlayerVodLayout = (LinearLayout) findViewById(R.id.defautPlayerVodLayout);
        LinearLayout settingsGroupManagerLayout = (LinearLayout) findViewById(R.id.settingsGroupManagerLayout);
        defautPlayerVodLayout.setVisibility(View.GONE);
        buildFavChannelSwitch.setChecked(hasFavChannel);
        updateFavChannelsSwitch.setChecked(updateFavChannels);
        buildChannelsSwitch.setChecked(hasSeriesChannel);
        TextView textView = (TextView) findViewById(R.id.androidTvSettingsText);
        // Without the android.software.live_tv system feature, the three switches are disabled.
        boolean hasLiveTvFeature = getPackageManager().hasSystemFeature("android.software.live_tv");
        buildFavChannelSwitch.requestFocus();
        if (!hasLiveTvFeature) {
            buildFavChannelSwitch.setEnabled(false);
            updateFavChannelsSwitch.setEnabled(false);
            buildChannelsSwitch.setEnabled(false);
            defautPlayerVodLayout.requestFocus();
        }
        // These listeners ignore hasFocus, so the help text is rewritten when an entry loses focus
        // as well as when it gains it.
        buildFavChannelSwitch.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View view, boolean hasFocus) {
                textView.setText("ON: Will build a "+nickname+" favorites channel at your Android TV home screen.\nOFF: Will delete the channel made at your home screen\n\nNOTE: This feature is available ONLY for official Android TV users");
            }
        });
        // Turning a switch on only shows a notice and turns it back off. The setChecked(false)
        // call re-enters this listener with false, which does nothing.
        buildFavChannelSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                showMessageDialog("Notie","This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series",false);
                buildFavChannelSwitch.setChecked(false);
            }
        });
        buildChannelsSwitch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                textView.setText("ON: Will build all available TV Series categories at your Android TV home screen.\nOFF: Will delete all the VOD channels made at your home screen\n\nNOTE: For providers who provide a large TV Series library, it might take up to 1 minute in order to build all of the channels, please do not turn this feature off until the channels build is done!\n\nNOTE: This feature is available ONLY for official Android TV users");
            }
        });
        buildChannelsSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                showMessageDialog("Notie","This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series",false);
                buildChannelsSwitch.setChecked(false);
            }
        });
        updateFavChannelsSwitch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                textView.setText("Will refresh the VOD favorites channel at your home screen everytime VOD section is closed.");
            }
        });
        updateFavChannelsSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                showMessageDialog("Notie","This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series",false);
                updateFavChannelsSwitch.setChecked(false);
            }
        });
        defautPlayerVodLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                textView.setText("Set the default media player for VOD and Series content");
            }
        });
        defautPlayerVodLayout.setOnClickListener(view -> showExternalPlayerDefault());
        settingsGroupManagerLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                textView.setText("Choose which VOD groups you would like to hide");
            }
        });
        settingsGroupManagerLayout.setOnClickListener(view -> showGroupManager());
    }
    /**
     * Shows the section menu. Live TV returns RESULT_OK and finishes; VOD starts the activity that
     * AppUtils.getVodIntent picks for the saved theme (default Apple) and finishes; Settings opens
     * the settings panel; Exit calls finishAffinity.
     */
    private void showSettingsMenu() {
        Dialog dialog = new Dialog(Listing.this,R.style.PauseDialog);
        View view = getLayoutInflater().inflate(R.layout.settings_menu_series, null);
        LinearLayout liveLayout = (LinearLayout)view.findViewById(R.id.liveLayout);
        LinearLayout settingsLayout = (LinearLayout)view.findViewById(R.id.settingsLayout);
        LinearLayout settingsExitLayout = (LinearLayout)view.findViewById(R.id.settingsExitLayout);
        LinearLayout vodLayout = (LinearLayout)view.findViewById(R.id.vodLayout);

        dialog.setContentView(view);
        dialog.show();
        liveLayout.setOnClickListener(view1 -> {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
            dialog.cancel();
        });
        vodLayout.setOnClickListener(view1 -> {
            Intent startVodApp = AppUtils.getVodIntent(true, prefs.getString("default_vod_theme_new", "Apple"), Listing.this);
            startVodApp.putExtra("vod_link", vodLink);
            startVodApp.putExtra("username", username);
            startVodApp.putExtra("password", password);
            startVodApp.putExtra("nickname", nickname);
            // Plex details are forwarded only in Plex mode, together with the account extras.
            if (plexMode){
                startVodApp.putExtra("plex", true);
                startVodApp.putExtra("ip", plexIp);
                startVodApp.putExtra("port", plexPort);
                startVodApp.putExtra("token", plexToken);
                startVodApp.putExtra("scheme", plexScheme);
            }
            startActivity(startVodApp);
            finish();
            dialog.cancel();
        });
        settingsLayout.setOnClickListener(view1 -> {
            showVodSettings();
            dialog.cancel();
        });
        settingsExitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finishAffinity finishes this activity and the activities below it in the task
                // that share its affinity.
                finishAffinity();
            }
        });

    }
    /**
     * Turns the loaded groups into the layout described at groupedSeries and binds the category
     * and item grids. It runs once per load, from a loader's onPostExecute on the UI thread.
     */
    private void setupGrids() {

        try {
            List<SeriesData> mergedPlaylist = new ArrayList<>();
            for (int i = 0; i < groupedSeries.size(); i++) {
                for (int j = 0; j < groupedSeries.get(i).size(); j++) {
                    try {
                        // Copies are used so that renaming them to ALL leaves the category lists'
                        // own items, and their category names, unchanged. For example, groups of 2
                        // and 3 series give an ALL list of 5 copies, in group order.
                        mergedPlaylist.add(new SeriesData(groupedSeries.get(i).get(j)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // ALL is inserted first and the empty list is then put in front of it, which
                // leaves ALL at index 1 and the first category at index 2.
                groupedSeries.add(0, mergedPlaylist);
                // Group names are read from a group's first item (onCategorySelected,
                // showGroupManager), and sorting can bring any series first, so every copy in the
                // merged list is named "ALL"; get(0) throws when there is no series (see above).
                groupedSeries.get(0).get(0).setCategoryName("ALL");
                for (SeriesData series : mergedPlaylist) {
                    series.setCategoryName("ALL");
                }
                ArrayList<SeriesData> placeholder = new ArrayList<>();
                groupedSeries.add(0, placeholder);
            } catch (Exception e4) {
                e4.printStackTrace();
            }
        } catch (Exception e) {

        }

        categoryGrid = findViewById(R.id.categoryGrid);
        itemsGrid = findViewById(R.id.itemsGrid);
        categoryAdapter = new CategoryAdapter(groupedSeries, this,Listing.this,false);
        categoryGrid.setAdapter(categoryAdapter);
        categoryGrid.requestFocus();
        // Position 1 is selected so ALL is the starting category.
        categoryGrid.setSelectedPosition(1);
        // Hidden groups loaded in onCreate are applied here. onCreate returns before any
        // onPostExecute can run on the UI thread, so the list has already been read.
        if (!hiddenGroups.isEmpty()){
            categoryAdapter.setHiddenGroups(hiddenGroups);
        }

        try {
            ((TextView) findViewById(R.id.categoryName)).setText("ALL");
            // The item grid starts with ALL, and the detail panel with its first series. With no
            // series, the get calls throw and are logged.
            SeriesItemAdapter adapter = new SeriesItemAdapter(groupedSeries.get(1), this,this);
            itemsGrid.setAdapter(adapter);
            itemsGrid.setNumRows(1);
            SeriesData firstSeries = groupedSeries.get(1).get(0);
            if (firstSeries != null) {
                onSeriesSelected(firstSeries);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Restores the vertical layout by checking the box. Its listener from onCreate then swaps
        // the grids and calls setupVerticalGrid.
        verticalMode = prefs.getBoolean("vertical_on", false);
        if (verticalMode){
            ((CheckBox) findViewById(R.id.verticalCheckBox)).setChecked(true);
        }
        // Saved sort index. Values 0 to 3 match the spinner entries from setupSortSpinner. The
        // listener is attached after setSelection.
        int sortState = prefs.getInt("sort_series", 0);
        if (sortState < 4) {
            try {
                sortSpinner.setSelection(sortState);
                sortSpinner.setOnItemSelectedListener(this);
            } catch (Exception r3) {
                r3.printStackTrace();
            }
        }
    }
    /**
     * Binds the ALL list to the vertical grid in six columns and shows its first series in the
     * detail panel. It is called when the vertical checkbox is checked.
     */
    private void setupVerticalGrid(){
        try {
            verticalItemsGrid = findViewById(R.id.verticalItemsGrid);
            try {
                SeriesItemAdapter itemAdapter = new SeriesItemAdapter(groupedSeries.get(1),this,this);
                verticalItemsGrid.setAdapter(itemAdapter);
                verticalItemsGrid.setNumColumns(6);
                SeriesData firstSeries = groupedSeries.get(1).get(0);
                if (firstSeries != null) {
                    onSeriesSelected(firstSeries);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onEpisodeClicked(Episode episode, int position) {
        // The link is the vodLink prefix up to "player", then
        // series/<username>/<password>/<episode id>.<extension>. For episode id 1001 with
        // extension mp4 it ends in series/<username>/<password>/1001.mp4.
        String link = vodLink.substring(0,vodLink.indexOf("player"))+"series/"+username+"/"+password+"/"+episode.getId()+"."+episode.getExtension();
        if (plexMode){
            link = episode.getDirectUrl();
        }
        // default_player_vod holds either iMPlayer, meaning the built-in player, or a package name
        // stored by onPlayerSelected.
        String defPlayer = prefs.getString("default_player_vod","");
        if (!defPlayer.isEmpty()){
            try {
                if(defPlayer.equalsIgnoreCase("iMPlayer")){
                    Intent playerIntent = new Intent(Listing.this,PlayerActivity.class);
                    playerIntent.putExtra("link", link);
                    playerIntent.putExtra("catchup", true);
                    playerIntent.putExtra("name", selectedSeries.getName());
                    startActivity(playerIntent);
                } else {
                    // setPackage limits the view intent to the saved package. If that package
                    // cannot take it, startActivity throws and the catch opens the chooser.
                    Intent playerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    playerIntent.setDataAndType(Uri.parse(link), "video/*");
                    playerIntent.setPackage(defPlayer);
                    startActivity(playerIntent);
                }
            } catch (Exception e){
                showExternalPlayerChooser(link);
            }
        } else {
            showExternalPlayerChooser(link);
        }
    }

    @Override
    public void onValueChanged(String value) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onEpisodesLoaded(List<Episode> episodes, int seasonIndex) {
        TextView seriesName = findViewById(R.id.serieName);
        try {
            // Plex mode always uses the episode's season name. Otherwise an empty season name
            // falls back to the index, so seasonIndex 0 gives <name> - Season 1. An empty list
            // throws on get(0): the title stays as it was and the empty adapter is still bound.
            if (plexMode){
                seriesName.setText(seriesInfo.getName()+" - "+episodes.get(0).getSeasonName());
            } else {
                if (!episodes.get(0).getSeasonName().isEmpty()) {
                    seriesName.setText(seriesInfo.getName()+" - "+episodes.get(0).getSeasonName());
                } else {
                    seriesName.setText(seriesInfo.getName()+" - Season "+(seasonIndex+1));
                }
            }
        } catch (Exception e){

        }
        EpisodeAdapter episodeAdapter = new EpisodeAdapter(episodes,this,Listing.this);
        episodesGrid.setAdapter(episodeAdapter);
        episodesGrid.setSelectedPosition(0);
    }

    @Override
    public void onVideoInfoLoaded(d_2 videoInfo) {

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        adapterView.getItemAtPosition(i).toString();
        SeriesItemAdapter adapter;
        // Takes the adapter of whichever item grid is visible, so only that grid is told to
        // redraw.
        if (itemsGrid != null) {
            adapter = (SeriesItemAdapter) (itemsGrid.getVisibility() == View.VISIBLE ? itemsGrid : verticalItemsGrid).getAdapter();
        } else {
            adapter = null;
        }
        try {
            prefs.edit().putInt("sort_series", i).apply();
            if (i != 1) {
                if (i != 2) {
                    int groupIndex = 0;
                    if (i == 3) {
                        while (groupIndex < groupedSeries.size()) {
                            // An empty group, such as the one at index 0, throws on get(0) and is
                            // skipped.
                            try {
                                Collections.sort(groupedSeries.get(groupIndex), groupedSeries.get(groupIndex).get(0).getComparator(3));
                            } catch (Exception e) {

                            }
                            groupIndex++;
                        }
                        // If no adapter was found, this throws after sorting is done, and the
                        // outer catch ends the handler.
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int groupIndex = 0;
                    while (groupIndex < groupedSeries.size()) {
                        try {
                            Collections.sort(groupedSeries.get(groupIndex), groupedSeries.get(groupIndex).get(0).getComparator(1));
                        } catch (Exception e) {

                        }
                        groupIndex++;
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                int groupIndex = 0;
                while (groupIndex < groupedSeries.size()) {
                    try {
                        Collections.sort(groupedSeries.get(groupIndex), groupedSeries.get(groupIndex).get(0).getComparator(0));
                    } catch (Exception e) {

                    }
                    groupIndex++;
                }
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Loads categories and all series from the provider API in two requests on a background
     * thread. It then groups the series by category on the UI thread and calls setupGrids.
     */
    public class VodSeriesLoader extends AsyncTask<String,Integer,Boolean> {

        @Override
        protected Boolean doInBackground(String... strArr) {
            try {
                // Both requests carry the credentials in the query, first with action
                // get_series_categories and then with get_series.
                String categoriesQuery = "username=" + username + "&password=" + password + "&action=get_series_categories";
                ChannelParser channelParser = new ChannelParser( vodLink, categoriesQuery,getApplicationContext());
                categories = channelParser.parseCategories();
                String seriesQuery = "username=" + username + "&password=" + password + "&action=get_series";
                ChannelParser seriesParser = new ChannelParser(vodLink, seriesQuery,getApplicationContext());
                allSeries = seriesParser.parseSeries();
                return Boolean.TRUE;
            } catch (Exception e3) {
                e3.printStackTrace();
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (allSeries.isEmpty()){
                showMessageDialog("Error","Seems like your provider does not offer any Series service!",true);
            }
            ((ProgressBar)findViewById(R.id.vodProgressBar)).setVisibility(View.GONE);
            // With no categories, all series form one group. Otherwise groups follow category
            // order. Example: categories A (id 1) and B (id 2), with series whose category ids are
            // 1, 2, 1 and 7, give groups [first, third] and [second]. The series with id 7 stays
            // in allSeries but joins no group, so it can appear only in favorites.
            if (categories.isEmpty()) {
                if (!allSeries.isEmpty()) {
                    groupedSeries.add(allSeries);
                }
            } else {
                if (!allSeries.isEmpty()) {
                    for (int i2 = 0; i2 < categories.size(); i2++) {
                        String id = categories.get(i2).getId();
                        String name = categories.get(i2).getName();
                        Log.d(logTag,"onPostExecute: "+id);
                        List<SeriesData> seriesData = new ArrayList<>();
                        for (int i3 = 0; i3 < allSeries.size(); i3++) {
                            if (allSeries.get(i3).getCategoryId().equals(id)) {
                                // The names are written onto the series objects, so reading
                                // getCategoryName from a category list gives that category's name.
                                allSeries.get(i3).setCategoryName(name);
                                allSeries.get(i3).setGroupName(name);
                                seriesData.add(allSeries.get(i3));
                            }
                        }
                        if (!seriesData.isEmpty()) {
                            groupedSeries.add(seriesData);
                        }
                    }
                }
            }
            setupGrids();
        }
    }
    /**
     * Fetches the seasons and episodes of one series. In Plex mode it asks the server for the
     * episodes at selectedSeries' path and wraps them with the series' name and image. Otherwise
     * it parses the provider's get_series_info reply for the given id.
     */
    public class SeriesInfoLoader extends AsyncTask<Integer,Integer,SeriesInfo> {

        @Override
        protected SeriesInfo doInBackground(Integer... seriesIds) {
            try {
                String infoQuery = "username=" + username + "&password=" + password + "&action=get_series_info&series_id="+seriesIds[0];
                String plexUrl = plexScheme+"://" + plexIp + ":" + plexPort;
                String plexUrl2 = plexScheme+"://" + plexIp + ":" + plexPort + selectedSeries.getPath();
                ChannelParser channelParser = new ChannelParser( vodLink, infoQuery,getApplicationContext());
                SeriesInfo series = null;
                if (plexMode){
                    List<Episode> episodes = ChannelParser.parsePlexEpisodes(plexUrl2+"?X-Plex-Token="+plexToken,plexUrl,plexToken);
                    Log.d(logTag,"doInBackground: "+episodes.size());
                    series = new SeriesInfo();
                    series.setCover(selectedSeries.getImage());
                    series.setBackdrop(selectedSeries.getImage());
                    series.setName(selectedSeries.getName());
                    series.setEpisodes(episodes);
                } else {
                    series = channelParser.parseSeriesInfo();
                }
                return series;
            } catch (Exception e3) {
                e3.printStackTrace();
                return new SeriesInfo();
            }
        }

        @Override
        protected void onPostExecute(SeriesInfo result) {
            seriesInfo = result;
            // The series link follows the same prefix rule as episode links, using the id from the
            // info reply and the clicked series' extension.
            String seriesUrl = vodLink.substring(0, vodLink.indexOf("player")) + "series/" + username + "/" + password + "/" + result.getSeriesId() + "." + selectedSeries.getExtension();
            result.setUrl(seriesUrl);
            showSeasons();
        }
    }

    @Override
    public void onCategorySelected(List<SeriesData> categoryItems, int state) {
        try {
            itemsGrid = findViewById(R.id.itemsGrid);
            TextView categoryName = findViewById(R.id.categoryName);
            SeriesItemAdapter adapter;
            List<SeriesData> favoriteSeries = new ArrayList<>();

            if (state == 0){
                for (int i = 0; i < allSeries.size(); i++) {
                    if (favorites.contains(allSeries.get(i).getName())){
                        favoriteSeries.add(allSeries.get(i));
                    }
                }
                adapter = new SeriesItemAdapter(favoriteSeries,this,this);
                categoryName.setText("Favorites");
            } else {
                // The heading comes from the first item. An empty list throws here, and the outer
                // catch drops the rest of the call.
                categoryName.setText(categoryItems.get(0).getCategoryName());
                adapter = new SeriesItemAdapter(categoryItems,this,this);
            }
            if (itemsGrid.getVisibility() != View.VISIBLE){
                verticalItemsGrid.setAdapter(adapter);
                verticalItemsGrid.setNumColumns(6);
            } else {
                itemsGrid.setAdapter(adapter);
                itemsGrid.setNumRows(1);
            }

            ((TextView) findViewById(R.id.searchTextView)).removeTextChangedListener(searchWatcher);
            ((TextView) findViewById(R.id.searchTextView)).addTextChangedListener(searchWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    List<SeriesData> sContains = new ArrayList<>();
                    // Filtering is a case-insensitive substring match on the name: typing man
                    // keeps Moon Man and Mango Farm. Empty text matches every name.
                    if (categoryItems != null){
                        for (SeriesData series : state == 0 ? favoriteSeries : categoryItems){
                            if (series.getName().toLowerCase().contains(s.toString().toLowerCase())){
                                sContains.add(series);
                            }
                        }
                    }
                    SeriesItemAdapter adapter1 = (SeriesItemAdapter) itemsGrid.getAdapter();
                    // verticalMode decides which grid's adapter receives the filtered list.
                    if (verticalMode) {
                        adapter1 = (SeriesItemAdapter) verticalItemsGrid.getAdapter();
                    }
                    adapter1.setItems(sContains);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        } catch (Exception e){

        }
    }

    @Override
    public void onSeriesSelected(SeriesData series) {
        selectedItem = series;
        String desc = series.getPlot();
        String cast = series.getCast();
        TextView description = findViewById(R.id.mainDescription);
        TextView seriesName = findViewById(R.id.mainSeriesName);
        TextView seriesCast = findViewById(R.id.mainCast);
        TextView infoView = findViewById(R.id.mainInfo);
        ImageView seriesImage = findViewById(R.id.imageView);
        description.setEnabled(true);
        description.setText(desc);
        seriesCast.setText("Cast: "+cast);
        seriesName.setText(series.getName());
        infoView.setText("Released Date: " + series.getReleaseDate() + "     Rating: " + series.getRating() + "/10     Genre: " + series.getGenre());
        getResources().getDrawable(R.drawable.blue_gradient);
        AppUtils.loadImage(seriesImage, series.getImage(),getApplicationContext());
        ImageButton favButton = (ImageButton) findViewById(R.id.favButton);
        TextView favText = (TextView)findViewById(R.id.favTextButton);
        if (favorites.contains(selectedItem.getName())){
            favText.setText("Remove From Favorites");
            Drawable starIcon = getResources().getDrawable(android.R.drawable.btn_star_big_on);
            Glide.with(this).load(starIcon).into(favButton);
        } else {
            favText.setText("Add to Favorites");
            Drawable starIcon = getResources().getDrawable(android.R.drawable.btn_star_big_off);
            Glide.with(this).load(starIcon).into(favButton);
        }
    }

    @Override
    public void onSeriesClicked(SeriesData series) {
        selectedSeries = series;
        if (verticalItemsGrid.getVisibility() == View.VISIBLE){
            showSeriesDetail(series.getName(),series.getCast(),series.getReleaseDate(),series.getPlot(),series.getGenre(),Uri.parse(series.getImage()),Uri.parse(series.getCover()),"");
        } else {
            new SeriesInfoLoader().execute(series.getId());
        }
    }

    @Override
    public void onPlayerSelected(PackageInfo packageInfo, String link) {
        try {
            if (defaultPlayerChosen) {
                prefs.edit().putString("default_player_vod", packageInfo.packageName).apply();
            }
            try {
                currentDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.setDataAndType(Uri.parse(link), "video/*");
            intent.setPackage(packageInfo.packageName);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "No player was found to play that video!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onEpisodeInfoRequested(Episode episode, int seasonIndex) {

    }

    @Override
    public void onEpisodeFocused(Episode episode, int seasonIndex) {

    }

    @Override
    public void onDownloadRequested(DownloadedProgram downloaded, String url) {

    }

    @Override
    public void onDownloadFinished(DownloadedProgram downloaded) {

    }

    @Override
    public void onProgressChanged(int progress) {

    }

    @Override
    public void onIndexChanged(int selectedIndex) {

    }

    @Override
    public void onGroupToggled(VodGroup group, boolean isExpanded) {

    }

    @Override
    public void onItemsChanged(List<SeriesData> items) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        scaleMode = prefs.getBoolean("scale_mode",false);
        if (scaleMode) {
            setContentView(R.layout.activity_series_scaled);
        } else {
            setContentView(R.layout.activity_series);
        }
        Intent intent = getIntent();
        vodLink = intent.getStringExtra("vod_link");
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
        nickname = intent.getStringExtra("nickname");
        // The Plex fields stay empty strings unless the plex extra is true.
        plexMode = intent.getBooleanExtra("plex",false);
        if (plexMode){
            plexIp =  intent.getStringExtra("ip");
            plexPort = intent.getStringExtra("port");
            plexToken = intent.getStringExtra("token");
            plexScheme = intent.getStringExtra("scheme");
        }
        vodPrefs = getSharedPreferences("iMPlayerVOD", Context.MODE_PRIVATE);
        vodPrefs.getString("app_name", "");
        vodPrefs.getString("package_name", "");
        prefs.getBoolean("androidtv_vod", false);
        if (plexMode){
            new PlexSeriesLoader().execute();
        } else {
            new VodSeriesLoader().execute();
        }

        ImageButton menuButton = (ImageButton) findViewById(R.id.menuButton);
        ImageButton catButton = (ImageButton) findViewById(R.id.catButton);
        ImageButton favButton = (ImageButton) findViewById(R.id.favButton);
        // Each top button shows its text label only while it has focus.
        menuButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    ((TextView) findViewById(R.id.menuText)).setVisibility(View.VISIBLE);
                }else {
                    ((TextView) findViewById(R.id.menuText)).setVisibility(View.GONE);
                }
            }
        });
        menuButton.setOnClickListener(view -> {
            showSettingsMenu();
        });
        catButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    ((TextView) findViewById(R.id.catText)).setVisibility(View.VISIBLE);
                }else {
                    ((TextView) findViewById(R.id.catText)).setVisibility(View.GONE);
                }
            }
        });
        // Starts the slide animation on the category panel and moves focus to the category grid.
        catButton.setOnClickListener(view -> {
            final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.categoryLayout);
            linearLayout.startAnimation(new SlideAnimation(linearLayout, 500, 0));
            categoryGrid.requestFocus();
        });
        favButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    ((TextView) findViewById(R.id.favTextButton)).setVisibility(View.VISIBLE);
                }else {
                    ((TextView) findViewById(R.id.favTextButton)).setVisibility(View.GONE);
                }
            }
        });
        favButton.setOnClickListener(view -> {
            TextView favText = (TextView)findViewById(R.id.favTextButton);
            // The label text decides the action. Each change rewrites the whole favorites list to
            // the file, and write errors are ignored.
            if (favText.getText().toString().contains("Add")) {
                favorites.add(selectedItem.getName());
                try {
                    JSONObject root = new JSONObject();
                    root.put("fav", new JSONArray(favorites));
                    AppUtils.writeJson(getFilesDir() + "/" + nickname + "_series_fav.json", root);
                } catch (Exception e3) {

                }
                favText.setText("Remove From Favorites");
                Drawable starIcon = getResources().getDrawable(android.R.drawable.btn_star_big_on);
                Glide.with(this).load(starIcon).into(favButton);
            } else {
                favorites.remove(selectedItem.getName());
                try {
                    JSONObject root = new JSONObject();
                    root.put("fav", new JSONArray(favorites));
                    AppUtils.writeJson(getFilesDir() + "/" + nickname + "_series_fav.json", root);
                } catch (Exception e3) {

                }
                favText.setText("Add to Favorites");
                Drawable starIcon = getResources().getDrawable(android.R.drawable.btn_star_big_off);
                Glide.with(this).load(starIcon).into(favButton);
            }
        });
        // Created before the loader finishes, so setupGrids can restore the saved sort on it.
        setupSortSpinner();
        try {
            if (new File(getFilesDir() + "/" + nickname + "_series_fav.json").exists()) {
                JSONArray jSONArray2 = AppUtils.readJson(getFilesDir() + "/" + nickname + "_series_fav.json").optJSONArray("fav");
                for (int i3 = 0; i3 < jSONArray2.length(); i3++) {
                    favorites.add(jSONArray2.getString(i3));
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }

        // Ten key slots, each pairing an xxx_func action string with an xxx_code key code from
        // preferences. The defaults are none and -1.
        firstFunc = prefs.getString("first_func","none");
        secondFunc = prefs.getString("second_func","none");
        thirdFunc = prefs.getString("third_func","none");
        forthFunc = prefs.getString("forth_func","none");
        fifthFunc = prefs.getString("fifth_func","none");
        sixFunc = prefs.getString("six_func","none");
        sevenFunc = prefs.getString("seven_func","none");
        eightFunc = prefs.getString("eight_func","none");
        nineFunc = prefs.getString("nine_func","none");
        tenFunc = prefs.getString("ten_func","none");
        firstCode = prefs.getInt("first_code", -1);
        secondCode = prefs.getInt("second_code", -1);
        thirdCode = prefs.getInt("third_code", -1);
        forthCode = prefs.getInt("forth_code", -1);
        fifthCode = prefs.getInt("fifth_code", -1);
        sixCode = prefs.getInt("six_code", -1);
        sevenCode = prefs.getInt("seven_code", -1);
        eightCode = prefs.getInt("eight_code", -1);
        nineCode = prefs.getInt("nine_code", -1);
        tenCode = prefs.getInt("ten_code", -1);
        CheckBox verticalCheckBox = (CheckBox)findViewById(R.id.verticalCheckBox);
        verticalItemsGrid = (VerticalGridView) findViewById(R.id.verticalItemsGrid);
        itemsGrid = (HorizontalGridView)findViewById(R.id.itemsGrid);
        // Checking switches to the six-column grid and sends downward focus from the top buttons
        // to it. Unchecking rebuilds the single-row grid from ALL and reselects its first series.
        // Both paths save vertical_on.
        verticalCheckBox.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked){
                menuButton.setNextFocusDownId(R.id.verticalItemsGrid);
                favButton.setNextFocusDownId(R.id.verticalItemsGrid);
                catButton.setNextFocusDownId(R.id.verticalItemsGrid);
                verticalItemsGrid.setVisibility(View.VISIBLE);
                itemsGrid.setVisibility(View.GONE);
                setupVerticalGrid();
                verticalMode = true;
                prefs.edit().putBoolean("vertical_on",verticalMode).apply();
            } else {
                menuButton.setNextFocusDownId(R.id.itemsGrid);
                favButton.setNextFocusDownId(R.id.itemsGrid);
                catButton.setNextFocusDownId(R.id.itemsGrid);
                verticalItemsGrid.setVisibility(View.GONE);
                itemsGrid.setVisibility(View.VISIBLE);
                SeriesItemAdapter adapter = new SeriesItemAdapter(groupedSeries.get(1),Listing.this,Listing.this);
                itemsGrid.setAdapter(adapter);
                itemsGrid.setNumRows(1);
                if (groupedSeries.get(1).get(0) != null){
                    onSeriesSelected(groupedSeries.get(1).get(0));
                }
                verticalMode = false;
                prefs.edit().putBoolean("vertical_on",verticalMode).apply();
            }
        });

        try {
            // File layout, shared with saveChannelsToFile. The top-level object is keyed "0", "1",
            // ...; each value is an array whose first element is {name, id, nickname, programs}.
            // programs is an array whose first element maps "0", "1", ... to [programId, genres,
            // weekDays, seconds]. Keys are read from 0 to length-1, so they must be numbered
            // contiguously from 0; with a gap, the highest key is never read.
            if (new File(getFilesDir()+"/"+nickname+"_leanback_channels.json").exists()) {
                JSONObject root = AppUtils.readJson(getFilesDir() + "/" + nickname + "_leanback_channels.json");

                for (int i=0;i<root.length();i++) {
                    JSONArray channelsArray = root.optJSONArray(i+"");
                    // Keys whose value is not an array are skipped.
                    if (channelsArray != null) {
                        JSONObject channelData = channelsArray.optJSONObject(0);
                        String nickname = channelData.optString("nickname");
                        String name = channelData.optString("name");
                        long id = channelData.optLong("id");
                        JSONArray programsArray = channelData.optJSONArray("programs");
                        List<ChannelProgram> programs = new ArrayList<>();
                        if (programsArray != null) {
                            JSONObject programsObject = programsArray.optJSONObject(0);
                            for (int u = 0; u < programsObject.length(); u++) {
                                JSONArray programArray = programsObject.optJSONArray(u + "");
                                long programId = programArray.optLong(0);
                                List<String> genres = new ArrayList<>();
                                List<Long> weekDays = new ArrayList<>();
                                List<Long> seconds = new ArrayList<>();
                                JSONArray genresArray = programArray.optJSONArray(1);
                                if (genresArray != null) {
                                    for (int h = 0; h < genresArray.length(); h++) {
                                        genres.add(genresArray.optString(h));
                                    }
                                }
                                JSONArray weekDaysArray = programArray.optJSONArray(2);
                                if (weekDaysArray != null) {
                                    for (int h = 0; h < weekDaysArray.length(); h++) {
                                        weekDays.add(weekDaysArray.optLong(h));
                                    }
                                }
                                JSONArray secondsArray = programArray.optJSONArray(3);
                                if (secondsArray != null) {
                                    for (int h = 0; h < secondsArray.length(); h++) {
                                        seconds.add(secondsArray.optLong(h));
                                    }
                                }
                                programs.add(new ChannelProgram(programId, genres, weekDays, seconds));
                            }
                        }
                        Channel2 channel = new Channel2(name, id, programs, nickname);
                        // An exact name match marks the favorites channel. Any other name that
                        // contains <nickname> TV Series but not Favorites marks a category
                        // channel.
                        if (name.equals(nickname + " TV Series Favorites")) {
                            hasFavChannel = true;
                        }
                        if (name.contains(nickname+" TV Series") && !name.contains("Favorites")){
                            hasSeriesChannel = true;
                        }
                        channels.add(channel);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Read from the iMPlayerVOD preferences rather than the main ones.
        updateFavChannels = vodPrefs.getBoolean("fav_channel_update", false);
        try {
            // The file name has no underscore before series, which matches saveHiddenGroups.
            if (new File(getFilesDir()+"/"+nickname+"series_hidden_groups.json").exists()) {
                JSONArray jSONArray2 = AppUtils.readJson(getFilesDir()+"/"+nickname+"series_hidden_groups.json").optJSONArray("hidden_groups");
                for (int i3 = 0; i3 < jSONArray2.length(); i3++) {
                    hiddenGroups.add(jSONArray2.getString(i3));
                }
            }
        } catch (Exception r3) {
            r3.printStackTrace();
        }
        try {
            if (new File(getFilesDir()+"/"+nickname+"_watched_list.json").exists()) {
                JSONArray jSONArray2 = AppUtils.readJson(getFilesDir()+"/"+nickname+"_watched_list.json").optJSONArray("watched_list");
                for (int i3 = 0; i3 < jSONArray2.length(); i3++) {
                    watchedList.add(jSONArray2.getString(i3));
                }
            }
        } catch (Exception r3) {
            r3.printStackTrace();
        }
    }
    /**
     * Fills the sort spinner. The entry order sets the indices 0 to 3 that onItemSelected and the
     * sort_series preference use.
     */
    public void setupSortSpinner() {
        sortSpinner = findViewById(R.id.seriesSpinner);
        List<String> spinnerArray = new ArrayList<>();
        spinnerArray.add("Sort");
        spinnerArray.add("Sort A -> Z");
        spinnerArray.add("Sort Z -> A");
        spinnerArray.add("Sort by Last Modified");
        ArrayAdapter<String> adapter = new ArrayAdapter(Listing.this, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER&&(action==KeyEvent.ACTION_DOWN||action==0x6d)) {
            if (event.isLongPress()) {
                showSettingsMenu();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            if(keyCode ==firstCode) {
                openSection(firstFunc);
                event.startTracking();
                return true;
            } else if(keyCode ==secondCode) {
                openSection(secondFunc);
                event.startTracking();
                return true;
            } else if(keyCode ==thirdCode) {
                openSection(thirdFunc);
                event.startTracking();
                return true;
            } else if(keyCode ==forthCode) {
                openSection(forthFunc);
                event.startTracking();
                return true;
            } else if(keyCode ==fifthCode) {
                openSection(fifthFunc);
                event.startTracking();
                return true;
            } else if(keyCode ==sixCode) {
                openSection(sixFunc);
                event.startTracking();
                return true;
            } else if(keyCode ==sevenCode) {
                openSection(sevenFunc);
                event.startTracking();
                return true;
            } else if(keyCode ==eightCode) {
                openSection(eightFunc);
                event.startTracking();
                return true;
            } else if(keyCode ==nineCode) {
                openSection(nineFunc);
                event.startTracking();
                return true;
            } else if(keyCode ==tenCode) {
                openSection(tenFunc);
                event.startTracking();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.categoryLayout);
                if (linearLayout.getVisibility() == View.VISIBLE) {
                    // The animation runs only while the category panel is visible.
                    linearLayout.startAnimation(new SlideAnimation(linearLayout, 500, 1));
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                showSettingsMenu();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onKeyUp(keyCode, event);
    }
    @Override
    public void onBackPressed() {
        RelativeLayout itemLayout = (RelativeLayout)findViewById(R.id.itemLayout);
        final LinearLayout categoryLayout = (LinearLayout) findViewById(R.id.categoryLayout);
        LinearLayout seasonsLayout = (LinearLayout) findViewById(R.id.seasonsLayout);
        LinearLayout mainGridLayout = (LinearLayout) findViewById(R.id.mainGridLayout);
        LinearLayout vodSettingsLayout = (LinearLayout) findViewById(R.id.vodSettingsLayout);
        final LinearLayout groupsHideLayout = (LinearLayout) findViewById(R.id.groupsHideLayout);
        // Example: presses at 1000 ms and 1250 ms open the exit dialog on the second press. With
        // presses at 1000 ms and 1400 ms, the second is handled as a single press and becomes the
        // new reference time.
        if (System.currentTimeMillis() - lastBackPressTime <= 300) {
            ExitDialogHelper.showExitDialog(Listing.this,Listing.this);
        } else {
            lastBackPressTime = System.currentTimeMillis();
            if (vodSettingsLayout.getVisibility() == View.VISIBLE) {
                if (groupsHideLayout.getVisibility() == View.VISIBLE) {
                    if (groupManagerAdapter != null) {
                        hiddenGroups = groupManagerAdapter.getHiddenGroups();
                    }
                    saveHiddenGroups();
                    groupsHideLayout.setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.settingsGroupManagerLayout)).requestFocus();
                    if (categoryAdapter != null) {
                        try {
                            categoryAdapter.setHiddenGroups(hiddenGroups);
                        } catch (Exception r3) {
                            r3.printStackTrace();
                        }
                    }
                } else {
                    vodSettingsLayout.setVisibility(View.GONE);
                }
            }
            // This check runs even after the settings branch above, so one press can close
            // settings and also change the view beneath.
            if (itemLayout.getVisibility() == View.VISIBLE) {
                itemLayout.setVisibility(View.GONE);
                mainGridLayout.setVisibility(View.VISIBLE);
                try {
                    itemsGrid.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (mainGridLayout.getVisibility() == View.VISIBLE && categoryLayout.getVisibility() != View.VISIBLE){
                categoryLayout.startAnimation(new SlideAnimation(categoryLayout, 500, 0));
                try {
                    categoryGrid.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (seasonsLayout.getVisibility() == View.VISIBLE) {
                seasonsLayout.setVisibility(View.GONE);
                mainGridLayout.setVisibility(View.VISIBLE);
                try {
                    itemsGrid.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * OPEN_LIVE_TV finishes this screen. OPEN_VOD starts Parsing with the account extras and then
     * finishes. Any other value does nothing.
     */
    private void openSection(String sect){
        if (sect.equals("OPEN_LIVE_TV")){
            finish();
        } else if (sect.equals("OPEN_VOD")){
            Intent intent = new Intent(this,Parsing.class);
            intent.putExtra("vod_link", vodLink);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("nickname", nickname);
            startActivity(intent);
            finish();
        }
    }
    /**
     * Writes channels to <nickname>_leanback_channels.json in the layout onCreate reads. Channel
     * and program keys are their list positions, so they always run contiguously from 0.
     * Exceptions are swallowed.
     */
    private void saveChannelsToFile() {
        try {
            JSONObject root = new JSONObject();
            for (int i=0;i<channels.size();i++) {
                Log.d("Alex", "saveAndroidTvChannelsList: "+channels.get(i).getName());
                JSONArray channelArray = new JSONArray();
                JSONArray programsArray = new JSONArray();
                JSONObject channelData = new JSONObject();
                channelData.put("name", channels.get(i).getName());
                channelData.put("id", channels.get(i).getId());
                channelData.put("nickname", channels.get(i).getNickname());
                List<ChannelProgram> channelPrograms = channels.get(i).getPrograms();
                JSONObject programData = new JSONObject();
                for (int u=0;u<channelPrograms.size();u++) {
                    JSONArray programEntry = new JSONArray();
                    programEntry.put(channelPrograms.get(u).getProgramId());
                    JSONArray genresArray = new JSONArray(channelPrograms.get(u).getGenres());
                    JSONArray weekDaysArray = new JSONArray(channelPrograms.get(u).getWeekDays());
                    JSONArray secondsArray = new JSONArray(channelPrograms.get(u).getSeconds());
                    programEntry.put(genresArray);
                    programEntry.put(weekDaysArray);
                    programEntry.put(secondsArray);
                    programData.put(u+"",programEntry);
                }
                programsArray.put(programData);
                channelData.put("programs",programsArray);
                channelArray.put(channelData);
                root.put(i+"",channelArray);
            }
            AppUtils.writeJson(getFilesDir().getAbsolutePath() + "/" + nickname + "_leanback_channels.json", root);
        } catch (Exception e) {

        }
    }
    /**
     * Writes hiddenGroups under the key hidden_groups. Errors are ignored, so after a failed save
     * the choice lives only in memory.
     */
    private void saveHiddenGroups() {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("hidden_groups", new JSONArray(hiddenGroups));
            AppUtils.writeJson(getFilesDir() + "/" + nickname + "series_hidden_groups.json", jSONObject);
        } catch (Exception r2) {

        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (updateFavChannels){
            new SaveFavoritesTask().execute();
        }
    }
    /**
     * The sync runs before the save, so the file records the program ids the sync just inserted.
     */
    private class SaveFavoritesTask extends AsyncTask<File,Integer,Long> {
        @Override
        protected Long doInBackground(File... files) {
            syncFavoriteChannels();
            saveChannelsToFile();
            return null;
        }
    }
    /**
     * Replaces the programs of the <nickname> TV Series Favorites channel. It deletes each stored
     * program row through the content resolver, then inserts one preview program for each favorite
     * found by name in allSeries and records the returned row ids. A failed delete is logged and
     * the others continue; a failed insert ends the sync.
     */
    private void syncFavoriteChannels() {
        try {
            Iterator<Channel2> channelIt = channels.iterator();
            while (channelIt.hasNext()) {
                Channel2 channel = channelIt.next();
                if (channel.getName().equals(nickname + " TV Series Favorites")) {
                    Iterator<ChannelProgram> programIt = channel.getPrograms().iterator();
                    while (programIt.hasNext()) {
                        ChannelProgram program = programIt.next();
                        try {
                            getContentResolver().delete(g_2.b(program.getProgramId()), null, null);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                    channel.setPrograms(new ArrayList<>());
                }
            }
            List<ChannelProgram> favoritePrograms = new ArrayList<>();
            List<SeriesData> favoriteSeries = new ArrayList<>();

            Iterator<SeriesData> seriesIt = allSeries.iterator();
            while (seriesIt.hasNext()) {
                SeriesData seriesData = seriesIt.next();
                if (favorites.contains(seriesData.getName())) {
                    favoriteSeries.add(seriesData);
                }
            }
            Iterator<Channel2> channelIt2 = channels.iterator();
            while (channelIt2.hasNext()) {
                Channel2 channel = channelIt2.next();
                if (channel.getName().equals(nickname + " TV Series Favorites")) {
                    Iterator<SeriesData> favoriteIt = favoriteSeries.iterator();
                    while (favoriteIt.hasNext()) {
                        SeriesData seriesData = favoriteIt.next();
                        f_2 program = buildPreviewProgram(seriesData, channel.getId());
                        // ContentUris.parseId takes the new row id from the last path segment of
                        // the returned URI.
                        long programId = ContentUris.parseId(getContentResolver().insert(g_2.b_2.a, program.b()));
                        favoritePrograms.add(new ChannelProgram(programId, new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
                    }
                    channel.setPrograms(favoritePrograms);
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
    /**
     * Full-screen detail dialog for the clicked series, showing backdrop, cover and text fields.
     * Play closes it and loads seasons for selectedSeries. The favorite button toggles that series
     * in favorites and rewrites the file, as the main favorite button does.
     */
    private void showSeriesDetail(String name, String cast, String date, String movie_plot, String genrez, Uri backdrop, Uri cover, String userAgentz) {
        try {
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            View inflate = getLayoutInflater().inflate(R.layout.series_dialog, null);
            final ImageView imageView = inflate.findViewById(R.id.movieBackground);
            final ImageView imageView2 = inflate.findViewById(R.id.itemLayoutImageView);
            Glide.with(this).load(backdrop).into(imageView);
            Glide.with(this).load(cover).into(imageView2);
            final TextView textView = inflate.findViewById(R.id.movieTitle);
            TextView descView = inflate.findViewById(R.id.descTextView);
            TextView castView = inflate.findViewById(R.id.castTextView);
            TextView genreView = inflate.findViewById(R.id.genreTextView);
            TextView releaseDateView = inflate.findViewById(R.id.releaseDateView);
            final TextView favText = inflate.findViewById(R.id.favText);
            final ImageView favIcon = (ImageView)inflate.findViewById(R.id.favIcon);
            textView.setText(name);
            descView.setText(movie_plot);
            castView.setText(cast);
            genreView.setText(genrez);
            releaseDateView.setText(date);
            final LinearLayout playLayout = (LinearLayout) inflate.findViewById(R.id.playLayout);
            final LinearLayout favLayout = (LinearLayout) inflate.findViewById(R.id.favLayout);
            // For an existing favorite only the label is changed; the icon keeps its layout
            // default until it is clicked.
            if (favorites.contains(name)) {
                favText.setText("Remove From Favorites");
            }
            playLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    new SeriesInfoLoader().execute(selectedSeries.getId());
                }
            });
            favLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (favText.getText().toString().contains("Add")) {
                        favorites.add(selectedSeries.getName());
                        try {
                            JSONObject root = new JSONObject();
                            root.put("fav", new JSONArray(favorites));
                            AppUtils.writeJson(getFilesDir() + "/" + nickname + "_series_fav.json", root);
                        } catch (Exception e3) {

                        }
                        favText.setText("Remove From Favorites");
                        Drawable starIcon = getResources().getDrawable(android.R.drawable.btn_star_big_on);
                        Glide.with(Listing.this).load(starIcon).into(favIcon);
                    } else {
                        favorites.remove(selectedSeries.getName());
                        try {
                            JSONObject root = new JSONObject();
                            root.put("fav", new JSONArray(favorites));
                            AppUtils.writeJson(getFilesDir() + "/" + nickname + "_series_fav.json", root);
                        } catch (Exception e3) {

                        }
                        favText.setText("Add to Favorites");
                        Drawable starIcon = getResources().getDrawable(android.R.drawable.btn_star_big_off);
                        Glide.with(Listing.this).load(starIcon).into(favIcon);
                    }
                }
            });
            dialog.setContentView(inflate);
            dialog.show();
            return;
        } catch (Exception e) {
        }
    }

}
