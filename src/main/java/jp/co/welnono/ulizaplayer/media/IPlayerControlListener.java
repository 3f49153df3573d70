package jp.co.welnono.ulizaplayer.media;

/**
 * Receives the player's control events (tracking codes). event.what holds 1 start, 2 stop,
 * 3 pause, 4 playing, 5 seek, 6 completion, 8 resume or 9 skip, and event.msec the position in
 * milliseconds.
 */
public interface IPlayerControlListener {
	void onEvent(PlayerControlEvent event);

	public class PlayerControlEvent {
		public int what;
		public int msec;

		public PlayerControlEvent(int what, int msec) {
			this.what = what;
			this.msec = msec;
		}

		@Override
		public String toString() {
			return "PlayerControlEvent [what=" + what + ", msec=" + msec + "]";
		}
	}
}
