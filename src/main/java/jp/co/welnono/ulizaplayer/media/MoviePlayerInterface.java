/*
 * Defines the contract for a video player: listener setters, lifecycle calls from prepare through
 * start, pause, stop and release, queries for position, duration, live state and capabilities, and
 * seeking and playback-rate control. State codes and position sentinels are shared as constants,
 * and Util turns a state code into a short name for logs.
 */
package jp.co.welnono.ulizaplayer.media;

import android.graphics.Point;
import android.view.SurfaceHolder;

import java.util.Map;

import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;

public interface MoviePlayerInterface {
    public void setPlayerControlListener(IPlayerControlListener playerControlListener);

    public void setPlayerStateListener(IPlayerStateChangedListener playerStateListener);

    public void setMetaDataListener(MetaDataListener metaDataListener);

    public void setErrorListener(ErrorListener errorListener);

    public void setResetPlaybackRateListener(ResetPlaybackRateListener resetPlaybackRateListener);

    public MoviePlayerAsset getAsset();

    public void setSurfaceHolder(SurfaceHolder holder);

    /**
     * プレーヤを開始する
     */
    public void start();

    /**
     * プレーヤを一時停止する
     */
    public void pause();

    /**
     * プレーヤを初期化して再生準備する
     */
    public int prepare() throws Exception;

    /**
     * プレーヤを停止する
     */
    public void stop();

    /**
     * プレーヤを破棄する
     */
    public void release();

    public int getBufferPercentage();

    public int getCurrentPosition();

    public int getDuration();

    public Point getVideoSize();

    public boolean isPlaying();

    /**
     * Returns one of the STATE_ constants below, which Util.stateToString can label.
     */
    public int getCurrentState();

    public boolean isPlayingWithinDurationToResetPlaybackRate();

    public boolean isPlayingWithinLiveWindow();

    public boolean isLive();

    public boolean isDVR();

    /**
     * コンテンツのシークを行う
     *
     * @param position
     *          コンテンツの再生位置[msec]。
     *          MoviePlayerInterface.POSITION_CONTENT_HEAD ～ コンテンツの終了位置で指定する。
     */
    public void seekTo(int position);

    /**
     * 現在位置からシークを行う。
     */
    public void seekWithOffset(int offset);

    public void seekToLivePosition(boolean isSeekFromStartPosition);

    /**
     * コンテンツのスキップを行う
     */
    public void skip();

    /**
     * プレーヤのボリュームを調整する
     */
    public void setVolume(float leftVolume, float rightVolume);

    public boolean canPause();

    public boolean canSeekBackward();

    public boolean canSeekForward();

    public boolean isSeeking();

    public boolean isPlaybackRateAvailable();

    public double getPlaybackRate();

    public void setPlaybackRate(float playbackRate);

    /**
     * No constant uses -1; -2 and every value without a constant are treated as unknown by
     * stateToString.
     */
    public static final int STATE_UNKNOWN = -2;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Negative sentinels accepted by seekTo, kept apart from ordinary non-negative millisecond
     * positions.
     */
    public static final int POSITION_CONTENT_HEAD = -10000;
    public static final int POSITION_CONTENT_END = -10001;
    public static final int POSITION_CONTENT_INDEFINITE = -10002;

    public static final class Util {
        /**
         * Example: 3 gives "PLAYING" and 5 gives "COMPLETED"; -2, and any value without a case
         * such as -1 or 6, gives "UNKNOWN".
         */
        public static final String stateToString(int state) {
            String str;
            switch (state) {
                case STATE_IDLE:
                    str = "IDLE";
                    break;

                case STATE_PREPARING:
                    str = "PREPARING";
                    break;

                case STATE_PREPARED:
                    str = "PREPARED";
                    break;

                case STATE_PLAYING:
                    str = "PLAYING";
                    break;

                case STATE_PAUSED:
                    str = "PAUSED";
                    break;

                case STATE_PLAYBACK_COMPLETED:
                    str = "COMPLETED";
                    break;

                case STATE_UNKNOWN:
                default:
                    str = "UNKNOWN";
            }

            return str;
        }
    }

    public interface MetaDataListener {
        /**
         * Delivers user-defined key and value pairs together with their media time in
         * milliseconds.
         */
        public void onUserDefinedMetaData(Map<String, String> metaDatas, long timeMsec);
    }

    public interface ErrorListener {
        /**
         * The failing player is passed along, so one listener can serve several players.
         */
        public void onError(MoviePlayerInterface player, Exception exception);
    }

    public interface ResetPlaybackRateListener {
        public void onResetPlaybackRate();
    }
}
