/*
 * Stand-in for the Google Cast framework (a device): the remote player of a Cast session. A load
 * makes the first queue item the current media and plays it from its start time; nothing is
 * played, only the position advances with the clock. Listeners are told on the main looper.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the loaded item and its status. While playing, the position is a stored base plus the real
 * time since the last load or seek: a 5000 ms base 2000 ms later reads 7000.
 */
public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    private final List<Listener> mListeners = new ArrayList<>();
    private MediaQueueItem mCurrentItem;
    private MediaInfo mMediaInfo;
    private MediaStatus mMediaStatus;
    private int mLastItemId;
    private long mPositionMs;
    private long mPlayingSinceMs;

    public void addListener(Listener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    public boolean hasMediaSession() {
        return mMediaStatus != null;
    }

    public MediaQueueItem getCurrentItem() {
        return mCurrentItem;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public int getPlayerState() {
        return mMediaStatus == null ? MediaStatus.PLAYER_STATE_UNKNOWN : mMediaStatus.getPlayerState();
    }

    public boolean isLiveStream() {
        return mMediaInfo != null && mMediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
    }

    public long getApproximateStreamPosition() {
        if (getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            return mPositionMs + SystemClock.elapsedRealtime() - mPlayingSinceMs;
        }
        return mPositionMs;
    }

    /**
     * Returns nothing, unlike the framework's PendingResult, and leaves the player state as it
     * was.
     */
    public void seek(long position) {
        mPositionMs = Math.max(0, position);
        mPlayingSinceMs = SystemClock.elapsedRealtime();
        notifyListeners(false);
    }

    /**
     * repeatMode and customData are ignored here, and no PendingResult is returned. Empty items or
     * an out-of-range startIndex give an array index error, where the framework throws
     * IllegalArgumentException.
     */
    public void queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData) {
        MediaQueueItem item = items[startIndex];
        mCurrentItem = item;
        mMediaInfo = item.getMedia();
        mPositionMs = (long) (item.getStartTime() * 1000);
        mPlayingSinceMs = SystemClock.elapsedRealtime();
        mLastItemId++;
        mMediaStatus = new MediaStatus(mLastItemId,
                item.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
        notifyListeners(true);
    }

    private void notifyListeners(final boolean loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<>(mListeners)) {
                    if (loaded) {
                        listener.onQueueStatusUpdated();
                        listener.onMetadataUpdated();
                    }
                    listener.onStatusUpdated();
                }
            }
        });
    }
}
