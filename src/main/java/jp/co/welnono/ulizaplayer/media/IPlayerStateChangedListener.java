/*
 * Defines the callback through which a player reports state changes. PlayerStateInfo carries an
 * int code plus an extra value and an object, and SeekOperation records one seek's start and
 * target positions and its outcome.
 */
package jp.co.welnono.ulizaplayer.media;

public interface IPlayerStateChangedListener {
	void onStateChanged(MoviePlayerInterface player, PlayerStateInfo stateInfo);

	public class PlayerStateInfo {
		public int what;
		public int extra;
		public Object obj;

		public PlayerStateInfo(int what, int extra, Object obj) {
			this.what = what;
			this.extra = extra;
			this.obj = obj;
		}

		@Override
		public String toString() {
			return "PlayerStateInfo [what=" + what + ", extra=" + extra
					+ ", obj=" + obj + "]";
		}
	}

	public class SeekOperation {
		public final int from;
		public final int to;
		public final boolean seekDone;
		public final boolean success;

		/**
		 * Always throws, so a SeekOperation can only be made with explicit positions.
		 */
		private SeekOperation() {
			// 非公開コンストラクタ
			throw new IllegalStateException();
		}

		public SeekOperation(int from, int to, boolean seekDone) {
			// Without an explicit result, success equals seekDone, so a finished seek counts as
			// successful and an unfinished one as not.
			this(from, to, seekDone, seekDone);
		}

		public SeekOperation(int from, int to, boolean seekDone, boolean success) {
			this.from = from;
			this.to = to;
			this.seekDone = seekDone;
			this.success = success;
		}

		/**
		 * Copies all four fields, including success.
		 */
		public SeekOperation(SeekOperation o) {
			this.from = o.from;
			this.to = o.to;
			this.seekDone = o.seekDone;
			this.success = o.success;
		}

		@Override
		public String toString() {
			// The text leaves out success.
			return "SeekPositions [from=" + from + ", to=" + to + ", seekDone="
					+ seekDone + "]";
		}
	}

	/**
	 * The codes fall into two ranges: 2001 and 2002, and 1001 to 1008.
	 */
	public static final int VIDEO_SIZE_CHANGED = 2001;
	public static final int DURATION_AVAILABLE = 2002;
	public static final int BUFFERING_START = 1001;
	public static final int BUFFERING_END = 1002;
	public static final int SEEK_START = 1005;
	public static final int SEEK_END = 1006;
	public static final int PREPARING = 1003;
	public static final int PREPARED = 1004;
	public static final int STARTED = 1007;
	public static final int PAUSED = 1008;
}
