package com.belrivio.implayer.models;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a side panel in from the left edge (mode 0) or out to the left edge (mode 1). The
 * animation also sets the view's visibility, because the callers decide by getVisibility()
 * afterwards: mode 0 makes the view VISIBLE at once; mode 1 keeps it visible while it slides
 * and makes it GONE durationMs later.
 */
public class SlideAnimation extends Animation {
    private final int mode;
    private int width;
    /**
     * -1 slides from and to the left edge; SlideOutAnimation sets 1, the right edge.
     */
    int edge = -1;

    public SlideAnimation(final View view, int durationMs, int mode) {
        this.mode = mode;
        setDuration(durationMs);
        if (mode == 0) {
            view.setVisibility(View.VISIBLE);
        } else {
            // Stays at the edge until the view is hidden, so it does not flash back.
            setFillAfter(true);
            view.postDelayed(() -> {
                // A newer animation started on the view in the meantime owns it now.
                Animation current = view.getAnimation();
                if (current == null || current == this) {
                    view.clearAnimation();
                    view.setVisibility(View.GONE);
                }
            }, durationMs);
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.width = width;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float shift = mode == 0 ? 1f - interpolatedTime : interpolatedTime;
        t.getMatrix().setTranslate(edge * width * shift, 0);
    }
}
