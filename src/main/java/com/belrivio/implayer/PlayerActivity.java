/*
 * Plays one video full-screen in ExoPlayer. The source can be a remote link, a local or NAS file,
 * an Emby-token source, or a portal stream link fetched through a handshake, profile and
 * create-link request chain. onCreate reads the launch intent into fields, then either builds the
 * player at once with preparePlayer or starts startStalkerRequest, whose last callback calls
 * playStream. Both builders create a fresh trackSelector and player and set mediaSource and
 * dataSourceFactory, which loadSubtitle, the decoder toggle and the progress timer use later.
 * Overlays for the channel menu, subtitle search, resume prompt, info panel and next-episode
 * prompt are driven by keys, buttons and timers. For movies and TV episodes, saveProgress writes
 * progress to Realm on stop and on each episode change, and back can return it as an activity
 * result.
 */
package com.belrivio.implayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.VerticalGridView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.belrivio.implayer.adapters.ExternalPlayerAdapter;
import com.belrivio.implayer.adapters.SubtitleAdapter;
import com.belrivio.implayer.listener.OpenSubtitlesService;
import com.belrivio.implayer.listener.PlayerEventListener;
import com.belrivio.implayer.listener.StalkerApi;
import com.belrivio.implayer.models.Episode;
import com.belrivio.implayer.models.SeriesData;
import com.belrivio.implayer.models.SubtitleItem;
import com.belrivio.implayer.models.VodInfo;
import com.belrivio.implayer.parsers.ChannelParser;
import com.belrivio.implayer.storage.PlaybackRecord;
import com.belrivio.implayer.storage.SeriesPlaybackRecord;
import com.belrivio.implayer.utils.AppUtils;
import com.belrivio.implayer.utils.StalkerUtils;

import implayer.apphosts1.highway.R;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements PlayerEventListener so the subtitle and external-player adapters, which are given
 * this activity, can call loadSubtitle and openInExternalPlayer back on it; OnItemSelectedListener
 * serves the subtitle language spinner.
 */
public class PlayerActivity extends Activity implements PlayerEventListener, AdapterView.OnItemSelectedListener {

    /**
     * Assigned by every branch of preparePlayer and by playStream; reused for a separate audio
     * link and, when embyToken is null or empty, for subtitle files in loadSubtitle.
     */
    private DefaultDataSourceFactory dataSourceFactory;
    /**
     * Static reference assigned in onCreate; showExternalPlayerDialog uses it as the context of
     * its error Toast.
     */
    public static Activity activity;
    /**
     * Static so the static setVolume can reach it. Each preparePlayer or playStream call
     * overwrites it with a new instance, and releasePlayer releases the current one without
     * clearing the field.
     */
    private static SimpleExoPlayer player;
    private PlayerView playerView;
    private MediaSource mediaSource;
    private boolean movie = false;
    /**
     * Together with movie, picks which Realm record saveProgress writes and whether onBackPressed
     * returns a result; movie is checked first in both places.
     */
    private boolean tvMode = false;
    /**
     * Loaded from vod_software_decoder; when true, each newly built player's renderers factory
     * turns extension renderers on.
     */
    private boolean softwareDecoder = false;
    private SharedPreferences prefs;
    private String logTag = "PlayerActivity";
    private String link = "";
    /**
     * Catchup and localFile are the two flags under which onBackPressed and onKeyUp act; both also
     * start unmuted and skip picture-in-picture.
     */
    private boolean catchup = false;
    /**
     * Set when the channel menu or subtitle panel opens; while true, dispatchKeyEvent neither
     * reopens the menu nor shows the controller. Only onBackPressed sets it back to false.
     */
    private boolean menuOpen = false;
    /**
     * Null or empty means no Emby headers. Otherwise it selects the header-carrying httpFactory
     * path in preparePlayer and loadSubtitle, Emby poster URLs in the info panel and direct
     * episode URLs in playNextEpisode.
     */
    private String embyToken = "";
    /**
     * Cycles on each resize click: 0 applies FILL and becomes 1, 1 applies FIT and becomes 2, 2
     * applies ZOOM and returns to 0.
     */
    private int resizeMode = 0;
    private String title = "";
    private Spinner languageSpinner;
    /**
     * Mirrors spinner focus, so onItemSelected acts only on a choice made while the spinner has
     * focus and ignores the setSelection made during setup.
     */
    private boolean languageFocused = false;
    /**
     * Both default to -1 when the intent lacks them. episode is a zero-based index into episodes,
     * shown to the user and sent to the subtitle search as episode + 1.
     */
    private int season = 0;
    private int episode = 0;
    private ArrayList<Episode> episodes;
    private boolean nas = false;
    /**
     * For NAS it is replaced with the share's local path after connecting; for local files
     * preparePlayer wraps it with Uri.fromFile.
     */
    private String filePath;
    private Realm realm;
    private Timer timer;
    private boolean localFile;
    /**
     * Rebuilt with every player. Renderer 2, which the menu calls closed captions, starts disabled
     * and is enabled by applySubtitleSettings(false) or loadSubtitle.
     */
    private DefaultTrackSelector trackSelector;
    private String username = "";
    private String password = "";
    private String url;
    private String nickname;
    private String tempDomain = "";
    private String tempHostName = "";
    private String tempSharename = "";
    private String tempFolder = "";
    private String tempFileName = "";
    private String tempUsername = "";
    private String tempPassword = "";
    private Dialog chooserDialog;
    private ProgressBar progressBar;
    private ImageView pauseIcon;
    /**
     * Read by preparePlayer and playStream right after prepare. onCreate clears it for catchup,
     * local files and API levels below 24, and again after entering picture-in-picture.
     */
    private boolean muteOnStart = true;
    private NasShare nasShare;
    /**
     * Tooltip text for the decoder button. It names the mode a click switches to, not the current
     * one: with the software decoder on, it reads "Hardware Decoder".
     */
    private String decoderToggleLabel = "Software Decoder";
    /**
     * From cc_black_background; decides whether applySubtitleSettings gives captions a black
     * background or a transparent one.
     */
    private boolean ccBlackBackground;
    /**
     * Filled by loadWatchedList from the per-nickname file; entries are appended without clearing
     * the list first.
     */
    private List<String> watchedList = new ArrayList<>();
    /**
     * Progress percentage at which the timer raises the next-episode prompt; 95 unless the intent
     * supplies percentage.
     */
    private int watchedPercent = 95;
    private VodInfo vodInfo = null;
    private SeriesData seriesData = null;
    /**
     * True while the info panel is down; onKeyUp will not open it again, and onBackPressed closes
     * it before anything behind it.
     */
    private boolean infoShown = false;
    /**
     * When non-empty, preparePlayer merges this link as a separate audio source with the video
     * source.
     */
    private String audioLink = "";
    /**
     * Both must be nonzero for onCreate to offer resuming; savedPosition, in milliseconds, is the
     * seek target and is also shown formatted in the prompt.
     */
    private int savedProgress = 0;
    private long savedPosition = 0;
    /**
     * True while the resume prompt is up. onKeyUp ignores every key then, and onBackPressed closes
     * the prompt and cancels its countdown.
     */
    private boolean resumeDialogShown = false;
    private String subtitleLanguage;
    /**
     * The episode index at launch, kept while episode moves on. It picks the record passed to
     * buildEpisodeTitle, and onBackPressed compares it with episode to tell whether any episode
     * was advanced.
     */
    private int lastEpisodeIndex = 0;
    /**
     * From always_show_cc; when true, each new player enables the captions renderer five seconds
     * after being built.
     */
    private boolean alwaysShowCc;
    private boolean plex;
    /**
     * Assigned only in the Emby branch of preparePlayer; loadSubtitle uses it for subtitle files
     * whenever embyToken is non-empty.
     */
    private DefaultHttpDataSourceFactory httpFactory;
    private String token = "";
    /**
     * These three calls of the portal chain are kept so that a restart of the chain, or onDestroy,
     * can cancel any still pending.
     */
    private Call<ResponseBody> tokenCall;
    private Call<ResponseBody> profileCall;
    private Call<ResponseBody> linkCall;
    private StalkerApi stalkerService;
    private Retrofit retrofit;
    private boolean stalker;
    /**
     * "Bearer " plus the handshake's js.token; sent with the profile and link requests.
     */
    private String bearerToken = "";
    private String referer = "";
    private String server = "";
    private String cookies = "";
    private String mac = "";
    /**
     * js.random from the handshake; passed with mac to StalkerUtils.buildSignature for the profile
     * request.
     */
    private String random = "";
    /**
     * Portal command for a live item. It is sent to createLink and is also Base64-decoded into
     * JSON to read its stream_id.
     */
    private String cmd;
    private boolean stalkerArchive;
    /**
     * Names the archive file, sent as auto%20/media/<archiveId>.mpg when stalkerArchive is set.
     */
    private String archiveId;
    /**
     * Ten-second countdown behind the resume prompt; cancelled by either button or by back.
     */
    private CountDownTimer resumeTimer;

