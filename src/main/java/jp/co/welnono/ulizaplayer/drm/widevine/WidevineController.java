/*
 * Wraps an Android DrmManagerClient to check, acquire and remove Widevine rights for an asset URI
 * and to read its constraints. Callers construct it, call initialize to hook the framework's
 * error, event and info callbacks, and call setWidevineSettings before any rights call. The
 * settings are needed because getDrmInfoRequest builds every request from them and returns null
 * without them, which makes each rights method return false. Framework callbacks are re-posted to
 * the main looper and handed to the single Listener in eventListener, and release clears that
 * listener along with the settings.
 */
package jp.co.welnono.ulizaplayer.drm.widevine;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.utility.Log;

public class WidevineController {
	private static final String TAG = WidevineController.class.getSimpleName();

	/**
	 * Each callback runs on the main thread because the controller posts it through a main-looper
	 * Handler.
	 */
	public interface Listener {
	    void onEvent(final DrmErrorEvent event, String detail);
	    void onEvent(final DrmEvent event);
	    void onEvent(final DrmInfoEvent event);
	}

	/**
	 * Created in the constructor; initialize creates a new one only if this is still null.
	 */
	private DrmManagerClient mDrmManager = null;
	private Listener eventListener = null;
	private WidevineSettings mSettings = null;

	public WidevineController(Context context) {
		mDrmManager = new DrmManagerClient(context);
	}

    public Listener getListener() {return eventListener;}
    public void setListener(final Listener listener) {eventListener = listener;}
	public void setWidevineSettings(final WidevineSettings settings) {mSettings = settings;}

