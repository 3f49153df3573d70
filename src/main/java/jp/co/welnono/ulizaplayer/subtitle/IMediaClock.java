/*
 * Supplies the current playback position polled for subtitle timing.
 */
package jp.co.welnono.ulizaplayer.subtitle;

public interface IMediaClock {
    public long getCurrentPosition();
}
