/*
 * Handler base that holds its target only weakly and forwards each message, together with the
 * target, to a subclass hook while the target is still reachable.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * WeakReference handler
 * 
 */
public abstract class WeakReferenceHandler<T> extends Handler {

    protected WeakReference<T> mRef;

    public WeakReferenceHandler(T ref) {
        mRef = new WeakReference<T>(ref);
    }

    public WeakReferenceHandler(T ref, Looper looper) {
        super(looper);
        mRef = new WeakReference<T>(ref);
    }

    @Override
    public void handleMessage(Message msg) {
        // Once the target has been collected, messages are dropped silently.
        T ref = mRef.get();
        if (ref != null) {
            handleMessage(msg, ref);
        }
    }

    protected abstract void handleMessage(Message msg, T ref);
}
