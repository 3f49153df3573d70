/*
 * Stand-in for the Google Cast framework (a device): the media options (image picker,
 * notification, expanded controller). Called members only.
 */
package com.google.android.gms.cast.framework.media;

/**
 * Holds the image picker, the notification options and the expanded controller class name set
 * through Builder; build returns the builder's own instance, so later setter calls change it.
 */
public class CastMediaOptions {
    private ImagePicker mImagePicker;
    private NotificationOptions mNotificationOptions;
    private String mExpandedControllerActivityClassName;

    public ImagePicker getImagePicker() {
        return mImagePicker;
    }

    public String getExpandedControllerActivityClassName() {
        return mExpandedControllerActivityClassName;
    }

    public static class Builder {
        private final CastMediaOptions mOptions = new CastMediaOptions();

        public Builder setImagePicker(ImagePicker imagePicker) {
            mOptions.mImagePicker = imagePicker;
            return this;
        }

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            mOptions.mNotificationOptions = notificationOptions;
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            mOptions.mExpandedControllerActivityClassName = className;
            return this;
        }

        public CastMediaOptions build() {
            return mOptions;
        }
    }
}
