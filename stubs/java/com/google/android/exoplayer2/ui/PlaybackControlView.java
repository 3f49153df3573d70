/*
 * Stand-in for ExoPlayer 2.6's PlaybackControlView, part of the ExoPlayer stand-in (a player
 * engine): the app draws its own controller and only implements the visibility listener.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class PlaybackControlView extends FrameLayout {

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    public PlaybackControlView(Context context) {
        super(context);
    }
}
