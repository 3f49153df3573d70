/*
 * Stand-in for the Google Cast framework (a device): the receiver's player state for the loaded
 * item. Called members only.
 */
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int REPEAT_MODE_REPEAT_OFF = 0;

    private final int mCurrentItemId;
    private final int mPlayerState;

    public MediaStatus(int currentItemId, int playerState) {
        mCurrentItemId = currentItemId;
        mPlayerState = playerState;
    }

    public int getCurrentItemId() {
        return mCurrentItemId;
    }

    public int getPlayerState() {
        return mPlayerState;
    }
}