    /**
     * Reads every launch option from the intent, then starts playback or the portal request. After
     * that it wires the buttons and language spinner. The resume prompt comes last, after playback
     * or the request has begun.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        /*
          Prevents screen from locking
         */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        playerView = findViewById(R.id.playerView);

        // This preferences file holds the decoder, caption, subtitle-language and subtitle-service
        // URL settings read here and in the subtitle search.
        prefs = getSharedPreferences("myiptvonline", MODE_PRIVATE);

        Intent intentIn = getIntent();
        link = intentIn.getStringExtra("link");
        audioLink = intentIn.getStringExtra("audio_link");
        catchup = intentIn.getBooleanExtra("catchup", false);
        filePath = intentIn.getStringExtra("filePath");
        localFile = intentIn.getBooleanExtra("file", false);
        nas = intentIn.getBooleanExtra("nas", false);
        plex = intentIn.getBooleanExtra("plex", false);
        movie = intentIn.getBooleanExtra("movie", false);
        tvMode = intentIn.getBooleanExtra("tv", false);
        stalker = intentIn.getBooleanExtra("stalker", false);
        stalkerArchive = intentIn.getBooleanExtra("stalker_archive", false);
        savedProgress = intentIn.getIntExtra("progress", 0);
        savedPosition = intentIn.getLongExtra("progressInMills", 0);
        embyToken = intentIn.getStringExtra("emby_token");
        // -1 marks an absent value; the second-name label and the subtitle search both check for
        // it.
        season = intentIn.getIntExtra("season", -1);
        episode = intentIn.getIntExtra("episode", -1);
        // Fixed copy of the starting index; playNextEpisode advances episode but never this.
        lastEpisodeIndex = episode;
        episodes = intentIn.getParcelableArrayListExtra("episode_list");
        username = intentIn.getStringExtra("username");
        password = intentIn.getStringExtra("password");
        url = intentIn.getStringExtra("url");
        nickname = intentIn.getStringExtra("nickname");
        watchedPercent = intentIn.getIntExtra("percentage", 95);
        vodInfo = intentIn.getParcelableExtra("vod_info");

        // A missing vodInfo is only logged; populateInfoPanel then falls back to seriesData.
        if (vodInfo == null) {
            Log.d(logTag, "onCreate: NULL");
        }

        seriesData = intentIn.getParcelableExtra("series_data");

        title = intentIn.getStringExtra("name");
        String secondName = intentIn.getStringExtra("secondName");

        progressBar = findViewById(R.id.progressBar);
        pauseIcon = findViewById(R.id.pauseIcon);
        // Initial language for subtitle searches, "eng" when nothing is saved; the spinner can
        // change it later.
        subtitleLanguage = prefs.getString("subtitle_language", "eng");
        softwareDecoder = prefs.getBoolean("vod_software_decoder", false);
        alwaysShowCc = prefs.getBoolean("always_show_cc", false);
        ccBlackBackground = prefs.getBoolean("cc_black_background", false);

        // The tooltip label names the opposite mode, so a saved software choice makes it offer the
        // hardware decoder.
        if (softwareDecoder) {
            decoderToggleLabel = "Hardware Decoder";
        }

        if (title != null) {
            TextView nameView = findViewById(R.id.name);
            nameView.setText(title);
        }

        if (secondName != null) {
            TextView secondNameView = findViewById(R.id.secondName);
            secondNameView.setText(secondName);
        } else {
            // Without a second name, season and episode build the label, with the zero-based
            // episode shown one-based: season 2 and episode 3 give "S2 E4".
            if (episode != -1 && season != -1) {
                TextView secondNameView = findViewById(R.id.secondName);
                secondNameView.setText("S" + season + " E" + (episode + 1));
            }
        }

