/*
 * Stand-in for ExoPlayer 2.6's SubtitleView, part of the ExoPlayer stand-in (a player engine): the
 * app draws its own subtitles and keeps only a field of this type.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.View;

public final class SubtitleView extends View {
    public SubtitleView(Context context) {
        super(context);
    }
}
