/*
 * Stand-in for ExoPlayer 2.6's ParserException, part of the ExoPlayer stand-in (a player engine).
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public class ParserException extends IOException {
    public ParserException(String message) {
        super(message);
    }

    public ParserException(Throwable cause) {
        super(cause);
    }
}
