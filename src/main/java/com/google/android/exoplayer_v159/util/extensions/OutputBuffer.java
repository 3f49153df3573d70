package com.google.android.exoplayer_v159.util.extensions;

/**
 * Base class for output buffers.
 */
public abstract class OutputBuffer extends Buffer {

    /**
     * The presentation timestamp associated with the buffer, in microseconds.
     */
    public long timestampUs;

    /**
     * Release the buffer to be re-used.
     */
    public abstract void release();

}
