/*
 * Builds the Cast framework's configuration when the framework calls getCastOptions. The
 * configuration holds the receiver application id from CastManager, media options that open
 * CastControllerActivity as the expanded controller, a notification built by
 * createNotificationOptions, and an image picker. ImagePickerImpl chooses which metadata image
 * each Cast UI surface shows. It takes the second image only for the expanded controller
 * background, and only when more than one image exists.
 */
package jp.co.welnono.ulizaplayer.cast;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.Arrays;
import java.util.List;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.utility.Log;

public class CastOptionsProvider implements OptionsProvider {

    private static final String TAG = CastOptionsProvider.class.getSimpleName();

    /**
     * Assembles the media options first because CastOptions.Builder takes them as one finished
     * object alongside the receiver id.
     */
    @Override
    public CastOptions getCastOptions(Context context) {
        Log.enter(TAG, "getCastOptions", "context=" + context);

        NotificationOptions notificationOptions = createNotificationOptions();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setImagePicker(new ImagePickerImpl())
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(CastControllerActivity.class.getName())
                .build();

        String receiverApplicationId = CastManager.loadCastApplicationId(context);
        Log.d(TAG, "receiverApplicationId=" + receiverApplicationId);

        return new CastOptions.Builder()
                .setReceiverApplicationId(receiverApplicationId)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    /**
     * Builds a notification with a play/pause toggle and a stop-casting button; tapping its body
     * opens CastControllerActivity.
     */
    private NotificationOptions createNotificationOptions() {
        Log.enter(TAG, "createNotificationOptions");

        List<String> buttonActions = Arrays.asList(
                MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                MediaIntentReceiver.ACTION_STOP_CASTING
        );

        NotificationOptions.Builder notificationBuilder = new NotificationOptions.Builder();
        // The index array puts both actions, 0 and 1, into the compact notification view as well
        // as the expanded one.
        notificationBuilder.setActions(buttonActions, new int[]{0, 1});
        notificationBuilder.setStopLiveStreamDrawableResId(R.drawable.quantum_ic_pause_white_24);
        notificationBuilder.setTargetActivityClassName(CastControllerActivity.class.getName());

        return notificationBuilder.build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context appContext) {
        Log.enter(TAG, "onSessionRgetAdditionalSessionProvidersesumed");
        return null;
    }


    /**
     * Maps each image request from the Cast UI to one of the metadata images, or to null when none
     * fits.
     */
    private static class ImagePickerImpl extends ImagePicker {

        /**
         * Takes the first image for every type unless there are several images and the type is 4.
         * For example, metadata with a thumbnail and an artwork gives the artwork for type 4 and
         * the thumbnail for types 0 to 3.
         */
        public WebImage onPickImage_(MediaMetadata mediaMetadata, int type) {
            WebImage image = null;
            if ((mediaMetadata != null) && mediaMetadata.hasImages()) {
                List<WebImage> images = mediaMetadata.getImages();

                int count = images.size();
                Log.d(TAG, "images.count=" + count + " type=" + typeStr(type));

                if (count == 1) {
                    image = appropriateImage(images.get(0));

                } else {
                    // 4: expanded controller background
                    if (type == 4) {
                        // Index 1 relies on CastVideoData adding the thumbnail before the artwork,
                        // so the larger artwork fills the expanded controller background.
                        image = appropriateImage(images.get(1));
                    } else {
                        image = appropriateImage(images.get(0));
                    }
                }
            }

            return image;
        }

        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, @NonNull ImageHints imageHints) {
            // Only the hint's type is used; any other hint data is ignored.
            return onPickImage_(mediaMetadata, imageHints.getType());
        }

        /**
         * Yields null when the image, its URL, or the URL's text is missing or empty, so no blank
         * image reaches the UI.
         */
        private WebImage appropriateImage(WebImage image) {
            if ((image != null) && (image.getUrl() != null)) {
                String url = image.getUrl().toString();
                if (TextUtils.isEmpty(url)) {
                    image = null;
                }

                return image;

            } else {
                return null;
            }
        }

        /**
         * Turns an image type into a readable name for the log line only; it does not affect which
         * image is picked.
         */
        private String typeStr(int type) {
            switch (type) {
                case 0:
                    return "IMAGE_TYPE_MEDIA_ROUTE_CONTROLLER_DIALOG_BACKGROUND";
                case 1:
                    return "IMAGE_TYPE_NOTIFICATION_THUMBNAIL";
                case 2:
                    return "IMAGE_TYPE_MINI_CONTROLLER_THUMBNAIL";
                case 3:
                    return "IMAGE_TYPE_LOCK_SCREEN_BACKGROUND";
                case 4:
                    return "IMAGE_TYPE_EXPANDED_CONTROLLER_BACKGROUND";
                default:
                    return "IMAGE_TYPE_UNKNOWN";
            }
        }
    }
}
