/*
 * Stand-in for the Google Cast framework (a device): the process-wide Cast context. It loads the
 * app's options from the OptionsProvider that the manifest names (and throws like the framework
 * when the meta-data is missing), keeps the Cast state and its listeners, and owns the
 * SessionManager. No device is ever discovered: the state stays NO_DEVICES_AVAILABLE until a
 * session is started through SessionManager.startSession.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
    static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sInstance;

    private final Context mContext;
    private final CastOptions mCastOptions;
    private final SessionManager mSessionManager = new SessionManager(this);
    private final List<CastStateListener> mCastStateListeners = new ArrayList<>();
    private int mCastState = CastState.NO_DEVICES_AVAILABLE;

    private CastContext(Context context) {
        mContext = context;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String name = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
            if (name == null) {
                throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be"
                        + " provided as a metadata in the AndroidManifest.xml with key " + OPTIONS_PROVIDER_CLASS_NAME_KEY);
            }
            OptionsProvider provider = (OptionsProvider) Class.forName(name).newInstance();
            mCastOptions = provider.getCastOptions(context);
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to initialize CastContext.", e);
        }
    }

    /** One instance per application; a new application (a new test) gets a new instance. */
    public static synchronized CastContext getSharedInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new CastContext(appContext);
        }
        return sInstance;
    }

    public CastOptions getCastOptions() {
        return mCastOptions;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    public int getCastState() {
        return mCastState;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener != null && !mCastStateListeners.contains(listener)) {
            mCastStateListeners.add(listener);
        }
    }

    public void removeCastStateListener(CastStateListener listener) {
        mCastStateListeners.remove(listener);
    }

    void setCastState(int state) {
        if (mCastState != state) {
            mCastState = state;
            for (CastStateListener listener : new ArrayList<>(mCastStateListeners)) {
                listener.onCastStateChanged(state);
            }
        }
    }
}
