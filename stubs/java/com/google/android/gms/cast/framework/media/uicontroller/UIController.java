/*
 * Stand-in for the Google Cast framework (a device): a view controller bound to the remote player
 * by UIMediaController, told when the media status changes.
 */
package com.google.android.gms.cast.framework.media.uicontroller;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public abstract class UIController {
    RemoteMediaClient mRemoteMediaClient;

    protected RemoteMediaClient getRemoteMediaClient() {
        return mRemoteMediaClient;
    }

    public void onMediaStatusUpdated() {
    }
}
