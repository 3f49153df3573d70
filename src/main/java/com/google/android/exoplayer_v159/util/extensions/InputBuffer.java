/*
 * Wraps a SampleHolder so it can serve as a decoder input buffer; reset clears the base buffer
 * state first and then the holder's sample data, so the object can be reused.
 */
package com.google.android.exoplayer_v159.util.extensions;

import com.google.android.exoplayer_v159.SampleHolder;

public class InputBuffer extends Buffer {

    /**
     * The wrapped {@link SampleHolder}.
     */
    public final SampleHolder sampleHolder;

    public InputBuffer() {
        sampleHolder = new SampleHolder(2);
    }

    @Override
    public void reset() {
        super.reset();
        sampleHolder.clearData();
    }

}
