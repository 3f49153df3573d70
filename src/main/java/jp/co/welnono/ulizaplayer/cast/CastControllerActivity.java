/*
 * Expanded cast controller screen that adds skip-forward and skip-backward buttons to the cast
 * framework's controller, drawing their icons from the player's own controller layout. onCreate
 * renders both button bitmaps, then shows or hides the buttons depending on whether the remote
 * stream is live and whether RemoteEnv allows seeking with buttons. The remote client listener
 * makes the same choice again on every status update. The listener is added in onCreate and
 * removed in onDestroy, and the bitmaps need to exist before enableFWBWButtonToCastController puts
 * them into the button views.
 */
package jp.co.welnono.ulizaplayer.cast;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

public class CastControllerActivity extends ExpandedControllerActivity {

    private static final String TAG = CastControllerActivity.class.getSimpleName();

    /**
     * Taken once in onCreate; when it is null, no listener is added and the skip buttons are never
     * set up.
     */
    private RemoteMediaClient mRemoteMediaClient;
    /**
     * Rendered by createForwardButton and createBackwardButton, and left null when onCreate finds
     * no media info.
     */
    private Bitmap mSkipForwardButtonBitmap = null;
    private Bitmap mSkipBackwardButtonBitmap = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.enter(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu);
        // Reuses the browser menu, hides its reload item and attaches the cast route button.
        getMenuInflater().inflate(R.menu.browser, menu);

        // Don't display "Refresh" button
        menu.findItem(R.id.action_reload).setVisible(false);

        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate");

        // Orientation is fixed from RemoteEnv before the base class builds its layout.
        setRequestedOrientation(RemoteEnv.getAppFixedOrientation());
        super.onCreate(savedInstanceState);

        // The base class's UIMediaController is only available after super.onCreate.
        UIMediaController mUIMediaController = getUIMediaController();
        mRemoteMediaClient = mUIMediaController.getRemoteMediaClient();
        if (mRemoteMediaClient != null) {
            mRemoteMediaClient.addListener(mRemoteMediaClientListener);
            MediaInfo mediaInfo = mRemoteMediaClient.getMediaInfo();
            if (mediaInfo != null) {
                createForwardButton();
                createBackwardButton();

                // For live streams the time labels, the seek bar and both skip buttons are hidden.
                if (mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE) {
                    findViewById(R.id.start_text).setVisibility(View.INVISIBLE);
                    findViewById(R.id.end_text).setVisibility(View.INVISIBLE);
                    findViewById(R.id.live_stream_seek_bar).setVisibility(View.INVISIBLE);
                    enableFWBWButtonToCastController(false);
                } else {
                    // check whether seeking with the skip buttons is allowed
                    if (RemoteEnv.allowSeekWithButton(this)) {
                        enableFWBWButtonToCastController(true);
                    }
                }

                ImageView imageView = (ImageView) findViewById(R.id.background_image_view);
                // FIT_CENTER shows the whole background image without cropping it.
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }
    }

    private RemoteMediaClient.Listener
        mRemoteMediaClientListener = new RemoteMediaClient.Listener() {

        @Override
        public void onStatusUpdated() {
            if (mRemoteMediaClient != null) {
                MediaStatus mediaStatus = mRemoteMediaClient.getMediaStatus();
                if (mediaStatus != null) {
                    boolean hasMediaSession = mRemoteMediaClient.hasMediaSession();
                    int playerState = mediaStatus.getPlayerState();
                    Log.d(TAG, "onStatusUpdated()" +
                        " currentItemId=" + mediaStatus.getCurrentItemId() +
                        " hasMediaSession=" + hasMediaSession +
                        " playerState=" + CastManager.playerState(playerState));

                    MediaInfo mediaInfo = mRemoteMediaClient.getMediaInfo();
                    if (mediaInfo == null) {
                        return;
                    }

                    if (mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE) {
                        // Unlike onCreate, this hides only the seek bar and leaves the start and
                        // end time labels as they are.
                        findViewById(R.id.live_stream_seek_bar).setVisibility(View.INVISIBLE);
                        enableFWBWButtonToCastController(false);
                    } else {
                        // check whether seeking with the skip buttons is allowed
                        if (RemoteEnv.allowSeekWithButton(getBaseContext())) {
                            enableFWBWButtonToCastController(true);
                        }
                    }
                }
            }
        }

        @Override
        public void onMetadataUpdated() {
            Log.enter(TAG, "onMetadataUpdated");
        }

        @Override
        public void onQueueStatusUpdated() {
            Log.enter(TAG, "onQueueStatusUpdated");
        }

        @Override
        public void onPreloadStatusUpdated() {
            Log.enter(TAG, "onPreloadStatusUpdated");
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            Log.enter(TAG, "onSendingRemoteMediaRequest");
        }

        @Override
        public void onAdBreakStatusUpdated() {
            Log.enter(TAG, "onAdBreakStatusUpdated");
        }
    };

