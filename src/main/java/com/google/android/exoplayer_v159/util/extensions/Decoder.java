package com.google.android.exoplayer_v159.util.extensions;

/**
 * Interface for decoders that decode input buffers into output buffers.
 */
public interface Decoder<I, O, E extends Exception> {

    /**
     * Every operation except flush and release may report a decoder failure as E.
     */
    public I dequeueInputBuffer() throws E;

    public void queueInputBuffer(I inputBuffer) throws E;

    public O dequeueOutputBuffer() throws E;

    public void flush();

    public void release();

}
