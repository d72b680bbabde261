package com.belrivio.implayer;

import static com.belrivio.implayer.Screens.dialog;
import static com.belrivio.implayer.Screens.dialogText;
import static com.belrivio.implayer.Screens.plex;
import static com.belrivio.implayer.Screens.prefs;
import static com.belrivio.implayer.Screens.row;
import static com.belrivio.implayer.Screens.rows;
import static com.belrivio.implayer.Screens.start;
import static com.belrivio.implayer.Screens.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import implayer.apphosts1.highway.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.IptvServer;

/** The TV series screen (Listing) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class SeriesScreenTest {

    private IptvServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent account() {
        return Screens.xtream(Listing.class, server, "secret");
    }

    private Listing xtream() throws Exception {
        return start(Listing.class, account());
    }

    private Intent started(Listing series) {
        return shadowOf(series).getNextStartedActivity();
    }

    /** Clicks a series and waits for its seasons. */
    private void openSeasons(Listing series, int position) throws Exception {
        row(series, R.id.itemsGrid, position).performClick();
        TestSupport.waitUntil("the seasons", () -> series.findViewById(R.id.seasonsLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anXtreamAccountShowsFavouritesAllAndEachCategoryWithSeries() throws Exception {
        Listing series = xtream();

        assertEquals(asList("Favorites", "ALL", "Drama", "Comedy"), rows(series, R.id.categoryGrid));
        assertEquals(asList("Harbor Lights", "Office Cats"), rows(series, R.id.itemsGrid));
        assertEquals("Harbor Lights", text(series, R.id.mainSeriesName));
        assertEquals("Released Date: 2018-09-01     Rating: 7.9/10     Genre: Drama", text(series, R.id.mainInfo));
        row(series, R.id.itemsGrid, 1).requestFocus();
        assertEquals("Cast: Ben Ray", text(series, R.id.mainCast));
    }

    @Test
    public void aPlexServerShowsItsShowSectionsAsGroupsAndPlaysEpisodeParts() throws Exception {
        prefs().edit().putString("default_player_vod", "iMPlayer").commit();
        Listing series = start(Listing.class, plex(Listing.class, server));

        assertEquals(asList("Favorites", "ALL", "TV Shows"), rows(series, R.id.categoryGrid));
        assertEquals("Garden Rescue", text(series, R.id.mainSeriesName));
        openSeasons(series, 0);
        assertEquals(asList("Season 1", "Season 2"), rows(series, R.id.seasonsGirdView));
        row(series, R.id.seasonsGirdView, 1).performClick();
        assertEquals(asList("1. Pond Life"), rows(series, R.id.episodesGridView));
        row(series, R.id.episodesGridView, 0).performClick();
        assertEquals("http://127.0.0.1:" + server.getPort() + "/library/parts/821/1698000000/file.mp4?X-Plex-Token=plex-demo-token",
                started(series).getStringExtra("link"));
    }

    @Test
    public void aCategoryShowsItsSeriesAndTheSearchFiltersThemIgnoringCase() throws Exception {
        Listing series = xtream();

        row(series, R.id.categoryGrid, 3).performClick();
        assertEquals("Comedy", text(series, R.id.categoryName));
        assertEquals(asList("Office Cats"), rows(series, R.id.itemsGrid));
        row(series, R.id.categoryGrid, 1).performClick();
        ((TextView) series.findViewById(R.id.searchTextView)).setText("LIGHTS");
        assertEquals(asList("Harbor Lights"), rows(series, R.id.itemsGrid));
    }

    @Test
    public void aSeriesClickListsItsSeasonsAndAnEpisodeClickPlaysIt() throws Exception {
        prefs().edit().putString("default_player_vod", "iMPlayer").commit();
        Listing series = xtream();
        openSeasons(series, 0);

        assertEquals(asList("Season 1", "Season 2"), rows(series, R.id.seasonsGirdView));
        assertEquals("Harbor Lights - Season 1", text(series, R.id.serieName));
        row(series, R.id.seasonsGirdView, 1).performClick();
        assertEquals("Harbor Lights - Season 2", text(series, R.id.serieName));
        assertEquals(asList("1. Return"), rows(series, R.id.episodesGridView));
        row(series, R.id.episodesGridView, 0).performClick();
        Intent player = started(series);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(server.baseUrl() + "series/demo/secret/5021.mp4", player.getStringExtra("link"));
        assertEquals("Harbor Lights", player.getStringExtra("name"));
    }

    @Test
    public void inTheSixColumnGridASeriesClickOpensTheSeriesDialogFirst() throws Exception {
        Listing series = xtream();
        ((CheckBox) series.findViewById(R.id.verticalCheckBox)).setChecked(true);

        row(series, R.id.verticalItemsGrid, 1).performClick();
        assertEquals("Office Cats", dialogText(R.id.movieTitle));
        assertEquals("Cats run a small office.", dialogText(R.id.descTextView));
        dialog().findViewById(R.id.playLayout).performClick();
        TestSupport.waitUntil("the seasons", () -> series.findViewById(R.id.seasonsLayout).getVisibility() == View.VISIBLE);
        assertEquals(asList("1. Monday", "2. Deadline"), rows(series, R.id.episodesGridView));
    }

    @Test
    public void aProviderWithoutSeriesShowsTheErrorDialogWhoseButtonClosesTheScreen() throws Exception {
        Listing series = start(Listing.class, Screens.xtream(Listing.class, server, "wrong"));

        assertEquals("Seems like your provider does not offer any Series service!", dialogText(R.id.descTextView));
        dialog().findViewById(R.id.cancel).performClick();
        assertTrue(series.isFinishing());
    }
}
