package com.belrivio.implayer;

/**
 * Builds the catch-up screen's home-screen channel of downloads off the main thread.
 */
public class TvChannelCreator implements Runnable {

    private final CatchupActivity activity;

    public TvChannelCreator(CatchupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.createTvChannel();
    }
}
