/*
 * Hosts the movie browsing screen. A background task loads categories and movies, either from the
 * server named by the plex extras (plexMode) or from the vodLink API, and groups them into
 * itemGroups. setupViews then puts a favorites group and an "ALL" group in front and binds the
 * category and item grids. A click fetches details with MovieInfoTask, or uses the item's own info
 * in plexMode, and playVod starts the internal PlayerActivity, a saved default package or a
 * chooser dialog. Favorites, hidden groups and home screen channel data are kept as JSON files
 * prefixed with nickname under getFilesDir. onCreate also starts a Firestore lookup that can close
 * the app.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.belrivio.implayer.adapters.CategoryAdapter2;
import com.belrivio.implayer.adapters.ExternalPlayerAdapter2;
import com.belrivio.implayer.adapters.PlayerAdapter2;
import com.belrivio.implayer.adapters.GroupAdapter2;
import com.belrivio.implayer.adapters.ItemsAdapter;
import com.belrivio.implayer.models.Channel2;
import com.belrivio.implayer.models.SlideAnimation;
import com.belrivio.implayer.models.ChannelProgram;
import com.belrivio.implayer.models.NasShare;
import com.belrivio.implayer.models.VodGroup;
import com.belrivio.implayer.models.Category;
import com.belrivio.implayer.models.VodItem;
import com.belrivio.implayer.models.VodInfo;
import com.belrivio.implayer.models.DownloadedProgram;
import com.belrivio.implayer.parsers.ChannelParser;
import com.belrivio.implayer.utils.TvProgramUris;
import com.belrivio.implayer.utils.ExitDialogHelper;
import com.belrivio.implayer.utils.AppUtils;

import implayer.apphosts1.highway.R;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Parsing extends Activity implements VodCallbacks, AdapterView.OnItemSelectedListener {
    /**
     * Categories as returned by the load task; in plexMode these are the server's sections.
     * XtreamLoadTask uses their ids to split vodItems into groups, and showGroupManager offers
     * their names for hiding.
     */
    private List<Category> categories = new ArrayList<>();
    /**
     * Every loaded movie in one flat list. XtreamLoadTask assigns the parser's list directly, and
     * PlexLoadTask fills it from itemGroups. The favorites views (category 0 and
     * refreshFavoriteChannels) filter this list by name, so a movie outside every group can still
     * show up as a favorite.
     */
    private List<VodItem> vodItems = new ArrayList<>();
    /**
     * One list per displayed category. After setupViews, index 0 is an empty favorites
     * placeholder, index 1 is "ALL" (copies of every grouped item) and the loaded categories
     * follow. For example, two loaded categories become [favs, ALL, Action, Drama]. Several
     * methods read index 1 directly and rely on this layout.
     */
    private List<List<VodItem>> itemGroups = new ArrayList<>();
    private VerticalGridView categoryGrid;
    private HorizontalGridView itemsGrid = null;
    private VerticalGridView verticalItemsGrid = null;
    /**
     * Intent extras read in onCreate. A stream URL is built by cutting vodLink before its first
     * "player" and appending movie/username/password/id.extension. The same username and password
     * also go into every API query string.
     */
    String vodLink;
    String username;
    String password;
    /**
     * Names of favorite movies, not ids, so any movie that shares a name with a favorite counts as
     * one too. The list is loaded from nickname_vod_fav.json in onCreate and rewritten in full on
     * every toggle.
     */
    private List<String> favorites = new ArrayList<>();
    /**
     * Item last passed to showVodDetails, i.e. the focused one; the favorite buttons act on it.
     * currentItem, by contrast, is the last clicked item and gives the title of what plays.
     */
    private VodItem selectedItem;
    private SharedPreferences prefs;
    private SharedPreferences vodPrefs;
    /**
     * Ten remote key bindings: each code is paired with the function name at the same position
     * below, and setupViews loads both from prefs. -1 is the unset default and never equals a real
     * key code, so an unset slot never fires in onKeyUp.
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
    private boolean scaleMode = false;
    private CategoryAdapter2 categoryAdapter;
    private TextWatcher searchWatcher;
    private String nickname;
    private GroupAdapter2 groupsAdapter;
    /**
     * State of the chooser's "default player" checkbox. Because it is a field, a tick outlives the
     * dialog. It decides whether onExternalPlayerSelected and the internal-player row save the
     * pick as default_player_vod.
     */
    private boolean defaultPlayerChecked = false;
    /**
     * Both player chooser methods store their dialog here, and onPlayerPicked cancels it.
     * externalPlayerDialog holds only showExternalPlayerChooser's dialog; onExternalPlayerSelected
     * cancels that one.
     */
    private Dialog playerChooserDialog;
    private boolean verticalOn = false;
    private VodItem currentItem;
    private Dialog externalPlayerDialog;
    private FirebaseFirestore firestore;
    /**
     * Home screen channel records loaded in onCreate from nickname_leanback_channels.json.
     * refreshFavoriteChannels edits them, and saveChannelsToJson writes them back in the same
     * layout.
     */
    private List<Channel2> channelList = new ArrayList<>();
    /**
     * The two built flags come from channel names found in the channels file and only seed the
     * switches in showVodSettings. updateFavChannels comes from vodPrefs and makes onStop run
     * FavoritesUpdateTask.
     */
    private boolean favChannelBuilt = false;
    private boolean vodChannelBuilt = false;
    private boolean updateFavChannels = false;
    /**
     * Static, so it is shared by every instance of this activity. onBackPressed compares against
     * it to treat two presses within 300 ms as an exit request.
     */
    private static long lastBackPressTime = 0;
    /**
     * hiddenGroups holds the category names to hide and is saved to nickname +
     * "vod_hidden_groups.json". hiddenGroupsTemp is rebuilt by showGroupManager as the list of all
     * category names offered for hiding.
     */
    private List<String> hiddenGroupsTemp = new ArrayList<>();
    private List<String> hiddenGroups = new ArrayList<>();
    private String plexIp = "";
    private String plexPort = "";
    private String plexToken = "";
    private String plexScheme = "";
    private boolean plexMode = false;
    /**
     * Info of the last clicked item in plexMode. playVod and the chooser take the title from it
     * instead of currentItem.
     */
    private VodInfo plexMovie;
    private Spinner sortSpinner;

    private void playVod(String url) {
        String defaultVodPlayer = prefs.getString("default_player_vod", "");
        if (!defaultVodPlayer.isEmpty()) {
            try {
                if (defaultVodPlayer.equalsIgnoreCase("iMPlayer")) {
                    Intent i = new Intent(Parsing.this, PlayerActivity.class);
                    i.putExtra("link", url);
                    i.putExtra("catchup", true);
                    if (plexMode) {
                        i.putExtra("name", plexMovie.getName());
                    } else {
                        i.putExtra("name", currentItem.getName());
                    }

                    startActivity(i);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    intent.setPackage(defaultVodPlayer);
                    startActivity(intent);
                }
            } catch (Exception e) {
                showExternalPlayerChooser(url);
            }
        } else {
            showExternalPlayerChooser(url);
        }
    }

    /**
     * Serializes channelList to nickname_leanback_channels.json in the shape onCreate parses. Root
     * keys "0", "1" and so on each hold a one-element array with an object {name, id, nickname,
     * programs}. programs is itself a one-element array holding an object keyed "0", "1" and so
     * on, whose values are [programId, genres, weekDays, seconds]. So one channel with two
     * programs gives {"0":[{…,"programs":[{"0":[…],"1":[…]}]}]}. Any exception drops the whole
     * write without notice.
     */
    private void saveChannelsToJson() {
        try {
            JSONObject root = new JSONObject();
            for (int i = 0; i < channelList.size(); i++) {
                Log.d("Robin", "saveAndroidTvChannelsList: " + channelList.get(i).getName());
                JSONArray channelArray = new JSONArray();
                JSONArray programsArray = new JSONArray();
                JSONObject channelData = new JSONObject();
                channelData.put("name", channelList.get(i).getName());
                channelData.put("id", channelList.get(i).getId());
                channelData.put("nickname", channelList.get(i).getNickname());
                List<ChannelProgram> programs = channelList.get(i).getPrograms();
                JSONObject programData = new JSONObject();
                for (int j = 0; j < programs.size(); j++) {
                    JSONArray programEntry = new JSONArray();
                    programEntry.put(programs.get(j).getProgramId());
                    JSONArray genresArray = new JSONArray(programs.get(j).getGenres());
                    JSONArray weekDaysArray = new JSONArray(programs.get(j).getWeekDays());
                    JSONArray secondsArray = new JSONArray(programs.get(j).getSeconds());
                    programEntry.put(genresArray);
                    programEntry.put(weekDaysArray);
                    programEntry.put(secondsArray);
                    // Keys are the index as a string because onCreate looks entries up with "" + j
                    // for j below programData.length(), so the numbering must run without gaps
                    // from 0.
                    programData.put("" + j, programEntry);
                }
                programsArray.put(programData);

                channelData.put("programs", programsArray);
                channelArray.put(channelData);
                root.put("" + i, channelArray);
            }


            AppUtils.writeJson(getFilesDir().getAbsolutePath() + "/" + nickname + "_leanback_channels.json", root);
        } catch (Exception e) {
        }
    }

    /**
     * Writes hiddenGroups under the key "hidden_groups" to nickname + "vod_hidden_groups.json",
     * with no underscore, matching the read in onCreate. Failures are swallowed, so the list in
     * memory can be ahead of the file.
     */
    private void saveHiddenGroups() {
        try {
            JSONObject root = new JSONObject();
            root.put("hidden_groups", new JSONArray(hiddenGroups));
            AppUtils.writeJson(getFilesDir() + "/" + nickname + "vod_hidden_groups.json", root);
        } catch (Exception e) {

        }
    }

    /**
     * Rebuilds the programs of the channel named nickname + " VOD Favorites" in two passes. First,
     * each recorded program id is deleted through the content resolver and the channel's list is
     * emptied. Then one program per favorite movie is inserted and the new row ids are recorded.
     * It runs on FavoritesUpdateTask's background thread, and saveChannelsToJson must follow so
     * the new ids are on disk for the next round of deletes.
     */
    private void refreshFavoriteChannels() {

        try {
            for (Channel2 channel : channelList) {
                if (channel.getName().equals(nickname + " VOD Favorites")) {
                    for (ChannelProgram oldProgram : channel.getPrograms()) {
                        try {
                            // A failed delete is logged and the loop goes on, so one missing row
                            // does not keep the others from being removed.
                            getContentResolver().delete(g_2.b(oldProgram.getProgramId()), null, null);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }


                    channel.setPrograms(new ArrayList<>());

                }
            }

            List<ChannelProgram> favoritePrograms = new ArrayList<>();


            List<VodItem> favItems = new ArrayList<>();

            // Matching is by name against vodItems, so the channel gets every loaded movie whose
            // name is a favorite; a favorite name with no loaded movie adds nothing.
            for (VodItem item : vodItems) {
                if (favorites.contains(item.getName())) {
                    favItems.add(item);
                }
            }


            for (Channel2 channel : channelList) {

                if (channel.getName().equals(nickname + " VOD Favorites")) {
                    for (VodItem item : favItems) {
                        f_2 program = buildProgram(item, channel.getId());
                        // ContentUris.parseId reads the new row id from the last path segment of
                        // the returned Uri. The program is recorded with empty genre, weekday and
                        // seconds lists. If an insert throws, the outer catch skips setPrograms,
                        // and the channel keeps the empty list set in the first pass.
                        Uri programUri = getContentResolver().insert(g_2.b_2.a, program.b());
                        long programId = ContentUris.parseId(programUri);
                        favoritePrograms.add(new ChannelProgram(programId, new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
                    }

                    channel.setPrograms(favoritePrograms);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Second stage of the Firestore check. checkLicense must run first because it assigns
     * firestore. This method derives the same device id and reads a document keyed by it under a
     * different collection path. It then reads a second document keyed by the first one's hardware
     * value, and calls finishAffinity unless the first document's source value equals one of the
     * values compared in the second. A failed first read only calls finish.
     */
    private void verifyDeviceLicense() {
        String mcid = "Unknown";
        String mcid2 = "Unknown";

        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : all) {
                // Only the interface whose name equals the wlnw string, ignoring case, is used.
                // Its hardware address becomes lowercase hex values joined by colons, without zero
                // padding because Integer.toHexString drops leading zeros: bytes 0x0A and 0xFF
                // give "a:ff". The & 0xFF turns a negative byte such as -1 into 255 before it is
                // formatted.
                if (!networkInterface.getName().equalsIgnoreCase(getString(R.string.wlnw)))
                    continue;

                byte[] macBytes = networkInterface.getHardwareAddress();
                // A null address leaves mcid2 as "Unknown". The for-each below then throws, the
                // outer catch absorbs it, and the eth0 fallback is used.
                if (macBytes == null) {
                    mcid2 = "Unknown";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                // Drops the trailing colon appended after the last byte.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                mcid2 = res1.toString();
            }

        } catch (Exception e) {
        }

        // Falls back to AppUtils.getMacAddress("eth0") when no matching interface produced an id.
        // If that call throws, mcid stays "Unknown" and is used as the document id as it stands.
        if (mcid2.equalsIgnoreCase("Unknown")) {
            try {
                mcid = AppUtils.getMacAddress("eth0");
            } catch (Exception e) {

            }
        } else {
            mcid = mcid2;
        }
        firestore.collection(getString(R.string.space2)).document(getString(R.string.risk)).collection(getString(R.string.epgList)).document(mcid).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {

                if (task.isSuccessful()) {


                    try {
                        String source = task.getResult().getString(getString(R.string.dull));

                        String hardware = task.getResult().getString(getString(R.string.cpu));

                        // A null field makes isEmpty throw and the catch below closes the app, so
                        // both fields must be present and non-empty before the second read is
                        // made.
                        if (!source.isEmpty() && !hardware.isEmpty()) {

                            firestore.collection(getString(R.string.fsss)).document(getString(R.string.xxxx)).collection(getString(R.string.second_bar)).document(hardware).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(Task<DocumentSnapshot> task) {


                                    // The second document must contain the field named by the
                                    // string resource, or the app closes; the comparisons below
                                    // still run afterwards.
                                    if (!task.getResult().contains(getString(R.string.string))) {
                                        finishAffinity();
                                    }

                                    DocumentSnapshot documentSnapshot = task.getResult();

                                    // Without a "size" field, source is compared, ignoring case,
                                    // against five fields. With "size" set, two fields are checked
                                    // first, and failing those, the numbered "ram" fields are
                                    // searched for an exact match.
                                    String docSize = documentSnapshot.getString("size");
                                    if (docSize == null) {
                                        String code1 = task.getResult().getString(getString(R.string.vod));
                                        String code2 = task.getResult().getString(getString(R.string.vod2));

                                        String code3 = task.getResult().getString(getString(R.string.vod4));
                                        String code4 = task.getResult().getString(getString(R.string.vod5));
                                        String code6 = task.getResult().getString(getString(R.string.vod6));
                                        if (!(source.equalsIgnoreCase(code3) || source.equalsIgnoreCase(code2) || source.equalsIgnoreCase(code6) || source.equalsIgnoreCase(code4) || source.equalsIgnoreCase(code1))) {
                                            finishAffinity();
                                        }
                                    } else {
                                        String code1 = task.getResult().getString(getString(R.string.vod));
                                        String code2 = task.getResult().getString(getString(R.string.vod2));

                                        if (!(source.equalsIgnoreCase(code2) || source.equalsIgnoreCase(code1))) {
                                            int size = Integer.parseInt(docSize);

                                            boolean found = false;

                                            // Starts at 2 and stops before size: a size of "5"
                                            // checks ram2, ram3 and ram4.
                                            for (int i = 2; i < size; i++) {
                                                if (documentSnapshot.getString("ram" + i).equals(source)) {
                                                    found = true;
                                                }
                                            }

                                            if (!found) {
                                                finishAffinity();
                                            }
                                        }
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                // Any failure of the second read closes the app.
                                @Override
                                public void onFailure(Exception e) {
                                    finishAffinity();

                                }
                            });
                        }
                    } catch (Exception e) {
                        finishAffinity();
                    }


                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                finish();
            }
        });

    }


    /**
     * Shows a full-screen dialog built from vod_dialog for one movie, with the backdrop (or the
     * cover when the backdrop URL is empty) as background, the cover, and text fields. Play
     * cancels the dialog and hands item's link to playVod. The favorite row toggles the name of
     * selectedItem, the focused item, choosing add or remove by whether its label contains "Add",
     * and rewrites nickname_vod_fav.json after each change. Any exception while building the
     * dialog is only logged.
     */
    private void showMovieDialog(VodInfo item) {
        try {
            final String vodName = item.getName();
            String vodMainCast = item.getCast();

            String vodReleaseDate = item.getReleaseDate();
            String vodGenre = item.getGenre();
            String vodDescription = item.getDescription();
            final String playLink = item.getLink();
            Uri poster = null;
            if (!item.getBackdropUrl().isEmpty()) {
                poster = Uri.parse(item.getBackdropUrl());
            } else {
                poster = Uri.parse(item.getCoverUrl());
            }
            // Also loads the poster into the activity's own imageView, which sits behind the
            // dialog.
            AppUtils.loadImage((ImageView) findViewById(R.id.imageView), poster, getApplicationContext());
            Uri coverUri = Uri.parse(item.getCoverUrl());

            final Dialog dialog = new Dialog(this,
                    android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            View infoLayout = getLayoutInflater().inflate(R.layout.vod_dialog, null);
            ImageView background = infoLayout.findViewById(R.id.movieBackground);
            ImageView cover = infoLayout.findViewById(R.id.itemLayoutImageView);
            Glide.with(this).load(poster).into(background);

            Glide.with(this).load(coverUri).into(cover);

            TextView title = infoLayout.findViewById(R.id.movieTitle);
            TextView desc = infoLayout.findViewById(R.id.descTextView);
            TextView cast = infoLayout.findViewById(R.id.castTextView);
            TextView genre = infoLayout.findViewById(R.id.genreTextView);
            TextView releaseDate = infoLayout.findViewById(R.id.releaseDateView);
            final TextView favText = infoLayout.findViewById(R.id.favText);
            final ImageView favImageView = infoLayout.findViewById(R.id.favIcon);
            title.setText(vodName);
            desc.setText(vodDescription);
            cast.setText(vodMainCast);
            genre.setText(vodGenre);
            releaseDate.setText(vodReleaseDate);

            LinearLayout playLayout = infoLayout.findViewById(R.id.playLayout);
            LinearLayout favLayout = infoLayout.findViewById(R.id.favLayout);

            // The label keeps the layout's own text unless the name is already a favorite; the
            // click handler below reads this label to decide between add and remove.
            if (favorites.contains(vodName)) {
                favText.setText("Remove From Favorites");
            }

            playLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    playVod(playLink);
                }
            });

            favLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (favText.getText().toString().contains("Add")) {
                        favorites.add(selectedItem.getName());

                        try {
                            JSONObject root = new JSONObject();
                            root.put("fav", new JSONArray(favorites));
                            AppUtils.writeJson(getFilesDir() + "/" + nickname + "_vod_fav.json", root);

                        } catch (Exception e) {

                        }

                        favText.setText("Remove From Favorites");
                        Drawable d = getResources().getDrawable(android.R.drawable.btn_star_big_on);
                        Glide.with(Parsing.this).load(d).into(favImageView);

                    } else {
                        favorites.remove(selectedItem.getName());


                        try {
                            JSONObject root = new JSONObject();
                            root.put("fav", new JSONArray(favorites));
                            AppUtils.writeJson(getFilesDir() + "/" + nickname + "_vod_fav.json", root);

                        } catch (Exception e) {

                        }
                        favText.setText("Add to Favorites");

                        Drawable d = getResources().getDrawable(android.R.drawable.btn_star_big_off);
                        Glide.with(Parsing.this).load(d).into(favImageView);

                    }
                }
            });


            dialog.setContentView(infoLayout);
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the f_2 value that refreshFavoriteChannels inserts for one movie. The stream link is
     * vodLink cut before its first "player" plus movie/username/password/id.extension; with
     * username u, password p, id 42 and extension mp4 it ends in "movie/u/p/42.mp4". vodLink must
     * contain "player", otherwise indexOf gives -1 and substring throws. The link, vodLink and a
     * get_vod_info query go into the Uri from TvProgramUris.buildIntentUri, and the item's icon
     * URL becomes the poster Uri.
     */
    private f_2 buildProgram(VodItem item, long channelId) {
        String link = vodLink;
        link = link.substring(0, link.indexOf("player"));
        link = link + "movie/" + username + "/" + password + "/" + item.getId() + "." + item.getExtension();

        Uri poster = Uri.parse(item.getIconUrl());
        String vodInfoQuery = "username=" + username + "&password=" + password + "&action=get_vod_info&vod_id=" + item.getId();

        Uri intentUri = TvProgramUris.buildIntentUri(item.getName(), nickname, channelId, link, vodLink, vodInfoQuery, username, password);

        f_2.a builder = new f_2.a()
                .k(channelId)
                .i(TvContract.PreviewPrograms.TYPE_MOVIE)
                .c(item.getName())
                .b(poster)
                .d(intentUri)
                .g(TvContract.PreviewPrograms.ASPECT_RATIO_2_3)
                .e(item.getName());

        builder.a("Click in order to play the movie.");
        return builder.j();
    }


    /**
     * First stage of the Firestore check, called from onCreate. It derives the device id the same
     * way verifyDeviceLicense does, assigns firestore and reads a document keyed by that id. When
     * the fields named by the dull and cpu resources are both non-empty it continues with
     * verifyDeviceLicense; when either is empty or missing it closes the app with finishAffinity.
     * A failed read calls finish. The result arrives asynchronously, while the screen is already
     * loading.
     */
    private void checkLicense() {
        String mcid = "Unknown";
        String mcid2 = "Unknown";

        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : all) {
                if (!networkInterface.getName().equalsIgnoreCase(getString(R.string.wlnw)))
                    continue;

                byte[] macBytes = networkInterface.getHardwareAddress();
                if (macBytes == null) {
                    mcid2 = "Unknown";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                mcid2 = res1.toString();
            }

        } catch (Exception e) {
        }

        if (mcid2.equalsIgnoreCase("Unknown")) {
            try {
                mcid = AppUtils.getMacAddress("eth0");
            } catch (Exception e) {

            }
        } else {
            mcid = mcid2;
        }


        // Assigned here, before verifyDeviceLicense can run, because that method uses the field
        // without setting it.
        firestore = FirebaseFirestore.getInstance();
        firestore.collection(getString(R.string.epg_data)).document(getString(R.string.date_list)).collection(getString(R.string.epgList)).document(mcid).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {


                // An unsuccessful task does nothing in this branch; the failure listener below
                // finishes the activity in that case.
                if (task.isSuccessful()) {


                    try {
                        String source = task.getResult().getString(getString(R.string.dull));

                        String hardware = task.getResult().getString(getString(R.string.cpu));

                        if (!source.isEmpty() && !hardware.isEmpty()) {


                            verifyDeviceLicense();


                        } else {
                            finishAffinity();
                        }
                    } catch (Exception e) {
                        finishAffinity();
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                finish();
            }
        });


    }


    private void showExternalPlayerChooser(String url) {
        List<String> playerIntentNames = new ArrayList<>();
        final Dialog dialog = new Dialog(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.external_player_vod_layout, null);
        externalPlayerDialog = dialog;

        List<PackageInfo> packageList = getPackageManager().getInstalledPackages(0);
        List<PackageInfo> playerPackageList = new ArrayList<>();
        Intent videoIntent = new Intent(Intent.ACTION_VIEW);
        videoIntent.setDataAndType(Uri.parse(url), "video/*");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(videoIntent, PackageManager.MATCH_UNINSTALLED_PACKAGES);



        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                String name = list.get(i).loadLabel(pm).toString();
                // Both tests must hold, so only the exact spelling "iMPlayer" is dropped.
                // "IMPLAYER" passes equalsIgnoreCase but fails the case-sensitive contains, so it
                // stays in the list.
                if (name.equalsIgnoreCase("iMPlayer") && name.contains("iMPlayer")) {
                    // skip iMPlayer itself
                } else {
                    playerIntentNames.add(name);
                }
            }
        }


        for (int i = 0; i < packageList.size(); i++) {
            PackageInfo packageInfo = packageList.get(i);
            String appLabel = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();

            // System apps are left out. A package is kept when its label appears inside a handler
            // label: a handler labelled "Video Tool Pro" keeps a package labelled "Video Tool".
            // The break keeps a package from being added once for every matching label.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                for (String s : playerIntentNames) {
                    if (s.contains(appLabel)) {
                        playerPackageList.add(packageInfo);
                        break;
                    }
                }

            }

        }




        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Gravity.LEFT docks the dialog at the left edge of the screen.
        wlp.gravity = Gravity.LEFT;
        window.setAttributes(wlp);
        VerticalGridView recyclerView = (VerticalGridView) dialogLayout.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(new ExternalPlayerAdapter2(playerPackageList, url, getApplicationContext(), Parsing.this));
        recyclerView.requestFocus();
        recyclerView.smoothScrollToPosition(0);
        recyclerView.scrollToPosition(0);
        dialog.setContentView(dialogLayout);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        playerChooserDialog = dialog;

        try {
            // The selection is set again after show, once the grid is attached, so focus starts on
            // the first entry; a failure here is only logged.
            recyclerView.smoothScrollToPosition(0);
            recyclerView.setSelectedPosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        CheckBox cb = dialogLayout.findViewById(R.id.defaultPlayer);

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    defaultPlayerChecked = true;
                } else {
                    defaultPlayerChecked = false;
                }
            }
        });

        // With no external player found, the internal player starts at once without waiting for a
        // choice; the dialog already shown above is cancelled first.
        if (playerPackageList.isEmpty()) {
            try {
                dialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent i = new Intent(Parsing.this, PlayerActivity.class);
            i.putExtra("link", url);
            i.putExtra("catchup", true);
            i.putExtra("name", plexMode ? plexMovie.getName() : currentItem.getName());

            startActivity(i);
        }

        LinearLayout defaultPlayerLayout = dialogLayout.findViewById(R.id.row);

        defaultPlayerLayout.setOnClickListener(view -> {

            // This row saves "iMPlayer" as the default only when the checkbox is ticked. After
            // that, playVod opens PlayerActivity without asking.
            if (defaultPlayerChecked) {
                prefs.edit().putString("default_player_vod", "iMPlayer").apply();
            }

            try {
                dialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }


            Intent i = new Intent(Parsing.this, PlayerActivity.class);
            i.putExtra("link", url);
            i.putExtra("catchup", true);

            if (plexMode) {
                i.putExtra("name", plexMovie.getName());
            } else {
                i.putExtra("name", currentItem.getName());
            }

            startActivity(i);
        });


    }


    private void showExternalPlayerSimple() {
        List<String> playerIntentNames = new ArrayList<>();
        final Dialog dialog = new Dialog(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.external_player_vod_layout, null);


        List<PackageInfo> packageList = getPackageManager().getInstalledPackages(0);
        List<PackageInfo> playerPackageList = new ArrayList<>();
        Intent videoIntent = new Intent(Intent.ACTION_VIEW);
        videoIntent.setDataAndType(Uri.parse("link"), "video/*");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(videoIntent, PackageManager.MATCH_UNINSTALLED_PACKAGES);


        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                String name = list.get(i).loadLabel(pm).toString();
                if (name.equalsIgnoreCase("iMPlayer") && name.contains("iMPlayer")) {
                    // skip iMPlayer itself
                } else {
                    playerIntentNames.add(name);
                }
            }
        }


        for (int i = 0; i < packageList.size(); i++) {
            PackageInfo packageInfo = packageList.get(i);
            String appLabel = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();

            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                for (String s : playerIntentNames) {
                    if (s.contains(appLabel)) {
                        playerPackageList.add(packageInfo);
                        break;
                    }
                }

            }

        }




        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.LEFT;
        window.setAttributes(wlp);
        VerticalGridView recyclerView = (VerticalGridView) dialogLayout.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(new PlayerAdapter2(playerPackageList, getApplicationContext(), Parsing.this));
        recyclerView.requestFocus();
        recyclerView.smoothScrollToPosition(0);
        recyclerView.scrollToPosition(0);
        dialog.setContentView(dialogLayout);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        playerChooserDialog = dialog;

        try {
            recyclerView.smoothScrollToPosition(0);
            recyclerView.setSelectedPosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        CheckBox cb = dialogLayout.findViewById(R.id.defaultPlayer);

        cb.setVisibility(View.GONE);


        LinearLayout defaultPlayerLayout = dialogLayout.findViewById(R.id.row);

        defaultPlayerLayout.setOnClickListener(view -> {

            prefs.edit().putString("default_player_vod", "iMPlayer").apply();
            dialog.cancel();


        });


    }

    /**
     * Fills the main screen's info area with the cast, the description and the backdrop, or the
     * cover when the backdrop URL is empty. In plexMode the play button is hidden because
     * onVodItemClicked already plays straight away in that mode.
     */
    private void showInfoPanel(final VodInfo item) {
        LinearLayout infoLayout = (LinearLayout) findViewById(R.id.infoLayout);
        infoLayout.setVisibility(View.VISIBLE);

        if (plexMode) {
            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.playLayout);
            buttonLayout.setVisibility(View.GONE);
        }
        ImageView mainImage = (ImageView) findViewById(R.id.imageView);
        TextView mainCast = (TextView) findViewById(R.id.mainCast);
        TextView mainDesc = (TextView) findViewById(R.id.mainDescription);

        mainCast.setText("Cast: " + item.getCast());
        mainDesc.setText(item.getDescription());
        mainDesc.setSelected(true);
        Uri uri = null;
        if (!item.getBackdropUrl().isEmpty()) {
            uri = Uri.parse(item.getBackdropUrl());
        } else {
            uri = Uri.parse(item.getCoverUrl());
        }

        AppUtils.loadImage(mainImage, uri, getApplicationContext());


    }

    /**
     * Full-screen message with a single button: yes is hidden, and ok closes the dialog. When exit
     * is true, ok also finishes the activity, as the load tasks request when no movies arrived.
     * The background is a blurred capture of the current window with radius 10 and sampling 5; if
     * the capture fails, the dialog shows without it.
     */
    private void showMessageDialog(String title, String message, boolean exit) {

        final Dialog dialog = new Dialog(this,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View infoLayout = getLayoutInflater().inflate(R.layout.general_dialog, null);

        ImageView backImage = infoLayout.findViewById(R.id.imageView);


        View decorView = getWindow().getDecorView();
        TextView titleTextView = (TextView) infoLayout.findViewById(R.id.title);
        TextView descTextView = (TextView) infoLayout.findViewById(R.id.descTextView);
        titleTextView.setText(title);
        descTextView.setText(message);

        final Button ok = (Button) infoLayout.findViewById(R.id.cancel);
        final Button yes = (Button) infoLayout.findViewById(R.id.yes);


        try {
            jp.wasabeef.blurry.Blurry.Composer viewAnimator = jp.wasabeef.blurry.Blurry.with(Parsing.this);
            viewAnimator.radius(10);
            viewAnimator.sampling(5);
            viewAnimator.capture(decorView).into(backImage);
        } catch (Exception e) {

        }

        dialog.setContentView(infoLayout);
        dialog.show();

        yes.setVisibility(View.GONE);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (exit) {
                    dialog.cancel();
                    finish();
                } else {
                    dialog.cancel();
                }
            }
        });

    }

    /**
     * Opens the hide-groups panel listing every category name. GroupAdapter2 gets a copy of the
     * names and the current hiddenGroups. On Back, the adapter's hidden list replaces
     * hiddenGroups, is saved, and is pushed to categoryAdapter so the category grid updates.
     * onBackPressed repeats these steps when the panel is open, so both ways out leave the same
     * state.
     */
    private void showGroupManager() {
        LinearLayout groupManagerLayout = (LinearLayout) findViewById(R.id.groupsHideLayout);
        groupManagerLayout.setVisibility(View.VISIBLE);

        VerticalGridView groupGrid = (VerticalGridView) findViewById(R.id.settingsGroupManagerGrid);
        final LinearLayout groupLayout = (LinearLayout) findViewById(R.id.groupsHideLayout);

        groupLayout.setVisibility(View.VISIBLE);

        // Rebuilt on every opening, so categories loaded since the previous opening are included.
        hiddenGroupsTemp = new ArrayList<>();


        for (Category category : categories) {
            hiddenGroupsTemp.add(category.getName());
        }

        List<String> finalItems = new ArrayList<>(hiddenGroupsTemp);
        groupGrid.setAdapter(groupsAdapter = new GroupAdapter2(finalItems, hiddenGroups, Parsing.this));
        groupGrid.requestFocus();

        final Button backButton = (Button) findViewById(R.id.groupsHideBack);

        backButton.setOnClickListener(view -> {

            if (groupsAdapter != null) {
                hiddenGroups = groupsAdapter.getHiddenGroups();
            }


            saveHiddenGroups();

            groupLayout.setVisibility(View.GONE);
            LinearLayout setLayout = (LinearLayout) findViewById(R.id.settingsGroupManagerLayout);
            setLayout.requestFocus();

            if (categoryAdapter != null) {
                try {
                    categoryAdapter.setHiddenGroups(hiddenGroups);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });


    }

    /**
     * Shows the settings panel and wires its controls. The three channel switches start from
     * favChannelBuilt, updateFavChannels and vodChannelBuilt, but turning any of them on shows a
     * notice and sets it back off, so they cannot be left on from here. Without the
     * android.software.live_tv feature they are disabled and focus goes to the default player row.
     * Focusing each control puts its help text into androidTvSettingsText.
     */
    private void showVodSettings() {
        LinearLayout settingsLayout = (LinearLayout) findViewById(R.id.vodSettingsLayout);
        settingsLayout.setVisibility(View.VISIBLE);

        Switch buildFavoritesChannelSwtich = (Switch) findViewById(R.id.buildFavChannelSwitch);
        Switch updateFavoritesChannelSwitch = (Switch) findViewById(R.id.updateFavChannelsSwitch);
        final Switch buildVodChannelsSwitch = (Switch) findViewById(R.id.buildChannelsSwitch);
        LinearLayout defaultPlayerVodLayout = (LinearLayout) findViewById(R.id.defautPlayerVodLayout);

        LinearLayout groupHideLayout = (LinearLayout) findViewById(R.id.settingsGroupManagerLayout);


        buildFavoritesChannelSwtich.setChecked(favChannelBuilt);
        updateFavoritesChannelSwitch.setChecked(updateFavChannels);
        buildVodChannelsSwitch.setChecked(vodChannelBuilt);
        TextView descTextView = (TextView) findViewById(R.id.androidTvSettingsText);
        PackageManager packageManager = getPackageManager();
        final boolean liveTvSupport = packageManager.hasSystemFeature("android.software.live_tv");
        buildFavoritesChannelSwtich.requestFocus();

        if (!liveTvSupport) {
            buildFavoritesChannelSwtich.setEnabled(false);
            updateFavoritesChannelSwitch.setEnabled(false);
            buildVodChannelsSwitch.setEnabled(false);
            defaultPlayerVodLayout.requestFocus();
        }

        buildFavoritesChannelSwtich.setOnFocusChangeListener((view, b) -> {
            descTextView.setText("ON: Will build a " + nickname + " favorites channel at your Android TV home screen." +
                    "\nOFF: Will delete the channel made at your home screen" +
                    "\n\nNOTE: This feature is available ONLY for official Android TV users");
        });


        // setChecked(false) fires this listener again with b false, which does nothing, so the
        // reset does not loop.
        buildFavoritesChannelSwtich.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                showMessageDialog("Notie", "This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series", false);
                buildFavoritesChannelSwtich.setChecked(false);
            } else {

            }
        });

        buildVodChannelsSwitch.setOnFocusChangeListener((view, b) -> {
            descTextView.setText("ON: Will build all available VOD catefories at your Android TV home screen.\n" +
                    "OFF: Will delete all the VOD channels made at your home screen\n\n" +
                    "NOTE: For providers who provide a large VOD library, it might take up to 1 minute in order to build all of the channels, please do not turn this feature off until the channels build is done!\n" +
                    "\nNOTE: This feature is available ONLY for official Android TV users");
        });


        buildVodChannelsSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                showMessageDialog("Notie", "This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series", false);
                buildVodChannelsSwitch.setChecked(false);
            } else {
            }
        });


        updateFavoritesChannelSwitch.setOnFocusChangeListener((view, focus) -> {
            descTextView.setText("Will refresh the VOD favorites channel at your home screen everytime VOD section is closed.");
        });

        updateFavoritesChannelSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                showMessageDialog("Notie", "This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series", false);
                updateFavoritesChannelSwitch.setChecked(false);
            } else {
            }
        });

        defaultPlayerVodLayout.setOnFocusChangeListener((v, focus) -> descTextView.setText("Set the default media player for VOD and Series content"));
        defaultPlayerVodLayout.setOnClickListener(view -> {
            showExternalPlayerSimple();
        });

        groupHideLayout.setOnFocusChangeListener((view, b) -> {
            descTextView.setText("Choose which VOD groups you would like to hide");
        });

        groupHideLayout.setOnClickListener(view -> {
            showGroupManager();
        });
    }

    /**
     * Pop-up menu. Live returns RESULT_OK and closes this screen. The series entry opens the
     * activity from AppUtils.getVodIntent for the default_series_theme preference, passing the
     * same credentials and, in plexMode, the server extras, then closes this screen. Settings
     * opens showVodSettings, and exit closes the whole task with finishAffinity.
     */
    private void showSettingsMenu() {
        final Dialog dialog = new Dialog(this, R.style.PauseDialog);
        View infoLayout = getLayoutInflater().inflate(R.layout.settings_menu_vod, null);

        LinearLayout liveLinearLayout = (LinearLayout) infoLayout.findViewById(R.id.liveLayout);
        LinearLayout tvLinearLayout = (LinearLayout) infoLayout.findViewById(R.id.tvLayout);
        LinearLayout settingsLayout = (LinearLayout) infoLayout.findViewById(R.id.settingsLayout);
        LinearLayout settingsExitLayout = (LinearLayout) infoLayout.findViewById(R.id.settingsExitLayout);
        LinearLayout buildFavChannelLayout = (LinearLayout) infoLayout.findViewById(R.id.buildFavChannelLayout);
        LinearLayout vodChannelsBuildLayout = (LinearLayout) infoLayout.findViewById(R.id.buildVodChannelsLayout);

        dialog.setContentView(infoLayout);
        dialog.show();

        liveLinearLayout.setOnClickListener(view -> {
            setResult(RESULT_OK, new Intent());
            dialog.cancel();
            finish();
        });

        tvLinearLayout.setOnClickListener(view -> {
            Intent i = AppUtils.getVodIntent(false, prefs.getString("default_series_theme", "Apple"), Parsing.this);

            i.putExtra("vod_link", vodLink);
            i.putExtra("username", username);
            i.putExtra("password", password);
            i.putExtra("nickname", nickname);

            if (plexMode) {
                i.putExtra("plex", true);
                i.putExtra("ip", plexIp);
                i.putExtra("port", plexPort);
                i.putExtra("token", plexToken);
                i.putExtra("scheme", plexScheme);
            }


            startActivity(i);
            dialog.cancel();
            finish();
        });

        settingsLayout.setOnClickListener(view -> {
            showVodSettings();
            dialog.cancel();
        });

        settingsExitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAffinity();
            }
        });
    }


    /**
     * Called once from the load task's onPostExecute, when itemGroups holds one list per category.
     * It prepends the "ALL" and favorites groups, binds categoryAdapter with hiddenGroups, selects
     * position 1 and shows "ALL" in the horizontal grid. It then loads the key bindings, the
     * vertical setting and the saved sort. favorites and hiddenGroups are already filled:
     * onPostExecute runs on the main thread, which is busy until onCreate returns.
     */
    private void setupViews() {
        List<VodItem> allItems = new ArrayList<>();
        try {
            for (int i = 0; i < itemGroups.size(); i++) {
                for (int j = 0; j < itemGroups.get(i).size(); j++) {
                    try {
                        // The "ALL" group gets new VodItem objects, so naming them "ALL" below
                        // leaves the items of their own categories as they are.
                        VodItem item = new VodItem(itemGroups.get(i).get(j));
                        allItems.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            try {
                if (!allItems.isEmpty()) {
                    // Puts "ALL" at index 0, then pushes an empty favorites slot in front of it,
                    // so "ALL" ends at index 1. When allItems is empty neither is added, and the
                    // later reads of index 1 throw and are caught.
                    itemGroups.add(0, allItems);
                    // The category header shows getCategoryName() of a group's first item, and
                    // sorting can bring any item first, so every item of the group gets the name.
                    for (VodItem allItem : allItems) {
                        allItem.setCategoryName("ALL");
                    }
                    List<VodItem> favs = new ArrayList<>();
                    itemGroups.add(0, favs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


        categoryGrid = (VerticalGridView) findViewById(R.id.categoryGrid);
        itemsGrid = (HorizontalGridView) findViewById(R.id.itemsGrid);
        ImageButton menuImageButton = (ImageButton) findViewById(R.id.menuButton);
        ImageButton catImageButton = (ImageButton) findViewById(R.id.catButton);
        ImageButton favImageButton = (ImageButton) findViewById(R.id.favButton);

        menuImageButton.setNextFocusDownId(R.id.itemsGrid);
        favImageButton.setNextFocusDownId(R.id.itemsGrid);
        catImageButton.setNextFocusDownId(R.id.itemsGrid);


        categoryAdapter = new CategoryAdapter2(itemGroups, hiddenGroups, Parsing.this, Parsing.this);

        if (!hiddenGroups.isEmpty()) {
            categoryAdapter.setHiddenGroups(hiddenGroups);
        }


        categoryGrid.setAdapter(categoryAdapter);
        categoryGrid.requestFocus();
        // Position 1 is the "ALL" group in the layout built above.
        categoryGrid.setSelectedPosition(1);

        try {
            TextView categoryName = (TextView) findViewById(R.id.categoryName);
            categoryName.setText("ALL");

            ItemsAdapter adapter = new ItemsAdapter(itemGroups.get(1), Parsing.this, Parsing.this, false);

            itemsGrid.setAdapter(adapter);
            itemsGrid.setNumRows(1);

            // On an empty list get(0) throws rather than returning null, so it is the catch that
            // handles an empty "ALL".
            if (itemGroups.get(1).get(0) != null) {
                VodItem item = itemGroups.get(1).get(0);
                showVodDetails(item);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Function names and key codes are read only here, after loading, so remote key bindings
        // take effect once the list is shown; a slot with no saved code keeps -1.
        firstFunc = prefs.getString("first_func", "none");
        secondFunc = prefs.getString("second_func", "none");
        thirdFunc = prefs.getString("third_func", "none");
        forthFunc = prefs.getString("forth_func", "none");
        fifthFunc = prefs.getString("fifth_func", "none");
        sixFunc = prefs.getString("six_func", "none");
        sevenFunc = prefs.getString("seven_func", "none");
        eightFunc = prefs.getString("eight_func", "none");
        nineFunc = prefs.getString("nine_func", "none");
        tenFunc = prefs.getString("ten_func", "none");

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


        verticalOn = prefs.getBoolean("vertical_on", false);

        // setChecked(true) fires the vertical checkbox listener registered in onCreate, which
        // shows the vertical grid and fills it through setupVerticalGrid.
        if (verticalOn) {
            CheckBox verticalCheckBox = (CheckBox) findViewById(R.id.verticalCheckBox);

            verticalCheckBox.setChecked(true);
        }


        int sortIndex = prefs.getInt("sort_vod", 0);


        // Saved positions 0 to 4 match the five entries added in setupSortSpinner; sorting itself
        // happens in onItemSelected.
        if (sortIndex < 5) {
            try {
                sortSpinner.setSelection(sortIndex);
                sortSpinner.setOnItemSelectedListener(this);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Puts the "ALL" group (index 1) into the vertical grid with six columns and shows the details
     * of its first item. It is called when the vertical checkbox turns on. An empty "ALL" throws
     * after the adapter is set, and that is only logged.
     */
    private void setupVerticalGrid() {
        try {

            verticalItemsGrid = (VerticalGridView) findViewById(R.id.verticalItemsGrid);
            try {


                ItemsAdapter adapter = new ItemsAdapter(itemGroups.get(1), Parsing.this, Parsing.this, true);


                verticalItemsGrid.setAdapter(adapter);
                verticalItemsGrid.setNumColumns(6);

                if (itemGroups.get(1).get(0) != null) {
                    VodItem item = itemGroups.get(1).get(0);
                    showVodDetails(item);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }


    }

    /**
     * Runs the action bound to a remote key. "OPEN_LIVE_TV" closes this screen, and "OPEN_SERIES"
     * opens Listing with the credentials and closes this screen. Any other name, including the
     * "none" default, does nothing, although onKeyUp still consumes the key.
     */
    private void handleFunctionKey(String functionKeyName) {
        if (functionKeyName.equals("OPEN_LIVE_TV")) {
            finish();
        } else if (functionKeyName.equals("OPEN_SERIES")) {
            Intent intent = new Intent(Parsing.this, Listing.class);

            intent.putExtra("vod_link", vodLink);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("nickname", nickname);

            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onShareClicked(NasShare share) {

    }

    @Override
    public void onShareLongClicked(NasShare share) {

    }


    /**
     * Called for the item in focus. It stores selectedItem for the favorite buttons and sets the
     * title and the favorite label; favImg's click handler reads that label, so it must match
     * favorites here. In plexMode the item carries its own info: the horizontal layout shows the
     * full info panel and the vertical one only the backdrop. Outside plexMode, details wait for a
     * click and MovieInfoTask.
     */
    @Override
    public void showVodDetails(VodItem item) {

        selectedItem = item;
        TextView favText = (TextView) findViewById(R.id.favTextButton);
        TextView mainSeriesName = (TextView) findViewById(R.id.mainSeriesName);
        ImageButton favImageButton = (ImageButton) findViewById(R.id.favButton);
        mainSeriesName.setText(item.getName());
        if (favorites.contains(selectedItem.getName())) {
            favText.setText("Remove From Favorites");
            Drawable d = getResources().getDrawable(android.R.drawable.btn_star_big_on);
            Glide.with(Parsing.this).load(d).into(favImageButton);

        } else {
            favText.setText("Add to Favorites");
            Drawable d = getResources().getDrawable(android.R.drawable.btn_star_big_off);
            Glide.with(Parsing.this).load(d).into(favImageButton);
        }
        if (plexMode && verticalItemsGrid.getVisibility() != View.VISIBLE) {
            showInfoPanel(item.getInfo());
        } else if (plexMode && verticalItemsGrid.getVisibility() == View.VISIBLE) {
            VodInfo vodInfo = item.getInfo();
            Uri uri = !vodInfo.getBackdropUrl().isEmpty() ? Uri.parse(vodInfo.getBackdropUrl()) : Uri.parse(vodInfo.getCoverUrl());
            ImageView mainImageView = (ImageView) findViewById(R.id.imageView);
            Glide.with(getApplicationContext()).load(uri).into(mainImageView);

        }

    }

    @Override
    public void onDownloadDeleted(DownloadedProgram programm) {

    }

    @Override
    public void onVodItemFocused(VodItem vodItem) {

    }


    @Override
    public void onVodItemRecordToggled(VodItem item, boolean isRecording) {

    }

    @Override
    public void onVodItemLongClicked(VodItem vodItem) {

    }

    @Override
    public void onGroupClicked(VodGroup group, boolean contentGroup) {

    }

    @Override
    public void onDownloadClicked(DownloadedProgram programm) {

    }

    @Override
    public void onVodItemChecked(VodItem item, boolean isRecording) {

    }

    @Override
    public void onItemCountChanged(int size) {

    }

    @Override
    public void onRowFocused(LinearLayout main, ViewGroup container, LinearLayout row, VodItem rowItem) {

    }

    @Override
    public void onSeasonItemClicked(d_2 seasonItem) {
    }


    /**
     * Fills the sort spinner with five entries. Position 0 keeps the order, and positions 1 to 4
     * map to comparators 0 to 3 in onItemSelected. It must run before setupViews uses sortSpinner,
     * and onCreate calls it before the load task can finish.
     */
    public void setupSortSpinner() {
        sortSpinner = (Spinner) findViewById(R.id.vodSpinner);


        List<String> list = new ArrayList<String>();
        list.add("Sort");
        list.add("Sort A -> Z");
        list.add("Sort Z -> A");
        list.add("Sort By Rating");
        list.add("Most Recent Added");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(Parsing.this, android.R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        sortSpinner.setAdapter(dataAdapter);


    }


    /**
     * Saves the chosen package as default_player_vod, closes the dialog stored in
     * playerChooserDialog and confirms with a toast. Any exception shows an error dialog instead.
     */
    @Override
    public void onPlayerPicked(PackageInfo packageInfo) {
        try {
            prefs.edit().putString("default_player_vod", packageInfo.packageName).apply();
            playerChooserDialog.cancel();
            Toast.makeText(Parsing.this, "Player is set successfully", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            showMessageDialog("Error", "Seems like the external player is missing, choose a different player", false);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Shows the items of the chosen category in whichever grid is visible. Index 0 is the
     * favorites slot: its list is built from vodItems by name instead of using items, which there
     * is the empty placeholder from setupViews. A new search watcher replaces the previous one, so
     * the search box filters only the current category.
     */
    @Override
    public void onCategorySelected(final List<VodItem> items, int index) {
        ItemsAdapter adapter;
        TextView categoryName = (TextView) findViewById(R.id.categoryName);

        boolean vertical;

        // The flag passed to ItemsAdapter is true exactly when the vertical grid is in use (the horizontal grid is not visible), as in setupVerticalGrid (true) and setupViews (false).
        if (itemsGrid.getVisibility() != View.VISIBLE) {
            vertical = true;
        } else {
            vertical = false;
        }
        List<VodItem> favList = new ArrayList<VodItem>();
        if (index == 0) {
            for (VodItem vodItem : vodItems) {
                if (favorites.contains(vodItem.getName())) {
                    favList.add(vodItem);
                }
            }

            adapter = new ItemsAdapter(favList, Parsing.this, Parsing.this, vertical);
            categoryName.setText("Favorites");
        } else {
            try {
                // The heading comes from the first item's category name, which is why setupViews
                // renames the "ALL" copies. An empty list throws here and keeps the old heading.
                categoryName.setText(items.get(0).getCategoryName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            adapter = new ItemsAdapter(items, Parsing.this, Parsing.this, vertical);
        }

        if (itemsGrid.getVisibility() != View.VISIBLE) {
            verticalItemsGrid.setAdapter(adapter);
            verticalItemsGrid.setNumColumns(6);
        } else {
            itemsGrid.setAdapter(adapter);
            itemsGrid.setNumRows(1);
        }


        TextView searchEdit = (TextView) findViewById(R.id.searchTextView);
        // Removing the old watcher first keeps a single filter active; otherwise each category
        // change would add one more listener working on a stale list.
        searchEdit.removeTextChangedListener(searchWatcher);
        searchEdit.addTextChangedListener(searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                List<VodItem> filteredList = new ArrayList<>();
                if (items != null) {
                    // Case-insensitive substring match on the name, so typing "road" keeps "Summer
                    // Road". The filtered list replaces the items of the adapter in the visible
                    // grid.
                    for (VodItem c : index == 0 ? favList : items) {
                        if (c.getName().toLowerCase().contains(s.toString().toLowerCase())) {

                            filteredList.add(c);
                        }
                    }
                }

                ItemsAdapter adapter;
                if (itemsGrid.getVisibility() == View.VISIBLE) {
                    adapter = (ItemsAdapter) itemsGrid.getAdapter();
                } else {
                    adapter = (ItemsAdapter) verticalItemsGrid.getAdapter();
                }
                adapter.setItems(filteredList);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        // Long press on the center key opens the settings menu
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                && (action == KeyEvent.ACTION_DOWN || action == 109)) {
            // Only a key event the system marks as a long press opens the menu; a short press goes
            // on to super and acts as usual.
            if (event.isLongPress()) {
                showSettingsMenu();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    public void onExternalPlayerSelected(PackageInfo packageInfo, String url) {
        try {
            if (defaultPlayerChecked) {
                prefs.edit().putString("default_player_vod", packageInfo.packageName).apply();
            }

            try {
                externalPlayerDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setDataAndType(Uri.parse(url), "video/*");
            intent.setPackage(packageInfo.packageName);
            startActivity(intent);
        } catch (Exception e) {
            showMessageDialog("Error", "Seems like the external player is missing, choose a different player", false);
        }
    }

    @Override
    public void onVodNameSelected(String vodName) {}

    @Override
    public void onPositionSelected(int index) {}

    /**
     * Outside plexMode the clicked item holds only list data, so the click stores currentItem and
     * fetches details with MovieInfoTask, which opens the panel or the dialog. In plexMode the
     * item already has its info: the horizontal layout plays at once and the vertical one opens
     * showMovieDialog.
     */
    @Override
    public void onVodItemClicked(VodItem item) {

        if (!plexMode) {
            currentItem = item;
            new MovieInfoTask().execute(item.getId());
        } else {
            VodInfo info = item.getInfo();
            plexMovie = info;

            if (verticalItemsGrid.getVisibility() != View.VISIBLE) {
                playVod(info.getLink());
            } else {
                showMovieDialog(info);
            }

        }

    }

    /**
     * A press more than 300 ms after the last handled one stores the time and steps back one
     * level: group manager, then settings panel, then info panel, or slides the category list in
     * when neither it nor the info panel is showing. A faster press opens the exit dialog without
     * storing the time: presses at 1000 and 1200 ms differ by 200 and open it, and a third at 1400
     * differs by 400 from the stored 1000 and is handled normally. super is never called.
     */
    @Override
    public void onBackPressed() {
        LinearLayout infoLayoutMain = (LinearLayout) findViewById(R.id.infoLayout);
        LinearLayout categoryLayout = (LinearLayout) findViewById(R.id.categoryLayout);
        LinearLayout settingsLayout = (LinearLayout) findViewById(R.id.vodSettingsLayout);
        LinearLayout groupSettingsLayout = (LinearLayout) findViewById(R.id.groupsHideLayout);

        if (System.currentTimeMillis() - lastBackPressTime > 300) {
            lastBackPressTime = System.currentTimeMillis();


            try {
                if (settingsLayout.getVisibility() == View.VISIBLE) {

                    if (groupSettingsLayout.getVisibility() == View.VISIBLE) {

                        // Same closing steps as the Back button in showGroupManager, so leaving
                        // with the remote key also saves the hidden groups.
                        if (groupsAdapter != null) {
                            hiddenGroups = groupsAdapter.getHiddenGroups();
                        }


                        saveHiddenGroups();

                        groupSettingsLayout.setVisibility(View.GONE);
                        LinearLayout setLayout = (LinearLayout) findViewById(R.id.settingsGroupManagerLayout);
                        setLayout.requestFocus();

                        if (categoryAdapter != null) {
                            try {
                                categoryAdapter.setHiddenGroups(hiddenGroups);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        settingsLayout.setVisibility(View.GONE);
                        itemsGrid.requestFocus();
                    }


                } else if (infoLayoutMain.getVisibility() != View.VISIBLE && categoryLayout.getVisibility() != View.VISIBLE) {
                    Animation animation = new SlideAnimation(categoryLayout, 500, 0);
                    categoryLayout.startAnimation(animation);
                    categoryGrid.requestFocus();
                } else if (infoLayoutMain.getVisibility() == View.VISIBLE) {
                    infoLayoutMain.setVisibility(View.GONE);
                    itemsGrid.requestFocus();
                }

            } catch (Exception e) {

            }
        } else {
            ExitDialogHelper.showExitDialog(this, this);
        }
    }




    public Parsing() {
        final Handler dummyTvHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                showMessageDialog("ERROR", "This feature is available only on certified Android TV 8.0+ devices, such as: Mi Box, NVIDIA Shield etc.", false);
                Switch buildFavoritesChannelSwtich = (Switch) findViewById(R.id.buildFavChannelSwitch);
                Switch updateFavoritesChannelSwitch = (Switch) findViewById(R.id.updateFavChannelsSwitch);

                buildFavoritesChannelSwtich.setChecked(false);
                updateFavoritesChannelSwitch.setChecked(false);
            }
        };

        final Handler dummyTvHandler2 = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                Switch buildVodChannelsSwitch = (Switch) findViewById(R.id.buildChannelsSwitch);

                buildVodChannelsSwitch.setChecked(false);

                Toast.makeText(Parsing.this, "Seems like ur device is not supporting this feature!", Toast.LENGTH_SHORT).show();
            }
        };
    }


    /**
     * Sets up the screen in an order that matters. Preferences and layout come first, then the
     * intent extras that the load tasks and file names need, then the load task and license check,
     * then listeners and file reads. Files read after the task starts (favorites, channels, hidden
     * groups) are still ready for setupViews, because the task's onPostExecute waits for the main
     * thread, which is busy until onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent intent = getIntent();

        prefs = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        scaleMode = prefs.getBoolean("scale_mode", false);

        if (scaleMode) {
            setContentView(R.layout.activity_vod_scaled);
        } else {
            setContentView(R.layout.activity_vod);
        }


        vodLink = intent.getStringExtra("vod_link");
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
        nickname = intent.getStringExtra("nickname");

        plexMode = intent.getBooleanExtra("plex", false);

        if (plexMode) {
            plexIp = intent.getStringExtra("ip");
            plexPort = intent.getStringExtra("port");
            plexToken = intent.getStringExtra("token");
            plexScheme = intent.getStringExtra("scheme");
        }


        vodPrefs = getSharedPreferences("iMPlayerVOD", Context.MODE_PRIVATE);
        vodPrefs.getString("app_name", "");
        vodPrefs.getString("package_name", "");

        // plexMode picks PlexLoadTask; otherwise XtreamLoadTask reads categories and streams from
        // vodLink with the username and password.
        if (plexMode) {

            new PlexLoadTask().execute();
        } else {

            new XtreamLoadTask().execute();
        }


        checkLicense();

        final ImageButton menuImg = (ImageButton) findViewById(R.id.menuButton);
        final ImageButton catImg = (ImageButton) findViewById(R.id.catButton);
        final ImageButton favImg = (ImageButton) findViewById(R.id.favButton);

        menuImg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    final TextView menuText = (TextView) findViewById(R.id.menuText);

                    menuText.setVisibility(View.VISIBLE);
                } else {
                    final TextView menuText = (TextView) findViewById(R.id.menuText);

                    menuText.setVisibility(View.GONE);
                }
            }
        });


        menuImg.setOnClickListener(view -> {
            showSettingsMenu();

        });

        catImg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (hasFocus) {
                    final TextView catText = (TextView) findViewById(R.id.catText);

                    catText.setVisibility(View.VISIBLE);
                } else {
                    final TextView catText = (TextView) findViewById(R.id.catText);

                    catText.setVisibility(View.GONE);
                }
            }
        });


        // Slides the category list in with SlideAnimation(…, 500, 0), the same call onBackPressed
        // uses to reveal it, and gives the category grid focus.
        catImg.setOnClickListener(view -> {

            final LinearLayout categoryBackLayout = (LinearLayout) findViewById(R.id.categoryLayout);

            categoryBackLayout.startAnimation(new SlideAnimation(categoryBackLayout, 500, 0));
            categoryGrid.requestFocus();

        });


        favImg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (hasFocus) {
                    final TextView favText = (TextView) findViewById(R.id.favTextButton);

                    favText.setVisibility(View.VISIBLE);
                } else {
                    final TextView favText = (TextView) findViewById(R.id.favTextButton);

                    favText.setVisibility(View.GONE);
                }
            }
        });

        // Toggles selectedItem in favorites according to the label text set in showVodDetails. It
        // rewrites the whole list to nickname_vod_fav.json and flips both the label and the star
        // icon, so the next click does the opposite.
        favImg.setOnClickListener(view -> {
            final TextView favText = (TextView) findViewById(R.id.favTextButton);

            if (favText.getText().toString().contains("Add")) {
                favorites.add(selectedItem.getName());
                try {
                    JSONObject root = new JSONObject();
                    root.put("fav", new JSONArray(favorites));
                    AppUtils.writeJson(getFilesDir() + "/" + nickname + "_vod_fav.json", root);

                } catch (Exception e) {

                }

                favText.setText("Remove From Favorites");
                Drawable d = getResources().getDrawable(android.R.drawable.btn_star_big_on);
                Glide.with(Parsing.this).load(d).into(favImg);


            } else {
                favorites.remove(selectedItem.getName());
                try {
                    JSONObject root = new JSONObject();
                    root.put("fav", new JSONArray(favorites));
                    AppUtils.writeJson(getFilesDir() + "/" + nickname + "_vod_fav.json", root);

                } catch (Exception e) {

                }
                favText.setText("Add to Favorites");

                Drawable d = getResources().getDrawable(android.R.drawable.btn_star_big_off);
                Glide.with(Parsing.this).load(d).into(favImg);
            }

        });


        setupSortSpinner();


        try {
            File favFile = new File(getFilesDir() + "/" + nickname + "_vod_fav.json");
            // A missing file leaves favorites empty; a malformed one is logged, and names read
            // before the error are kept.
            if (favFile.exists()) {
                JSONObject reader = AppUtils.readJson(getFilesDir() + "/" + nickname + "_vod_fav.json");
                JSONArray array = reader.optJSONArray("fav");
                for (int i = 0; i < array.length(); i++) {
                    String fav = array.getString(i);
                    favorites.add(fav);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final CheckBox verticalBox = (CheckBox) findViewById(R.id.verticalCheckBox);

        verticalItemsGrid = (VerticalGridView) findViewById(R.id.verticalItemsGrid);
        itemsGrid = (HorizontalGridView) findViewById(R.id.itemsGrid);

        // Switches between the one-row horizontal grid and the six-column vertical grid, moves the
        // top buttons' focus-down target to match, and saves the choice as vertical_on. Turning
        // vertical off shows the "ALL" group again, whichever category was selected before.
        verticalBox.setOnCheckedChangeListener((checkBox, isChecked) -> {

            if (isChecked) {
                menuImg.setNextFocusDownId(R.id.verticalItemsGrid);
                favImg.setNextFocusDownId(R.id.verticalItemsGrid);
                catImg.setNextFocusDownId(R.id.verticalItemsGrid);

                verticalItemsGrid.setVisibility(View.VISIBLE);
                itemsGrid.setVisibility(View.GONE);

                setupVerticalGrid();
                verticalOn = true;
                prefs.edit().putBoolean("vertical_on", verticalOn).apply();
            } else {
                menuImg.setNextFocusDownId(R.id.itemsGrid);
                favImg.setNextFocusDownId(R.id.itemsGrid);
                catImg.setNextFocusDownId(R.id.itemsGrid);

                verticalItemsGrid.setVisibility(View.GONE);
                itemsGrid.setVisibility(View.VISIBLE);

                ItemsAdapter adapter = new ItemsAdapter(itemGroups.get(1), Parsing.this, Parsing.this, false);

                itemsGrid.setAdapter(adapter);
                itemsGrid.setNumRows(1);

                if (itemGroups.get(1).get(0) != null) {
                    VodItem item = itemGroups.get(1).get(0);
                    showVodDetails(item);
                }
                verticalOn = false;
                prefs.edit().putBoolean("vertical_on", verticalOn).apply();
            }
        });



        // Reads the layout written by saveChannelsToJson back into channelList. Channel names mark
        // what exists: with nickname "Home", "Home VOD Favorites" sets favChannelBuilt, and "Home
        // VOD Action" sets vodChannelBuilt because it contains "Home VOD" but not "Favorites".
        try {
            File channelsFile = new File(getFilesDir() + "/" + nickname + "_leanback_channels.json");
            if (channelsFile.exists()) {

                JSONObject reader = AppUtils.readJson(getFilesDir() + "/" + nickname + "_leanback_channels.json");

                // Keys are tried from "0" up to reader.length() - 1, so with keys "0" and "2" only
                // "0" is found; a missing key yields null and is skipped.
                for (int i = 0; i < reader.length(); i++) {
                    Channel2 channel = null;
                    JSONArray channelArray = reader.optJSONArray("" + i);

                    if (channelArray != null) {
                        JSONObject channelData = channelArray.optJSONObject(0);

                        String channelNickname = channelData.optString("nickname");
                        String channelName = channelData.optString("name");
                        long channelId = channelData.optLong("id");
                        JSONArray programsArray = channelData.optJSONArray("programs");
                        List<ChannelProgram> programsList = new ArrayList<>();

                        if (programsArray != null) {
                            JSONObject programData = programsArray.optJSONObject(0);

                            for (int j = 0; j < programData.length(); j++) {
                                JSONArray programEntry = programData.optJSONArray("" + j);

                                long programId = programEntry.optLong(0);

                                List<String> genres = new ArrayList<>();
                                List<Long> weekDays = new ArrayList<>();
                                List<Long> seconds = new ArrayList<>();

                                JSONArray genresArray = programEntry.optJSONArray(1);
                                if (genresArray != null) {
                                    for (int k = 0; k < genresArray.length(); k++) {
                                        genres.add(genresArray.optString(k));
                                    }
                                }

                                JSONArray weekDaysArray = programEntry.optJSONArray(2);
                                if (weekDaysArray != null) {
                                    for (int k = 0; k < weekDaysArray.length(); k++) {
                                        weekDays.add(weekDaysArray.optLong(k));
                                    }
                                }

                                JSONArray secondsArray = programEntry.optJSONArray(3);
                                if (secondsArray != null) {
                                    for (int k = 0; k < secondsArray.length(); k++) {
                                        seconds.add(secondsArray.optLong(k));
                                    }
                                }

                                ChannelProgram thisProgram = new ChannelProgram(programId, genres, weekDays, seconds);
                                programsList.add(thisProgram);
                            }
                        }
                        channel = new Channel2(channelName, channelId, programsList, channelNickname);

                        if (channelName.equals(channelNickname + " VOD Favorites")) {
                            favChannelBuilt = true;
                        }

                        if (channelName.contains(channelNickname + " VOD") && !channelName.contains("Favorites")) {
                            vodChannelBuilt = true;
                        }
                        channelList.add(channel);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateFavChannels = vodPrefs.getBoolean("fav_channel_update", false);


        // Hidden group names are read last; setupViews later hands them to CategoryAdapter2.
        try {
            File hiddenFile = new File(getFilesDir() + "/" + nickname + "vod_hidden_groups.json");
            if (hiddenFile.exists()) {
                JSONObject reader = AppUtils.readJson(getFilesDir() + "/" + nickname + "vod_hidden_groups.json");
                JSONArray array = reader.optJSONArray("hidden_groups");
                for (int i = 0; i < array.length(); i++) {
                    String hidden = array.getString(i);
                    hiddenGroups.add(hidden);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Saves the spinner position as sort_vod and sorts every group in place, using the comparator
     * taken from that group's first item. Position 1 uses getComparator(0), 2 uses 1, 3 uses 2 and
     * 4 uses 3. An empty group, such as the favorites placeholder, throws on get(0) and is skipped
     * by its own catch. The "ALL" group sorts its own copies apart from the category groups, and
     * only the visible grid's adapter is notified.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, final View view, int pos, long id) {

        ItemsAdapter adapter = null;
        try {
            if (itemsGrid != null) {
                if (itemsGrid.getVisibility() == View.VISIBLE) {
                    adapter = (ItemsAdapter) itemsGrid.getAdapter();
                } else if (verticalItemsGrid.getVisibility() == View.VISIBLE) {
                    adapter = (ItemsAdapter) verticalItemsGrid.getAdapter();
                }
            }

            prefs.edit().putInt("sort_vod", pos).apply();

            // Position 0 ("Sort") and any other value change nothing, but the position is still
            // saved above.
            switch (pos) {
                default:

                    break;
                case 1:

                    for (int i = 0; i < itemGroups.size(); i++) {
                        try {
                            Collections.sort(itemGroups.get(i), itemGroups.get(i).get(0).getComparator(0));
                        } catch (Exception e) {
                        }

                    }
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    for (int i = 0; i < itemGroups.size(); i++) {
                        try {

                            Collections.sort(itemGroups.get(i), itemGroups.get(i).get(0).getComparator(1));
                        } catch (Exception e) {
                        }

                    }
                    adapter.notifyDataSetChanged();
                    break;
                case 3:
                    for (int i = 0; i < itemGroups.size(); i++) {
                        try {

                            Collections.sort(itemGroups.get(i), itemGroups.get(i).get(0).getComparator(2));
                        } catch (Exception e) {
                        }

                    }
                    adapter.notifyDataSetChanged();
                    break;
                case 4:
                    for (int i = 0; i < itemGroups.size(); i++) {
                        try {

                            Collections.sort(itemGroups.get(i), itemGroups.get(i).get(0).getComparator(3));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    adapter.notifyDataSetChanged();
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onNothingSelected(AdapterView<?> view) {

    }

    @Override
    public void onItemsChanged(List<VodItem> items) {

    }

    /**
     * Checks the ten bound key codes in order, so when two slots share a code only the first
     * slot's function runs. A bound key is consumed even when its function does nothing.
     * DPAD_RIGHT is always consumed and, while the category list is visible, slides it out with
     * SlideAnimation(…, 300, 1). MENU opens the settings menu, and any other key goes to super.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        try {

            if (keyCode == firstCode) {
                handleFunctionKey(firstFunc);
                event.startTracking();
                return true;
            } else if (keyCode == secondCode) {
                handleFunctionKey(secondFunc);
                event.startTracking();
                return true;
            } else if (keyCode == thirdCode) {
                handleFunctionKey(thirdFunc);
                event.startTracking();
                return true;
            } else if (keyCode == forthCode) {
                handleFunctionKey(forthFunc);
                event.startTracking();
                return true;
            } else if (keyCode == fifthCode) {
                handleFunctionKey(fifthFunc);
                event.startTracking();
                return true;
            } else if (keyCode == sixCode) {
                handleFunctionKey(sixFunc);
                event.startTracking();
                return true;
            } else if (keyCode == sevenCode) {
                handleFunctionKey(sevenFunc);
                event.startTracking();
                return true;
            } else if (keyCode == eightCode) {
                handleFunctionKey(eightFunc);
                event.startTracking();
                return true;
            } else if (keyCode == nineCode) {
                handleFunctionKey(nineFunc);
                event.startTracking();
                return true;
            } else if (keyCode == tenCode) {
                handleFunctionKey(tenFunc);
                event.startTracking();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                LinearLayout categoryLayout = (LinearLayout) findViewById(R.id.categoryLayout);

                if (categoryLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = new SlideAnimation(categoryLayout, 300, 1);
                    categoryLayout.startAnimation(animation);
                }

                return true;
            }


            if ((keyCode == KeyEvent.KEYCODE_MENU)) {
                showSettingsMenu();
                return true;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


        return super.onKeyUp(keyCode, event);
    }


    /**
     * When the update preference is on, every stop refreshes the favorites channel in a background
     * task, so the channel reflects favorites changed during this visit.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (updateFavChannels) {
            Toast.makeText(Parsing.this, "Updating Android TV Favorites Channel...", Toast.LENGTH_LONG).show();
            new FavoritesUpdateTask().execute();
        }


    }

    /**
     * Background load for plexMode. It reads the library sections of type movie and fetches each
     * section's movies into its own group, dropping empty sections. It then flattens the groups
     * into vodItems. Flattening here, before setupViews inserts "ALL" and favorites into
     * itemGroups, keeps each movie in vodItems once.
     */
    public class PlexLoadTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                String link = plexScheme + "://" + plexIp + ":" + plexPort;
                String sections = plexScheme + "://" + plexIp + ":" + plexPort + "/library/sections";

                Log.d("Robin", "doInBackground: " + link + "\nsection: " + sections);

                // The instance is not kept; the parse calls below are made on the class.
                new ChannelParser(vodLink, "", getApplicationContext());

                categories = ChannelParser.parsePlexSections(sections + "?X-Plex-Token=" + plexToken, "movie", false);

                for (Category category : categories) {
                    List<VodItem> sectionItems;

                    // Only this section's items. The vodItems field is filled only by
                    // the loop after this one.
                    sectionItems = ChannelParser.parsePlexMovies(sections + "/" + category.getId() + "/all?X-Plex-Token=" + plexToken, link, plexToken, category.getName());


                    if (!sectionItems.isEmpty()) {
                        itemGroups.add(sectionItems);
                    }

                }

                for (List<VodItem> group : itemGroups) {
                    vodItems.addAll(group);
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Runs on the main thread. With no movies it shows an error dialog that closes the screen
         * when dismissed, but setupViews still runs underneath.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (vodItems.isEmpty()) {
                showMessageDialog("Error", "Seems like your provider does not offer VOD service!", true);
            }

            final ProgressBar vodProgressBar = (ProgressBar) findViewById(R.id.vodProgressBar);
            vodProgressBar.setVisibility(View.GONE);

            setupViews();
        }
    }


    /**
     * Background load from the vodLink API: one request with action=get_vod_categories and one
     * with action=get_vod_streams. Grouping is left to onPostExecute on the main thread.
     */
    public class XtreamLoadTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... urls) {
            try {

                String vodExtra = "username=" + username + "&password=" + password + "&action=get_vod_categories";
                Log.d("Robin", "doInBackground: " + vodLink + " : action=get_vod_categories");
                ChannelParser parser = new ChannelParser(vodLink, vodExtra, getApplicationContext());

                categories = parser.parseCategories();
                vodExtra = "username=" + username + "&password=" + password + "&action=get_vod_streams";
                parser = new ChannelParser(vodLink, vodExtra, getApplicationContext());

                // Replaces the vodItems list object. If a parse throws first, the earlier empty
                // list remains and onPostExecute reports that no movies arrived.
                vodItems = parser.parseVodStreams();


                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (vodItems.isEmpty()) {
                showMessageDialog("Error", "Seems like your provider does not offer VOD service!", true);
            }

            final ProgressBar vodProgressBar = (ProgressBar) findViewById(R.id.vodProgressBar);
            vodProgressBar.setVisibility(View.GONE);

            // Splits vodItems by category id, in category order, and names each item after its
            // category. Categories 1 "Action" and 2 "Drama" with items in 1, 2, 1 give [Action:
            // first, third] and [Drama: second]. Categories without items are dropped, and items
            // whose id matches no category stay only in vodItems. Without categories, all movies
            // form a single group.
            if (categories.isEmpty()) {
                if (!vodItems.isEmpty()) {
                    itemGroups.add(vodItems);
                }
            } else {
                if (!vodItems.isEmpty()) {

                    for (int i = 0; i < categories.size(); i++) {
                        String id = categories.get(i).getId();
                        String categoryName = categories.get(i).getName();

                        List<VodItem> itemsList = new ArrayList<>();

                        for (int j = 0; j < vodItems.size(); j++) {
                            if (vodItems.get(j).getCategoryId().equals(id)) {
                                vodItems.get(j).setCategoryName(categoryName);
                                itemsList.add(vodItems.get(j));
                            }
                        }

                        if (!itemsList.isEmpty()) {
                            itemGroups.add(itemsList);
                        }
                    }
                }


            }

            setupViews();
        }
    }


    /**
     * Fetches details for one movie id with action=get_vod_info. A failed fetch returns a new
     * VodInfo instead of null, so onPostExecute can still build the link from currentItem.
     */
    public class MovieInfoTask extends AsyncTask<Integer, Integer, VodInfo> {

        @Override
        protected VodInfo doInBackground(Integer... params) {
            try {

                String vodInfoQuery = "username=" + username + "&password=" + password + "&action=get_vod_info&vod_id=" + params[0];
                ChannelParser parser = new ChannelParser(vodLink, vodInfoQuery, getApplicationContext());


                return parser.parseVodInfo();
            } catch (Exception e) {
                e.printStackTrace();

                return new VodInfo();
            }
        }


        @Override
        protected void onPostExecute(VodInfo info) {

            // The vertical grid shows the dialog; the horizontal one fills the info panel and
            // wires its play button. In both cases an id of 0 falls back to currentItem's id, and
            // the link follows the same pattern as buildProgram.
            if (verticalItemsGrid.getVisibility() == View.VISIBLE) {
                int id = info.getId();
                if (id == 0) {
                    id = currentItem.getId();
                }
                String link = vodLink;
                link = link.substring(0, link.indexOf("player"));
                link = link + "movie/" + username + "/" + password + "/" + id + "." + currentItem.getExtension();
                info.setLink(link);

                showMovieDialog(info);
            } else {
                LinearLayout mainInfoLayout = (LinearLayout) findViewById(R.id.infoLayout);
                mainInfoLayout.setVisibility(View.VISIBLE);
                LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.playLayout);

                showInfoPanel(info);
                int id = info.getId();
                if (id == 0) {
                    id = currentItem.getId();
                }
                String link = vodLink;
                link = link.substring(0, link.indexOf("player"));
                link = link + "movie/" + username + "/" + password + "/" + id + "." + currentItem.getExtension();
                info.setLink(link);

                Log.d("Robin", "onPostExecute: movie " + id);

                // Focus moves to play so one press starts the movie. The listener is set again on
                // every fetch, so it always plays the latest info.
                buttonLayout.requestFocus();

                buttonLayout.setOnClickListener(view -> {
                    playVod(info.getLink());
                });
            }
        }
    }


    /**
     * Runs refreshFavoriteChannels and then saveChannelsToJson off the main thread; that order
     * puts the newly inserted program ids into the file. Both steps swallow their errors, so the
     * closing toast shows either way.
     */
    private class FavoritesUpdateTask extends AsyncTask<File, Integer, Long> {
        @Override
        protected Long doInBackground(File... files) {

            refreshFavoriteChannels();
            saveChannelsToJson();

            return null;
        }


        @Override
        protected void onPostExecute(Long result) {
            Toast.makeText(Parsing.this, "Finished updating favorites channel", Toast.LENGTH_SHORT).show();
        }
    }


}
