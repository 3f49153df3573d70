/*
 * Turns playback events into messages on a Handler and, when each message is handled, dispatches
 * it to an overridable hook such as onStart or onSeek, whose base versions do nothing. Callers
 * report events through the send methods, which only enqueue a message carrying the position (or
 * an error code and object) and return; the matching hook runs later, when the handler processes
 * the message. The tracker holds the player only weakly, so getMoviePlayer and
 * getPlayerCurrentPosition cope with a player that was never set or has been collected.
 * setMoviePlayer must come before sendStartEvent, which refuses to run without a live player.
 */
package jp.co.welnono.ulizaplayer.track;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

public class VideoTracker {

    /**
     * Message codes shared by the send methods and handleMessage; a new event needs a code here, a
     * case in handleMessage and a hook.
     */
    public static final int WHAT_SEND_START = 1;
    public static final int WHAT_SEND_PLAYING = 2;
    public static final int WHAT_SEND_PAUSE = 3;
    public static final int WHAT_SEND_STOP = 4;
    public static final int WHAT_SEND_COMPLETE = 5;
    public static final int WHAT_SEND_SEEK = 6;
    public static final int WHAT_SEND_ERROR = 7;
    public static final int WHAT_SEND_SKIP = 8;
    public static final int WHAT_SEND_PAYBACKRATE = 9;

    protected static final String TAG = ContentVideoTracker.class.getSimpleName();

    protected final Context context;
    protected final Handler handler;
    /**
     * Weak so the tracker does not keep the player alive; null until setMoviePlayer is called.
     */
    protected WeakReference<MoviePlayerInterface> moviePlayerRef;

    /**
     * Static nested class holding only a weak reference back to the tracker, so queued messages do
     * not keep the tracker reachable through an inner-class link; each message is passed on to the
     * tracker's handleMessage.
     */
    private static class MyHandler extends WeakReferenceHandler<VideoTracker> {

        public MyHandler(VideoTracker ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(Message msg, VideoTracker ref) {
            ref.handleMessage(msg);
        }
    }

    public VideoTracker(Context context) {
        this.context = context;
        this.handler = new MyHandler(this);
    }

    /**
     * arg1 carries the position for most codes; for WHAT_SEND_ERROR it carries the error code and
     * the object travels in obj, and only the object reaches onError. Unknown codes are ignored.
     */
    protected void handleMessage(Message msg) {
        int pos = msg.arg1;
        switch (msg.what) {
            case WHAT_SEND_START:
                onStart(pos);
                break;
            case WHAT_SEND_PLAYING:
                onPlaying();
                break;
            case WHAT_SEND_PAUSE:
                onPause(pos);
                break;
            case WHAT_SEND_STOP:
                onStop(pos);
                break;
            case WHAT_SEND_COMPLETE:
                onComplete(pos);
                break;
            case WHAT_SEND_SEEK:
                onSeek(pos);
                break;
            case WHAT_SEND_ERROR:
                onError(msg.obj);
                break;
            case WHAT_SEND_SKIP:
                onSkip(pos);
                break;
            case WHAT_SEND_PAYBACKRATE:
                onChangePlaybackRate();
                break;
            default:
                break;
        }
    }

    protected void onStart(int pos) {
        // do nothing
    }

    protected void onPlaying() {
        // do nothing
    }

    protected void onPause(int pos) {
        // do nothing
    }

    protected void onSeek(int pos) {
        // do nothing
    }

    protected void onStop(int pos) {
        // do nothing
    }

    protected void onComplete(int pos) {
        // do nothing
    }

    protected void onError(Object msg) {
        // do nothing
    }

    protected void onSkip(int pos) {
        // do nothing
    }

    protected void onChangePlaybackRate() {
        // do nothing
    }

    public void setMoviePlayer(MoviePlayerInterface moviePlayer) {
        moviePlayerRef = new WeakReference<>(moviePlayer);
    }

    public MoviePlayerInterface getMoviePlayer() {
        return moviePlayerRef != null ? moviePlayerRef.get() : null;
    }

    /**
     * Returns 0 when no player is set or it has been collected. For playlist assets the position
     * is scaled by the playback rate and truncated, e.g. position 10000 at rate 1.5 gives 15000;
     * other assets return the raw position.
     */
    public int getPlayerCurrentPosition() {
        int pos = 0;
        MoviePlayerInterface mp = getMoviePlayer();
        if (mp != null) {
            if (mp.getAsset().isPlayListContents()) {
                pos = (int) (mp.getCurrentPosition() * mp.getPlaybackRate());
            } else {
                pos = mp.getCurrentPosition();
            }
        }
        return pos;
    }

    /**
     * Only this send method checks for a live player, so a start event cannot be queued before
     * setMoviePlayer.
     */
    public void sendStartEvent(int pos) throws IllegalStateException {
        if (moviePlayerRef == null || moviePlayerRef.get() == null) {
            throw new IllegalStateException("Need to set MoviePlayerInterface in advance");
        }
        handler.obtainMessage(WHAT_SEND_START, pos, 0)
                .sendToTarget();
    }

    public void sendPauseEvent(int pos) {
        handler.obtainMessage(WHAT_SEND_PAUSE, pos, 0)
                .sendToTarget();
    }

    public void sendStopEvent(int pos) {
        handler.obtainMessage(WHAT_SEND_STOP, pos, 0)
                .sendToTarget();
    }

    public void sendChangePlaybackRateEvent(int pos) {
        handler.obtainMessage(WHAT_SEND_PAYBACKRATE, pos, 0)
                .sendToTarget();
    }

    public void sendCompleteEvent(int pos) {
        handler.obtainMessage(WHAT_SEND_COMPLETE, pos, 0)
                .sendToTarget();
    }

    public void sendSeekEvent(int pos) {
        handler.obtainMessage(WHAT_SEND_SEEK, pos, 0)
                .sendToTarget();
    }

    public void sendSkipEvent(int pos) {
        handler.obtainMessage(WHAT_SEND_SKIP, pos, 0)
                .sendToTarget();
    }

    /**
     * The code goes in arg1 and msg in obj, matching how handleMessage unpacks WHAT_SEND_ERROR.
     */
    public void sendErrorEvent(Object msg, int code) {
        handler.obtainMessage(WHAT_SEND_ERROR, code, 0, msg)
                .sendToTarget();
    }
}
