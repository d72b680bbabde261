/*
 * Drives PlayerActivity under Robolectric with ExoPlayer, checking what it plays, shows and
 * returns for plain-link, local-file, portal, series and resume intents. setUp starts the local
 * IptvServer and writes an MP3 clip of silent frames to a temp file, whose file URI serves as a
 * playable link. tearDown destroys every activity started through start, then stops the server and
 * deletes the clip. Helpers read the player from the PlayerView, wait on conditions or advance the
 * main looper's clock, reach the activity's private preferences by reflection, and send key-up
 * events directly. Tests assert on views, toasts, started intents, result intents and the progress
 * Realm.
 */
package com.belrivio.implayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.models.Episode;
import com.belrivio.implayer.models.SeriesData;
import com.belrivio.implayer.models.VodInfo;
import com.belrivio.implayer.storage.PlaybackRecord;
import com.belrivio.implayer.storage.SeriesPlaybackRecord;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import implayer.apphosts1.highway.R;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.IptvServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * A fresh server is started for each test. Subtitle search, portal, series and poster requests
     * all go to it.
     */
    private IptvServer server;
    /**
     * Holds every controller made by start, so tearDown can destroy it. Tests that destroy a
     * controller themselves remove it from this list first.
     */
    private final List<ActivityController<PlayerActivity>> controllers = new ArrayList<>();
    /** A 10-minute MP3 of silent frames: it prepares, seeks and runs on the test clock. */
    private File clip;
    /**
     * The clip's file URI. Tests pass it as the link extra and compare it with the player's
     * current media URI.
     */
    private String clipLink;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        clip = File.createTempFile("clip", ".mp3");
        // 16667 frames of 36 bytes each; the tests expect the resulting clip to last 600012 ms.
        byte[] frames = new byte[36 * 16667];
        // Only the first four bytes of each 36-byte frame are set; the other 32 stay zero.
        for (int i = 0; i < frames.length; i += 36) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xF3;
            frames[i + 2] = 0x18;
            frames[i + 3] = (byte) 0xC0;
        }
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(frames);
        }
        clipLink = Uri.fromFile(clip).toString();
    }

    @After
    public void tearDown() {
        for (ActivityController<PlayerActivity> controller : controllers) {
            // Activities are destroyed first, so their players are released before the server they
            // may stream from stops.
            controller.pause().stop().destroy();
        }
        server.stop();
        clip.delete();
    }

    /** The player's own preferences file, as onCreate opened it. */
    private static SharedPreferences prefs(PlayerActivity activity) throws Exception {
        // prefs is a private field of PlayerActivity. Reflection returns the instance the activity
        // itself uses, so edits made through it are seen by its later handlers.
        Field prefs = PlayerActivity.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        return (SharedPreferences) prefs.get(activity);
    }

    /** Points the subtitle search at the stand-in server and presses the subtitle button. */
    private void searchSubtitles(PlayerActivity activity) throws Exception {
        // commit stores the search URL before the click, so the subtitle button's request goes to
        // the local server.
        prefs(activity).edit().putString("opensubtitles_url", server.baseUrl() + "search/").commit();
        activity.findViewById(R.id.subtitleButton).performClick();
    }

    /** The intent the VOD and series screens send for the built-in player. */
    private static Intent vod(String link, String name) {
        // catchup=true plus a name are the base extras for a plain link. Other tests add their
        // extras to this intent.
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("link", link).putExtra("catchup", true).putExtra("name", name);
    }

    private PlayerActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the player
        // exists when this returns.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private static PlayerView view(PlayerActivity activity) {
        return activity.findViewById(R.id.playerView);
    }

    private static Player player(PlayerActivity activity) {
        return view(activity).getPlayer();
    }

    private static String playing(PlayerActivity activity) {
        Player player = player(activity);
        // Null when the view has no player. Otherwise this throws if no media item is set.
        return player == null ? null : player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    /** Waits until the player has prepared its source. */
    private static Player ready(PlayerActivity activity) throws Exception {
        // STATE_READY means the source is prepared, so its duration is known and seeks apply.
        TestSupport.waitUntil("the player is ready", () -> player(activity).getPlaybackState() == Player.STATE_READY);
        return player(activity);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs every task that falls due, so delayed
        // countdowns fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(PlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Realm progressRealm() {
        return Realm.getInstance(new RealmConfiguration.Builder().d("progress").build());
    }

    private static void key(PlayerActivity activity, int keyCode) {
        // Calls onKeyUp directly rather than dispatching the event, so only the activity's key-up
        // handling is exercised.
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Waits until the first row of the subtitle results names file. */
    private static void subtitleListed(PlayerActivity activity, String file) throws Exception {
        RecyclerView grid = activity.findViewById(R.id.subtitlesGridView);
        // Both a row and the file name are required, because the grid may still show an earlier
        // result, for example right after a language change.
        TestSupport.waitUntil(file, () -> grid.getChildCount() > 0
                && file.equals(((TextView) grid.getChildAt(0).findViewById(R.id.subtitleFileName)).getText().toString()));
    }

    /** The intent the catch-up screen sends for a Stalker portal (server path, cookie, MAC). */
    private Intent stalker() {
        // host is the authority of the portal URL. server swaps c/ for server/, so
        // ".../stalker_portal/c/" becomes ".../stalker_portal/server/".
        String portal = server.baseUrl() + "stalker_portal/c/";
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("catchup", true).putExtra("name", "Cine Classic").putExtra("stalker", true)
                .putExtra("host", Uri.parse(portal).getAuthority()).putExtra("server", portal.replace("c/", "") + "server/")
                .putExtra("referer", portal).putExtra("mac", "00:1A:79:00:00:01")
                .putExtra("cookies", "mac=00:1A:79:00:00:01; stb_lang=en; timezone=Europe/Berlin");
    }

    /** The portal intent for movie 101: its cmd carries the stream_id. */
    private Intent stalkerMovie() {
        // cmd is the Base64 of a JSON object with stream_id 101, encoded without line breaks. The
        // played link then ends in stalker/vod/101.mp4.
        return stalker().putExtra("cmd", Base64.encodeToString("{\"stream_id\":\"101\"}".getBytes(), Base64.NO_WRAP));
    }

    private Intent series(int season, int episode) {
        // Two episodes, 5011 and 5012, of the given season. The episode extra indexes them from
        // zero, as the next-episode test shows by moving from episode 0 to 5012.
        ArrayList<Episode> episodes = new ArrayList<>(Arrays.asList(
                new Episode("5011", "mkv", season, "Season " + season, "Arrival", 1, ""),
                new Episode("5012", "mkv", season, "Season " + season, "Storm", 2, "")));
        // The series plays the local clip. url, username and password let the activity build
        // episode links such as series/demo/secret/5012.mkv.
        return vod(clipLink, "Harbor Lights").putExtra("episode_list", episodes).putExtra("season", season)
                .putExtra("episode", episode).putExtra("url", server.baseUrl() + "player_api.php")
                .putExtra("username", "demo").putExtra("password", "secret");
    }

    @Test
    public void showsTheNameAndPlaysTheLink() {
        String link = server.baseUrl() + "movie/demo/secret/101.mp4";
        PlayerActivity activity = start(vod(link, "Big Buck Bunny"));

        assertEquals("Big Buck Bunny", text(activity, R.id.name));
        assertEquals(link, playing(activity));
        assertEquals(true, player(activity).getPlayWhenReady());
    }

    @Test
    public void aLinkThatAnswers404ShowsTheErrorPanel() throws Exception {
        PlayerActivity activity = start(vod(server.baseUrl() + "movie/demo/secret/999999.mp4", "Big Buck Bunny"));
        View errorLayout = activity.findViewById(R.id.errorLayout);

        TestSupport.waitUntil("the error panel", () -> errorLayout.getVisibility() == View.VISIBLE);
        // The expected text ends with a space after the status code.
        assertEquals("Error: Source exception, 404 ", text(activity, R.id.playerErrorTextView));
    }

    @Test
    public void playsALocalFile() throws Exception {
        PlayerActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("filePath", clip.getPath()).putExtra("file", true).putExtra("name", "City News"));

        // 600012 ms is the length the tests expect for the frames written in setUp.
        assertEquals(600012, ready(activity).getDuration());
        assertEquals(clipLink, playing(activity));
    }

    @Test
    public void stalkerArchivePlaysTheLinkThePortalCreates() throws Exception {
        ZoneId berlin = ZoneId.of("Europe/Berlin");
        // The start of yesterday in Berlin, as epoch seconds, using the same timezone as the
        // portal cookie.
        long start = LocalDate.now(berlin).minusDays(1).atStartOfDay(berlin).toEpochSecond();
        // The id is 11 times 10^8 plus the start in whole minutes. For example, a start of 6000 s
        // gives 100 minutes and the id 1100000100.
        String archiveId = String.valueOf(11 * 100000000L + start / 60);
        PlayerActivity activity = start(stalker().putExtra("archive_id", archiveId).putExtra("stalker_archive", true));

        String link = server.baseUrl() + "stalker/archive/" + archiveId + ".mpg";
        // The link comes back from a portal request, so the test waits for it instead of reading
        // it right after setup.
        TestSupport.waitUntil("the archive link", () -> link.equals(playing(activity)));
    }

    @Test
    public void stalkerVodLinkPlaysTheStreamOfCmd() throws Exception {
        PlayerActivity activity = start(stalkerMovie());

        String link = server.baseUrl() + "stalker/vod/101.mp4";
        TestSupport.waitUntil("the movie link", () -> link.equals(playing(activity)));
    }

    @Test
    public void aPortalStreamIsRebuiltByTheDecoderButtonAndTakesASubtitle() throws Exception {
        PlayerActivity activity = start(stalkerMovie().putExtra("name", "Night Runner"));
        String link = server.baseUrl() + "stalker/vod/101.mp4";
        TestSupport.waitUntil("the movie link", () -> link.equals(playing(activity)));
        Player first = player(activity);

        // The decoder button builds a new player for the same link. The wait detects it by
        // identity and URI.
        activity.findViewById(R.id.softwareButton).performClick();
        TestSupport.waitUntil("a new player of the link", () -> player(activity) != first && link.equals(playing(activity)));
        searchSubtitles(activity);
        subtitleListed(activity, "Night.Runner.2019.1080p.srt");
        ((RecyclerView) activity.findViewById(R.id.subtitlesGridView)).getChildAt(0).performClick();
        assertEquals("Subtitle loaded successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPortalLinkArrivingAfterThePlayerClosedBuildsNoPlayer() throws Exception {
        // This activity is destroyed right after setup, before its portal request can have been
        // answered.
        ActivityController<PlayerActivity> closed = Robolectric.buildActivity(PlayerActivity.class, stalkerMovie()).setup();
        closed.pause().stop().destroy();
        // The player reference held after destroy, compared again once a late answer could have
        // arrived.
        Player left = player(closed.get());

        PlayerActivity open = start(stalkerMovie());
        // Once a second activity has received the same link, the first activity's request has had
        // time to be answered too. Its player must still be the same object.
        TestSupport.waitUntil("the movie link", () -> (server.baseUrl() + "stalker/vod/101.mp4").equals(playing(open)));
        assertSame(left, player(closed.get()));
    }

    @Test
    public void aSeparateAudioLinkIsMergedIntoAnEmbyStream() throws Exception {
        PlayerActivity activity = start(vod(server.baseUrl() + "movie/demo/secret/101.mp4", "Night Runner")
                .putExtra("emby_token", "token").putExtra("audio_link", clipLink));

        // The stand-in's stream is no media: the main source fails to parse, the audio source does not fail.
        TestSupport.waitUntil("the error panel", () -> activity.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        // The player's error must be a source error.
        assertEquals(ExoPlaybackException.TYPE_SOURCE, ((SimpleExoPlayer) player(activity)).getPlayerError().type);
    }

    @Test
    public void theDecoderButtonStopsTheEpisodePollOfTheOldPlayer() throws Exception {
        // A snapshot of the threads before start, so the series poll can be found as the one new
        // thread named like a java.util.Timer thread.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        PlayerActivity activity = start(series(1, 0));
        Thread poll = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("Timer-") && !before.contains(thread)).findFirst().get();

        activity.findViewById(R.id.softwareButton).performClick();
        // Pressing the decoder button must end that Timer thread rather than leave it running for
        // the old player.
        TestSupport.waitUntil("the old poll to stop", () -> !poll.isAlive());
    }

    @Test
    public void subtitleSearchListsResultsAndLoadsTheChosenOne() throws Exception {
        PlayerActivity activity = start(vod(clipLink, "Night Runner"));
        // The player must be ready before a subtitle is chosen.
        Player player = ready(activity);
        searchSubtitles(activity);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.subtitleMainLayout).getVisibility());
        subtitleListed(activity, "Night.Runner.2019.1080p.srt");
        ((RecyclerView) activity.findViewById(R.id.subtitlesGridView)).getChildAt(0).performClick();
        player.seekTo(0);
        TestSupport.waitUntil("a cue of the subtitle", () -> !((SimpleExoPlayer) player).getCurrentCues().isEmpty());
        // Either of the two cue texts is accepted.
        assertTrue(((SimpleExoPlayer) player).getCurrentCues().get(0).text.toString().matches("Keep moving.|The city never sleeps."));
    }

    @Test
    public void episodeSubtitleSearchSendsTheOneBasedEpisode() throws Exception {
        // The episode extra counts from zero, so episode 1 makes the search ask for the second
        // episode, S01E02.
        PlayerActivity activity = start(vod(clipLink, "Harbor Lights").putExtra("season", 1).putExtra("episode", 1));
        searchSubtitles(activity);

        subtitleListed(activity, "Harbor.Lights.S01E02.srt");
    }

    @Test
    public void aSearchWithoutResultsSaysSo() throws Exception {
        PlayerActivity activity = start(vod(clipLink, "Paper Fox"));
        searchSubtitles(activity);

        // The progress bar becoming GONE marks the end of the search.
        TestSupport.waitUntil("the search", () -> activity.findViewById(R.id.subtitleProgressBar).getVisibility() == View.GONE);
        assertEquals("No subtitles were found", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.languageSpinner).hasFocus());
    }

    @Test
    public void channelMenuOpensTrackDialogsAndStartsAnExternalPlayer() throws Exception {
        PackageInfo vlc = new PackageInfo();
        vlc.packageName = "org.videolan.vlc";
        vlc.applicationInfo = new ApplicationInfo();
        vlc.applicationInfo.packageName = vlc.packageName;
        vlc.applicationInfo.nonLocalizedLabel = "VLC";
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = vlc.packageName;
        viewer.nonLocalizedLabel = "VLC";
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(vlc);
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(""), "video/*"), viewer);
        PlayerActivity activity = start(vod(clipLink, "Night Runner"));
        ready(activity);

        // A DPAD_CENTER key-down with repeat count 1 and FLAG_LONG_PRESS. dispatchKeyEvent must
        // consume it and open the channel menu.
        KeyEvent longPress = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS);
        assertTrue(activity.dispatchKeyEvent(longPress));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelMenuLayout).getVisibility());
        int[] rows = {R.id.channelMenuVideoLayout, R.id.channelMenuAudioLayout, R.id.channelMenuClosedCaptionLayout};
        String[] titles = {"Video Playback", "Audio Playback", "Closed Captions"};
        // Each menu row opens an alert dialog whose title is checked. The dialog is then
        // dismissed, so the next row's dialog becomes the latest.
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(titles[i], shadowOf(dialog).getTitle().toString());
            dialog.dismiss();
        }
        activity.findViewById(R.id.externalPlayerLayout).performClick();
        RecyclerView players = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // The list fills asynchronously, so the test waits for a row before reading it.
        TestSupport.waitUntil("the player list", () -> players.getChildCount() > 0);
        assertEquals("VLC", ((TextView) players.getChildAt(0).findViewById(R.id.playerLabel)).getText().toString());
        players.getChildAt(0).performClick();

        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("org.videolan.vlc", external.getPackage());
        assertEquals(clipLink, external.getDataString());
        assertEquals("video/*", external.getType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumePromptCountsDownAndYesSeeksToTheSavedPosition() throws Exception {
        // progress 50 with progressInMills 300000 makes the activity offer to resume at 00:05:00.
        PlayerActivity activity = start(vod(clipLink, "Night Runner").putExtra("progress", 50).putExtra("progressInMills", 300000L));
        Player player = ready(activity);
        // One simulated second lets the countdown tick, so the prompt text includes a count after
        // the parenthesis.
        idle(1000);

        assertTrue(text(activity, R.id.progressDialogTextView).startsWith("Would you like to resume from 00:05:00 ? ("));
        activity.findViewById(R.id.progressDialogYes).performClick();
        assertEquals(300000, player.getCurrentPosition());
    }

    @Test
    public void closeKeepsThePositionWhileTheEndOfTheCountSeeks() throws Exception {
        // Both activities get the same intent: the first one closes the prompt, the second lets it
        // run out.
        Intent intent = vod(clipLink, "Night Runner").putExtra("progress", 50).putExtra("progressInMills", 300000L);
        PlayerActivity closed = start(intent);
        Player closedPlayer = ready(closed);
        closed.findViewById(R.id.progressDialogClose).performClick();
        // 11 simulated seconds runs past the countdown. Because the prompt was closed, no seek to
        // 300000 happens.
        idle(11000);
        assertTrue(closedPlayer.getCurrentPosition() < 300000);

        PlayerActivity waited = start(intent);
        Player waitedPlayer = ready(waited);
        idle(11000);
        // With no choice made, the end of the countdown seeks to the saved position.
        assertTrue(waitedPlayer.getCurrentPosition() >= 300000);
    }

    @Test
    public void nextEpisodePromptPlaysTheNextEpisode() throws Exception {
        // With percentage 0, the next-episode prompt is expected while the first episode plays.
        PlayerActivity activity = start(series(1, 0).putExtra("percentage", 0));
        View prompt = activity.findViewById(R.id.nextEpisodeLayout);

        TestSupport.waitUntil("the next-episode prompt", () -> prompt.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.nextEpisodeButton).performClick();
        // The second episode, 5012, plays from the account's series path, and the second name
        // shows its one-based number.
        assertEquals(server.baseUrl() + "series/demo/secret/5012.mkv", playing(activity));
        assertEquals("S1 E2", text(activity, R.id.secondName));
        assertEquals(View.GONE, prompt.getVisibility());
    }

    @Test
    public void tvProgressIsSavedOnStopAndReturnedOnBack() throws Exception {
        PlayerActivity activity = start(series(2, 1).putExtra("tv", true));
        Player player = ready(activity);
        // Pausing before seeking keeps the position at exactly 300000 when the result is built.
        player.setPlayWhenReady(false);
        player.seekTo(300000);
        // Back is pressed until the activity finishes, at most three times, because earlier
        // presses may be used up by open panels.
        for (int i = 0; i < 3 && !activity.isFinishing(); i++) {
            activity.onBackPressed();
        }

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // 49 is 300000 ms of the 600012-ms clip as a percentage rounded down; the exact value is
        // 49.99.
        assertEquals(49, result.getIntExtra("progress", -1));
        assertEquals(300000, result.getLongExtra("progressInMills", -1));
        assertEquals("Harbor Lights", result.getStringExtra("name"));
        // generatedName uses the season and the one-based episode, so series(2, 1) gives S2E2.
        assertEquals("Harbor Lights S2E2", result.getStringExtra("generatedName"));
        assertEquals(1, result.getIntExtra("episode", -1));
        assertEquals(1, result.getIntExtra("season", -1));
        assertEquals(false, result.getBooleanExtra("nextEpisode", true));
        // Saving happens on stop, so the controller is destroyed here. Removing it from the list
        // keeps tearDown from destroying it a second time.
        controllers.remove(0).pause().stop().destroy();
        SeriesPlaybackRecord saved = new SeriesPlaybackRecord();
        saved.setGeneratedName("Harbor Lights S2E2");
        assertTrue(progressRealm().where(SeriesPlaybackRecord.class).contains(saved));
    }

    @Test
    public void movieProgressIsReturnedOnBackAndSavedOnStop() throws Exception {
        PlayerActivity activity = start(vod(clipLink, "Iron Harbor").putExtra("movie", true));
        // Back is pressed right after this seek, and the returned position must equal 120000
        // exactly.
        ready(activity).seekTo(120000);
        for (int i = 0; i < 3 && !activity.isFinishing(); i++) {
            activity.onBackPressed();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(120000, shadowOf(activity).getResultIntent().getLongExtra("progressInMills", -1));
        // Stopping the activity writes the movie's record, which is then looked up by title.
        controllers.remove(0).pause().stop().destroy();

        PlaybackRecord saved = new PlaybackRecord();
        saved.setTitle("Iron Harbor");
        assertTrue(progressRealm().where(PlaybackRecord.class).contains(saved));
    }

    @Test
    public void upShowsTheVodInfoPanel() throws Exception {
        VodInfo info = new VodInfo(101, "Night Runner", server.baseUrl() + "images/m101.png", "", "A courier crosses the city in one night.",
                "Ana Lopez, Tom Berg", "Action", "2019-05-10", "h264", 1920, 1080);
        PlayerActivity activity = start(vod(clipLink, "Night Runner").putExtra("vod_info", info));
        // UP is sent with the controller hidden, and the activity answers by opening the info
        // panel filled from the vod_info extra.
        view(activity).hideController();
        key(activity, KeyEvent.KEYCODE_DPAD_UP);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.playerInfoLayout).getVisibility());
        assertEquals("Night Runner", text(activity, R.id.titleView));
        assertEquals("A courier crosses the city in one night.", text(activity, R.id.descView));
        assertEquals("Cast: Ana Lopez, Tom Berg", text(activity, R.id.castView));
        assertEquals("Genre: Action", text(activity, R.id.genreView));
        // The codec line joins width x height and the codec name, for example 1920x1080 - h264.
        assertEquals("1920x1080 - h264", text(activity, R.id.codecView));
        ImageView poster = activity.findViewById(R.id.posterView);
        // The poster is loaded from the local server asynchronously, so the test waits for a
        // drawable.
        TestSupport.waitUntil("the poster", () -> poster.getDrawable() != null);
    }

    @Test
    public void downShowsTheSeriesDataWithoutACodecLine() throws Exception {
        SeriesData data = new SeriesData(501, "Harbor Lights", "Families of a fishing town.", "Eva Lind, Ola Nes", "Drama", "2018-09-01",
                "7.9", server.baseUrl() + "images/s501.png", "", "mkv", "", "11", "Drama", 1705000000L);
        PlayerActivity activity = start(vod(clipLink, "Harbor Lights").putExtra("series_data", data));
        view(activity).hideController();
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);

        assertEquals("Harbor Lights", text(activity, R.id.titleView));
        assertEquals("Families of a fishing town.", text(activity, R.id.descView));
        // For series data the codec field stays empty.
        assertEquals("", text(activity, R.id.codecView));
    }

    @Test
    public void keysAndButtonsResizeDecodeSearchSeekAndPause() throws Exception {
        PlayerActivity activity = start(vod(clipLink, "Night Runner"));
        Player player = ready(activity);

        View resize = activity.findViewById(R.id.resizeButton);
        // Each click moves to the next resize mode. Starting from the view's initial mode, the
        // order is FILL, then FIT, then ZOOM.
        for (int mode : new int[] {AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM}) {
            resize.performClick();
            assertEquals(mode, view(activity).getResizeMode());
        }
        // The software decoder button replaces the player and saves the choice under
        // vod_software_decoder.
        activity.findViewById(R.id.softwareButton).performClick();
        assertNotSame(player, player(activity));
        assertTrue(prefs(activity).getBoolean("vod_software_decoder", false));
        // The test waits for the new player before sending keys, since keys act on the current
        // player.
        player = ready(activity);

        view(activity).hideController();
        long position = player.getCurrentPosition();
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right seeks 10000 ms forward and left seeks the same amount back, so position p becomes
        // p+10000 and then p again.
        assertEquals(position + 10000, player.getCurrentPosition());
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(position, player.getCurrentPosition());
        // PAUSE and PLAY set playWhenReady to false and true; PLAY_PAUSE toggles it.
        key(activity, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(false, player.getPlayWhenReady());
        key(activity, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(true, player.getPlayWhenReady());
        key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(false, player.getPlayWhenReady());

        searchSubtitles(activity);
        subtitleListed(activity, "Night.Runner.2019.1080p.srt");
        Spinner languages = activity.findViewById(R.id.languageSpinner);
        assertTrue(languages.requestFocus());
        // Choosing item 3 starts a new search. The German result and the saved code ger show the
        // choice took effect.
        languages.setSelection(3);
        subtitleListed(activity, "Night.Runner.2019.German.srt");
        assertEquals("ger", prefs(activity).getString("subtitle_language", ""));
    }
}