	/**
	 * Replaces any earlier listener and sets all three DrmManagerClient callbacks again, so
	 * repeated calls replace the callbacks rather than adding to them.
	 */
	public void initialize(Context context, final Listener listener) {
        Log.v(TAG, "initialize:");
		eventListener = listener;

		if(mDrmManager == null) {
			Log.v(TAG, "mDrmManager is null");
			mDrmManager = new DrmManagerClient(context);
		} else {
			Log.v(TAG, "mDrmManager is not null");
		}
		
		mDrmManager.setOnErrorListener(new DrmManagerClient.OnErrorListener() {
			@Override
			public void onError(DrmManagerClient client, final DrmErrorEvent event) {
				Log.enter(TAG, "onError", "");
				final String message = event.getMessage();
				// An error with an empty message is only logged, and the listener is not called
				// for it.
				if(TextUtils.isEmpty(message)) {
					Log.e(TAG, "type=" + event.getType() + " lastError=empty message=empty");
				} else {
					// The event's message is used as the content URI for the last-error lookup.
					final String detail = getLastError(message);
					Log.e(TAG, "type=" + event.getType() + " lastError=" + detail + " message=" + message);
					// The post moves delivery onto the main thread. Because eventListener is read
					// when the Runnable runs, a release in between drops the event.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Log.enter(TAG, "run", "");
							if(eventListener != null) {
								eventListener.onEvent(event, detail);
							}

						}
					});
				}
			}
		});

		mDrmManager.setOnEventListener(new DrmManagerClient.OnEventListener() {
			@Override
			public void onEvent(DrmManagerClient client, final DrmEvent event) {
				Log.enter(TAG, "onEvent", "type=" + event.getType());
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Log.enter(TAG, "run", "");
						if(eventListener != null) {
							eventListener.onEvent(event);
						}
					}
				});
			}
		});

		mDrmManager.setOnInfoListener(new DrmManagerClient.OnInfoListener() {
			@Override
			public void onInfo(DrmManagerClient client, final DrmInfoEvent event) {
				Log.enter(TAG, "onInfo", "type=" + event.getType());
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Log.enter(TAG, "run", "");
						if(eventListener != null) {
							eventListener.onEvent(event);
						}
					}
				});
			}
		});
	}

	/**
	 * Builds a rights-acquisition request from the MIME type, server URI, device ID and portal in
	 * the settings, plus the asset URI, each under a Widevine key. It returns null when no
	 * settings have been set.
	 */
	public DrmInfoRequest getDrmInfoRequest(String assetUri) {
        Log.v(TAG, "getDrmInfoRequest:");
		DrmInfoRequest req = null;
		final WidevineSettings settings = mSettings;

		if(settings == null) {
			Log.e(TAG, "WidevineSettings have not set yet");
		} else {
			req = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, mSettings.getMimeType());
			req.put("WVDRMServerKey", settings.getDrmServerUri());
			req.put("WVDeviceIDKey", settings.getDeviceId());
			req.put("WVPortalKey", settings.getPortal());
			req.put("WVAssetURIKey", assetUri);
		}

		return req;
	}

    /**
     * Sends the info request first and then checks PLAY rights. The result is true only for
     * RIGHTS_VALID, and false when settings are missing.
     */
    public boolean hasRights(String assetUri) {
		Log.v(TAG, "hasRights:");
    	boolean success = false;

    	DrmInfoRequest drmInfoReq = getDrmInfoRequest(assetUri);
		if(drmInfoReq == null) {
			Log.d(TAG, "hasRights: Could not obtain DrmInfoRequest: " + assetUri);
		} else {
	        mDrmManager.acquireDrmInfo(drmInfoReq);
	        int ret = mDrmManager.checkRightsStatus(assetUri, DrmStore.Action.PLAY);
	        if(ret == DrmStore.RightsStatus.RIGHTS_VALID) {
	            Log.d(TAG, "hasRights: Right have been installed and valid: " + assetUri);
	            success = true;
	        } else {
	            Log.d(TAG, "hasRights: Right have not been installed or expired: " + assetUri);
	        }
		}
		return success;
    }

    public boolean acquireRights(String assetUri, String streamId, String userData) {
		Log.v(TAG, "acquireRights:");
    	boolean success = false;

    	final DrmInfoRequest req = getDrmInfoRequest(assetUri);
        if(req != null) {

        	// The optional stream ID and user-data keys are added only when non-null, so absent
        	// values are left out of the request rather than sent.
        	if(streamId != null) req.put("WVStreamIDKey", streamId);
        	if(userData != null) req.put("WVCAUserDataKey", userData);
            int ret;

			// Local content: pass the file descriptor along with the request
			if(assetUri.startsWith("/") || assetUri.startsWith("file:") || assetUri.startsWith("widevine:///")) {
                try {
	                Uri uri = Uri.parse(assetUri);
	    			final String path = uri.getPath();

	    			Log.d(TAG, "path:" + path );
	    			File file = new File(path);
	    			Log.d(TAG, "exists: " + file.exists() );
					Log.d(TAG, "canRead: " + file.canRead() );

	    	        FileInputStream fis = new FileInputStream(path);
	    	        FileDescriptor fd = fis.getFD();

					if(fd.valid()) {
	    	        	req.put("FileDescriptorKey", fd.toString());
					}

					ret = mDrmManager.acquireRights(req);
					Log.v(TAG, "acquireRights:" + assetUri + " Ret; " + ret);

	    	    	// The stream is closed only after acquireRights returns, so the descriptor
	    	    	// stays open while the framework uses it.
	    	    	fis.close();
                } catch(IOException e) {

                	// If the file can't be opened, for example with FileNotFoundException, the
                	// request is still sent without a descriptor.
                	ret = mDrmManager.acquireRights(req);
					Log.v(TAG, "INFO2; acquireRights:" + assetUri + " Ret; " + ret);
                }
			} else {
				ret = mDrmManager.acquireRights(req);
			}

            // Success means the framework returned ERROR_NONE; any other code is logged and gives
            // false.
            if (ret == DrmManagerClient.ERROR_NONE) {
                Log.v(TAG, "Success; acquireRights:" + assetUri);
                success = true;
            } else {
                Log.e(TAG, "Error; acquireRights:" + assetUri + " Ret; " + ret);
            }
        }
        return success;
    }

    /**
     * Sends the info request first and then removes the rights. The result is true only on
     * ERROR_NONE, and false when settings are missing.
     */
    public boolean removeRights(String assetUri) {
		Log.v(TAG, "removeRights:");
    	boolean success = false;

    	final DrmInfoRequest drmInfoReq = getDrmInfoRequest(assetUri);
    	if(drmInfoReq != null) {
	        mDrmManager.acquireDrmInfo(drmInfoReq);
	        int ret = mDrmManager.removeRights(assetUri);
	        if(ret == DrmManagerClient.ERROR_NONE) {
	            Log.v(TAG, "Success; removeRights: " + assetUri);
	            success = true;
	        } else {
	            Log.e(TAG, "Error; removeRights: "+ assetUri);
	        }
    	}
    	return success;
    }

    /**
     * Reads the WVLastErrorKey constraint. It returns "" when there are no constraints, null when
     * the key is absent or its value is "ok", and otherwise the stored text.
     */
    public String getLastError(String contentUri) {

		String widevineUri = contentUri;
		Uri assetPathUri = Uri.parse(contentUri);
		if("http".equals(assetPathUri.getScheme()) || "https".equals(assetPathUri.getScheme())) {
			widevineUri = assetPathUri.buildUpon().scheme("widevine").clearQuery().fragment(null).toString();
		}

		ContentValues constraints = acquireConstraints(widevineUri);
		if(constraints == null) return "";

		String lastErrorMessage = null;
		if (constraints.containsKey("WVLastErrorKey")) {
			lastErrorMessage = constraints.getAsString("WVLastErrorKey");
		}

		if("ok".equals(lastErrorMessage)) lastErrorMessage = null;

		return lastErrorMessage;
	}

    /**
     * Tries the DEFAULT action first and falls back to PLAY. It returns null when the client is
     * missing or the URI is empty.
     */
    public ContentValues acquireConstraints(String assetUri) {
		Log.v(TAG, "acquireConstraints:");
    	ContentValues ret = null;
    	if(mDrmManager != null && !TextUtils.isEmpty(assetUri)) {
	        ret = mDrmManager.getConstraints(assetUri, DrmStore.Action.DEFAULT);
	        if (ret == null) {
	        	ret = mDrmManager.getConstraints(assetUri, DrmStore.Action.PLAY);
	        }
		}
        return ret;
    }

	public int removeAllRights() {
		Log.v(TAG, "removeAllRights:");
		// Returns the framework's status code unchanged, which is ERROR_NONE on success.
		int ret = mDrmManager.removeAllRights();
		return ret;
	}

	@SuppressLint("NewApi")
	public void release() {
		Log.v(TAG, "release:");
		if(mDrmManager != null) {
			if(Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
				Log.v(TAG, "drmManagerClient is released");
			} else {
				Log.v(TAG, "*** drmManagerClient is't released ***");
			}

		}
        eventListener = null;
        mSettings = null;
	}

	// Logs every constraint of the given content
	public void dumpConstraints(String contentUrl) {
		if(TextUtils.isEmpty(contentUrl)) return;

		String widevineContentUrl = contentUrl;
		// Any "http…" URL becomes widevine-scheme with its query removed; unlike getLastError, the
		// fragment is kept.
		if(widevineContentUrl.startsWith("http")) {
			widevineContentUrl = Uri.parse(widevineContentUrl).buildUpon().scheme("widevine").clearQuery().build().toString();
		} else if(widevineContentUrl.startsWith("widevine:")) {
			widevineContentUrl = Uri.parse(widevineContentUrl).buildUpon().clearQuery().build().toString();
		} else {
			final String savePath = AppSettings.getSavePath();
			final String correctSavePath = AppSettings.getCorrectSavePath();

			// Local paths under the configured save path are remapped to the corrected path.
			// String.replace swaps every occurrence of savePath, not only the leading one.
			if(!TextUtils.isEmpty(savePath) && !TextUtils.isEmpty(correctSavePath) && widevineContentUrl.startsWith(savePath)) widevineContentUrl = widevineContentUrl.replace(savePath, correctSavePath);
		}

		ContentValues constraints = acquireConstraints(widevineContentUrl);

		if(constraints != null) {
			for(String key : constraints.keySet()) {
				Log.d(TAG, "key[" + key + "]: " + constraints.get(key));
			}
		}
	}
}
