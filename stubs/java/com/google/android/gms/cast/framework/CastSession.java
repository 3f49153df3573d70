/*
 * Stand-in for the Google Cast framework (a device): a session with a Cast receiver. Messages sent
 * on a namespace are kept as the receiver got them; its RemoteMediaClient plays nothing.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

public class CastSession {
    private final String mSessionId;
    private final RemoteMediaClient mRemoteMediaClient = new RemoteMediaClient();
    private final List<String[]> mMessages = new ArrayList<>();
    private boolean mConnecting = true;
    private boolean mConnected;

    CastSession(String sessionId) {
        mSessionId = sessionId;
    }

    String getSessionId() {
        return mSessionId;
    }

    void setConnected(boolean connected) {
        mConnecting = false;
        mConnected = connected;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return mConnected ? mRemoteMediaClient : null;
    }

    public void sendMessage(String namespace, String message) {
        if (mConnected) {
            mMessages.add(new String[]{namespace, message});
        }
    }

    /** The messages the receiver got on the namespace, in order. */
    public List<String> getReceivedMessages(String namespace) {
        List<String> messages = new ArrayList<>();
        for (String[] m : mMessages) {
            if (m[0].equals(namespace)) {
                messages.add(m[1]);
            }
        }
        return messages;
    }
}
