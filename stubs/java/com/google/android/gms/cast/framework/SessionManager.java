/*
 * Stand-in for the Google Cast framework (a device): starts and ends the Cast session and tells
 * the listeners. startSession stands for a device being chosen in the route dialog, which this
 * stand-in has no devices for.
 */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final CastContext mCastContext;
    private final List<SessionManagerListener<CastSession>> mListeners = new ArrayList<>();
    private CastSession mCurrentSession;
    private int mSessionCount;

    SessionManager(CastContext castContext) {
        mCastContext = castContext;
    }

    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add((SessionManagerListener<CastSession>) listener);
        }
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        mListeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return mCurrentSession;
    }

    /** Connects to the named receiver device and starts a session on it. */
    public CastSession startSession(String deviceName) {
        CastSession session = new CastSession(deviceName + "-" + (++mSessionCount));
        mCurrentSession = session;
        for (SessionManagerListener<CastSession> l : new ArrayList<>(mListeners)) {
            l.onSessionStarting(session);
        }
        mCastContext.setCastState(CastState.CONNECTING);
        session.setConnected(true);
        for (SessionManagerListener<CastSession> l : new ArrayList<>(mListeners)) {
            l.onSessionStarted(session, session.getSessionId());
        }
        mCastContext.setCastState(CastState.CONNECTED);
        return session;
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = mCurrentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<CastSession> l : new ArrayList<>(mListeners)) {
            l.onSessionEnding(session);
        }
        session.setConnected(false);
        mCurrentSession = null;
        for (SessionManagerListener<CastSession> l : new ArrayList<>(mListeners)) {
            l.onSessionEnded(session, 0);
        }
        mCastContext.setCastState(CastState.NOT_CONNECTED);
    }
}
