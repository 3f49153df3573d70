/*
 * Turns a view into a Cast skip button that moves the remote playback position by a fixed number
 * of seconds. The constructor installs the click handler. Clicks do nothing while the player state
 * is unknown, idle or buffering, when the offset is zero, or on live streams. onMediaStatusUpdated
 * uses the startSeeking flag to dim an ImageView once buffering starts and to clear the tint when
 * playback is paused or playing again.
 */
package jp.co.welnono.ulizaplayer.cast;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;

import jp.co.welnono.ulizaplayer.utility.Log;

public class CastSkipController extends UIController {
    
    private final String TAG = CastSkipController.class.getSimpleName();
    
    private View mView = null;
    private ImageView imageView = null;
    private int mOffset = 0;
    /**
     * Set when buffering is first seen and cleared on paused or playing, so the tint is applied
     * and removed only once per buffering spell.
     */
    private boolean startSeeking = false;
    
    /**
     * The offset is in seconds, and its sign sets the direction; for example, -10 skips back and
     * 30 skips ahead.
     */
    public CastSkipController(View view, final int offset) {
        this.mView = view;
        this.mOffset = offset;
        mView.setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                Log.enter(TAG, "onClick");
                
                RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    // Skipping is blocked in these states because there is no stable position to
                    // add the offset to.
                    if (remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_UNKNOWN ||
                            remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE ||
                            remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING) {
                        return;
                    }
                    
                    if (mOffset != 0) {
                        seekOffset(remoteMediaClient, offset);
                    }
                }
            }
        });
        
    
    }
    
    /**
     * Adds the offset to the current position in milliseconds. For example, a position of 30000
     * with an offset of -10 seeks to 20000.
     */
    private void seekOffset(RemoteMediaClient remoteMediaClient, int offset) {
        if (remoteMediaClient != null) {
            if (!remoteMediaClient.isLiveStream()) {
                // The approximate position is a long, and it is narrowed to int before the offset
                // is added.
                int position = (int) remoteMediaClient.getApproximateStreamPosition();
                position = position + (offset * 1000);
    
                remoteMediaClient.seek(position);
            }
        }
    }
    
    @Override
    public void onMediaStatusUpdated() {
        Log.enter(TAG, "onMediaStatusUpdated");
        
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if ((remoteMediaClient != null) && (mView != null)) {
            
            if (!startSeeking && (remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING)) {
                startSeeking = true;
                // For a view that is not an ImageView, the flag is still set but no tint is
                // applied.
                if (!(mView instanceof ImageView)) {
                    return;
                }
                imageView = (ImageView) mView;
                imageView.setColorFilter(0x80ffffff, PorterDuff.Mode.SRC_IN);
            }
            
            // Either paused or playing ends the buffering spell. Clearing the filter only needs
            // the ImageView stored when the tint was set.
            if ((startSeeking && remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) ||
                    (startSeeking && remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING)) {
                startSeeking = false;
                if (imageView != null) {
                    imageView.setColorFilter(null);
                }
            }
    
        }
    }
}
