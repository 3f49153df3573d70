/*
 * Adjusts the seek target after the base prepare() runs, using the asset's start position. A start
 * position of zero or less clears mSeekWhenPrepared. A positive one goes to updateResumePosition,
 * which changes the target only on devices whose lowercased model name starts with "nexus ".
 */
package jp.co.welnono.ulizaplayer.media.movieplayer;

import android.content.Context;
import android.os.Build;

import jp.co.welnono.ulizaplayer.utility.Log;

public class HlsMoviePlayer extends MoviePlayer {
    private static final String TAG = HlsMoviePlayer.class.getSimpleName();

    public HlsMoviePlayer(Context context, MoviePlayerAsset moviePlayerAsset) {
        super(context, moviePlayerAsset);
    }

    @Override
    public int prepare() throws Exception {
        int rtn = super.prepare();
        MoviePlayerAsset asset = getAsset();
        if (asset == null) {
            Log.w(TAG, "asset is null, why?");
        } else {
            int startPosition = asset.getStartPosition();
            if (startPosition <= 0) {
                mSeekWhenPrepared = 0;
            } else {
                updateResumePosition(startPosition);
            }
        }
        return rtn;
    }

    /**
     * Nexus端末の場合、再開位置を0.5s単位の位置に丸めてprepare()後のシーク位置にする
     */
    private void updateResumePosition(int startPosition) {
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith("nexus ")) {  // 機種名で切りわけています
            if (startPosition < 1500) {     // 1.5s未満ならskipしない
                mSeekWhenPrepared = 0;
            } else if (startPosition % 1000 < 500) {        // 0.5s未満は前の秒の0.5sへ
                // For example, 2300 has remainder 300 and becomes 1500, and 2700 has remainder 700
                // and becomes 2500. A remainder of exactly 500 matches neither branch, so
                // mSeekWhenPrepared keeps the value it already had.
                mSeekWhenPrepared = startPosition - (startPosition % 1000) - 500;
            } else if (startPosition % 1000 > 500) {        // 0.5s超切り捨て
                mSeekWhenPrepared = startPosition - (startPosition % 1000) + 500;
            }
            Log.d(TAG, "update startPosition: before=" + startPosition + ", after=" + mSeekWhenPrepared);
        }
    }
}
