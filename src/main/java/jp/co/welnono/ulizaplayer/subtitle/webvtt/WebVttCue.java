/*
 * Subtitle cue carrying WebVTT start and end times in milliseconds plus a region id, on top of the
 * index, text and alignment held by Cue. Equality compares index, both times and Cue's own equals,
 * but not the region. The Builder is a mutable accumulator that WebVttSubtitleParser reuses across
 * cues, calling reset between them.
 */
package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import android.text.Layout;

import jp.co.welnono.ulizaplayer.subtitle.Cue;

/**
 * WebVTTのキュー
 */
public class WebVttCue extends Cue{

    public final long startTime; // 再生開始時間(ms)
    public final long endTime; // 再生終了時間(ms)
    public final String region; // TODO :　要確認

    public WebVttCue(int index, CharSequence text, long startTime, long endTime, Layout.Alignment textAlignment, String region) {
        super(index, text, textAlignment);
        this.startTime = startTime;
        this.endTime = endTime;
        this.region = region;
    }

    public WebVttCue() {

        // TODO : Do we need to call another "Cue" constructor?
        super(0, null, null);
        // Makes a zero-length cue at time 0 with null text and null alignment.
        this.endTime = 0;
        this.startTime = 0;
        this.region = null;
    }

    public WebVttCue(CharSequence charSequence) {

        // Text-only cue with index 0 and zero times.
        super(0, charSequence, null);

        this.endTime = 0;
        this.startTime = 0;
        this.region = null;
    }

    @Override
    public boolean equals(Object o) {
        // The region is not part of equality, so two cues that differ only in region compare
        // equal.
        return o != null && o instanceof WebVttCue && index == ((WebVttCue) o).index &&
                (startTime == ((WebVttCue) o).startTime &&
                endTime == ((WebVttCue) o).endTime && super.equals(o));
    }

    /**
     * A single instance is reused for many cues; reset clears times, text and alignment between
     * builds.
     */
    public static final class Builder{

        private int index;
        private long startTime;
        private long endTime;
        private CharSequence text;
        private Layout.Alignment textAlignment;

        /**
         * Not cleared by reset, so a region set for one cue carries over to later builds unless
         * setRegion is called again.
         */
        private String resion;

        public Builder() {
            reset();
        }

        public WebVttCue build() {
            // Each call creates a new cue from the current field values; the builder keeps those
            // values afterwards.
            return new WebVttCue(index, text, startTime, endTime, textAlignment, resion);
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        /**
         * Returns void, unlike the time setters, so it cannot be chained.
         */
        public void setText(CharSequence text) {
            this.text = text;
        }

        public void setTextAlignment(Layout.Alignment textAlignment) {
            this.textAlignment = textAlignment;
        }

        public Builder setRegion(String resion) {
            this.resion = resion;
            return this;
        }

        /**
         * Leaves index and region unchanged, so they keep their last values until set again.
         */
        public void reset() {
            startTime = 0;
            endTime = 0;
            text = null;
            textAlignment = null;
        }

    }
}
