/*
 * Stand-in for the Google Cast framework (a device): binds views' controllers to the remote player
 * of the current Cast session and passes its status updates on to them.
 */
package com.google.android.gms.cast.framework.media.uicontroller;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the remote player of the session that is current at construction and passes its status
 * updates on to the bound controllers; unlike the framework, it does not follow sessions that
 * start or end later.
 */
public class UIMediaController implements RemoteMediaClient.Listener {
    private final RemoteMediaClient mRemoteMediaClient;
    private final List<UIController> mControllers = new ArrayList<>();

    public UIMediaController(Activity activity) {
        CastSession session = CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession();
        mRemoteMediaClient = session == null ? null : session.getRemoteMediaClient();
        if (mRemoteMediaClient != null) {
            mRemoteMediaClient.addListener(this);
        }
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return mRemoteMediaClient;
    }

    public void bindViewToUIController(View view, UIController uiController) {
        uiController.mRemoteMediaClient = mRemoteMediaClient;
        if (!mControllers.contains(uiController)) {
            mControllers.add(uiController);
        }
        uiController.onMediaStatusUpdated();
    }

    public void dispose() {
        if (mRemoteMediaClient != null) {
            mRemoteMediaClient.removeListener(this);
        }
        mControllers.clear();
    }

    @Override
    public void onStatusUpdated() {
        for (UIController controller : new ArrayList<>(mControllers)) {
            controller.onMediaStatusUpdated();
        }
    }

    @Override
    public void onMetadataUpdated() {
    }

    @Override
    public void onQueueStatusUpdated() {
    }

    @Override
    public void onPreloadStatusUpdated() {
    }

    @Override
    public void onSendingRemoteMediaRequest() {
    }

    @Override
    public void onAdBreakStatusUpdated() {
    }
}
