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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import implayer.apphosts1.highway.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.IptvServer;

/** The VOD screen (Parsing) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class VodScreenTest {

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
        return Screens.xtream(Parsing.class, server, "secret");
    }

    private Parsing xtream() throws Exception {
        return start(Parsing.class, account());
    }

    private Intent started(Parsing vod) {
        return shadowOf(vod).getNextStartedActivity();
    }

    @Test
    public void anXtreamAccountShowsFavouritesAllAndEachCategoryWithMovies() throws Exception {
        Parsing vod = xtream();

        assertEquals(asList("Favorites", "ALL", "Action", "Animation"), rows(vod, R.id.categoryGrid));
        assertEquals(asList("Night Runner", "Iron Harbor", "Paper Fox"), rows(vod, R.id.itemsGrid));
        assertEquals("Night Runner", text(vod, R.id.mainSeriesName));
        row(vod, R.id.itemsGrid, 2).requestFocus();
        assertEquals("Paper Fox", text(vod, R.id.mainSeriesName));
    }

    @Test
    public void aPlexServerShowsItsMovieSectionsAsGroupsAndPlaysTheirParts() throws Exception {
        prefs().edit().putString("default_player_vod", "iMPlayer").commit();
        Parsing vod = start(Parsing.class, plex(Parsing.class, server));

        assertEquals(asList("Favorites", "ALL", "Movies"), rows(vod, R.id.categoryGrid));
        assertEquals("Glass River", text(vod, R.id.mainSeriesName));
        assertEquals("Cast: Ida Holm, Sara Dahl", text(vod, R.id.mainCast));
        assertEquals(View.GONE, vod.findViewById(R.id.playLayout).getVisibility());
        row(vod, R.id.itemsGrid, 0).performClick();
        assertEquals("http://127.0.0.1:" + server.getPort() + "/library/parts/701/1695000000/file.mkv?X-Plex-Token=plex-demo-token",
                started(vod).getStringExtra("link"));
    }

    @Test
    public void aCategoryShowsItsMoviesAndTheSearchFiltersThemIgnoringCase() throws Exception {
        Parsing vod = xtream();

        row(vod, R.id.categoryGrid, 2).performClick();
        assertEquals("Action", text(vod, R.id.categoryName));
        assertEquals(asList("Night Runner", "Iron Harbor"), rows(vod, R.id.itemsGrid));
        ((TextView) vod.findViewById(R.id.searchTextView)).setText("HARB");
        assertEquals(asList("Iron Harbor"), rows(vod, R.id.itemsGrid));
    }

    @Test
    public void aMovieClickShowsItsInfoAndThePlayButtonFollowsTheDefaultPlayer() throws Exception {
        Screens.installPlayer();
        Parsing vod = xtream();
        row(vod, R.id.itemsGrid, 1).performClick();
        TestSupport.waitUntil("the info panel", () -> vod.findViewById(R.id.infoLayout).getVisibility() == View.VISIBLE);
        assertEquals("Cast: Kim Ode, Lars Vik", text(vod, R.id.mainCast));
        String link = server.baseUrl() + "movie/demo/secret/102.mkv";
        View play = vod.findViewById(R.id.playLayout);

        play.performClick();
        assertEquals(1, ((RecyclerView) dialog().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        prefs().edit().putString("default_player_vod", "iMPlayer").commit();
        play.performClick();
        Intent player = started(vod);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(link, player.getStringExtra("link"));
        assertEquals("Iron Harbor", player.getStringExtra("name"));
        prefs().edit().putString("default_player_vod", Screens.PLAYER).commit();
        play.performClick();
        Intent external = started(vod);
        assertEquals(Screens.PLAYER, external.getPackage());
        assertEquals(link, external.getDataString());
    }

    @Test
    public void inTheSixColumnGridAMovieClickOpensTheMovieDialogWithSmallTiles() throws Exception {
        prefs().edit().putString("default_player_vod", "iMPlayer").commit();
        Parsing vod = xtream();
        ((CheckBox) vod.findViewById(R.id.verticalCheckBox)).setChecked(true);
        row(vod, R.id.categoryGrid, 2).performClick();
        assertEquals(120, row(vod, R.id.verticalItemsGrid, 0).getLayoutParams().width);
        assertEquals(160, row(vod, R.id.itemsGrid, 0).getLayoutParams().width);

        row(vod, R.id.verticalItemsGrid, 1).performClick();
        TestSupport.waitUntil("the movie dialog", () -> dialog() != null && dialog().findViewById(R.id.movieTitle) != null);
        assertEquals("Iron Harbor", dialogText(R.id.movieTitle));
        assertEquals("Kim Ode, Lars Vik", dialogText(R.id.castTextView));
        dialog().findViewById(R.id.playLayout).performClick();
        assertEquals(server.baseUrl() + "movie/demo/secret/102.mkv", started(vod).getStringExtra("link"));
    }

    @Test
    public void aProviderWithoutMoviesShowsTheErrorDialog() throws Exception {
        start(Parsing.class, Screens.xtream(Parsing.class, server, "wrong"));

        assertEquals("Seems like your provider does not offer VOD service!", dialogText(R.id.descTextView));
        assertEquals(View.GONE, dialog().findViewById(R.id.yes).getVisibility());
    }

    @Test
    public void theRefusedLicenceFinishesTheScreenWhileItsContentStillLoads() throws Exception {
        ActivityController<Parsing> controller = Robolectric.buildActivity(Parsing.class, account()).create();
        assertFalse(controller.get().isFinishing());

        Parsing vod = controller.start().resume().visible().get();
        assertTrue(vod.isFinishing());
        TestSupport.waitUntil("the load", () -> vod.findViewById(R.id.vodProgressBar).getVisibility() == View.GONE);
        assertEquals(asList("Favorites", "ALL", "Action", "Animation"), rows(vod, R.id.categoryGrid));
    }
}
