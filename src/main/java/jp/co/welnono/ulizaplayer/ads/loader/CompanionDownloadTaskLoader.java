/*
 * Downloads the data at one URL into a preallocated heap buffer on the loader's background thread,
 * using the inherited acquireData. Any nonzero result code makes the load return null instead of a
 * buffer.
 */
package jp.co.welnono.ulizaplayer.ads.loader;

import android.content.Context;

import java.nio.ByteBuffer;

import jp.co.welnono.ulizaplayer.loader.HttpGetAsyncTaskLoader;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Loader that downloads companion ad data into a buffer.
 */
public class CompanionDownloadTaskLoader extends HttpGetAsyncTaskLoader<ByteBuffer> {

	private static final String TAG = CompanionDownloadTaskLoader.class.getSimpleName();
	/**
	 * Each load allocates 1,024,000 bytes up front.
	 */
	private static final int BUFFER_SIZE = 1024000;
	
	private String mUrl;
	
	public CompanionDownloadTaskLoader(final Context context, final String url) {
		super(context);
		mUrl = url;
	}

	@Override
	public ByteBuffer loadInBackground() {
		Log.enter(TAG, "loadInBackground", "");
		
		ByteBuffer buff = ByteBuffer.allocate(BUFFER_SIZE);
		final int result = acquireData(mUrl, buff);
		// A nonzero code means failure; returning null lets the consumer tell a failed load from
		// data.
		if (result != 0) {
			Log.e(TAG, "Failed to load the Companion: url=" + mUrl + ", result=" + result);
			buff = null;
		}
		
		return buff;
	}
	
	/**
	 * Lets the consumer match a delivered buffer to the URL it was loaded from.
	 */
	public String getUrl() {
		return mUrl;
	}
}