    /**
     * Empty override, so the base class's onWindowFocusChanged is not run.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    protected void onResume() {
        Log.enter(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.enter(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.enter(TAG, "onDestroy");

        if (mRemoteMediaClient != null) {
            // Removing the listener stops status callbacks from reaching views that have already
            // been destroyed.
            mRemoteMediaClient.removeListener(mRemoteMediaClientListener);
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Logs the current queue item id, if one is known, before finishing.
        Log.enter(TAG, "finish");

        if (mRemoteMediaClient != null) {
            MediaStatus mediaStatus = mRemoteMediaClient.getMediaStatus();
            if (mediaStatus != null) {
                int currentItemId = mediaStatus.getCurrentItemId();
                Log.d(TAG, "currentItemId=" + currentItemId);
            }
        }

        super.finish();
    }


    /**
     * Uses controller button slot 2 for forward and slot 1 for backward, paints the rendered
     * bitmaps into them and binds a CastSkipController to each with a signed seek offset. When
     * enable is false, the images and click listeners are cleared, the views are made invisible,
     * and the views are bound again.
     */
    private void enableFWBWButtonToCastController(boolean enable) {
        Log.enter(TAG, "enableFWBWButtonToCastController",
                        "enable=" + enable);

        ImageView fwButton = getButtonImageViewAt(2);
        ImageView bwButton = getButtonImageViewAt(1);

        // A transparent background lets the rendered bitmap show without the slot's default
        // background.
        fwButton.setBackgroundColor(Color.TRANSPARENT);
        bwButton.setBackgroundColor(Color.TRANSPARENT);

        fwButton.setImageBitmap(mSkipForwardButtonBitmap);
        bwButton.setImageBitmap(mSkipBackwardButtonBitmap);

        int forwardSecond = (int)RemoteEnv.getSkipForwardSeconds();
        // The (int) cast applies before the multiplication, so a backward setting of 10 becomes an
        // offset of -10.
        int backwardSecond = (int)RemoteEnv.getSkipBackwardSeconds()*-1;
        CastSkipController mCastFWController = new CastSkipController(fwButton, forwardSecond);
        CastSkipController mCastBWController = new CastSkipController(bwButton, backwardSecond);

        getUIMediaController().bindViewToUIController(fwButton, mCastFWController);
        getUIMediaController().bindViewToUIController(bwButton, mCastBWController);

        if (enable) {
            getUIMediaController().bindViewToUIController(fwButton, mCastFWController);
            getUIMediaController().bindViewToUIController(bwButton, mCastBWController);
        } else {
            fwButton.setImageBitmap(null);
            fwButton.setOnClickListener(null);
            fwButton.setVisibility(View.INVISIBLE);

            bwButton.setImageBitmap(null);
            bwButton.setOnClickListener(null);
            bwButton.setVisibility(View.INVISIBLE);

            getUIMediaController().bindViewToUIController(fwButton, mCastFWController);
            getUIMediaController().bindViewToUIController(bwButton, mCastBWController);
        }
    }

    private void createForwardButton() {

        // Inflates the player's controller layout without a parent, measures it so the child sizes
        // are known, puts the skip seconds into the label, and renders the mc_fw frame into
        // mSkipForwardButtonBitmap.
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View convView = inflater.inflate(R.layout.movie_controller, null);
        convView.measure(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        FrameLayout mSkipForwardButtonLayout = (FrameLayout) convView.findViewById(R.id.mc_fw);
        TextView mSkipForwardButtonText = (TextView) convView.findViewById(R.id.mc_fw_text);
        String mForward = String.valueOf(RemoteEnv.getSkipForwardSeconds());

        mSkipForwardButtonText.setText(mForward);

        mSkipForwardButtonBitmap = createBitmap(mSkipForwardButtonLayout);
    }


    private void createBackwardButton() {

        // Does the same as createForwardButton, but for the mc_bw frame and the backward seconds.
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View convView = inflater.inflate(R.layout.movie_controller, null);
        convView.measure(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        FrameLayout mSkipBackwardButtonLayout = (FrameLayout) convView.findViewById(R.id.mc_bw);
        TextView mSkipBackwardButtonText = (TextView) convView.findViewById(R.id.mc_bw_text);
        String mBackward = String.valueOf(RemoteEnv.getSkipBackwardSeconds());

        mSkipBackwardButtonText.setText(mBackward);

        mSkipBackwardButtonBitmap = createBitmap(mSkipBackwardButtonLayout);
    }


    /**
     * Draws an already measured layout into a new ARGB_8888 bitmap of its measured size, after
     * laying it out at the origin. A measured width or height of zero makes Bitmap.createBitmap
     * throw IllegalArgumentException.
     */
    public Bitmap createBitmap(FrameLayout layout)
    {
        Bitmap bmp = Bitmap.createBitmap(
                layout.getMeasuredWidth(),
                layout.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp);
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        layout.draw(canvas);
        return bmp;

    }

}
