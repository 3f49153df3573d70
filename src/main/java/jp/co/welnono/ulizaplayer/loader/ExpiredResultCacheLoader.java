/*
 * Decides when a load must hit the source again based on how long ago the last forced load
 * started. `onStartLoading` either defers to `ResultCacheLoader` while the last load is inside its
 * time window, or stamps the time and forces a new load. Reset, abandon and cancel all zero the
 * stamp so the next start always reloads.
 */
package jp.co.welnono.ulizaplayer.loader;

import android.content.Context;

import jp.co.welnono.ulizaplayer.ads.loader.ResultCacheLoader;
import jp.co.welnono.ulizaplayer.utility.Log;

public abstract class ExpiredResultCacheLoader<D> extends ResultCacheLoader<D> {
	protected static final String TAG = ExpiredResultCacheLoader.class.getSimpleName(); 
	/**
	 * Wall-clock millis when the last forced load began; 0 means nothing usable is cached.
	 */
	protected long	mLastUpdated;
	/**
	 * Freshness window in millis; a value of 0 or less makes every start a forced load.
	 */
	protected long	mDuration;
	
	public ExpiredResultCacheLoader(Context context, long duration) {
		super(context);
		
		mDuration = duration;
	}

	@Override
	protected void onStartLoading() {
		Long current = System.currentTimeMillis();
		Log.enter(TAG, "onStartLoading", "duration=" + mDuration  + 
				", deltaFromLastUpdated=" + (current - mLastUpdated));
		
		// Already cached?
		if (mDuration > 0 && mLastUpdated > 0 && 
			(mLastUpdated + mDuration >= current) ) {

			Log.d(TAG, "Loading the data if cached");
			super.onStartLoading();

		} else {
			Log.d(TAG, "Cached Data should be updated");
			// Stamped before the load runs, so the window counts from the request, not from when
			// the data arrives.
			mLastUpdated = System.currentTimeMillis();
			forceLoad();
		}
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		Log.enter(TAG, "onReset", "");
		
		mLastUpdated = 0;
		super.onReset();
	}

	@Override
	protected void onAbandon() { 
		Log.enter(TAG, "onAbandon", "");
		
		mLastUpdated = 0;
		super.onAbandon();
	}
	
	@Override
	public void onCanceled(D result) { 
		Log.enter(TAG, "onCanceled", "");
		
		mLastUpdated = 0;
		super.onCanceled(result);
	}

}
