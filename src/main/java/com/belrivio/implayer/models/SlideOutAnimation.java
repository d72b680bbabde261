package com.belrivio.implayer.models;

import android.view.View;

/**
 * Slides a panel in from the right edge (mode 0) or out to the right edge (mode 1); used for
 * the download manager. Visibility follows SlideAnimation: mode 0 makes the view VISIBLE at
 * once; mode 1 keeps it visible while it slides and makes it GONE durationMs later.
 */
public class SlideOutAnimation extends SlideAnimation {

    public SlideOutAnimation(final View view, int durationMs, int mode) {
        super(view, durationMs, mode);
        edge = 1;
    }
}
