package com.belrivio.implayer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import implayer.apphosts1.highway.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.IptvServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private IptvServer server;
    private ActivityController<PlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** The intent the VOD and series screens send for the built-in player. */
    private PlayerActivity start(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("link", link)
                .putExtra("catchup", true)
                .putExtra("name", "Big Buck Bunny");
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return controller.get();
    }

    private static Player player(PlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    @Test
    public void showsTheNameAndPlaysTheLink() {
        String link = server.baseUrl() + "movie/demo/secret/101.mp4";
        PlayerActivity activity = start(link);

        assertEquals("Big Buck Bunny", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals(link, player(activity).getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(true, player(activity).getPlayWhenReady());
    }

    @Test
    public void aLinkThatAnswers404ShowsTheErrorPanel() throws Exception {
        PlayerActivity activity = start(server.baseUrl() + "movie/demo/secret/999999.mp4");
        View errorLayout = activity.findViewById(R.id.errorLayout);

        TestSupport.waitUntil("the error panel", () -> errorLayout.getVisibility() == View.VISIBLE);
        assertEquals("Error: Source exception, 404 ", ((TextView) activity.findViewById(R.id.playerErrorTextView)).getText().toString());
    }
}
