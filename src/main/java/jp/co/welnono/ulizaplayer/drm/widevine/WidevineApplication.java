/*
 * Lazily creates a single WidevineController per application object and registers a listener on it
 * that only logs info, generic and error events through DrmHelper. Later calls to initialize skip
 * creation and return the same controller, so the listener is registered once.
 */
package jp.co.welnono.ulizaplayer.drm.widevine;

import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;

import jp.co.welnono.ulizaplayer.app.UlizaPlayerApplication;
import jp.co.welnono.ulizaplayer.drm.DrmHelper;
import jp.co.welnono.ulizaplayer.utility.Log;

public class WidevineApplication extends UlizaPlayerApplication {
	private static final String TAG = WidevineApplication.class.getSimpleName();

	/**
	 * Stays null until initialize first runs, and is reused after that.
	 */
	private WidevineController widevineController = null;

	public WidevineController initialize() {
		if (widevineController == null) {
			Log.v(TAG, "Instantiate new Widevine Controller");
			widevineController = new WidevineController(this);
			// The application object serves as the Context for both the constructor and the
			// listener registration.
			widevineController.initialize(WidevineApplication.this, new WidevineController.Listener() {

				@Override
				public void onEvent(DrmInfoEvent event) {
					Log.enter(TAG, "onEvent", DrmHelper.toMessage(event));
				}

				@Override
				public void onEvent(DrmEvent event) {
					Log.enter(TAG, "onEvent", DrmHelper.toMessage(event));
				}

				@Override
				public void onEvent(DrmErrorEvent event, String detail) {
					Log.enter(TAG, "onEvent", DrmHelper.toMessage(event));
				}
			});
		} else {
			Log.v(TAG, "Widevine Controller already exists");
		}

		return widevineController;
	}
}
