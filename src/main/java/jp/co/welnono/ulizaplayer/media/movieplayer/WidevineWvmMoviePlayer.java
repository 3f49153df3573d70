/*
 * Subclass of MoviePlayer whose only change is getDuration(). A positive base duration is reduced
 * by 3000 ms, so 60000 becomes 57000. Zero or negative values pass through unchanged.
 */
package jp.co.welnono.ulizaplayer.media.movieplayer;

import android.content.Context;

public class WidevineWvmMoviePlayer extends MoviePlayer {


    public WidevineWvmMoviePlayer(Context context, MoviePlayerAsset moviePlayerAsset) {
        super(context, moviePlayerAsset);
    }

    /**
     * 再生時間が取得できた場合は3秒差し引いて返す
     * @return 再生時間[ms]
     */
    @Override
    public int getDuration() {
        int mediaPlayerDuration = super.getDuration();
        if (mediaPlayerDuration > 0) {
            return mediaPlayerDuration -3000;
        } else {
            return mediaPlayerDuration;
        }

    }
}
