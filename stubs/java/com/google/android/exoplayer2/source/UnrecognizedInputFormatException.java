/*
 * Stand-in for ExoPlayer 2.6's UnrecognizedInputFormatException, part of the ExoPlayer stand-in (a
 * player engine): no extractor could read the stream.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.ParserException;

public class UnrecognizedInputFormatException extends ParserException {
    public final Uri uri;

    public UnrecognizedInputFormatException(String message, Uri uri) {
        super(message);
        this.uri = uri;
    }
}
