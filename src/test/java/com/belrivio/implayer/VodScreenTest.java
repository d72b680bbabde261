/*
 * Drives the Parsing activity through the ScreenTestBase helpers. Each test starts a fresh Parsing
 * from an account intent, clicks or keys through its views, and checks rows, texts, dialogs,
 * started intents, preferences and JSON files. Restart tests depend on what the first instance
 * wrote, namely favourites, hidden groups, sort order and grid mode. Info panels, dialogs and
 * loads arrive after background work, so those steps wait through waitUntil before asserting.
 * Several tests also go through the player chooser, whose choice can be saved under
 * default_player_vod.
 */
package com.belrivio.implayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import implayer.apphosts1.highway.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The VOD screen (Parsing) against the stand-in server. */
public class VodScreenTest extends ScreenTestBase {

    /**
     * The server accepts this password; "wrong" in the error test makes the provider report no
     * movies.
     */
    private Intent account() {
        return xtream(Parsing.class, "secret");
    }

    /**
     * Each call builds a new Parsing, so a second call acts as a restart.
     */
    private Parsing xtream() throws Exception {
        return start(Parsing.class, account());
    }

    /** Clicks a movie of the strip and waits for its info panel. */
    private void openInfo(Parsing vod, int position) throws Exception {
        row(vod, R.id.itemsGrid, position).performClick();
        // The info panel opens only after the movie's details load, so the test waits until it is
        // visible.
        TestSupport.waitUntil("the info panel", () -> vod.findViewById(R.id.infoLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void xtreamShowsFavouritesAllAndEachCategoryWithMovies() throws Exception {
        Parsing vod = xtream();

        assertEquals(asList("Favorites", "ALL", "Action", "Animation"), rows(vod, R.id.categoryGrid));
        assertEquals(asList("Night Runner", "Iron Harbor", "Paper Fox"), rows(vod, R.id.itemsGrid));
        assertEquals("Night Runner", text(vod, R.id.mainSeriesName));
        // Focusing row 2 moves the header from Night Runner to Paper Fox.
        row(vod, R.id.itemsGrid, 2).requestFocus();
        assertEquals("Paper Fox", text(vod, R.id.mainSeriesName));
    }

    @Test
    public void plexShowsItsMovieSectionsAsGroupsAndAClickPlaysThePart() throws Exception {
        Parsing vod = start(Parsing.class, plex(Parsing.class));

        assertEquals(asList("Favorites", "ALL", "Movies"), rows(vod, R.id.categoryGrid));
        assertEquals("Glass River", text(vod, R.id.mainSeriesName));
        // The cast line joins the actor names with ", ".
        assertEquals("Cast: Ida Holm, Sara Dahl", text(vod, R.id.mainCast));
        row(vod, R.id.itemsGrid, 0).performClick();
        // A plex movie click plays at once without an info panel; the link is the part path on the
        // test server's port with the token query.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/library/parts/701/1695000000/file.mkv?X-Plex-Token=plex-demo-token",
                started(vod).getStringExtra("link"));
    }

    @Test
    public void aCategoryShowsItsMoviesAndTheSearchFiltersThemIgnoringCase() throws Exception {
        // The favourites file is written before the start, so the Favorites group holds Paper Fox.
        write("home_vod_fav.json", "{\"fav\":[\"Paper Fox\"]}");
        Parsing vod = xtream();

        // Row 2 is Action: index 0 is Favorites, 1 is ALL and 2 is Action.
        row(vod, R.id.categoryGrid, 2).performClick();
        assertEquals("Action", text(vod, R.id.categoryName));
        assertEquals(asList("Night Runner", "Iron Harbor"), rows(vod, R.id.itemsGrid));
        ((TextView) vod.findViewById(R.id.searchTextView)).setText("HARB");
        assertEquals(asList("Iron Harbor"), rows(vod, R.id.itemsGrid));
        row(vod, R.id.categoryGrid, 0).performClick();
        ((TextView) vod.findViewById(R.id.searchTextView)).setText("FOX");
        assertEquals(asList("Paper Fox"), rows(vod, R.id.itemsGrid));
    }

    @Test
    public void aMovieClickShowsItsInfoAndPlayFollowsTheDefaultPlayer() throws Exception {
        installPlayer();
        Parsing vod = xtream();
        openInfo(vod, 1);
        assertEquals("Cast: Kim Ode, Lars Vik", text(vod, R.id.mainCast));
        String link = server.baseUrl() + "movie/demo/secret/102.mkv";
        View play = vod.findViewById(R.id.playLayout);

        play.performClick();
        // With one player installed, the chooser's list holds one entry.
        assertEquals(1, ((RecyclerView) dialog().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        ((CheckBox) dialog().findViewById(R.id.defaultPlayer)).setChecked(true);
        dialog().findViewById(R.id.row).performClick();
        assertEquals(PlayerActivity.class.getName(), started(vod).getComponent().getClassName());
        play.performClick();
        Intent player = started(vod);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(link, player.getStringExtra("link"));
        assertEquals("Iron Harbor", player.getStringExtra("name"));
        // Storing the installed package as the default sends the next Play to that package, with
        // the link as the intent's data.
        prefs().edit().putString("default_player_vod", PLAYER).commit();
        play.performClick();
        Intent external = started(vod);
        assertEquals(PLAYER, external.getPackage());
        assertEquals(link, external.getDataString());
    }

    @Test
    public void inTheSixColumnGridAMovieClickOpensTheMovieDialogWithSmallTiles() throws Exception {
        Parsing vod = xtream();
        gridMode(vod, true);
        row(vod, R.id.categoryGrid, 2).performClick();
        // In grid mode each tile is 120 pixels wide, smaller than the strip's tiles.
        assertEquals(120, row(vod, R.id.verticalItemsGrid, 0).getLayoutParams().width);

        row(vod, R.id.verticalItemsGrid, 1).performClick();
        // The movie dialog opens after a load, so dialog() stays null until then.
        TestSupport.waitUntil("the movie dialog", () -> dialog() != null);
        assertEquals("Iron Harbor", dialogText(R.id.movieTitle));
        dialog().findViewById(R.id.playLayout).performClick();
        assertEquals(server.baseUrl() + "movie/demo/secret/102.mkv", started(vod).getStringExtra("link"));
    }

    @Test
    public void aProviderWithoutMoviesShowsTheErrorDialog() throws Exception {
        start(Parsing.class, xtream(Parsing.class, "wrong"));

        assertEquals("Seems like your provider does not offer VOD service!", dialogText(R.id.descTextView));
        // The provider error dialog hides its yes button.
        assertEquals(View.GONE, dialog().findViewById(R.id.yes).getVisibility());
    }

    @Test
    public void theRefusedLicenceFinishesTheScreenWhileItsContentStillLoads() throws Exception {
        // After create() alone the screen is not finishing yet; the refusal only takes effect once
        // it is started and resumed.
        ActivityController<Parsing> controller = Robolectric.buildActivity(Parsing.class, account()).create();
        assertFalse(controller.get().isFinishing());

        Parsing vod = controller.start().resume().visible().get();
        assertTrue(vod.isFinishing());
        // The screen finishes, but its content load still runs to the end and fills the category
        // strip.
        TestSupport.waitUntil("the load", () -> vod.findViewById(R.id.vodProgressBar).getVisibility() == View.GONE);
        assertEquals(asList("Favorites", "ALL", "Action", "Animation"), rows(vod, R.id.categoryGrid));
    }

    @Test
    public void theStarAndTheDialogRowKeepFavouritesThatTheSlotListsAfterARestart() throws Exception {
        Parsing vod = xtream();
        // Focus moves to Paper Fox first because the star acts on the focused movie.
        row(vod, R.id.itemsGrid, 2).requestFocus();
        vod.findViewById(R.id.favButton).performClick();
        assertEquals("{\"fav\":[\"Paper Fox\"]}", read("home_vod_fav.json"));
        assertEquals("Remove From Favorites", text(vod, R.id.favTextButton));

        Parsing again = xtream();
        row(again, R.id.categoryGrid, 0).performClick();
        assertEquals(asList("Paper Fox"), rows(again, R.id.itemsGrid));
        gridMode(again, true);
        // Focusing grid item 2, Paper Fox, before the click makes the dialog open for it, already
        // marked as a favourite.
        row(again, R.id.verticalItemsGrid, 2).requestFocus();
        row(again, R.id.verticalItemsGrid, 2).performClick();
        TestSupport.waitUntil("the movie dialog", () -> dialog() != null);
        assertEquals("Remove From Favorites", dialogText(R.id.favText));
        dialog().findViewById(R.id.favLayout).performClick();
        assertEquals("{\"fav\":[]}", read("home_vod_fav.json"));
    }

    @Test
    public void theFiveSortEntriesSortEveryGroupAndTheChoiceIsRestored() throws Exception {
        Spinner sort = xtream().findViewById(R.id.vodSpinner);
        assertEquals(5, sort.getCount());
        // Five entries; idle() lets the listener store index 3 under sort_vod.
        sort.setSelection(3);
        idle();
        assertEquals(3, prefs().getInt("sort_vod", 0));

        Parsing again = xtream();
        // The restarted screen applies sort 3 to ALL (Paper Fox, Night Runner, Iron Harbor) and to
        // each group, as Action keeps Night Runner before Iron Harbor.
        assertEquals(asList("Paper Fox", "Night Runner", "Iron Harbor"), rows(again, R.id.itemsGrid));
        row(again, R.id.categoryGrid, 2).performClick();
        assertEquals(asList("Night Runner", "Iron Harbor"), rows(again, R.id.itemsGrid));
        row(again, R.id.categoryGrid, 1).performClick();
        assertEquals("ALL", text(again, R.id.categoryName));
    }

    @Test
    public void theGridBoxSwapsGridsAndIsRestored() throws Exception {
        gridMode(xtream(), true);
        // The default passed to getBoolean is false, so true proves the box wrote the preference.
        assertTrue(prefs().getBoolean("vertical_on", false));

        Parsing again = xtream();
        assertEquals(View.GONE, again.findViewById(R.id.itemsGrid).getVisibility());
        assertEquals(asList("Night Runner", "Iron Harbor", "Paper Fox"), rows(again, R.id.verticalItemsGrid));
        gridMode(again, false);
        // Turning grid mode off hides the six-column grid again.
        assertEquals(View.GONE, again.findViewById(R.id.verticalItemsGrid).getVisibility());
        assertFalse(prefs().getBoolean("vertical_on", true));
    }

    @Test
    public void theMenuOpensTheSeriesScreenWithThePlexExtrasOrReturnsToLive() throws Exception {
        Parsing vod = start(Parsing.class, plex(Parsing.class));
        // A long centre press opens the menu; its TV row starts Listing and passes on the plex
        // account's nickname and token.
        longCenterPress(vod);
        Dialog menu = dialog();
        menu.findViewById(R.id.tvLayout).performClick();
        Intent series = started(vod);
        assertEquals(Listing.class.getName(), series.getComponent().getClassName());
        assertEquals("home", series.getStringExtra("nickname"));
        assertEquals("plex-demo-token", series.getStringExtra("token"));

        key(vod, KeyEvent.KEYCODE_MENU);
        // The MENU key builds a new dialog instead of showing the old menu again, and its live row
        // sets RESULT_OK.
        assertNotSame(menu, dialog());
        dialog().findViewById(R.id.liveLayout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(vod).getResultCode());
    }

    @Test
    public void theSettingsPanelSetsTheDefaultPlayerHidesGroupsAndRefusesChannelSwitches() throws Exception {
        installPlayer();
        Parsing vod = xtream();
        settings(vod);
        vod.findViewById(R.id.defautPlayerVodLayout).performClick();
        // From settings, picking the listed player saves it without any box to tick; picking the
        // built-in row then replaces it with a non-empty value of its own.
        pickListedPlayer();
        assertEquals(PLAYER, prefs().getString("default_player_vod", ""));
        vod.findViewById(R.id.defautPlayerVodLayout).performClick();
        dialog().findViewById(R.id.row).performClick();
        String builtIn = prefs().getString("default_player_vod", "");
        assertFalse(builtIn.isEmpty() || builtIn.equals(PLAYER));

        vod.findViewById(R.id.settingsGroupManagerLayout).performClick();
        // The manager lists every server group, including Documentary, which the category strip
        // does not show.
        assertEquals(asList("Action", "Animation", "Documentary"), rows(vod, R.id.settingsGroupManagerGrid));
        // Row 0 is Action; the back button saves it to the hidden-groups file and drops it from
        // the strip.
        row(vod, R.id.settingsGroupManagerGrid, 0).performClick();
        vod.findViewById(R.id.groupsHideBack).performClick();
        assertEquals("{\"hidden_groups\":[\"Action\"]}", read("homevod_hidden_groups.json"));
        assertEquals(asList("Favorites", "ALL", "Animation"), rows(vod, R.id.categoryGrid));
        // A newly started screen also leaves Action out.
        assertEquals(asList("Favorites", "ALL", "Animation"), rows(xtream(), R.id.categoryGrid));

        // Each of the three channel switches springs back to unchecked and opens the "Notie"
        // dialog.
        for (int id : new int[]{R.id.buildFavChannelSwitch, R.id.updateFavChannelsSwitch, R.id.buildChannelsSwitch}) {
            Switch channelSwitch = vod.findViewById(id);
            channelSwitch.setChecked(true);
            assertFalse(channelSwitch.isChecked());
            assertEquals("Notie", dialogText(R.id.title));
        }
    }

    @Test
    public void thePlayerChooserOpensTheBuiltInPlayerOrThePickedOneThatTickingSaves() throws Exception {
        installPlayer();
        Parsing vod = xtream();
        openInfo(vod, 0);
        vod.findViewById(R.id.playLayout).performClick();
        dialog().findViewById(R.id.row).performClick();
        assertEquals(PlayerActivity.class.getName(), started(vod).getComponent().getClassName());
        // Without the box ticked, picking the built-in row stores nothing, so the preference stays
        // empty.
        assertEquals("", prefs().getString("default_player_vod", ""));

        vod.findViewById(R.id.playLayout).performClick();
        ((CheckBox) dialog().findViewById(R.id.defaultPlayer)).setChecked(true);
        pickListedPlayer();
        // Ticking the box first saves the listed player, and the intent carries the link of movie
        // 101 as its data.
        assertEquals(server.baseUrl() + "movie/demo/secret/101.mp4", started(vod).getDataString());
        assertEquals(PLAYER, prefs().getString("default_player_vod", ""));
    }

    @Test
    public void aFunctionKeySetToOpenSeriesOpensTheSeriesScreen() throws Exception {
        // The third_code/third_func pair, committed before the start, maps red to OPEN_SERIES.
        prefs().edit().putInt("third_code", KeyEvent.KEYCODE_PROG_RED).putString("third_func", "OPEN_SERIES").commit();
        Parsing vod = xtream();
        key(vod, KeyEvent.KEYCODE_PROG_RED);
        Intent series = started(vod);
        assertEquals(Listing.class.getName(), series.getComponent().getClassName());
        // The series intent carries the account's credentials, such as the password.
        assertEquals("secret", series.getStringExtra("password"));
    }

    @Test
    public void backClosesOneLayerAtATimeAndTwoQuickPressesAskToExit() throws Exception {
        Parsing vod = xtream();
        View settings = vod.findViewById(R.id.vodSettingsLayout);
        View categories = vod.findViewById(R.id.categoryLayout);
        settings(vod);
        vod.findViewById(R.id.settingsGroupManagerLayout).performClick();
        // The first back press closes only the group manager and leaves the settings panel open;
        // the next one closes settings.
        back(vod);
        assertEquals(View.GONE, vod.findViewById(R.id.groupsHideLayout).getVisibility());
        assertEquals(View.VISIBLE, settings.getVisibility());
        back(vod);
        assertEquals(View.GONE, settings.getVisibility());

        openInfo(vod, 0);
        // DPAD_RIGHT slides the categories away; back then closes the info panel but leaves the
        // categories hidden until the next back press.
        key(vod, KeyEvent.KEYCODE_DPAD_RIGHT);
        back(vod);
        assertEquals(View.GONE, vod.findViewById(R.id.infoLayout).getVisibility());
        assertEquals(View.GONE, categories.getVisibility());
        back(vod);
        assertEquals(View.VISIBLE, categories.getVisibility());
        // With every layer closed, this press follows the previous one closely and opens the exit
        // dialog.
        vod.onBackPressed();
        assertEquals("Exit", dialogText(R.id.title));
    }

    @Test
    public void onStopTheFavouritesChannelGetsOneProgramPerFavourite() throws Exception {
        // The arguments are the favourites file, a favourite to store and the channel expected to
        // get one program for it.
        assertStopRefreshesFavouritesChannel(Parsing.class, account(), "home_vod_fav.json", "Paper Fox", "VOD Favorites");
    }
}
