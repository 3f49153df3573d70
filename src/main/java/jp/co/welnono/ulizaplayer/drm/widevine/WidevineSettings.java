/*
 * Holds the values used to build Widevine requests. Instances are made only through Builder, whose
 * constructor reads the device's ANDROID_ID and rejects a null Context. The setters fill the MIME
 * type, server URI and portal on one instance, and build returns that same instance, so later
 * setter calls still change it.
 */
package jp.co.welnono.ulizaplayer.drm.widevine;

import android.content.Context;
import android.provider.Settings;

public class WidevineSettings {
	private String mMimeType;
    private String mDrmServerUri;
    private String mPortal;
    private final String mDeviceId;

	private WidevineSettings(Context context) {
		if( context == null ) {
			throw new IllegalArgumentException();
		}

        // The ID is read once here and later sent as WVDeviceIDKey in every request.
        mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

	public String getMimeType()		{return mMimeType;}
	public String getDrmServerUri() {return  mDrmServerUri;}
	public String getPortal() 		{return  mPortal;}
    public final String getDeviceId() {return mDeviceId;}

	public static class Builder {
		private final WidevineSettings settings;

		public Builder(Context context) {
			settings = new WidevineSettings(context);
		}

		public Builder setMimeType(String mimeType) {
			settings.mMimeType = mimeType;
			return this;
		}

		public Builder setDrmServerUri(String url) {
		    settings.mDrmServerUri = url;
	        return this;
	    }

		public Builder setPortal(String value) {
            settings.mPortal = value;
            return this;
        }

		/**
		 * Any field not set stays null and is passed into the request as null.
		 */
		public final WidevineSettings build() {
		    return settings;
		}
	}
}
