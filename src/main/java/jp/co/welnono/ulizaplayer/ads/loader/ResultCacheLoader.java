package jp.co.welnono.ulizaplayer.ads.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * An abstract the {@link AsyncTaskLoader} implementation which implements the ResultCache mechanism
 *
 * @see {@link AsyncTaskLoader}
 *
 * @param <D>
 */
public abstract class ResultCacheLoader<D> extends AsyncTaskLoader<D> {
    private static final String TAG = ResultCacheLoader.class.getSimpleName();

    private D mResult = null;

    /**
     * Constructor
     *
     * @param context Specify the context.
     */
    public ResultCacheLoader(Context context) {
        super(context);
    }

    /**
     * @see  android.support.v4.content.Loader#startLoading()
     *
     * @see android.support.v4.content.AsyncTaskLoader#onStartLoading()
     */
    @Override
    protected void onStartLoading() {
        Log.enter(TAG, "onStartLoading", "");

        // A cached result is redelivered without reloading unless the content changed.
        // takeContentChanged() also clears that flag. A null result is never treated as cached, so
        // a load that produced null reruns on every start.
        if ((mResult != null) && !takeContentChanged()) {
            deliverResult(mResult);
        } else {
            forceLoad();
        }
    }

    /**
     *
     * @see android.support.v4.content.Loader#stopLoading()
     *
     * @see android.support.v4.content.AsyncTaskLoader#onStopLoading()
     */
    @Override
    protected void onStopLoading() {
        Log.enter(TAG, "onStopLoading", "");

        // Stopping cancels the in-flight load but keeps the cached result for the next start.
        cancelLoad();
    }

    /**
     * @see android.support.v4.content.Loader#reset()
     *
     * @see android.support.v4.content.AsyncTaskLoader#onReset()
     */
    @Override
    protected void onReset() {
        Log.enter(TAG, "onReset", "");

        super.onReset();

        // The load is stopped before the cache is cleared, and deliverResult() drops anything that
        // arrives after the reset, so a finished load cannot refill the cache.
        stopLoading();

        mResult = null;
    }

    /**
     * <p>Deliver the result to the clients and cache it. Results delivered after a reset are dropped.</p>
     *
     * @see android.support.v4.content.Loader#deliverResult(Object)
     */
    @Override
    public void deliverResult(D result) {
        Log.enter(TAG, "deliverResult", "");

        // After reset() the result is neither cached nor delivered.
        if (!isReset()) {
            mResult = result;
            super.deliverResult(result);
        }
    }

    public final D getResult() {
        return mResult;
    }
}
