/*
 * Stand-in for ExoPlayer 2.6's ParsingLoadable, part of the ExoPlayer stand-in (a player engine):
 * only the parser type that the manifest and playlist parsers implement.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class ParsingLoadable {

    public interface Parser<T> {
        T parse(Uri uri, InputStream inputStream) throws IOException;
    }

    private ParsingLoadable() {
    }
}
