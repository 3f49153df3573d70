/*
 * Stand-in for ExoPlayer 2.6's MetadataRenderer, part of the ExoPlayer stand-in (a player engine):
 * the stand-in player outputs timed metadata itself, so only the output type is here.
 */
package com.google.android.exoplayer2.metadata;

public final class MetadataRenderer {

    public interface Output {
        void onMetadata(Metadata metadata);
    }

    private MetadataRenderer() {
    }
}
