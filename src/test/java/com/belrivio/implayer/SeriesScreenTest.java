/*
 * Drives the Listing activity through the ScreenTestBase helpers. Each test starts a fresh Listing
 * from an account intent, clicks views or sends keys, and then checks the visible rows and texts,
 * the dialogs, the started intents, the preferences and the JSON files. Tests that start the
 * screen twice rely on the first instance's files and preferences persisting, so the second
 * instance reads back the favourites, hidden groups, sort order and grid mode. Seasons arrive
 * after a click through background work, so openSeasons waits for the seasons layout before a test
 * touches episodes.
 */
package com.belrivio.implayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import implayer.apphosts1.highway.R;

import org.junit.Test;

/** The TV series screen (Listing) against the stand-in server. */
public class SeriesScreenTest extends ScreenTestBase {

    /**
     * The server accepts this password; the error test passes "wrong" instead, and the provider
     * then reports no series.
     */
    private Intent account() {
        return xtream(Listing.class, "secret");
    }

    /**
     * Every call builds a new Listing, so a test that calls it twice compares the first instance
     * with a restarted one.
     */
    private Listing xtream() throws Exception {
        return start(Listing.class, account());
    }

    /** Clicks a series of the strip and waits for its seasons. */
    private void openSeasons(Listing series, int position) throws Exception {
        row(series, R.id.itemsGrid, position).performClick();
        // Asserting right after the click would fail, because the season list only appears once
        // waitUntil has drained the background load on the main looper.
        TestSupport.waitUntil("the seasons", () -> series.findViewById(R.id.seasonsLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void xtreamShowsFavouritesAllAndEachCategoryWithSeries() throws Exception {
        Listing series = xtream();

        // Favorites and ALL come first, followed by the server's groups in their served order.
        assertEquals(asList("Favorites", "ALL", "Drama", "Comedy"), rows(series, R.id.categoryGrid));
        assertEquals(asList("Harbor Lights", "Office Cats"), rows(series, R.id.itemsGrid));
        assertEquals("Harbor Lights", text(series, R.id.mainSeriesName));
        assertEquals("Released Date: 2018-09-01     Rating: 7.9/10     Genre: Drama", text(series, R.id.mainInfo));
        // Focusing row 1 moves the header to Office Cats, so the cast line follows the focused
        // series rather than the first one.
        row(series, R.id.itemsGrid, 1).requestFocus();
        assertEquals("Cast: Ben Ray", text(series, R.id.mainCast));
    }

    @Test
    public void plexShowsItsShowSectionsAsGroupsAndAnEpisodePlaysItsPart() throws Exception {
        // The plex(...) account lists its show sections as groups after Favorites and ALL, here a
        // single "TV Shows".
        Listing series = start(Listing.class, plex(Listing.class));

        assertEquals(asList("Favorites", "ALL", "TV Shows"), rows(series, R.id.categoryGrid));
        assertEquals("Garden Rescue", text(series, R.id.mainSeriesName));
        openSeasons(series, 0);
        assertEquals(asList("Season 1", "Season 2"), rows(series, R.id.seasonsGirdView));
        row(series, R.id.seasonsGirdView, 1).performClick();
        assertEquals(asList("1. Pond Life"), rows(series, R.id.episodesGridView));
        row(series, R.id.episodesGridView, 0).performClick();
        // The row in the chooser dialog picks the built-in player; its link is the part path on
        // the test server's port, with the token as a query parameter.
        dialog().findViewById(R.id.row).performClick();
        assertEquals("http://127.0.0.1:" + server.getPort() + "/library/parts/821/1698000000/file.mp4?X-Plex-Token=plex-demo-token",
                started(series).getStringExtra("link"));
    }

    @Test
    public void aCategoryShowsItsSeriesAndTheSearchFiltersThemIgnoringCase() throws Exception {
        // The favourites file is written before the start, so the Favorites group (row 0) already
        // holds Office Cats when the screen loads.
        write("home_series_fav.json", "{\"fav\":[\"Office Cats\"]}");
        Listing series = xtream();

        // Row 3 is Comedy: index 0 is Favorites, 1 is ALL, 2 is Drama and 3 is Comedy.
        row(series, R.id.categoryGrid, 3).performClick();
        assertEquals("Comedy", text(series, R.id.categoryName));
        assertEquals(asList("Office Cats"), rows(series, R.id.itemsGrid));
        row(series, R.id.categoryGrid, 1).performClick();
        ((TextView) series.findViewById(R.id.searchTextView)).setText("LIGHTS");
        assertEquals(asList("Harbor Lights"), rows(series, R.id.itemsGrid));
        row(series, R.id.categoryGrid, 0).performClick();
        ((TextView) series.findViewById(R.id.searchTextView)).setText("CATS");
        assertEquals(asList("Office Cats"), rows(series, R.id.itemsGrid));
    }

    @Test
    public void aSeriesClickListsItsSeasonsAndAnEpisodeClickPlaysIt() throws Exception {
        Listing series = xtream();
        openSeasons(series, 0);

        assertEquals(asList("Season 1", "Season 2"), rows(series, R.id.seasonsGirdView));
        // The header joins the series name and the selected season, and it changes to Season 2
        // when that row is clicked.
        assertEquals("Harbor Lights - Season 1", text(series, R.id.serieName));
        row(series, R.id.seasonsGirdView, 1).performClick();
        assertEquals("Harbor Lights - Season 2", text(series, R.id.serieName));
        assertEquals(asList("1. Return"), rows(series, R.id.episodesGridView));
        row(series, R.id.episodesGridView, 0).performClick();
        dialog().findViewById(R.id.row).performClick();
        Intent player = started(series);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The link is the base URL, then series/, the account user, the password and the episode
        // id with its extension.
        assertEquals(server.baseUrl() + "series/demo/secret/5021.mp4", player.getStringExtra("link"));
        assertEquals("Harbor Lights", player.getStringExtra("name"));
    }

    @Test
    public void inTheSixColumnGridASeriesClickOpensTheSeriesDialogFirst() throws Exception {
        Listing series = xtream();
        // With grid mode on, a series click opens a dialog first instead of going straight to the
        // seasons.
        gridMode(series, true);

        row(series, R.id.verticalItemsGrid, 1).performClick();
        assertEquals("Office Cats", dialogText(R.id.movieTitle));
        // The dialog's play row opens the seasons of Office Cats, whose first season has two
        // episodes.
        dialog().findViewById(R.id.playLayout).performClick();
        TestSupport.waitUntil("the seasons", () -> series.findViewById(R.id.seasonsLayout).getVisibility() == View.VISIBLE);
        assertEquals(asList("1. Monday", "2. Deadline"), rows(series, R.id.episodesGridView));
    }

    @Test
    public void aProviderWithoutSeriesShowsTheErrorDialogWhoseButtonClosesTheScreen() throws Exception {
        Listing series = start(Listing.class, xtream(Listing.class, "wrong"));

        assertEquals("Seems like your provider does not offer any Series service!", dialogText(R.id.descTextView));
        dialog().findViewById(R.id.cancel).performClick();
        // The dialog's cancel button finishes the whole screen, not just the dialog.
        assertTrue(series.isFinishing());
    }

    @Test
    public void theStarAndTheDialogRowKeepFavouritesThatTheSlotListsAfterARestart() throws Exception {
        // A star click on a fresh screen favourites the header series, Harbor Lights, and writes
        // the file at once.
        xtream().findViewById(R.id.favButton).performClick();
        assertEquals("{\"fav\":[\"Harbor Lights\"]}", read("home_series_fav.json"));

        Listing again = xtream();
        // The label reads "Remove From Favorites" after the restart, which proves the file was
        // read back.
        assertEquals("Remove From Favorites", text(again, R.id.favTextButton));
        row(again, R.id.categoryGrid, 0).performClick();
        assertEquals(asList("Harbor Lights"), rows(again, R.id.itemsGrid));
        gridMode(again, true);
        row(again, R.id.verticalItemsGrid, 0).performClick();
        // The dialog's favourite row toggles the same file, so Harbor Lights is removed and an
        // empty array is left.
        dialog().findViewById(R.id.favLayout).performClick();
        assertEquals("{\"fav\":[]}", read("home_series_fav.json"));
    }

    @Test
    public void theFourSortEntriesSortEveryGroupInEitherGridAndTheChoiceIsRestored() throws Exception {
        Spinner sort = xtream().findViewById(R.id.seriesSpinner);
        assertEquals(4, sort.getCount());
        // The selection listener runs only once idle() drains the looper, and it then stores index
        // 3 under sort_series.
        sort.setSelection(3);
        idle();
        assertEquals(3, prefs().getInt("sort_series", 0));

        Listing again = xtream();
        // The restarted screen applies the stored sort, so Office Cats now comes before Harbor
        // Lights.
        assertEquals(asList("Office Cats", "Harbor Lights"), rows(again, R.id.itemsGrid));
        row(again, R.id.categoryGrid, 1).performClick();
        assertEquals("ALL", text(again, R.id.categoryName));

        // In grid mode the six-column grid takes a new order at once and after a restart.
        gridMode(again, true);
        idle();
        Spinner sortAgain = again.findViewById(R.id.seriesSpinner);
        // Selection 1 puts Harbor Lights first. Selection 2 reverses the order, which is checked
        // on a newly started screen to prove that the grid starts in the saved order.
        sortAgain.setSelection(1);
        idle();
        assertEquals(asList("Harbor Lights", "Office Cats"), rows(again, R.id.verticalItemsGrid));
        sortAgain.setSelection(2);
        idle();
        assertEquals(asList("Office Cats", "Harbor Lights"), rows(xtream(), R.id.verticalItemsGrid));
    }

    @Test
    public void theGridBoxSwapsGridsAndIsRestored() throws Exception {
        gridMode(xtream(), true);

        Listing again = xtream();
        // After the restart the horizontal strip is GONE, so only the six-column grid shows the
        // series.
        assertEquals(View.GONE, again.findViewById(R.id.itemsGrid).getVisibility());
        assertEquals(asList("Harbor Lights", "Office Cats"), rows(again, R.id.verticalItemsGrid));
        gridMode(again, false);
        // The default passed to getBoolean is true, so reading false proves the box wrote the
        // preference.
        assertFalse(prefs().getBoolean("vertical_on", true));
    }

    @Test
    public void theMenuOpensTheVodScreenWithThePlexExtrasReturnsToLiveOrExits() throws Exception {
        Listing series = start(Listing.class, plex(Listing.class));
        // The menu button opens the menu dialog; its VOD row starts Parsing with the plex
        // account's port as an extra.
        series.findViewById(R.id.menuButton).performClick();
        dialog().findViewById(R.id.vodLayout).performClick();
        Intent vod = started(series);
        assertEquals(Parsing.class.getName(), vod.getComponent().getClassName());
        assertEquals(String.valueOf(server.getPort()), vod.getStringExtra("port"));

        Listing live = xtream();
        // The MENU key opens the same menu; its live row sets RESULT_OK for the caller instead of
        // starting anything.
        key(live, KeyEvent.KEYCODE_MENU);
        dialog().findViewById(R.id.liveLayout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(live).getResultCode());
        Listing exit = xtream();
        // A long centre press opens a menu with an exit row, which finishes the screen.
        longCenterPress(exit);
        dialog().findViewById(R.id.settingsExitLayout).performClick();
        assertTrue(exit.isFinishing());
    }

    @Test
    public void theSettingsPanelHidesTheDefaultPlayerRowAndHidesGroupsAlsoAfterARestart() throws Exception {
        Listing series = xtream();
        settings(series);
        // The series settings panel hides the default-player row.
        assertEquals(View.GONE, series.findViewById(R.id.defautPlayerVodLayout).getVisibility());
        series.findViewById(R.id.settingsGroupManagerLayout).performClick();
        assertEquals(asList("Drama", "Comedy"), rows(series, R.id.settingsGroupManagerGrid));
        // Row 1 of the manager is Comedy; the back button saves the hidden set and rebuilds the
        // category strip without it.
        row(series, R.id.settingsGroupManagerGrid, 1).performClick();
        series.findViewById(R.id.groupsHideBack).performClick();
        assertEquals("{\"hidden_groups\":[\"Comedy\"]}", read("homeseries_hidden_groups.json"));
        assertEquals(asList("Favorites", "ALL", "Drama"), rows(series, R.id.categoryGrid));
        // A newly started screen reads the hidden-groups file and leaves Comedy out as well.
        assertEquals(asList("Favorites", "ALL", "Drama"), rows(xtream(), R.id.categoryGrid));

        Switch channels = series.findViewById(R.id.buildChannelsSwitch);
        channels.setChecked(true);
        // The switch springs back to unchecked and a dialog titled "Notie" opens in its place.
        assertFalse(channels.isChecked());
        assertEquals("Notie", dialogText(R.id.title));
    }

    @Test
    public void thePlayerChooserOpensTheBuiltInPlayerOrThePickedOneThatTickingSaves() throws Exception {
        // installPlayer makes an external player available, so the chooser can list it.
        installPlayer();
        Listing series = xtream();
        // Position 1 is Office Cats, and episode row 1 is its second episode.
        openSeasons(series, 1);
        View episode = row(series, R.id.episodesGridView, 1);
        episode.performClick();
        // Picking the built-in row without ticking the box starts PlayerActivity and saves no
        // default.
        dialog().findViewById(R.id.row).performClick();
        assertEquals(PlayerActivity.class.getName(), started(series).getComponent().getClassName());

        episode.performClick();
        ((CheckBox) dialog().findViewById(R.id.defaultPlayer)).setChecked(true);
        pickListedPlayer();
        assertEquals(server.baseUrl() + "series/demo/secret/5112.mp4", started(series).getDataString());
        assertEquals(PLAYER, prefs().getString("default_player_vod", ""));
        // With a default saved, the third click skips the chooser and goes straight to that
        // package.
        episode.performClick();
        assertEquals(PLAYER, started(series).getPackage());
    }

    @Test
    public void functionKeysSetToOpenVodOrLiveTvOpenTheVodScreenOrFinish() throws Exception {
        // The key mappings are committed before the screen starts, so the new instance reads them:
        // blue maps to OPEN_LIVE_TV, which finishes the screen, and red maps to OPEN_VOD, which
        // starts Parsing.
        prefs().edit().putInt("first_code", KeyEvent.KEYCODE_PROG_RED).putString("first_func", "OPEN_VOD")
                .putInt("ten_code", KeyEvent.KEYCODE_PROG_BLUE).putString("ten_func", "OPEN_LIVE_TV").commit();
        Listing series = xtream();
        key(series, KeyEvent.KEYCODE_PROG_BLUE);
        assertTrue(series.isFinishing());
        Listing again = xtream();
        key(again, KeyEvent.KEYCODE_PROG_RED);
        assertEquals(Parsing.class.getName(), started(again).getComponent().getClassName());
    }

    @Test
    public void backClosesOneLayerAtATimeAndTwoQuickPressesAskToExit() throws Exception {
        Listing series = xtream();
        View categories = series.findViewById(R.id.categoryLayout);
        openSeasons(series, 0);
        // The first back press closes only the seasons layer and shows the main grid again.
        back(series);
        assertEquals(View.GONE, series.findViewById(R.id.seasonsLayout).getVisibility());
        assertEquals(View.VISIBLE, series.findViewById(R.id.mainGridLayout).getVisibility());
        key(series, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The categories slide out through an animation, so the test waits for GONE instead of
        // asserting at once.
        TestSupport.waitUntil("the categories to slide out", () -> categories.getVisibility() == View.GONE);
        back(series);
        assertEquals(View.VISIBLE, categories.getVisibility());

        // Once the categories are back, this press follows the previous one closely and opens the
        // exit dialog; cancel keeps the screen open.
        series.onBackPressed();
        dialog().findViewById(R.id.cancel).performClick();
        assertFalse(series.isFinishing());
        back(series);
        // The same pair again ends with yes, which finishes the screen.
        series.onBackPressed();
        dialog().findViewById(R.id.yes).performClick();
        assertTrue(series.isFinishing());
    }

    @Test
    public void onStopTheFavouritesChannelGetsOneProgramPerFavourite() throws Exception {
        // The arguments are the favourites file, a favourite to store and the channel expected to
        // get one program for it.
        assertStopRefreshesFavouritesChannel(Listing.class, account(), "home_series_fav.json", "Office Cats", "TV Series Favorites");
    }
}
