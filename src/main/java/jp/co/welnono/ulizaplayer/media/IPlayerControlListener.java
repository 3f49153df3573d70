package jp.co.welnono.ulizaplayer.media;

/**
 * Listener for the player's control events (start, stop, pause, playing, seek, completion, resume,
 * skip); PlayerControlListenerHelper dispatches them by {@link PlayerControlEvent#what}.
 */
public interface IPlayerControlListener {

    void onEvent(PlayerControlEvent event);

    /**
     * One control event: what happened and the playback position in milliseconds.
     */
    class PlayerControlEvent {
        public final int what;
        public final int msec;

        public PlayerControlEvent(int what, int msec) {
            this.what = what;
            this.msec = msec;
        }
    }
}
