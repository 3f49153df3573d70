/*
 * Connects a LoaderManager to a listener for side menu loading. onCreateLoader builds a
 * SidemenuLoader from the URL in the args bundle, and onLoadFinished maps the loader's result to
 * an error code before forwarding it to the listener.
 */
package jp.co.welnono.ulizaplayer.sidemenu;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;

public class SidemenuLoaderCallback implements LoaderManager.LoaderCallbacks<List<SidemenuItemInterface>> {

    private static final String TAG = SidemenuLoaderCallback.class.getSimpleName();

    public static final int NO_ERROR = 0;
    public static final int ERROR_UNKNOWN = 1;

    public static final String ARG_URL = "_url";

    /**
     * Held weakly, so this callback does not keep the listener alive; results that arrive after
     * the listener is collected, or before setListener is called, are dropped.
     */
    private WeakReference<Listener> mListener;

    private Context mContext;

    public static interface Listener {
        void onFinished(int errorCode, int errorExtra, List<SidemenuItemInterface> item);
    }

    public SidemenuLoaderCallback(Context context) {
        mContext = context;
    }

    public void setListener(Listener listener) {
        mListener = new WeakReference<SidemenuLoaderCallback.Listener>(listener);
    }

    @Override
    public Loader<List<SidemenuItemInterface>> onCreateLoader(int id, Bundle args) {
        Log.enter(TAG, "onCreateLoader", "");

        SidemenuLoader loader = null;
        // Returns null when args has no non-empty string under ARG_URL.
        if (args != null && args.containsKey(ARG_URL)) {
            String url = args.getString(ARG_URL);
            if (!TextUtils.isEmpty(url)) {
                loader = new SidemenuLoader(mContext, url);
            }
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<SidemenuItemInterface>> loader, List<SidemenuItemInterface> data) {
        Log.enter(TAG, "onLoadFinished", "");

        // A null or empty result is reported as ERROR_UNKNOWN with a null list; errorExtra is 0 in
        // both branches.
        if (data == null || data.size() == 0) {
            Log.d(TAG, "No data was obtained");
            notifyViaListener(ERROR_UNKNOWN, 0, null);

        } else {
            Log.d(TAG, "Got SidemenuItem List: count=" + data.size());
            notifyViaListener(NO_ERROR, 0, data);
        }
    }

    private void notifyViaListener(int error, int extra, List<SidemenuItemInterface> object) {
        if (mListener != null && mListener.get() != null) {
            mListener.get().onFinished(error, extra, object);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<SidemenuItemInterface>> loader) {
        Log.enter(TAG, "onLoaderReset", "");

    }
}