        // The temp* extras describe a NAS share. After connecting, filePath points at the share's
        // local path; on any failure filePath keeps its intent value and the error is only
        // printed.
        if (nas) {
            tempDomain = intentIn.getStringExtra("tempDomain");
            tempFileName = intentIn.getStringExtra("tempFileName");
            tempHostName = intentIn.getStringExtra("tempHostName");
            tempSharename = intentIn.getStringExtra("tempSharename");
            tempFolder = intentIn.getStringExtra("tempFolder");
            tempUsername = intentIn.getStringExtra("tempUsername");
            tempPassword = intentIn.getStringExtra("tempPassword");

            try {
                nasShare = NasShare.getInstance();
                nasShare.connect(tempDomain, tempFolder, tempSharename, tempUsername, tempPassword, tempHostName, tempFileName);
                filePath = nasShare.getLocalPath(null).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Catchup and local files start unmuted, and so does every stream below API 24, where no
        // picture-in-picture ends the mute.
        if (catchup || localFile || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            muteOnStart = false;
        }

        // Portal playback cannot start yet: the handshake, profile and link calls run
        // asynchronously, and playStream builds the player only when the link arrives.
        if (stalker) {
            host = intentIn.getStringExtra("host");
            cookies = intentIn.getStringExtra("cookies");
            referer = intentIn.getStringExtra("referer");
            server = intentIn.getStringExtra("server");
            cmd = intentIn.getStringExtra("cmd");
            mac = intentIn.getStringExtra("mac");
            archiveId = intentIn.getStringExtra("archive_id");

            // The scalar converter is used because every portal response is read as raw text and
            // parsed with org.json.
            retrofit = new Retrofit.Builder()
                    .baseUrl(server)
                    .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
                    .build();

            stalkerService = retrofit.create(StalkerApi.class);
            startStalkerRequest();
        } else {
            // This runs while muteOnStart is still true, so a remote direct stream on API 24 and
            // later starts at setVolume(0). It stays that way until picture-in-picture ends and
            // onPictureInPictureModeChanged calls setVolume(100).
            preparePlayer(link);
        }

        activity = this;

        // Remote streams on API 24 and later open in picture-in-picture. muteOnStart is cleared
        // after that, so a later player build, such as a decoder toggle or the next episode,
        // starts with sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !catchup && !localFile) {
            enterPictureInPictureMode();
            muteOnStart = false;
        }

        if (catchup || localFile) {
            playerView.setUseController(true);
        }

        // Whatever preparePlayer set, these two lines show the controller and enable it for every
        // source.
        playerView.showController();
        playerView.setUseController(true);

        // Realm must be initialised before openRealm builds its configuration and takes an
        // instance.
        Realm.init(this);
        openRealm();

        ImageButton subtitleButton = findViewById(R.id.subtitleButton);
        ImageButton softwareButton = findViewById(R.id.softwareButton);

        // The controller is hidden and disabled so it stays off over the subtitle panel;
        // onBackPressed enables it again when the panel closes.
        subtitleButton.setOnClickListener(v -> {
            playerView.hideController();
            playerView.setUseController(false);
            showSubtitleSearch();
        });

        subtitleButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    d.b.b.a.a tooltip = d.b.b.a.a.h(subtitleButton);
                    tooltip.c(true, 500L);
                    tooltip.e(30);
                    tooltip.l(-1);
                    tooltip.d(getResources().getColor(R.color.focused_button));
                    tooltip.i(d.b.b.a.a.i_2.TOP);
                    tooltip.k("Subtitles");
                    tooltip.j();
                }
            }
        });

        // A toggle rebuilds the player, from link or from a new portal link, because the decoder
        // choice only takes effect inside a fresh preparePlayer or playStream.
        softwareButton.setOnClickListener(v -> {
            // The new choice is stored at once, so the next launch starts with the same decoder.
            if (softwareDecoder) {
                softwareDecoder = false;
                decoderToggleLabel = "Software Decoder";
                prefs.edit().putBoolean("vod_software_decoder", false).apply();
            } else {
                softwareDecoder = true;
                decoderToggleLabel = "Hardware Decoder";
                prefs.edit().putBoolean("vod_software_decoder", true).apply();
            }

            // The old player is released before a new one is built. For portal items the whole
            // chain runs again: startStalkerRequest cancels pending calls and fetches a fresh
            // link.
            releasePlayer();
            if (stalker) {
                startStalkerRequest();
            } else {
                preparePlayer(link);
            }
            playerView.setUseController(true);
        });

        softwareButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    d.b.b.a.a tooltip = d.b.b.a.a.h(softwareButton);
                    tooltip.c(true, 500L);
                    tooltip.e(30);
                    tooltip.l(-1);
                    tooltip.d(getResources().getColor(R.color.focused_button));
                    tooltip.i(d.b.b.a.a.i_2.TOP);
                    tooltip.k(decoderToggleLabel);
                    tooltip.j();
                }
            }
        });

        // setupLanguageSpinner must run first, because it assigns languageSpinner, which the next
        // line uses.
        setupLanguageSpinner();
        languageSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    languageFocused = true;
                } else {
                    languageFocused = false;
                }
            }
        });

        // Both values must be nonzero: a saved position of 0 shows no prompt, whatever the
        // progress.
        if (savedProgress != 0 && savedPosition != 0) {
            showResumeDialog();
        }
    }

    /**
     * Closes only an instance that is still open and prints any failure, so saveProgress, its
     * catch block and onDestroy can call it freely.
     */
    private void closeRealm() {
        try {
            if (!realm.isClosed()) {
                realm.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument is passed unchanged to setRendererDisabled for renderer 2. A false argument
     * therefore enables captions and forces their first track; true disables them. The caption
     * style is set in a separate step, so it is applied even when the track step changes nothing.
     */
    private void applySubtitleSettings(boolean showClosedCaption) {
        try {
            // With no mapped track info yet, or no groups for renderer 2, the selector is left as
            // it is; this is why callers wait five seconds after prepare.
            if (trackSelector.getCurrentMappedTrackInfo() != null) {
                if (trackSelector.getCurrentMappedTrackInfo().getRendererCount() > 0) {
                    TrackGroupArray trackGroups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(2);
                    if (trackGroups.length > 0) {
                        DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();
                        // The override selects group 0, track 0 of renderer 2.
                        DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(0, 0);
                        parametersBuilder.setRendererDisabled(2, showClosedCaption);
                        parametersBuilder.setSelectionOverride(2, trackGroups, selectionOverride);
                        trackSelector.setParameters(parametersBuilder);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            SubtitleView subtitleView = playerView.getSubtitleView();
            CaptionStyleCompat captionStyleCompat;

            // White bold sans-serif text with a drop shadow in both branches; only the background
            // differs, black or transparent.
            if (ccBlackBackground) {
                captionStyleCompat = new CaptionStyleCompat(Color.WHITE, Color.BLACK, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.TRANSPARENT, Typeface.create("sans-serif-light", Typeface.BOLD));
            } else {
                captionStyleCompat = new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.TRANSPARENT, Typeface.create("sans-serif-light", Typeface.BOLD));
            }
            subtitleView.setApplyEmbeddedStyles(true);
            subtitleView.setStyle(captionStyleCompat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists installed third-party apps that can open video and gives them, with link, to
     * ExternalPlayerAdapter. The user's choice comes back through openInExternalPlayer.
     */
    private void showExternalPlayerDialog() {
        try {
            List<String> playerLabels = new ArrayList<>();
            chooserDialog = new Dialog(this, R.style.PauseDialog);
            View layout = getLayoutInflater().inflate(R.layout.external_player_vod_layout, null);

            List<PackageInfo> packages;
            PackageManager pm = getPackageManager();
            packages = pm.getInstalledPackages(0);
            List<PackageInfo> playerPackages = new ArrayList<>();

            Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
            mediaIntent.setDataAndType(Uri.parse(""), "video/*");
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> videoActivities = packageManager.queryIntentActivities(mediaIntent, PackageManager.MATCH_UNINSTALLED_PACKAGES);

            if (videoActivities != null && videoActivities.size() > 0) {
                for (int i = 0; i < videoActivities.size(); i++) {
                    String name = videoActivities.get(i).loadLabel(packageManager).toString();
                    if (!name.equalsIgnoreCase("iMPlayer") || !name.contains("iMPlayer")) {
                        playerLabels.add(name);
                    }
                }
            }

            // A non-system package is kept when its app label appears inside any collected
            // activity label. The break stops one package from being added once per matching
            // label.
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo packageInfo = packages.get(i);
                String name = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                    for (String label : playerLabels) {
                        if (label.contains(name)) {
                            playerPackages.add(packageInfo);
                            break;
                        }
                    }
            }

            // The chooser dialog is anchored to the left edge of the screen.
            Window window = chooserDialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.LEFT;
            window.setAttributes(wlp);

            VerticalGridView verticalGridView = layout.findViewById(R.id.recyclerView);
            ExternalPlayerAdapter externalPlayerAdapter = new ExternalPlayerAdapter(playerPackages, link, getApplicationContext(), this);
            verticalGridView.setAdapter(externalPlayerAdapter);

            chooserDialog.setContentView(layout);
            chooserDialog.show();
            chooserDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            CheckBox checkBox = layout.findViewById(R.id.defaultPlayer);
            LinearLayout row = layout.findViewById(R.id.row);

            // Focus goes to the first player in the list so a remote can pick one at once.
            verticalGridView.requestFocus();
            verticalGridView.setSelectedPosition(0);

            // The default-player checkbox and its row exist in this shared layout but are hidden
            // in this dialog.
            checkBox.setVisibility(View.GONE);
            row.setVisibility(View.GONE);

        } catch (Exception e) {
            // The Toast uses the static activity reference, which onCreate has set by the time the
            // menu can open this dialog.
            Toast.makeText(activity, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plex takes the season from the episode record, other sources from the launch season. The
     * index is shown one-based, so title "Show", season 2 and index 4 give "Show S2E5".
     */
    private String buildEpisodeTitle(Episode episodeItem, int index) {
        if (plex) {
            return title + " S" + episodeItem.getSeason() + "E" + (index + 1);
        } else {
            return title + " S" + season + "E" + (index + 1);
        }
    }

    /**
     * Slides the menu in, hides and disables the controller, and focuses the captions row. Rows
     * map to renderer index 0 for video, 1 for audio and 2 for captions, plus the external-player
     * dialog.
     */
    private void showChannelMenu() {
        try {
            LinearLayout menuLayout = findViewById(R.id.channelMenuLayout);
            TextView channelName = findViewById(R.id.channelMenuChannelName);
            menuLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
            menuOpen = true;
            playerView.hideController();
            playerView.setUseController(false);
            channelName.setText(title);
            menuLayout.setVisibility(View.VISIBLE);
            LinearLayout closedCaptionLayout = findViewById(R.id.channelMenuClosedCaptionLayout);
            LinearLayout videoLayout = findViewById(R.id.channelMenuVideoLayout);
            LinearLayout audioLayout = findViewById(R.id.channelMenuAudioLayout);
            LinearLayout externalPlayerLayout = findViewById(R.id.externalPlayerLayout);
            closedCaptionLayout.requestFocus();
            videoLayout.setOnClickListener(v -> openTrackSelection(0));
            audioLayout.setOnClickListener(v -> openTrackSelection(1));
            closedCaptionLayout.setOnClickListener(v -> openTrackSelection(2));
            externalPlayerLayout.setOnClickListener(v -> showExternalPlayerDialog());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Portal host, read from the intent for portal items. It is sent with every portal request and
     * is the starting Host value in playStream.
     */
    private String host;

    /**
     * Chains the handshake, profile and link-creation requests; each call is made inside the
     * previous call's response callback, and only the last one calls playStream. An unsuccessful
     * handshake or link response, any onFailure, or a caught parsing exception ends the chain with
     * no player.
     */
    private void startStalkerRequest() {

        // Cancelling first keeps a previous run's callbacks from building a second player when the
        // chain restarts, as on a decoder toggle. Retrofit reports a cancelled call to its
        // onFailure, which does nothing here.
        if (tokenCall != null) {
            tokenCall.cancel();
        }
        if (profileCall != null) {
            profileCall.cancel();
        }
        if (linkCall != null) {
            linkCall.cancel();
        }

        Log.d(logTag, "Player Server: " + server);
        Log.d(logTag, "Player Cookies: " + (cookies == null ? "none" : "set"));
        Log.d(logTag, "Player Host: " + host);
        Log.d(logTag, "Player Referer: " + referer);

        tokenCall = stalkerService.handshake(referer, host, cookies);

        tokenCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String jsonString = response.body().string();

                        Log.d(logTag, "onResponse: handshake received");
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // Token and random are both read from the js object; if js has no token,
                        // bearerToken is "Bearer " with nothing after it.
                        bearerToken = "Bearer " + jsonObject.optJSONObject("js").optString("token", "");
                        random = jsonObject.optJSONObject("js").optString("random", "");
                        Log.d(logTag, "Token: " + token);
                        // Timestamp in whole seconds, sent with the profile request along with the
                        // signature built from mac and random.
                        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000L);

                        profileCall = stalkerService.getProfile(referer, host, cookies, bearerToken, StalkerUtils.buildSignature(mac, random), timeStamp);
                        profileCall.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                // Only the archive path reads the profile body, and only to log
                                // it; the live path goes straight to createLink.
                                if (stalkerArchive) {
                                    try {
                                        String profileString = response.body().string();
                                        Log.d(logTag, "profileString: " + profileString);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // The archive file is named as auto%20/media/<archiveId>.mpg,
                                    // so archiveId 42 gives auto%20/media/42.mpg.
                                    linkCall = stalkerService.createArchiveLink(referer, host, cookies, bearerToken, "auto%20" + "/media/" + archiveId + ".mpg");

                                    linkCall.enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                            if (response.isSuccessful()) {
                                                try {
                                                    String cmdString = response.body().string();
                                                    Log.d(logTag, "createArchiveLink: " + cmdString);
                                                    JSONObject cmdJson = new JSONObject(cmdString);
                                                    String streamCmd = cmdJson.optJSONObject("js").optString("cmd");
                                                    String streamLink = streamCmd.replace("ffmpeg ", "");
                                                    playStream(streamLink);
                                                } catch (IOException | JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable throwable) {

                                        }
                                    });

                                } else {
                                    // Live items send the cmd from the intent unchanged; the
                                    // reply's id is then rewritten using the decoded cmd below.
                                    linkCall = stalkerService.createLink(referer, host, cookies, bearerToken, cmd);
                                    linkCall.enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            if (response.isSuccessful()) {
                                                try {
                                                    String cmdString = response.body().string();
                                                    Log.d(logTag, "Respone Body String: " + cmdString);
                                                    JSONObject cmdJson = new JSONObject(cmdString);
                                                    String streamCmd = cmdJson.optJSONObject("js").optString("cmd");
                                                    String id = cmdJson.optJSONObject("js").optString("id");
                                                    String streamLink = streamCmd.replace("ffmpeg ", "");
                                                    // If cmd is not valid Base64, decode stays empty.
                                                    // The JSON parse that follows then throws, and the
                                                    // outer catch ends the callback without playing.
                                                    byte[] decode = new byte[0];

                                                    try {
                                                        decode = Base64.decode(cmd, Base64.DEFAULT);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    String decodedString = new String(decode, "UTF-8");
                                                    JSONObject decodeJson = new JSONObject(decodedString);

                                                    // The id from the response is replaced in the link
                                                    // by the stream_id held in the decoded cmd JSON.
                                                    streamLink = streamLink.replace(id, decodeJson.optString("stream_id", ""));
                                                    try {
                                                        // Next, the part of id before its last slash is
                                                        // removed and every double slash becomes a single
                                                        // slash. An id without a slash makes substring
                                                        // throw, which skips both steps and keeps the link
                                                        // as it was.
                                                        streamLink = streamLink.replace(id.substring(0, id.lastIndexOf("/")), "");
                                                        streamLink = streamLink.replace("//", "/");
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    playStream(streamLink);
                                                } catch (JSONException | IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable throwable) {

                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable throwable) {

                            }
                        });
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {

            }
        });
    }


    /**
     * Opens ExoPlayer's track dialog for one renderer index. Adaptive choices are allowed for
     * video, and for audio only when the media has no video tracks. Without mapped track info,
     * before any source has been mapped, it shows a Toast instead.
     */
    private void openTrackSelection(int rendererIndex) {
        try {
            String dialogTitle;
            trackSelector.getParameters();

            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

            if (mappedTrackInfo != null) {
                if (rendererIndex == 0) {
                    dialogTitle = "Video Playback";
                } else if (rendererIndex == 1) {
                    dialogTitle = "Audio Playback";
                } else {
                    dialogTitle = "Closed Captions";
                }

                int rendererType = mappedTrackInfo.getRendererType(rendererIndex);

                // RENDERER_SUPPORT_NO_TRACKS for the video type means the media has no video, so
                // audio-only content may switch adaptively between audio tracks.
                boolean allowAdaptiveSelections = rendererType == C.TRACK_TYPE_VIDEO || (rendererType == C.TRACK_TYPE_AUDIO && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);

                TrackSelectionDialogBuilder builder = new TrackSelectionDialogBuilder(PlayerActivity.this, dialogTitle, trackSelector, rendererIndex);

                builder.setAllowAdaptiveSelections(allowAdaptiveSelections);
                // The disable option lets the user switch the chosen renderer off from the same
                // dialog.
                builder.setShowDisableOption(true);

                Dialog dialog = builder.build();

                dialog.show();
            } else {
                Toast.makeText(this, getString(R.string.no_track), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads <filesDir>/<nickname>_watched_list.json and appends each string of its watched_list
     * array. A missing file leaves the list unchanged; a missing array throws, and the error is
     * printed.
     */
    private void loadWatchedList() {
        try {
            if (new File(getFilesDir() + "/" + nickname + "_watched_list.json").exists()) {
                JSONArray watchedArray = AppUtils.readJson(getFilesDir() + "/" + nickname + "_watched_list.json").optJSONArray("watched_list");
                for (int i = 0; i < watchedArray.length(); i++) {
                    watchedList.add(watchedArray.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the Realm configuration, closes any instance still open, then takes a fresh one.
     * saveProgress calls this when an earlier save has already closed the instance.
     */
    private void openRealm() {
        RealmConfiguration.Builder configuration = new RealmConfiguration.Builder();
        configuration.d("progress");
        RealmConfiguration realmConfiguration = configuration.build();
        if (realm != null) {
            try {
                if (!realm.isClosed()) {
                    realm.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        realm = Realm.getInstance(realmConfiguration);
    }

    private void playNextEpisode(Episode nextEpisode) {
        try {
            String episodeUrl = url.substring(0, url.indexOf("player")) + "series/" + username + "/" + password + "/" + nextEpisode.getId() + "." + nextEpisode.getExtension();
            if (plex || embyToken != null && !embyToken.isEmpty()) {
                episodeUrl = nextEpisode.getDirectUrl();
            }
            // Progress is saved before episode advances and before the old player is released, so
            // the record describes the episode just watched at its last position.
            saveProgress();
            episode++;
            releasePlayer();
            preparePlayer(episodeUrl);
            TextView secondNameView = findViewById(R.id.secondName);
            // The label is rebuilt from the advanced index, so going from index 3 to 4 in season 2
            // shows "S2 E5".
            secondNameView.setText("S" + season + " E" + (episode + 1));
            playerView.showController();
            playerView.setUseController(true);
            // Hiding the prompt here lets dispatchKeyEvent react to the select key again.
            LinearLayout nextLayout = findViewById(R.id.nextEpisodeLayout);
            nextLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the player for a portal link. The setup matches preparePlayer, except that every
     * request carries portal headers, including a Host header taken from the link itself.
     */
    private void playStream(String m3uLink) {
        try {
            String streamHost = host;

            try {
                URL streamUrl = new URL(m3uLink);
                streamHost = streamUrl.getHost();
            } catch (MalformedURLException e) {
                if (!m3uLink.contains(host)) {
                    streamHost = m3uLink.replace("https://", "");
                    streamHost = streamHost.replace("http://", "");
                    try {
                        streamHost = streamHost.substring(0, streamHost.indexOf("/"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                e.printStackTrace();
            }

            Log.d(logTag, "playStalkerStream: " + m3uLink);
            Log.d(logTag, "mStalkerHost: " + streamHost);
            trackSelector = null;
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
            DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.getParameters().buildUpon();
            // Captions start disabled; applySubtitleSettings or loadSubtitle enables them later.
            parametersBuilder.setRendererDisabled(2, true);
            trackSelector.setParameters(parametersBuilder.build());
            new DefaultLoadControl.Builder().setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE));
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);

            // Extension renderers are switched on only for the software-decoder choice; otherwise
            // the factory keeps its default mode.
            if (softwareDecoder) {
                renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
            }

            SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(this, renderersFactory);

            builder.setTrackSelector(trackSelector);
            // This overwrites the static player. Freeing the previous instance is left to the
            // releasePlayer call made before the chain restarts.
            player = builder.build();
            playerView.setPlayer(player);

            // The progress bar shows only while buffering, and the pause icon only when ready but
            // paused. Any player error shows the error layout with the same fixed text, whatever
            // its cause.
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    switch (playbackState) {
                        case Player.STATE_BUFFERING:
                            progressBar.setVisibility(View.VISIBLE);
                            pauseIcon.setVisibility(View.GONE);
                            break;
                        case Player.STATE_ENDED:
                            progressBar.setVisibility(View.GONE);
                            pauseIcon.setVisibility(View.GONE);
                            break;
                        case Player.STATE_READY:
                            if (playWhenReady) {
                                progressBar.setVisibility(View.GONE);
                                pauseIcon.setVisibility(View.GONE);
                            } else {
                                pauseIcon.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                            break;
                        default:
                            progressBar.setVisibility(View.GONE);
                            pauseIcon.setVisibility(View.GONE);
                            break;
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    try {
                        LinearLayout errorLayout = findViewById(R.id.errorLayout);
                        TextView errorTextView = findViewById(R.id.playerErrorTextView);
                        errorTextView.setText("Error: Source exception, 404 ");
                        errorLayout.setVisibility(View.VISIBLE);
                    } catch (Exception ignored) {
                    }
                }
            });

            Uri uri = Uri.parse(m3uLink);
            HttpDataSource.BaseFactory stalkerHttpFactory = new DefaultHttpDataSourceFactory("iMPlayer", null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);

            // Archive requests ask for the range from byte 0 with Connection close and ICY
            // metadata. Live requests send a fixed browser-style user agent with gzip and
            // keep-alive. Both carry streamHost as the Host header.
            if (stalkerArchive) {
                stalkerHttpFactory.getDefaultRequestProperties().set("User-Agent", "Lavf53.32.100");
                stalkerHttpFactory.getDefaultRequestProperties().set("Accept", "*/*");
                stalkerHttpFactory.getDefaultRequestProperties().set("Host", streamHost);
                stalkerHttpFactory.getDefaultRequestProperties().set("Connection", "close");
                stalkerHttpFactory.getDefaultRequestProperties().set("Range", "bytes=0-");
                stalkerHttpFactory.getDefaultRequestProperties().set("Icy-MetaData", "1");
            } else {
                stalkerHttpFactory.getDefaultRequestProperties().set("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3");
                stalkerHttpFactory.getDefaultRequestProperties().set("Accept-Encoding", "gzip");
                stalkerHttpFactory.getDefaultRequestProperties().set("Host", streamHost);
                stalkerHttpFactory.getDefaultRequestProperties().set("Connection", "Keep-Alive");
            }

            DefaultDataSourceFactory stalkerDataSourceFactory = new DefaultDataSourceFactory(this, null, stalkerHttpFactory);
            // Subtitles come from another host, so they get a factory without the portal headers.
            dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "iMPlayer"));

            // Progressive playback is the default; a link that contains .m3u8 anywhere switches to
            // HLS with the same header-carrying factory.
            mediaSource = new ProgressiveMediaSource.Factory(stalkerDataSourceFactory).createMediaSource(uri);

            if (m3uLink.contains(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(stalkerDataSourceFactory).createMediaSource(uri);
            }

            player.prepare(mediaSource);
            // Playback starts as soon as the source is ready, without waiting for a key press.
            player.setPlayWhenReady(true);

            playerView.setUseController(true);

            // onCreate clears it before this callback path runs, so a portal stream starts unmuted.
            if (muteOnStart) {
                setVolume(0);
            }

            ImageButton resizeImageButton = findViewById(R.id.resizeButton);

            // Same three-step cycle as in preparePlayer; the listener is set again because each
            // build calls setOnClickListener again.
            resizeImageButton.setOnClickListener(v -> {
                if (resizeMode == 0) {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    resizeMode = 1;
                    Toast.makeText(this, "Resize mode: FILL", Toast.LENGTH_SHORT).show();
                } else if (resizeMode == 1) {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    resizeMode = 2;
                    Toast.makeText(this, "Resize mode: FIT", Toast.LENGTH_SHORT).show();
                } else {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                    resizeMode = 0;
                    Toast.makeText(this, "Resize mode: ZOOM", Toast.LENGTH_SHORT).show();
                }
            });

            // The watched-percent timer and watched list are used only when an episode list was
            // passed in.
            if (episodes != null && !episodes.isEmpty()) {
                startProgressTimer();
                loadWatchedList();
            }

            // The five-second delay gives the source time to be mapped, since
            // applySubtitleSettings changes nothing without track info. The Timer runs it on its
            // own thread.
            if (alwaysShowCc) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        applySubtitleSettings(false);
                    }
                }, 5000);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new player for a link or file. It creates a track selector with captions off, adds
     * optional extension renderers and the UI listener, picks a media source by source kind, and
     * optionally merges an audio link. Callers that replace an existing player release it first;
     * onCreate has none to release.
     */
    private void preparePlayer(String m3uLink) {
        trackSelector = null;
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
        DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.getParameters().buildUpon();
        parametersBuilder.setRendererDisabled(2, true);
        trackSelector.setParameters(parametersBuilder.build());
        new DefaultLoadControl.Builder().setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE));
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);

        if (softwareDecoder) {
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        }

        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(this, renderersFactory);
        builder.setTrackSelector(trackSelector);
        player = builder.build();
        playerView.setPlayer(player);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        progressBar.setVisibility(View.VISIBLE);
                        pauseIcon.setVisibility(View.GONE);
                        break;
                    case Player.STATE_ENDED:
                        progressBar.setVisibility(View.GONE);
                        pauseIcon.setVisibility(View.GONE);
                        break;
                    case Player.STATE_READY:
                        if (playWhenReady) {
                            progressBar.setVisibility(View.GONE);
                            pauseIcon.setVisibility(View.GONE);
                        } else {
                            pauseIcon.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        progressBar.setVisibility(View.GONE);
                        pauseIcon.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                try {
                    LinearLayout errorLayout = findViewById(R.id.errorLayout);
                    TextView errorTextView = findViewById(R.id.playerErrorTextView);
                    errorTextView.setText("Error: Source exception, 404 ");
                    errorLayout.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
            }
        });
        Uri uri;

        // NAS plays filePath as a parsed URI, local files go through Uri.fromFile, and everything
        // else parses m3uLink. If parsing the NAS path fails, an empty URI is used.
        if (nas) {
            try {
                uri = Uri.parse(filePath);
            } catch (Exception e) {
                uri = Uri.parse("");
                e.printStackTrace();
            }
        } else if (localFile) {
            uri = Uri.fromFile(new File(filePath));
        } else {
            uri = Uri.parse(m3uLink);
        }

        // NAS uses its own user agent. Without an embyToken a default factory is used, switching to
        // HLS for remote ".m3u8" links. With an embyToken, every request carries the x-emby
        // headers. Each branch sets dataSourceFactory for a separate audio link and subtitles.
        if (nas) {
            dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "app-name"));
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        } else if (embyToken == null || embyToken.isEmpty()) {
            dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "iMPlayer"));
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

            // Local files never switch to HLS, even when their name contains .m3u8.
            if (!localFile && m3uLink.contains(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            }
        } else {
            // Emby requests go through a header-carrying HTTP factory that is kept in httpFactory
            // for later subtitle loads.
            httpFactory = new DefaultHttpDataSourceFactory("iMPlayer");
            httpFactory.getDefaultRequestProperties().set("x-emby-authorization", "Authorization=Emby UserId=\"\", Client=\"Android\", Device=\"Samsung Galaxy SIII\", DeviceId=\"xxx\", Version=\"1.0.0.0\"");
            httpFactory.getDefaultRequestProperties().set("x-emby-token", embyToken);
            dataSourceFactory = new DefaultDataSourceFactory(this, null, httpFactory);
            mediaSource = new ProgressiveMediaSource.Factory(httpFactory).createMediaSource(uri);
        }

        // MergingMediaSource plays the video and audio sources together. mediaSource still holds
        // only the video source afterwards.
        if (audioLink != null && !audioLink.isEmpty()) {
            MediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(audioLink));
            MediaSource mergedSource = new MergingMediaSource(mediaSource, audioSource);
            player.prepare(mergedSource);
        } else {
            player.prepare(mediaSource);
        }

        player.setPlayWhenReady(true);
        // The controller is off after the build; onCreate and playNextEpisode turn it back on
        // afterwards.
        playerView.setUseController(false);
        if (muteOnStart) {
            setVolume(0);
        }

        ImageButton resizeImageButton = findViewById(R.id.resizeButton);
        // Each click moves one step in the FILL, FIT, ZOOM cycle and reports the new mode in a
        // Toast.
        resizeImageButton.setOnClickListener(v -> {
            if (resizeMode == 0) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                resizeMode = 1;
                Toast.makeText(this, "Resize mode: FILL", Toast.LENGTH_SHORT).show();
            } else if (resizeMode == 1) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                resizeMode = 2;
                Toast.makeText(this, "Resize mode: FIT", Toast.LENGTH_SHORT).show();
            } else {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                resizeMode = 0;
                Toast.makeText(this, "Resize mode: ZOOM", Toast.LENGTH_SHORT).show();
            }
        });

        // An episode list starts progress polling, which can raise the next-episode prompt, and
        // loads the watched list.
        if (episodes != null && !episodes.isEmpty()) {
            startProgressTimer();
            loadWatchedList();
        }

        if (alwaysShowCc) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    applySubtitleSettings(false);
                }
            }, 5000); // 5 seconds delay
        }
    }

    /**
     * Releases the current static player but leaves the field pointing at it; the next build
     * replaces it.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
        }
    }

    /**
     * Polls every 15 seconds, starting at once, from a Timer thread. With watchedPercent 95,
     * 5,700,000 ms played of 6,000,000 gives 95 and sends the message. A new Timer replaces any
     * running one, so only one poll loop exists. The player must already exist, because the next
     * line is called on it.
     */
    private void startProgressTimer() {
        // The polling reads the player off its thread, which ExoPlayer 2.14 refuses unless told.
        player.setThrowsWhenUsingWrongThread(false);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    long total = player.getDuration();
                    long played = player.getCurrentPosition();
                    // The cast truncates toward zero, so 94.9 becomes 94, which is still below the
                    // default 95.
                    float percentage = (float) played * 100 / total;
                    int progressValue = (int) percentage;
                    Log.d(logTag, "run: " + progressValue);
                    if (progressValue >= watchedPercent) {
                        nextEpisodeHandler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 15000);
    }

    /**
     * Shows the next episode prompt once playback has passed the watched percentage.
     */
    public Handler nextEpisodeHandler = new Handler() {
        // The handler is created with the activity object, on that thread, so the Timer thread's
        // message is handled where views may be touched. Cancelling the timer first means one
        // prompt per timer. The button plays episodes.get(episode + 1); past the last item get
        // throws, the error is printed and nothing plays.
        @Override
        public void handleMessage(Message msg) {
            try {
                timer.cancel();
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            try {
                LinearLayout nextEpisodeLayout = findViewById(R.id.nextEpisodeLayout);
                Button nextEpisodeButton = findViewById(R.id.nextEpisodeButton);
                // The controller is hidden and disabled so the prompt's button keeps focus.
                if (playerView.isControllerVisible()) {
                    playerView.hideController();
                }
                playerView.setUseController(false);
                Animation anim = AnimationUtils.loadAnimation(PlayerActivity.this, android.R.anim.slide_in_left);
                nextEpisodeLayout.startAnimation(anim);
                nextEpisodeLayout.setVisibility(View.VISIBLE);
                nextEpisodeButton.requestFocus();
                nextEpisodeButton.setOnClickListener(v -> {
                    Episode nextEpisode = null;
                    try {
                        nextEpisode = episodes.get(episode + 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (nextEpisode != null) {
                        playNextEpisode(nextEpisode);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fills the info panel from vodInfo, or from seriesData when vodInfo is null. Poster URLs come
     * from the Emby fields when embyToken is set. The codec line appears only with a non-empty
     * codec and both dimensions nonzero: 1920, 1080 and h264 give "1920x1080 - h264".
     */
    private void populateInfoPanel() {
        try {
            ImageView posterView = findViewById(R.id.posterView);
            TextView descriptionView = findViewById(R.id.descView);
            TextView castView = findViewById(R.id.castView);
            TextView genreView = findViewById(R.id.genreView);
            TextView titleView = findViewById(R.id.titleView);
            TextView videoCodecInfo = findViewById(R.id.codecView);

            if (vodInfo != null) {
                if (embyToken != null && !embyToken.isEmpty()) {
                    AppUtils.loadImage(posterView, vodInfo.getEmbyPosterUrl(), this);
                } else {
                    AppUtils.loadImage(posterView, vodInfo.getCoverUrl(), this);
                }

                titleView.setText(vodInfo.getName());
                descriptionView.setText(vodInfo.getDescription());
                castView.setText("Cast: " + vodInfo.getCast());
                genreView.setText("Genre: " + vodInfo.getGenre());

                if (!vodInfo.getCodec().isEmpty() && vodInfo.getHeight() != 0 && vodInfo.getWidth() != 0) {
                    videoCodecInfo.setText(vodInfo.getWidth() + "x" + vodInfo.getHeight() + " - " + vodInfo.getCodec());
                }
            } else if (seriesData != null) {
                if (embyToken != null && !embyToken.isEmpty()) {
                    AppUtils.loadImage(posterView, seriesData.getEmbyPosterUrl(), this);
                } else {
                    AppUtils.loadImage(posterView, seriesData.getCover(), this);
                }

                titleView.setText(seriesData.getName());
                descriptionView.setText(seriesData.getPlot());
                castView.setText("Cast: " + seriesData.getCast());
                genreView.setText("Genre: " + seriesData.getGenre());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers to resume at savedPosition through a ten-second countdown. If no button is pressed
     * before it ends, playback seeks anyway; Close cancels without seeking, and Yes seeks at once.
     * The controller is disabled while the prompt is shown.
     */
    private void showResumeDialog() {
        try {
            resumeDialogShown = true;
            playerView.hideController();
            playerView.setUseController(false);
            long mMillis = savedPosition;
            Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_fast);
            Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
            LinearLayout progressDialogLayout = findViewById(R.id.progressDialogLayout);
            TextView progressDialogTextView = findViewById(R.id.progressDialogTextView);
            Button yesButton = findViewById(R.id.progressDialogYes);
            Button closeButton = findViewById(R.id.progressDialogClose);
            // Hours, minutes within the hour and seconds within the minute, zero-padded: 3,725,000
            // ms gives 01:02:05.
            String newText = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(mMillis), TimeUnit.MILLISECONDS.toMinutes(mMillis) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(mMillis) % TimeUnit.MINUTES.toSeconds(1));
            // Counts down 10,000 ms in one-second ticks. Each tick rewrites the prompt with the
            // whole seconds left, from about 10 down to 1.
            resumeTimer = new CountDownTimer(10000, 1000) {

                public void onTick(long millisUntilFinished) {
                    progressDialogTextView.setText("Would you like to resume from " + newText + " ? (" + TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + ")");
                }

                // When the countdown runs out without an answer, playback resumes at
                // savedPosition.
                public void onFinish() {
                    progressDialogLayout.startAnimation(slideUp);
                    player.seekTo(savedPosition);
                    playerView.setUseController(true);
                    playerView.showController();
                    resumeDialogShown = false;
                }
            };
            progressDialogLayout.startAnimation(slideDown);
            resumeTimer.start();
            // Close keeps the current position and only cancels the countdown, so onFinish never
            // seeks.
            closeButton.setOnClickListener(v -> {
                progressDialogLayout.startAnimation(slideUp);
                try {
                    resumeTimer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                playerView.setUseController(true);
                playerView.showController();
                resumeDialogShown = false;
            });
            // Yes hides the layout at once and seeks before cancelling the countdown.
            yesButton.setOnClickListener(v -> {
                progressDialogLayout.startAnimation(slideUp);
                progressDialogLayout.setVisibility(View.INVISIBLE);
                player.seekTo(savedPosition);
                try {
                    resumeTimer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                playerView.setUseController(true);
                playerView.showController();
                resumeDialogShown = false;
            });

            yesButton.requestFocus();
        } catch (Exception e) {
            // Any failure while setting up the prompt clears the flag, so onKeyUp does not stay
            // blocked.
            resumeDialogShown = false;
            e.printStackTrace();
        }
    }

    /**
     * Static so code without a reference to this activity can change the volume of the current
     * player. Before any player exists it does nothing, and player errors are only printed.
     */
    public static void setVolume(int level) {
        if (player != null) {
            try {
                player.setVolume(level);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Slides in the subtitle panel with its progress bar and starts a fresh search task. It runs
     * from the subtitle button and again from each language change.
     */
    private void showSubtitleSearch() {
        try {
            LinearLayout subtitleMainLayout = findViewById(R.id.subtitleMainLayout);
            subtitleMainLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
            menuOpen = true;
            subtitleMainLayout.setVisibility(View.VISIBLE);
            ProgressBar subtitleProgressBar = findViewById(R.id.subtitleProgressBar);
            subtitleProgressBar.setVisibility(View.VISIBLE);
            TextView subtitleNameView = findViewById(R.id.subtitleName);
            subtitleNameView.setText("Movie: " + title);
            subtitleNameView.setSelected(true);
            SubtitleSearchTask subtitleSearchTask = new SubtitleSearchTask();
            subtitleSearchTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Store last watched time & position
     */
    private void saveProgress() {
        // The percentage is truncated like the timer's: 1,800,000 of 3,600,000 ms gives 50. Movies
        // take precedence over tvMode, and with neither flag nothing is written. The Realm is
        // reopened if an earlier save closed it, and it is closed after each save, including on
        // failure.
        try {
            long total = player.getDuration();
            long played = player.getCurrentPosition();
            float percentage = (float) played * 100 / total;
            int progress = (int) percentage;
            if (movie) {
                if (realm.isClosed()) {
                    openRealm();
                }
                realm.beginTransaction();
                PlaybackRecord playbackRecord = new PlaybackRecord();
                playbackRecord.setTitle(title);
                playbackRecord.setProgress(progress);
                playbackRecord.setProgressInMillis(player.getCurrentPosition());
                realm.i0(playbackRecord);
                realm.d();

                closeRealm();
            } else if (tvMode) {
                if (realm.isClosed()) {
                    openRealm();
                }
                realm.beginTransaction();
                SeriesPlaybackRecord seriesPlaybackRecord = new SeriesPlaybackRecord();
                seriesPlaybackRecord.setTitle(title);
                // The name comes from the launch-time episode record, combined with the current
                // index.
                seriesPlaybackRecord.setGeneratedName(buildEpisodeTitle(episodes.get(lastEpisodeIndex), episode));
                seriesPlaybackRecord.setEpisode(episode);
                // Season is stored one lower, the same value onBackPressed returns as the season
                // extra.
                seriesPlaybackRecord.setSeason(season - 1);
                seriesPlaybackRecord.setProgress(progress);
                seriesPlaybackRecord.setProgressInMillis(player.getCurrentPosition());
                realm.i0(seriesPlaybackRecord);
                realm.d();

                closeRealm();
            }
        } catch (Exception e) {
            closeRealm();
            e.printStackTrace();
        }
    }

    /**
     * Offers eleven three-letter codes. The saved code selects its entry, compared
     * case-insensitively; an unknown code leaves the first entry selected.
     */
    public void setupLanguageSpinner() {

        languageSpinner = findViewById(R.id.languageSpinner);

        List<String> languageArray = new ArrayList<>();

        languageArray.add("eng");
        languageArray.add("spa");
        languageArray.add("fre");
        languageArray.add("ger");
        languageArray.add("ita");
        languageArray.add("rus");
        languageArray.add("dut");
        languageArray.add("por");
        languageArray.add("pob");
        languageArray.add("tur");
        languageArray.add("ara");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, languageArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        languageSpinner.setAdapter(adapter);
        // The listener is attached before setSelection, but languageFocused is still false then,
        // so the initial selection saves nothing and starts no search.
        languageSpinner.setOnItemSelectedListener(this);

        String lastSelected = prefs.getString("subtitle_language", "eng");

        for (int i = 0; i < languageArray.size(); i++) {
            if (languageArray.get(i).equalsIgnoreCase(lastSelected)) {
                languageSpinner.setSelection(i);
                break;
            }
        }

    }

    /**
     * A focused choice is saved, becomes the search language and starts a new search at once,
     * replacing the list when it returns.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (languageFocused) {
            String selectedLanguage = adapterView.getItemAtPosition(position).toString();
            prefs.edit().putString("subtitle_language", selectedLanguage).apply();
            subtitleLanguage = selectedLanguage;
            showSubtitleSearch();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Downloads a chosen subtitle as SubRip and merges it with the current source without
     * restarting playback. Emby sources fetch it through httpFactory, so the Emby headers go with
     * the request; other sources use dataSourceFactory.
     */
    @Override
    public void loadSubtitle(SubtitleItem subtitleItem) {
        try {
            String downloadUrl = subtitleItem.getDownloadUrl();
            // replaceAll takes a regular expression in which the dot matches any character;
            // …/sub.gz becomes …/sub.srt.
            String srtUrl = downloadUrl.replaceAll(".gz", ".srt");
            Format fmt = Format.createTextSampleFormat(null, MimeTypes.APPLICATION_SUBRIP, C.SELECTION_FLAG_DEFAULT, null);
            MediaSource subSource;

            // Captions are enabled before the subtitle source is merged, so its text track can be
            // selected.
            trackSelector.setParameters(trackSelector.getParameters().buildUpon().setRendererDisabled(2, false).build());
            if (embyToken == null || embyToken.isEmpty()) {
                subSource = new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(srtUrl), fmt, C.TIME_UNSET);
            } else {
                subSource = new SingleSampleMediaSource.Factory(httpFactory).createMediaSource(Uri.parse(srtUrl), fmt, C.TIME_UNSET);
            }

            MediaSource mergedSubtitle = new MergingMediaSource(mediaSource, subSource);
            // With resetPosition and resetState false, the merged source replaces the old one
            // while keeping the current position and state.
            player.prepare(mergedSubtitle, false, false);
            SubtitleView subtitleView = playerView.getSubtitleView();
            // This style always uses a transparent background; ccBlackBackground is not consulted
            // here.
            CaptionStyleCompat captionStyleCompat = new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.TRANSPARENT, Typeface.create("sans-serif-light", Typeface.BOLD));
            subtitleView.setApplyEmbeddedStyles(true);
            subtitleView.setStyle(captionStyleCompat);

            Toast.makeText(PlayerActivity.this, "Subtitle loaded successfully", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Toast.makeText(PlayerActivity.this, "Failed to load the subtitle", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public class SubtitleSearchTask extends AsyncTask<String, String, List<SubtitleItem>> {
        /**
         * Runs the search on a background thread with a blocking execute. It returns the parsed
         * list, or an empty list after any failure, so onPostExecute always receives a list.
         */
        @Override
        protected List<SubtitleItem> doInBackground(String... strings) {
            List<SubtitleItem> itemList = new ArrayList<>();

            try {
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(prefs.getString("opensubtitles_url", "https://rest.opensubtitles.org/search/"))
                        .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
                        .build();

                OpenSubtitlesService openSubtitlesService = retrofit.create(OpenSubtitlesService.class);
                // Spaces become %20 and the title is lower-cased: "The Matrix" becomes
                // "the%20matrix".
                String searchTitle = title.replaceAll(" ", "%20").toLowerCase();
                Call<ResponseBody> searchCall;

                // season 0 or -1 means a movie search. Otherwise the season is sent as it stands and the
                // zero-based episode index is sent as the one-based episode number.
                if (season == 0 || season == -1) {
                    searchCall = openSubtitlesService.searchSubtitles(searchTitle, subtitleLanguage);
                } else {
                    searchCall = openSubtitlesService.searchEpisodeSubtitles(searchTitle, episode + 1, season, subtitleLanguage);
                }

                Response<ResponseBody> response = searchCall.execute();
                // The body is parsed as a JSON array and turned into items by
                // ChannelParser.parseSubtitles.
                JSONArray jsonArray = new JSONArray(response.body().string());

                itemList = ChannelParser.parseSubtitles(jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return itemList;
        }

        /**
         * Results are shown only if the subtitle panel is still visible; once back has closed it,
         * they are discarded. No results moves focus to the language spinner so another language
         * can be tried.
         */
        @Override
        protected void onPostExecute(List<SubtitleItem> subtitleItems) {
            LinearLayout subtitleMainLayout = findViewById(R.id.subtitleMainLayout);
            ProgressBar subtitleProgressBar = findViewById(R.id.subtitleProgressBar);

            subtitleProgressBar.setVisibility(View.GONE);

            if (subtitleMainLayout.getVisibility() == View.VISIBLE) {
                if (!subtitleItems.isEmpty()) {
                    VerticalGridView gridView = findViewById(R.id.subtitlesGridView);
                    SubtitleAdapter subtitleAdapter = new SubtitleAdapter(subtitleItems, PlayerActivity.this, PlayerActivity.this);
                    gridView.setAdapter(subtitleAdapter);
                    gridView.requestFocus();
                } else {
                    languageSpinner.requestFocus();
                    Toast.makeText(PlayerActivity.this, "No subtitles were found", Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    @Override
    public void openInExternalPlayer(PackageInfo packageInfo, String link) {
        try {
            try {
                chooserDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent sharingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // setDataAndType sets both values together; setData or setType alone would clear the
            // other.
            sharingIntent.setDataAndType(Uri.parse(link), "video/*");
            sharingIntent.setPackage(packageInfo.packageName);
            startActivity(sharingIntent);
            finish();
        } catch (Exception e) {
            Toast.makeText(PlayerActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * A long press of center, select or enter opens the channel menu and consumes the event, but
     * only while no menu is open and the next-episode prompt is hidden. A short press shows the
     * controller on release. This handling applies to every source, and all other events continue
     * to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action;
        int keyCode;
        try {
            action = event.getAction();
            keyCode = event.getKeyCode();
            LinearLayout nextEpisodeLayout = findViewById(R.id.nextEpisodeLayout);
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT || keyCode == KeyEvent.KEYCODE_ENTER) && nextEpisodeLayout.getVisibility() == View.GONE) {
                if (action == KeyEvent.ACTION_DOWN && event.isLongPress() && !menuOpen) {
                    menuOpen = true;
                    if (playerView.isControllerVisible()) playerView.hideController();
                    showChannelMenu();
                    return true;
                } else if (!event.isLongPress() && action == KeyEvent.ACTION_UP && !menuOpen && nextEpisodeLayout.getVisibility() == View.GONE) {
                    playerView.showController();
                }
            }
        } catch (Exception ignored) {
            // Any failure in the checks above falls back to the default dispatch.
            return super.dispatchKeyEvent(event);
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * All handling here requires catchup or localFile; for other sources back does nothing. Each
     * press closes one layer, in this order: the player view when isControllerVisible() is true, then the info
     * panel, the next-episode prompt, the subtitle panel, the channel menu and the resume prompt.
     * Only after all of those does it finish the activity.
     */
    @Override
    public void onBackPressed() {
        try {
            if (catchup || localFile) {
                LinearLayout subtitleMainLayout = findViewById(R.id.subtitleMainLayout);
                LinearLayout channelMenuLayout = findViewById(R.id.channelMenuLayout);
                LinearLayout nextEpisodeLayout = findViewById(R.id.nextEpisodeLayout);
                LinearLayout infoLayout = findViewById(R.id.playerInfoLayout);
                if (playerView.isControllerVisible()) {
                    playerView.hideController();
                } else {
                    if (infoShown) {
                        infoLayout.startAnimation(AnimationUtils.loadAnimation(getApplication(), R.anim.slide_up));
                        playerView.setUseController(true);
                        infoShown = false;
                    } else {
                        if (nextEpisodeLayout.getVisibility() == View.VISIBLE) {
                            nextEpisodeLayout.setVisibility(View.GONE);
                        } else if (subtitleMainLayout.getVisibility() == View.VISIBLE) {
                            subtitleMainLayout.setVisibility(View.GONE);
                            playerView.setUseController(true);
                            menuOpen = false;
                        } else if (channelMenuLayout.getVisibility() == View.VISIBLE) {
                            channelMenuLayout.setVisibility(View.GONE);
                            playerView.setUseController(true);
                            menuOpen = false;
                        } else if (resumeDialogShown) {
                            LinearLayout progressDialogLayout = findViewById(R.id.progressDialogLayout);
                            progressDialogLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));
                            try {
                                resumeTimer.cancel();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            playerView.setUseController(true);
                            playerView.showController();
                            resumeDialogShown = false;
                        } else {
                            // Movies and TV episodes return progress, position in milliseconds and
                            // name. TV adds the generated name, the current episode index and the
                            // season minus one. nextEpisode false is added only when no episode
                            // was advanced since launch.
                            if (movie || tvMode) {
                                Intent result = new Intent();
                                long total = player.getDuration();
                                long played = player.getCurrentPosition();
                                float percentage = (float) played * 100 / total;
                                int progress = (int) percentage;
                                result.putExtra("progress", progress);
                                result.putExtra("progressInMills", player.getCurrentPosition());
                                result.putExtra("name", title);
                                if (tvMode) {
                                    try {
                                        result.putExtra("generatedName", buildEpisodeTitle(episodes.get(lastEpisodeIndex), episode));
                                        result.putExtra("episode", episode);
                                        result.putExtra("season", season - 1);
                                        if (episode == lastEpisodeIndex) {
                                            result.putExtra("nextEpisode", false);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    setResult(Activity.RESULT_OK, result);
                                } else if (movie) {
                                    setResult(Activity.RESULT_OK, result);
                                }
                            }
                            finish();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only for catchup or local files, and not while the resume prompt is up. Seeks move
     * 10,000 ms: from 60,000 ms, right goes to 70,000 and left to 50,000. While the controller
     * shows, right and left are left to it; a visible next-episode prompt takes right as focus for
     * its button. Rewind and previous restart from 0.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (catchup || localFile) {
            LinearLayout nextEpisodeLayout = findViewById(R.id.nextEpisodeLayout);
            LinearLayout progressDialogLayout = findViewById(R.id.progressDialogLayout);
            try {
                if (!resumeDialogShown) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_FORWARD:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                            if (!playerView.isControllerVisible()) {
                                if (nextEpisodeLayout.getVisibility() == View.VISIBLE) {
                                    Button nextButton = findViewById(R.id.nextEpisodeButton);
                                    nextButton.requestFocus();
                                } else {
                                    player.seekTo(player.getCurrentPosition() + 10000);
                                }
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                        case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                            if (!playerView.isControllerVisible()) {
                                player.seekTo(player.getCurrentPosition() - 10000);
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            player.setPlayWhenReady(true);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            player.setPlayWhenReady(false);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // Play/pause flips playWhenReady, so one key both pauses and resumes.
                            if (player.getPlayWhenReady()) {
                                player.setPlayWhenReady(false);
                            } else {
                                player.setPlayWhenReady(true);
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            player.seekTo(0);
                            player.setPlayWhenReady(true);
                            break;
                        // Reveal the media info panel
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            LinearLayout subtitleLayout = findViewById(R.id.subtitleMainLayout);
                            LinearLayout channelMenu = findViewById(R.id.channelMenuLayout);
                            if (playerView.isControllerVisible()) {
                                break;
                            }
                            if (infoShown) {
                                break;
                            }
                            // The info panel needs vodInfo or seriesData, and opens only when the
                            // controller, subtitle panel and channel menu are all closed.
                            if (vodInfo != null || seriesData != null) {
                                if (subtitleLayout.getVisibility() == View.VISIBLE) {
                                    break;
                                } else if (channelMenu.getVisibility() == View.VISIBLE) {
                                    break;
                                } else {
                                    LinearLayout infoLayout = findViewById(R.id.playerInfoLayout);
                                    Animation animation = AnimationUtils.loadAnimation(getApplication(), R.anim.slide_down);
                                    animation.setDuration(500);
                                    infoLayout.startAnimation(animation);
                                    infoLayout.setVisibility(View.VISIBLE);
                                    populateInfoPanel();
                                    infoShown = true;
                                    playerView.setUseController(false);
                                    break;
                                }
                            }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Only leaving picture-in-picture is handled: it restores volume through setVolume(100).
     * Entering does nothing here.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        if (!isInPictureInPictureMode) {
            setVolume(100);
        }
    }

    /**
     * Catchup players are released on stop, while other sources keep theirs. saveProgress writes
     * only for movie or tvMode and closes the Realm, which onRestart reopens.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (catchup) {
            releasePlayer();
        }
        saveProgress();
    }

    /**
     * Reopens the Realm that saveProgress closed in onStop, so later saves have an open instance.
     */
    @Override
    protected void onRestart() {
        Log.d(logTag, "onRestart: ");
        openRealm();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.d(logTag, "onResume: ");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d(logTag, "onStart: ");
        super.onStart();
    }

    /**
     * Cancels the timer the field holds now; startProgressTimer has cancelled any earlier one.
     * Portal requests still pending are cancelled, so none builds a player after this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling first means no late portal callback reaches playStream after the player is
        // released and the Realm is closed below.
        for (Call<ResponseBody> call : Arrays.asList(tokenCall, profileCall, linkCall)) {
            if (call != null) {
                call.cancel();
            }
        }
        releasePlayer();
        closeRealm();

        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
