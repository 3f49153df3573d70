/*
 * Caches the last delivered result, so a restarted loader hands it back at once instead of loading
 * again. It reloads only when nothing is cached or a content change was flagged.
 */
package jp.co.welnono.ulizaplayer.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import jp.co.welnono.ulizaplayer.utility.Log;

public abstract class ResultCacheLoader<D> extends AsyncTaskLoader<D> {

    private static final String TAG = ResultCacheLoader.class.getSimpleName();

    private D mResult = null;

    public ResultCacheLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        Log.enter(TAG, "onStartLoading", "");
        // takeContentChanged also clears the changed flag, so one content change causes one
        // reload.
        if (null != mResult && !takeContentChanged()) {
            deliverResult(mResult);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        Log.enter(TAG, "onStopLoading", "");
        cancelLoad();
    }

    @Override
    protected void onReset() {
        Log.enter(TAG, "onReset", "");
        super.onReset();
        stopLoading();
        // Cleared after stopping, so the next start after a reset loads fresh.
        mResult = null;
    }

    @Override
    public void deliverResult(D result) {
        Log.enter(TAG, "deliverResult", "");
        // Results that arrive after a reset are dropped and not cached.
        if (isReset()) {
            return;
        }
        mResult = result;
        super.deliverResult(result);
    }

    public final D getResult() {
        return mResult;
    }
}
