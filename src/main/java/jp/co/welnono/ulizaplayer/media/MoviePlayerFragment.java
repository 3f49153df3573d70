/*
 * Plays one video item inside a support Fragment. It takes a MoviePlayerParam from the arguments
 * or from a loaded playlist, gets Widevine rights or a DASH license when needed, and asks the ad
 * manager for ads. It then builds a MoviePlayerInterface for either the current linear ad asset or
 * the content asset. Most of this work runs as mHandler messages on the main looper (initialize,
 * prepare, progress, hide controller, key events, close), so the steps happen in a fixed order.
 * mCurrentMoviePlayerAsset picks what plays next, while mContentVideoAsset keeps the content
 * position across ad breaks, and player callbacks fan out to the controller, trackers, analytics,
 * the activity callback and the local resume file. Errors end in performErrorAction, which sends
 * an error beacon and shows an embedded alert with retry or close.
 */
package jp.co.welnono.ulizaplayer.media;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import com.google.vr.sdk.widgets.video.VrVideoView;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.linear.LinearAdAsset;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.analytics.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.drm.widevine.WvRightsLoader;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.mediadrm.DashDrmLicenseLoader;
import jp.co.welnono.ulizaplayer.mediadrm.DrmSessionManager2;
import jp.co.welnono.ulizaplayer.mediadrm.WidevineMediaDrmRequestExecutor;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleLayout;
import jp.co.welnono.ulizaplayer.track.CompanionAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.AudioFocusHelper;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.MovieGestureHandler;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.ulizaplayer.view.MovieSurfaceContainer;
import android.view.MotionEvent;
import android.widget.SeekBar;
import java.util.List;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.track.LinearAdTrackerAdapter;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import com.google.android.exoplayer2.ExoPlaybackException;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.media.exoplayer.ExoPlayerErrorStatus;
import jp.co.welnono.ulizaplayer.media.movieplayer.MediaPlayerErrorException;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.LocalPlaybackInfoFile;
import jp.co.welnono.ulizaplayer.ads.admanager.AdProgress;
import jp.co.welnono.ulizaplayer.ads.admanager.AdProgressInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.ViewGroup;
import android.widget.ImageButton;
import java.io.StringReader;
import java.security.cert.Extension;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;
import java.util.Map;
import jp.co.welnono.ulizaplayer.ads.admanager.AdEventListener;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManager;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionImageView;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.Companion;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.FrameLayout;
import jp.co.welnono.ulizaplayer.BGControllerService;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineApplication;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineSettings;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.HttpTrafficFallback;
import jp.co.welnono.ulizaplayer.subtitle.IMediaClock;
import jp.co.welnono.ulizaplayer.utility.UiManagerHelper;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import jp.co.welnono.ulizaplayer.media.exoplayer.MoviePlayerBasedExoPlayer;
import jp.co.welnono.ulizaplayer.media.movieplayer.HlsMoviePlayer;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayer;
import jp.co.welnono.ulizaplayer.media.movieplayer.WidevineWvmMoviePlayer;
import android.util.DisplayMetrics;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import jp.co.welnono.ulizaplayer.analytics.MediaAnalyticsConfig;
import android.content.pm.ActivityInfo;
import java.io.File;
import jp.co.welnono.ulizaplayer.AppOption;
import jp.co.welnono.ulizaplayer.MainActivity2;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerBasedIMA;
import jp.co.welnono.ulizaplayer.net.NetworkUtils;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.ads.ExtensionParser;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdsControllerInterface;
import android.widget.Toast;
import jp.co.welnono.ulizaplayer.AppSettings;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to play movie.
 *
 * Hosts the movie player together with its controller view and gesture handling, and serves as a
 * companion ad slot. User input reaches the player directly or through mHandler messages.
 *
 * Hosts the movie surface, controller, subtitles, ads and analytics for one playlist entry at a
 * time. Playback errors become an SSL or behind-live-window fallback, a skipped ad, or an embedded
 * alert with a status code.
 *
 * Fragment that plays content and ads in turn. It forwards player control events to trackers,
 * analytics, the JS callback and local resume storage.
 *
 * Fragment that builds its view tree in code and picks the player implementation from the asset's
 * content type and the API level. It also stops playback when the external display policy is
 * violated.
 *
 * Player fragment that turns key events into player actions, reacts to local broadcasts and saves
 * the resume position of local content.
 */
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    /**
     * Query value that ControlPlayerReceiver compares with the movie_player_key_action parameter
     * of a main-activity broadcast; when it matches, the fragment calls closePlayer.
     */
    public static final String ACTION_CLOSE_PLAYER = "action_close_player";

    /**
     * Intent action the local-broadcast filter from onCreate accepts; a sender must also use a
     * data URI with SCHEME_FROM_MAIN_ACTIVITY, or the filter will not match.
     */
    public static final String ACTION_FROM_MAIN_ACTIVITY = "action_from_main_activity";

    /**
     * Path segment, without its leading slash, that ControlPlayerReceiver requires in the
     * broadcast data URI before it reads the action parameter.
     */
    public static final String PATH_FROM_MAIN_ACTIVITY = "mainactivity2movieplayerfragment";

    /**
     * Data scheme added to the close-request intent filter; broadcasts whose data URI has another
     * scheme never reach ControlPlayerReceiver.
     */
    public static final String SCHEME_FROM_MAIN_ACTIVITY = "scheme_from_main_activity";

    /**
     * Name of the query parameter that carries the requested action in a broadcast from the main
     * activity.
     */
    public static final String KEY_ACTION_FROM_MAIN_ACTIVITY = "movie_player_key_action";

    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    /**
     * Bundle key under which initialize hands the playlist URL to the playlist loader;
     * onCreateLoader reads the same key, and a missing bundle gives the loader a null URL.
     */
    private static final String KEY_PLAYLIST_URL = "playlist_url";

    /**
     * Loader id of the playlist loader. onLoadFinished destroys this id right away, so the next
     * restartLoader call starts a new load.
     */
    private static final int LOADER_ID_PLAYLIST_LOADER = 302;

    /**
     * Loader id of the seek thumbnail downloader; initialize starts it only when no loader with
     * this id exists yet, so the thumbnails download once per fragment.
     */
    private static final int LOADER_ID_THUMBNAIL_LOADER= 303;

    /**
     * Spacing of 15 s between resume-position saves; onPlaying compares the elapsed time since
     * mLastSaveTimestamp with the same 15000 ms.
     */
    private static final int PERIOD_INTERVAL_SAVE_PLAYBACKFILE = 15*1000;

    /**
     * Delay in ms before a retry: the alert's retry button reposts initialize after it, and
     * preparePlayer3 reposts prepare after it while the surface or window focus is missing or
     * player creation throws IllegalArgumentException.
     */
    private static final int PERIOD_RETRY_PREPARE_MEDIAPLAYER = 1000;

    private static final int SHOW_CONTROLLER_DISABLE = 1;

    /**
     * Nominal refresh period; updateProgress schedules its next run to land on the next 500 ms
     * boundary of the shown position.
     */
    private static final int UPDATE_PROGRESS_INTERVAL = 500;

    private static final int APPLICATION_STATUS_BACKGROUND = 0;

    private static final int APPLICATION_STATUS_FOREGROUND = 1;

    /**
     * Message id for key presses classified by DefaultMediaKeyDispatcher; arg1 carries the key
     * code and arg2 the press kind (long pressing, long press finished, multi press or single
     * press).
     */
    private static final int WHAT_HANDLE_KEYEVENT = 100000;

    /**
     * Message id that hides the controller; every scheduler removes pending copies before posting
     * a new delayed one, so only the newest auto-hide timer can fire.
     */
    private static final int WHAT_HIDE_CONTROLLER = 10001;

    /**
     * Message id for the self-rescheduling progress refresh; updateProgress removes any pending
     * copy first, which keeps a single refresh chain running.
     */
    private static final int WHAT_UPDATE_PROGRESS = 10002;

    /**
     * Arguments key of the Parcelable MoviePlayerParam; initialize and setupPlaylistErrorBeacon
     * both check that the stored object really is a MoviePlayerParam before casting.
     */
    public static final String KEY_MOVIE_PLAYER_PARAM = "_param";

    /**
     * Key in the user-defined timed metadata map whose JSON value may describe a live mid-roll ad
     * break or a cue tone.
     */
    public static final String USER_DEFINED_METADATA_KEY = "suvt";

    private static final float INIT_PLAYBACK_RATE = 1.0f;

    /**
     * Message id that runs initialize; initialize removes pending copies on entry, so several
     * posts in a row collapse into a single pass.
     */
    private static final int WHAT_INITIALIZE = 10;

    /**
     * Message id that runs closePlayer; onResume checks for a queued copy so that a pending close
     * is not followed by a new initialize.
     */
    private static final int WHAT_CLOSE_PLAYER = 2;

    /**
     * Message id that runs preparePlayer; error handling, ad switching and replay post it, and
     * preparePlayer3 reposts it with a delay while playback can't start yet.
     */
    private static final int WHAT_PREPARE_PLAYER = 3;

    /**
     * Message id that switches the requested orientation between sensor portrait and sensor
     * landscape.
     */
    private static final int WHAT_TOGGLE_SCREEN_ORIENTATION = 4;

    /**
     * Message id of the analytics refresh loop, which repeats every 500 ms while analytics exist
     * and the fragment is not resumed.
     */
    private static final int WHAT_GOOGLE_ANALYTICS = 5;

    /**
     * Detail code that showAlertHeadRequestError reports when the HEAD probe of the content URL
     * fails.
     */
    private static final int ERROR_DETAIL_CODE_FAILED_HEAD_REQUEST = 1;

    /**
     * Detail code reported when the DASH license loader fails with a ticket acquisition exception.
     */
    private static final int ERROR_DETAIL_CODE_FAILED_GET_TICKET = 2;

    /**
     * Main-thread handler that runs all message-driven work of the fragment in order; onDestroy
     * clears its queue and sets it to null.
     */
    private Handler mHandler;

    /**
     * Detector fed by the transparent gesture view; it passes motion events to
     * mMovieGestureHandler, which calls mGestureListener.
     */
    private GestureDetector mGestureDetector;

    /**
     * The activity, captured in onCreate and used as the context for views, players, trackers,
     * loaders and receivers.
     */
    private Context mContext;

    /** * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * Views
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    private MovieControllerView mMovieControllerView;

    /**
     * Container holding the SurfaceView, the VR view when present, and the subtitle layout;
     * portrait expand mode resizes it and shifts it with a left margin.
     */
    private MovieSurfaceContainer mSurfaceContainer;

    /**
     * Video surface. From JELLY_BEAN_MR1 on it is marked secure, so its content is left out of
     * screenshots and not shown on non-secure displays.
     */
    private SurfaceView mSurfaceView;

    /**
     * Opaque black view above the surface. While it is visible the video counts as hidden:
     * isSurfaceViewHidden then blocks play/pause clicks and progress label updates.
     */
    private View mSurfaceOverlayView;

    /**
     * Subtitle layout delivered by SubtitleHandler once its languages are loaded; null until then,
     * and every use checks for null.
     */
    private SubtitleLayout mSubtitleView;

    /**
     * Host activity's overlay web view control, set in onAttach only when the activity implements
     * the interface; all helpers return false or do nothing while it is null.
     */
    private OverlayWebViewFragmentControlInterface mOverlayWebViewFragmentController;

    /**
     * Embedded alert used by performErrorAction; while it is showing, the controller can't be
     * hidden, preparation is skipped and key seeks are refused.
     */
    private EmbeddedAlertView mAlertView;


    /**
     * Key codes that DefaultMediaKeyDispatcher accepts; events for any other key return unhandled,
     * so the activity can process them itself.
     */
    private static final int[] DISPATCH_KEY_EVENT = {
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_STOP,
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS };

    /**
     * Analytics object, created once in preparePlayer for non-local content when enabled;
     * onReplayClicked sets it to null so the next prepare builds a new one.
     */
    private AnalyticsGA mAnalyticsGA;

    /** * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * Player
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    private WidevineController mWvCtrl;

    /**
     * Widevine WVM rights loader. initialize reads its status: 2 leads to the ad query, 1 waits,
     * and anything else, or no loader at all, starts a new acquisition.
     */
    private WvRightsLoader mWvRightsLoader;

    /**
     * The attached activity, which onAttach requires to implement this interface; it opens ad and
     * companion click-through URLs.
     */
    private ClickThroughHandler mClickThroughHandler;

    private MovieGestureHandler mMovieGestureHandler;

    /**
     * Parameters of the item being played; in playlist mode it is replaced by the selected
     * variant's entry whenever the index changes.
     */
    private MoviePlayerParam mMoviePlayerParam;

    /**
     * Set when initialize must rebuild the content asset and tracker and drop old DRM state;
     * initialize clears it as soon as that rebuild starts.
     */
    private boolean mShouldInitialize = false;

    /**
     * Turns remote and media keys into handler messages and collects repeated seek keys into one
     * pending seek.
     */
    private DefaultMediaKeyDispatcher mMediaKeyDispatcher;

    /**
     * Created when playback starts and released together with the player; onStarted treats a
     * failed audio focus request as a playback error.
     */
    private AudioFocusHelper mAudioFocusHelper;

    /**
     * Current player, or null between releasePlayer and the next initPlayer; almost every path
     * checks it for null before use.
     */
    private MoviePlayerInterface mPlayer;

    /**
     * Ad manager chosen in initAdManager, either IMA-based or the built-in AdManager; isIMA()
     * changes controller, pause, completion and lifecycle handling all through the fragment.
     */
    private AdManagerInterface mAdManager;

    private AdControllerManagerInterface mAdControllerManager;

    private SubtitleHandler mSubtitleHandler;

    private CastManager mCastManager;

    /**
     * DASH DRM session returned by the license loader; null for unprotected content, and closed
     * when initialize rebuilds the content.
     */
    private DrmSessionManager2 mMediaDrmSessionManager = null;

    /**
     * DASH manifest and license loader; null until startLoadMpd runs, and initialize queries ads
     * only once it has completed or been canceled.
     */
    private DashDrmLicenseLoader dashDrmLicenseLoader = null;

    /**
     * Whether the controller counts as shown. It is set only by _showMovieController,
     * hideMovieController, onPrepared and the IMA pause handler, and gestures and keys read it to
     * decide between show and hide.
     */
    private boolean mIsMovieControllerVisible = false;

    /**
     * True after content and ads have finished and the replay state is shown; it stops auto-hide
     * and stops onResume from re-initializing until the user replays.
     */
    private boolean mWaitingReplay = false;

    private ExternalDisplayDetectHandler mExternalDisplayDetectHandler;

    private VrVideoView mVrVideoView = null;

    /**
     * Seek preview images from the thumbnail loader; the seek bar drag and key seeks read a bitmap
     * for a progress ratio, and onDestroy releases them.
     */
    private MovieThumbnailData mMovieThumbnailData = null;

    /**
     * Optional activity callback set in onAttach. preparePlayer3 calls onPrepare without a null
     * check, so the host activity is expected to implement this interface.
     */
    public interface PlayerFragmentCallback {

        /**
         * Called when preparing contents completed
         */
        void onPrepare();

        /**
         * Called when playback was completed
         */
        void onCompletePlayback();

        /**
         * Called when replaying after playback completed
         */
        void onReplayPlayback();

        /**
         * Called with a callback event from the overlay web view
         */
        void onCallbackEvent(OverlayWebViewJSBuilder jsBuilder);
    }

    /**
     * Implemented by the host activity so the fragment can show, hide and query an overlay web
     * view drawn over the video.
     */
    public interface OverlayWebViewFragmentControlInterface {

        public void setOverlayWebViewVisibility(boolean visibility);

        public boolean getOverlayWebViewVisibility();

        public boolean isShowingOverlayWebView();

        public boolean isOverlayWebViewAvailable();
    }

    /**
     * Implemented by the host activity to switch the player layout between fullscreen and embedded
     * and to open an external view; toggleExpandOrCollapse and initialize call it without null
     * checks.
     */
    public interface PlayerFragmentControlInterface {

        void togglePlayerFullscreen(boolean isFullscreen);

        boolean isPlayerFullscreenMode();

        void showExternalView(String url);
    }

    private PlayerFragmentCallback mPlayerFragmentCallback;

    private PlayerFragmentControlInterface mPlayerFragmentController;

    /**
     * Tracker
     */
    private ContentVideoTracker mContentVideoTracker;

    /**
     * Tracker for the companion image currently shown; play() replaces it each time a new
     * companion is displayed.
     */
    private CompanionAdTrackerAdapter mCompanionAdTracker;

    /**
     * Media analytics session for content only; preparePlayer3 creates it on the first successful
     * content prepare when a config path is set and the source is neither local nor a playlist.
     */
    private MediaAnalyticsAdapter mMediaAnalytics;

    /**
     * Tracker that receives start, pause, seek, skip, stop and complete events for whatever is
     * playing: the content tracker, or a linear ad tracker set by pullAd.
     */
    private VideoTracker mCurrentMediaTracker;

    /**
     * Set by closePlayer and onDetach. While set, stop events are reported as stops rather than
     * pauses, and HEAD-probe responses are ignored.
     */
    private boolean mPlayerClosing = false;

    /**
     * Local-broadcast receiver for close requests from the main activity; registered once in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver controlPlayerReceiver;

    /**
     * Becomes true on prepare once a horizontal video is seen and is never cleared; double-tap
     * portrait expand requires it.
     */
    private boolean mHorizontalVideo = false;

    /**
     * Holder from surfaceCreated, null after surfaceDestroyed; preparePlayer3 keeps retrying
     * non-panorama playback until it is available.
     */
    private SurfaceHolder mSurfaceHolder;

    /**
     * Index into mPlayList of the variant being played.
     */
    private int mPlayListIndex = 0;

    /**
     * Loaded playlist, or null for single-item playback; its entries are MoviePlayerParam
     * variants, stepped through by getNextIndex on speed changes.
     */
    private VariantPlaylist mPlayList = null;

    /**
     * Duration of the first-index variant, recorded when playback leaves it. Seek bar and labels
     * of other speed variants are shown on this time scale.
     */
    private int mFirstIndexVariantDuration = 0;

    /**
     * Start position in ms for the content asset after a variant switch; when positive it takes
     * precedence over the parameter's start position.
     */
    private int mChangeContentPosition = 0;

    /**
     * Playback rate picked from the parameter's rate list; -1 means not chosen yet, and initPlayer
     * turns it into 1.0 before applying it.
     */
    private float currentPlaybackRate = -1.0f;

    /**
     * Whether portrait expand mode is on; toggled by double tap and cleared by
     * resetPlayerPortraitExpand.
     */
    private boolean mLastPortraitExpandMode = false;

    private BroadcastReceiver mLocaleReceiver;

    private BroadcastReceiver mTrackingFailedReceiver;

    /**
     * Guards that keep initialize from setting up subtitles and cast more than once, although
     * initialize itself runs many times.
     */
    private boolean mSubtitleInitialized = false;

    private boolean mCastInitialized = false;

    /**
     * Whether onPrepared starts playback. onPause clears it, and user play actions and the alert's
     * retry set it again.
     */
    private boolean mShouldAutoPlay = true;

    /**
     * Makes sure the background controller service is started and its receiver registered only
     * once.
     */
    private boolean mBackgroundServiceInitialized = false;

    /**
     * to keep first playback on start
     */
    private boolean mIsFirstPlayback = true;

    /**
     * Wall-clock time of the last successful resume save or of the last playback start; onPlaying
     * saves again once more than 15 s have passed.
     */
    private long mLastSaveTimestamp = 0;

    /**
     * Shared buffer behind mFormatter. It is static, so stringForTime resets its length before
     * each format and relies on being called from the main thread only.
     */
    private static final StringBuilder mFormatBuilder = new StringBuilder();
    /**
     * Asset to prepare next or being played: a LinearAdAsset for an ad, or mContentVideoAsset for
     * content.
     */
    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    /**
     * Asset of the main content; it keeps the last playback position and the video size across ad
     * breaks and reports them to trackers and the JS builder.
     */
    private MoviePlayerAsset mContentVideoAsset;
    /**
     * Current expanded state; toggleExpandOrCollapse calls the activity only when the requested
     * state differs from it.
     */
    private boolean mIsExpanding;

    /**
     * Buttons of the embedded error alert: retry re-runs initialize after one second with auto
     * play on, close finishes the activity with RESULT_OK.
     */
    private EmbeddedAlertView.Listener mAlertViewListener = new EmbeddedAlertView.Listener() {

        @Override
        public void onClickPositive() {
            Log.enter(TAG, "onClickPositive", "EmbeddedAlertView.Listener");
            mShouldAutoPlay = true;
            // The one-second delay lets the alert go away before initialize checks the parameters
            // again and rebuilds playback.
            mHandler.sendEmptyMessageDelayed(WHAT_INITIALIZE, PERIOD_RETRY_PREPARE_MEDIAPLAYER);
        }

        @Override
        public void onClickNegative() {
            Log.enter(TAG, "onClickNegative", "EmbeddedAlertView.Listener");
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        @Override
        public void onChangeVisibility(boolean visible) {
            Log.enter(TAG, "onChangeVisibility", "EmbeddedAlertView.Listener visible=" + visible);
            // Any change in the alert's visibility hides the loading indicator, so it is not left
            // spinning next to the alert.
            toggleProgressDialog(false);
        }
    };

    /**
     * Read-only view of the current asset that the activity gets through getVideoAccessor, plus
     * routing of back and media keys into the fragment.
     */
    private MoviePlayerAccessorInterface mVideoAccessor = new MoviePlayerAccessorInterface() {
        @Override
        public String getAssetUrl() {
            Log.enter(TAG,"getAssetUrl", "");
            return (mCurrentMoviePlayerAsset == null) ? null : mCurrentMoviePlayerAsset.getPath();
        }

        @Override
        public boolean isPlayingAdvertise() {
            return  (mCurrentMoviePlayerAsset == null) ? false : (mCurrentMoviePlayerAsset instanceof LinearAdAsset);
        }

        @Override
        public int getCurrentPosition() {
            // Returns the asset's last recorded position instead of asking the player, so it still
            // answers after the player has been released.
            return (mCurrentMoviePlayerAsset == null) ? 0 : mCurrentMoviePlayerAsset.getLastPlaybackPosition();
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            boolean handled = false;
            if ( event != null ) {
                if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
                    // Back is consumed on both down and up but acts only on the first up, so the
                    // down event and key repeats can't trigger it twice.
                    if ( event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0 ) {
                        onBackButtonClicked();
                    }
                    handled = true;
                } else {
                    // play/pause keys are dispatched even while the overlay web view is showing
                    boolean isMediaKey = true;
                    if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                            || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY
                            || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        isMediaKey = false;
                    }
                    // While the overlay web view is showing, only play, pause and play/pause reach
                    // the dispatcher; other keys return unhandled so the web view can use them.
                    if (!isShowingOverlayWebView() || !isMediaKey) {
                        if (mMediaKeyDispatcher != null) {
                            handled = mMediaKeyDispatcher.dispatchKeyEvent(event);
                        }
                    }
                }
            }
            return handled;
        }
    };

    private OrientationResetHandler mOrientationResetHandler;

    /**
     * DASH license result. Success, or a stream without protection, goes on to the ad query; any
     * other failure shows an alert whose retry re-initializes everything.
     */
    private final DashDrmLicenseLoader.Callback dashDrmLicenseLoaderCb = new DashDrmLicenseLoader.Callback() {
        @Override
        public void onLoadCompleted(DrmSessionManager2 sessionManager) {
            Log.enter(TAG, "DashDrmLicenseLoader.Callback#onLoadCompleted", "sessionManager=" + sessionManager);
            mMediaDrmSessionManager = sessionManager;
            // Once a callback arrives the loader has nothing left to do, so it is quit on both
            // success and failure.
            dashDrmLicenseLoader.quit();
            queryAd();
        }
        @Override
        public void onLoadFailed(int failedReason, Exception exception) {
            Log.enter(TAG, "DashDrmLicenseLoader.Callback#onLoadFailed", "failedReason=" + failedReason + ", exception=" + exception);
            dashDrmLicenseLoader.quit();
            if (failedReason == DashDrmLicenseLoader.STATUS_LOADED_NO_PROTECTION) {
                // continue without a DRM session
                mMediaDrmSessionManager = null;
                queryAd();
            } else {
                // Forces initialize to rebuild the content asset and tracker on retry; with the
                // loader set to null, the next initialize starts a new manifest load.
                mShouldInitialize = true;
                dashDrmLicenseLoader = null;
                if (failedReason == DashDrmLicenseLoader.STATUS_FAILED_LICENSE_ACQUISITION_AUTH_FAILED) {
                    // A failed license authentication first tries to launch the session-renewal
                    // activity and shows status 12001 only when that can't be launched.
                    handleAuthFailed(true, 12001);
                } else if (exception != null
                        && exception instanceof WidevineMediaDrmRequestExecutor.TicketAcquisitionFailedException) {
                    EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                            .setTitle(getString(R.string.playbackerror_title_fail_playback))
                            .setStatus(12001)
                            .setDetailCode(String.valueOf(ERROR_DETAIL_CODE_FAILED_GET_TICKET))
                            .setDetailMessage(exception.getMessage())
                            .build();
                    performErrorAction(alertViewParam);
                } else {
                    // Other failures report status 12002 with detail code 40003, and the message
                    // is the exception's text or, when that is empty, its class name.
                    int status = 12002;
                    String detailMessage = null;
                    if (exception != null) {
                        detailMessage = (TextUtils.isEmpty(exception.getMessage())) ? exception.getClass().getSimpleName()
                                : exception.getMessage();
                    }
                    EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                            .setTitle(getString(R.string.playbackerror_title_fail_playback))
                            .setStatus(status)
                            .setDetailCode("40003")
                            .setDetailMessage(detailMessage)
                            .build();
                    performErrorAction(alertViewParam);
                }
            }
        }
    };

    /**
     * Called by the external display detector; playback stops with an alert only when the
     * connected display type is disallowed by the remote settings.
     */
    private final ExternalDisplayDetectHandler.ExternalDisplayDetectListener mExternalDisplayDetectObserver = new ExternalDisplayDetectHandler.ExternalDisplayDetectListener() {

        @Override
        public void onExternalDisplayDetected(int kind) {
            Log.enter(TAG, "onExternalDisplayDetected", "");
            stopPlaybackIfExternalDisplayConnected();
        }
    };

    /**
     * Routes taps and the replay request from the VR view into the normal gesture and replay
     * handling.
     */
    private final VRPlayer.VrPlayerListener vrPlayerListener = new VRPlayer.VrPlayerListener() {
        @Override
        public void onClickVrPlayerMono() {
            if ( mGestureListener != null ) {
                // call onSingleTapConfirmed with dummy param
                mGestureListener.onSingleTapConfirmed(null);
            }
        }

        @Override
        public void onClickRePlay() {
            // Replay from the VR view is honoured only after the content has finished.
            if(isContentVideoCompleted()) {
                if ( mMovieControllerViewListener != null) {
                    mMovieControllerViewListener.onReplayClicked();
                }
            }
        }
    };

    /**
     * Audio focus reactions: regaining focus restores full volume, a duckable loss lowers it to
     * 10%, and a transient or permanent loss or unplugged audio hardware pauses a playing player.
     */
    private final AudioFocusHelper.LocalAudioStateChangeListener mAudioStateChangeListener = new AudioFocusHelper.LocalAudioStateChangeListener() {

        @Override
        public void onObtainAudioFocus() {
            Log.enter(TAG, "onObtainAudioFocus", "");
            if (mPlayer != null) mPlayer.setVolume(1.0f, 1.0f);
        }

        @Override
        public void onLossAudioFocusTransientCanDuck() {
            Log.enter(TAG, "onLossAudioFocusTransientCanDuck", "");
            if (mPlayer != null) mPlayer.setVolume(0.1f, 0.1f);
        }

        @Override
        public void onLossAudioFocusTransient() {
            Log.enter(TAG, "onLossAudioFocusTransient", "");
            pauseVideo();
        }

        @Override
        public void onLossAudioFocus() {
            Log.enter(TAG, "onLossAudioFocus", "");
            pauseVideo();
        }

        @Override
        public void onUnpluggedAudioHardware() {
            Log.enter(TAG, "onUnpluggedAudioHardware", "");
            pauseVideo();
        }

        private void pauseVideo() {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }
    };

    /**
     * Keeps mSurfaceHolder in step with the surface lifecycle; preparePlayer3 needs a non-null
     * holder before it creates a non-panorama player.
     */
    private final SurfaceHolder.Callback2 mSurfaceHolderCb = new SurfaceHolder.Callback2() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.enter(TAG, "surfaceCreated", "");
            mSurfaceHolder = holder;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.enter(TAG, "surfaceDestroyed", "");
            mSurfaceHolder = null;
        }

        @Override
        public void surfaceRedrawNeeded(SurfaceHolder holder) {
            Log.enter(TAG, "surfaceRedrawNeeded", "");
        }
    };
	/**
	 * Controller view callbacks: close, seek bar drags, play/pause, skip buttons, ad skip,
	 * click-through, speed, subtitle, live, fullscreen, cardboard, replay and navigation.
	 */
	private MovieControllerView.MovieControllerViewListener mMovieControllerViewListener = new MovieControllerView.MovieControllerViewListener() {

		@Override
		public void onCloseClicked() {
			String methodName = "onCloseClicked";
			Log.enter(TAG, methodName, "");

			// send close message
			Log.d(TAG, "WHAT_CLOSE_PLAYER");
			// Closing goes through the handler, so it runs after any work that is already queued.
			MoviePlayerFragment.this.mHandler.sendEmptyMessage(WHAT_CLOSE_PLAYER);

			// notify analytics of the end of playback
			if (MoviePlayerFragment.this.mAnalyticsGA != null) {
				MoviePlayerFragment.this.mAnalyticsGA.onEnd();
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			// remove delayed message
			MoviePlayerFragment.this.mHandler.removeMessages(WHAT_HIDE_CONTROLLER);
			MoviePlayerFragment.this.mHandler.removeMessages(WHAT_UPDATE_PROGRESS);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// Changes made by code are ignored; only user drags update the preview and the time
			// label.
			if (MoviePlayerFragment.this.mPlayer == null || !fromUser) {
				return;
			}

			// ----- for Thumbnail -----
			if (MoviePlayerFragment.this.mMovieThumbnailData != null) {
				// Example: progress 300 on a seek bar with max 1000 gives ratio 0.3, which picks
				// the preview image for 30% of the video.
				float ratio = (float) progress / bar.getMax();
				MoviePlayerFragment.this.mMovieControllerView.updateThumbnail(
								MoviePlayerFragment.this.mMovieThumbnailData.getBitmap(ratio), ratio);
			}

			// ----- update time label -----
			long duration = MoviePlayerFragment.this.mPlayer.getDuration();
			if (duration <= 0) {
				return;
			}

			double speed = MoviePlayerFragment.this.mMoviePlayerParam.getSpeed();
			// At the first-index speed the label uses the player's own duration; other variants
			// map the bar onto mFirstIndexVariantDuration, so a 600000 ms first variant at
			// progress 500 of 1000 shows 300000 ms.
			if (Double.compare(speed, VariantPlaylist.FIRST_INDEX_KEYVALUE.doubleValue()) == 0) {
				long newPosition = (duration * progress) / bar.getMax();
				MoviePlayerFragment.this.updateTimeLabel(newPosition, duration);
			} else {
				long newPosition = ((long) MoviePlayerFragment.this.mFirstIndexVariantDuration * progress) / bar.getMax();
				MoviePlayerFragment.this.updateTimeLabel(newPosition, MoviePlayerFragment.this.mFirstIndexVariantDuration);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			if (MoviePlayerFragment.this.mPlayer != null) {
				long duration = MoviePlayerFragment.this.mPlayer.getDuration();
				// The seek target scales the player's duration by the bar fraction; example:
				// duration 120000 ms at progress 250 of 1000 seeks to 30000 ms.
				long newPosition = (duration * bar.getProgress()) / bar.getMax();

				MoviePlayerFragment.this.mPlayer.seekTo((int) newPosition);
				MoviePlayerFragment.this.mMovieControllerView.hideThumbnail();
			}
		}

		@Override
		public void onPlayPauseClicked() {
			String methodName = "onPlayPauseClicked";
			Log.enter(TAG, methodName, "");

			if (MoviePlayerFragment.this.mPlayer != null) {
				// Play/pause does nothing while the black overlay hides the surface, that is
				// between starting a prepare and onPrepared.
				if (!MoviePlayerFragment.this.isSurfaceViewHidden()) {
					if (MoviePlayerFragment.this.mPlayer.isPlaying()) {
						if (MoviePlayerFragment.this.mPlayer.canPause()) {
							MoviePlayerFragment.this.mPlayer.pause();
							if (MoviePlayerFragment.this.isPlayingContentVideo() && MoviePlayerFragment.this.mMediaAnalytics != null) {
								MoviePlayerFragment.this.mMediaAnalytics.handlePause();
							}
						}
					} else {
						// show auto play
						MoviePlayerFragment.this.mShouldAutoPlay = true;
						// Resuming works only from paused or prepared; a completed player is
						// instead prepared again through the handler.
						if (MoviePlayerFragment.this.mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PAUSED
										|| MoviePlayerFragment.this.mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PREPARED) {
							// check for Live click case
							if (MoviePlayerFragment.this.mPlayer.isLive()
											|| (MoviePlayerFragment.this.mPlayer.isDVR()
															&& !MoviePlayerFragment.this.mPlayer.isPlayingWithinLiveWindow())) {
								// A live stream, or a DVR stream outside its live window, is moved
								// to the live edge before playback starts.
								MoviePlayerFragment.this.mPlayer.seekToLivePosition(false);
							}

							MoviePlayerFragment.this.mPlayer.start();

							if (MoviePlayerFragment.this.isPlayingContentVideo() && MoviePlayerFragment.this.mMediaAnalytics != null) {
								// resume video tracking
								MoviePlayerFragment.this.mMediaAnalytics.handleResume();
							}

							showMovieController();

							// With the IMA-based ad manager the pause image is set but the
							// play/pause and skip buttons are hidden right after resuming.
							if (MoviePlayerFragment.this.mAdManager != null) {
								if (MoviePlayerFragment.this.mAdManager.isIMA()) {
									MoviePlayerFragment.this.mMovieControllerView.togglePlayPauseButtonImage(true);
									MoviePlayerFragment.this.mMovieControllerView.togglePlayPauseButtonVisibility(false);
									MoviePlayerFragment.this.mMovieControllerView.toggleSkipButtonVisibility(false);
								}
							}


						} else if ((MoviePlayerFragment.this.mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PLAYBACK_COMPLETED)) {
							Log.d(TAG, "WHAT_PREPARE_PLAYER 2");
							MoviePlayerFragment.this.mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
						}
					}
				}
			}
		}

		@Override
		public void onSkipForwardButtonClicked() {
			String methodName = "onSkipForwardButtonClicked";
			Log.enter(TAG, methodName, "");

			// forward
			seekForwardWithSkipOffset();
		}

		@Override
		public void onSkipBackwardButtonClicked() {
			String methodName = "onSkipBackwardButtonClicked";
			Log.enter(TAG, methodName, "");

			// back
			seekBackWardWithSkipOffset();
		}

		@Override
		public void onSkipClicked() {
			String methodName = "onSkipClicked";
			Log.enter(TAG, methodName, "");
			
			skipCurrentMedia();

		}

		@Override
		public void onOpenWebPageClicked() {
			String methodName = "onOpenWebPageClicked";
			Log.enter(TAG, methodName, "");

			// A linear ad tracker records the click-through with the current position before the
			// URL is opened.
			if (MoviePlayerFragment.this.mCurrentMediaTracker != null
							&& MoviePlayerFragment.this.mCurrentMediaTracker instanceof LinearAdTrackerAdapter) {
				((LinearAdTrackerAdapter) MoviePlayerFragment.this.mCurrentMediaTracker).onOpenClickThroughUrl(
								MoviePlayerFragment.this.mPlayer.getCurrentPosition(), 0);
			}

			if (MoviePlayerFragment.this.mClickThroughHandler != null) {
				MoviePlayerFragment.this.mClickThroughHandler.openClickThrough(
								MoviePlayerFragment.this.mPlayer.getAsset().getWebPageUrl());
			}
		}

		@Override
		public void onChangeContentSpeed() {
			String methodName = "onChangeContentSpeed";
			Log.enter(TAG, methodName, "");

			if (MoviePlayerFragment.this.mPlayer == null) {
				return;
			}

			// Speed changes are taken only while playing or paused.
			if (MoviePlayerFragment.this.isPlayInPlayingOrPauseState()) {
				// Two modes: when the parameter lists playback rates, the rate is cycled on the
				// running player; otherwise the next speed variant of the playlist is loaded by
				// rebuilding the player.
				if (isPlaybackRateAvailableByIntentParams()) {
					if (MoviePlayerFragment.this.mPlayer.isLive()) {
						// No need to change the playbackRate in Live.
						return;
					} else if (MoviePlayerFragment.this.mPlayer.isDVR() && MoviePlayerFragment.this.mPlayer.isPlayingWithinDurationToResetPlaybackRate()) {
						Log.d(TAG, "Do not change the playbackRate because it may be out off live windows");
						return;
					}

					List<Float> speedSet = MoviePlayerFragment.this.mMoviePlayerParam.getPlaybackRates();

					// Example with rates [1.0, 1.5, 2.0]: at 2.0 (index 2, the last) the next rate
					// is 1.0; when the rate is not in the list indexOf gives -1, so the next rate
					// is the first entry.
					int currentPlaybackPosition = speedSet.indexOf(MoviePlayerFragment.this.currentPlaybackRate);
					if (currentPlaybackPosition >= speedSet.size() - 1) {
						MoviePlayerFragment.this.currentPlaybackRate = speedSet.get(0);
					} else {
						MoviePlayerFragment.this.currentPlaybackRate = speedSet.get(currentPlaybackPosition + 1);
					}

					MoviePlayerFragment.this.mPlayer.setPlaybackRate(MoviePlayerFragment.this.currentPlaybackRate);

					if (MoviePlayerFragment.this.mMovieControllerView != null) {
						MoviePlayerFragment.this.mMovieControllerView.setSpeedButtonValue(MoviePlayerFragment.this.currentPlaybackRate);
						MoviePlayerFragment.this.mMovieControllerView.toggleSpeedButtonVisibility(true);
					}

					if (MoviePlayerFragment.this.mContentVideoTracker != null) {
						// Both the playbackrate query parameter and the rate-change event are sent
						// only while the player is playing.
						if (MoviePlayerFragment.this.mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PLAYING) {
							MoviePlayerFragment.this.mContentVideoTracker.addQueryParam("playbackrate",
											String.valueOf(MoviePlayerFragment.this.currentPlaybackRate));
							MoviePlayerFragment.this.mContentVideoTracker.sendChangePlaybackRateEvent(
											MoviePlayerFragment.this.mContentVideoAsset.getLastPlaybackPosition());
						}
					}

					// save current position
					if (MoviePlayerFragment.this.mPlayer != null) {
						int currentPosition = MoviePlayerFragment.this.mPlayer.getCurrentPosition();
						saveCurrentPosLocalPlayback(currentPosition, methodName);
					}
				} else {
					// Clearing every pending message stops progress, hide and prepare timers that
					// would act on the player about to be released.
					MoviePlayerFragment.this.mHandler.removeCallbacksAndMessages(null);

					toggleProgressDialog(true);

					int lastPosition = MoviePlayerFragment.this.mPlayer.getCurrentPosition();

					double lastSpeedValue = MoviePlayerFragment.this.mMoviePlayerParam.getSpeed();
					int firstIndex = MoviePlayerFragment.this.mPlayList.getFirstIndex();
					// Leaving the first variant records its duration, which becomes the common
					// time scale for the other variants.
					if (MoviePlayerFragment.this.mPlayListIndex == firstIndex) {
						MoviePlayerFragment.this.mFirstIndexVariantDuration = MoviePlayerFragment.this.mPlayer.getDuration();
					}

					releasePlayer();

					int nextIndex = MoviePlayerFragment.this.mPlayList.getNextIndex(MoviePlayerFragment.this.mPlayListIndex);

					MoviePlayerFragment.this.mPlayListIndex = nextIndex;
					MoviePlayerFragment.this.mMoviePlayerParam = (MoviePlayerParam) MoviePlayerFragment.this.mPlayList.get(nextIndex);
					MoviePlayerFragment.this.mMovieControllerView.setSpeedButtonValue(MoviePlayerFragment.this.mMoviePlayerParam.getSpeed());
					MoviePlayerFragment.this.mMovieControllerView.toggleSpeedButtonVisibility(true);
					// Converts the position into the next variant's time: position / newSpeed *
					// oldSpeed. Example: 60000 ms in a 1.0-speed variant becomes 30000 ms in a
					// 2.0-speed variant.
					int tempLastPosition = (int) (lastPosition / MoviePlayerFragment.this.mMoviePlayerParam.getSpeed() * lastSpeedValue);
					MoviePlayerFragment.this.mChangeContentPosition = tempLastPosition;
					// A variant that carries its own session id restores it into the cookie before
					// loading.
					if (!TextUtils.isEmpty(((MoviePlayerParam) MoviePlayerFragment.this.mPlayList.get(nextIndex)).getSid())) {
						WebApiHelper.restoreSessionIdInCookie(
										MoviePlayerFragment.this.getActivity(),
										((MoviePlayerParam) MoviePlayerFragment.this.mPlayList.get(nextIndex)).getSid());
					}
					// Makes initialize build a new content asset that starts at
					// mChangeContentPosition.
					MoviePlayerFragment.this.mShouldInitialize = true;

					Log.d(TAG, "WHAT_INITIALIZE");
					MoviePlayerFragment.this.mHandler.sendEmptyMessage(WHAT_INITIALIZE);
				}
				// hide MovieControllerView after four sec
				hideMovieControllerWithDelay(4000);
			}
		}

		@Override
		public void onChangeSubtitle() {
			String methodName = "onChangeSubtitle";
			Log.enter(TAG, methodName, "");

			if (MoviePlayerFragment.this.mSubtitleHandler != null) {
				// toggleLanguage returns the index of the new language, which selects its label.
				int num = MoviePlayerFragment.this.mSubtitleHandler.toggleLanguage();
				String label = (String) MoviePlayerFragment.this.mSubtitleHandler.getLabels().get(num);
				MoviePlayerFragment.this.mMovieControllerView.setSubtitle(label);

				// hide MovieControllerView after four sec
				hideMovieControllerWithDelay(4000);
			}
		}

		@Override
		public void onLiveButtonClicked() {
			String methodName = "onLiveButtonClicked";
			Log.enter(TAG, methodName, "");

			// seek to live position
			seekToLivePosition();
		}

		@Override
		public void onFullscreenClicked() {
			String methodName = "onFullscreenClicked";
			Log.enter(TAG, methodName, "");

			toggleFullscreen();
		}

		@Override
		public void onCardBoardViewClicked() {
			String methodName = "onCardBoardViewClicked";
			Log.enter(TAG, methodName, "");

			if (MoviePlayerFragment.this.mPlayer != null) {
				if (MoviePlayerFragment.this.mPlayer instanceof VRPlayer) {
					VRPlayer vrPlayer = (VRPlayer) MoviePlayerFragment.this.mPlayer;
					vrPlayer.setCardBoardViewMode();
				}
			}
		}
		
		@Override
		public void onReplayClicked() {
			String methodName = "onReplayClicked";
			Log.enter(TAG, methodName, "");

			// Replay clears the waiting state and drops the analytics object, so the next prepare
			// starts a new analytics session.
			MoviePlayerFragment.this.mWaitingReplay = false;
			MoviePlayerFragment.this.mShouldAutoPlay = true;

			if (MoviePlayerFragment.this.mAnalyticsGA != null) {
				// reset media
				MoviePlayerFragment.this.mAnalyticsGA = null;
			}

			if (MoviePlayerFragment.this.mPlayerFragmentCallback != null) {
				MoviePlayerFragment.this.mPlayerFragmentCallback.onReplayPlayback();
			}

			// Posted so the replay setup runs after the current callback has returned.
			MoviePlayerFragment.this.mHandler.post(new Runnable() {

				@Override
				public void run() {
					Log.enter(TAG, "run", "");
					// if ad is playing and replay clicked, should clean everything about ad
					if (MoviePlayerFragment.this.mAdManager != null) {
						if (MoviePlayerFragment.this.mAdManager.isIMA()) {
							// With IMA the ad manager is stopped and rebuilt so its ad schedule
							// starts again; the built-in manager is told about a replay seek to
							// position 1 instead.
							MoviePlayerFragment.this.mAdManager.stopContent();
							MoviePlayerFragment.this.mAdManager = null;
							initAdManager();
						} else {
							MoviePlayerFragment.this.mAdManager.seekContent(1, AdManager.REPLAY_SEEK_TYPE);
						}
					}

					toggleProgressDialog(true);

					Log.d(TAG, "WHAT_PREPARE_PLAYER 3");
					MoviePlayerFragment.this.mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
				}
			});
		}

		@Override
		public void onShownNavigation() {
			String methodName = "onShownNavigation";
			Log.enter(TAG, methodName, "");

			// Showing the navigation bar also shows the controller, except under IMA.
			if (MoviePlayerFragment.this.mAdManager == null || !MoviePlayerFragment.this.mAdManager.isIMA()) {
				showMovieController();
			}
		}
	};



	/**
	 * Gesture reactions: horizontal flings seek by the configured skip offsets, double tap toggles
	 * portrait expand, long press toggles play/pause, and a confirmed single tap shows or hides
	 * the controller.
	 */
	protected final MovieGestureHandler.OnGestureDetectedListener mGestureListener = new MovieGestureHandler.OnGestureDetectedListener() {

		@Override
		public void onFlingRightToLeft() {
			String methodName = "onFlingRightToLeft";
			Log.enter(TAG, methodName, "");

			// Flings do nothing for panorama content, when the control mask hides the controller,
			// or during a linear ad.
			if (isPanorama() || !isAllowShowingController()) {
				return;
			}

			if (isPlayingLinearAd()) {
				return;
			}

			// back
			seekBackWardWithSkipOffset();
		}

		@Override
		public void onFlingLeftToRight() {
			String methodName = "onFlingLeftToRight";
			Log.enter(TAG, methodName, "");

			if (isPanorama() || !isAllowShowingController()) {
				return;
			}

			if (isPlayingLinearAd()) {
				return;
			}

			// forward
			seekForwardWithSkipOffset();
		}

		@Override
		public void onSingleTap() {
			String methodName = "onSingleTap";
			Log.enter(TAG, methodName, "");
		}

		@Override
		public void onDoubleTap(MotionEvent e) {
			String methodName = "onDoubleTap";
			Log.enter(TAG, methodName, "");

			if (isPanorama()) {
				return;
			}
			// portrait and expand switching
			togglePlayerPortraitExpand(e);
		}

		@Override
		public void onLongPress() {
			String methodName = "onLongPress";
			Log.enter(TAG, methodName, "");

			if (MoviePlayerFragment.this.mPlayer == null) {
				return;
			}

			// With masked controls a long press can still start a paused player but won't pause a
			// playing one.
			if (!isAllowShowingController() && MoviePlayerFragment.this.mPlayer.isPlaying()) {
				return;
			}

			if (isPanorama() && !isMovieControllerVisible()) {
				// skip when VRPlayer and Controller is invisible
				return;
			}

			// play pause
			if (MoviePlayerFragment.this.mPlayer.isPlaying()) {
				if (MoviePlayerFragment.this.mPlayer.canPause()) {
					MoviePlayerFragment.this.mPlayer.pause();
				}
			} else {
				// show auto play
				MoviePlayerFragment.this.mShouldAutoPlay = true;
				// auto start
				// check for Live click case
				if (MoviePlayerFragment.this.mPlayer.isLive()
								|| (MoviePlayerFragment.this.mPlayer.isDVR()
								&& !MoviePlayerFragment.this.mPlayer.isPlayingWithinLiveWindow())) {
					MoviePlayerFragment.this.mPlayer.seekToLivePosition(false);
				}

				MoviePlayerFragment.this.mPlayer.start();
			}
		}

		@Override
		public void onSingleTapConfirmed(MotionEvent e) {
			String methodName = "onSingleTapConfirmed";
			Log.enter(TAG, methodName, "");

			if (isMovieControllerVisible()) {
				// When a tap hides the controller, an overlay web view that is flagged visible and
				// available is shown again.
				if (MoviePlayerFragment.this.mOverlayWebViewFragmentController != null) {
					boolean isOverlayWebViewShown = MoviePlayerFragment.this.mOverlayWebViewFragmentController.getOverlayWebViewVisibility();
					boolean isOverlayWebViewAvailable = mOverlayWebViewFragmentController.isOverlayWebViewAvailable();
					if (isOverlayWebViewShown && isOverlayWebViewAvailable) {
						MoviePlayerFragment.this.mOverlayWebViewFragmentController.setOverlayWebViewVisibility(true);
					}
				}

				// During a linear ad the controller stays unless the remote settings allow hiding
				// it.
				if (!isPlayingLinearAd() || RemoteEnv.isAllowHideMovieControllerViewInAd()) {
					hideMovieController();
				}
			} else {
				if (MoviePlayerFragment.this.mAdManager != null) {
					// Under IMA, taps during a linear ad show nothing.
					if (MoviePlayerFragment.this.mAdManager.isIMA () && isPlayingLinearAd()) {
						// nothing to do
					} else {
						showMovieController();
					}
				} else {
					showMovieController();
				}
			}
		}
	};

    /**
     * Player lifecycle reactions: size the surface, show or hide loading, report seeks to
     * analytics and the ad manager, start or pause on prepare, claim audio focus on start, and
     * pass every state change on to the activity.
     */
    private PlayerStateChangedListenerHelper mPlayerStateChangedListener = new PlayerStateChangedListenerHelper() {

        @Override
        public void onVideoSizeChanged(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onVideoSizeChanged", "");

            // The surface is fixed to the video size, and the content asset keeps that size for
            // the JS builder; during an ad the content size is left untouched.
            Point p = player.getVideoSize();
            if (null != p) {
                mSurfaceContainer.setVideoSize(p.x, p.y);
                if (mSurfaceHolder != null) {
                    mSurfaceHolder.setFixedSize(p.x, p.y);
                }
                // Without a player the content asset's size is reset to 0x0.
                if (mContentVideoAsset == null || mPlayer == null) {
                    if (mContentVideoAsset != null) {
                        mContentVideoAsset.setVideoSize(new Point(0, 0));
                    }
                } else if (!isPlayingAdvertisement()) {
                    mContentVideoAsset.setVideoSize(mPlayer.getVideoSize());
                }
            }
        }

        @Override
        public void onBufferingStarted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onBufferingStarted", "");
            toggleProgressDialog(true);
        }

        @Override
        public void onBufferingCompleted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onBufferingCompleted", "");
            // Loading stays visible after buffering unless the player is playing or paused, for
            // example while it is still preparing.
            if (isPlayInPlayingOrPauseState()) {
                toggleProgressDialog(false);
            }
        }

        @Override
        public void onSeekStarted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onSeekStarted", "");
            int seekFrom = -1;
            int seekPosition = -1;
            // Seek positions come from a SeekOperation in info.obj; when there is none, -1 is
            // passed on.
            if (info.obj != null && info.obj instanceof IPlayerStateChangedListener.SeekOperation) {
                IPlayerStateChangedListener.SeekOperation positions = (IPlayerStateChangedListener.SeekOperation)info.obj;
                seekPosition = positions.to;
                seekFrom = positions.from;
            }
            if (isPlayingContentVideo() && mMediaAnalytics != null) {
                mMediaAnalytics.handleSeekStart(seekFrom);
            }
            if (mAdManager != null) {
                // The ad manager hears the target position at both the start and the end of every
                // seek.
                mAdManager.seekContent(seekPosition, AdManager.START_SEEK_TYPE);
            }
            toggleProgressDialog(true);
            // The skip button stays disabled until the seek completes.
            mMovieControllerView.setDisableSkipButton(true);
        }

        @Override
        public void onSeekCompleted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onSeekCompleted", "");
            int seekPosition = -1;
            if (info.obj != null && info.obj instanceof IPlayerStateChangedListener.SeekOperation) {
                IPlayerStateChangedListener.SeekOperation seekOp = (IPlayerStateChangedListener.SeekOperation)info.obj;
                seekPosition = seekOp.to;
                int from = seekOp.from;
                // A seek that was not performed ends here without any analytics or ad manager
                // call; the busy UI is cleared only if the player is paused.
                if (!seekOp.seekDone) {
                    // Seek was not performed; clear the busy state if playback is in state 4
                    if (mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PAUSED) {
                        toggleProgressDialog(false);
                        mMovieControllerView.setDisableSkipButton(false);
                    }
                    return;
                }
            }
            if (isPlayingContentVideo() && mMediaAnalytics != null) {
                Log.d("Akamai", "call handleSeekEnd");
                mMediaAnalytics.handleSeekEnd(seekPosition);
            }

            toggleProgressDialog(false);
            mMovieControllerView.setDisableSkipButton(false);
            // An immediate refresh shows the new position without waiting for the next tick.
            updateProgress();

            if (isMovieControllerVisible()) {
                hideMovieControllerWithDelay(4000);
            }

            if (mSubtitleHandler != null) {
                // Subtitles are synced again to the new position.
                mSubtitleHandler.refresh();
            }

            if (mAdManager != null) {
                mAdManager.seekContent(seekPosition, AdManager.END_SEEK_TYPE);
            }
        }

        @Override
        public void onPrepared(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onPrepared", "");
            toggleProgressDialog(false);

            // Removes the black overlay and restores full volume now that frames can be shown.
            setSurfaceViewVisibility(true);

            // Once a horizontal video has been seen the flag stays set for later assets.
            if (isHorizontalVideo()) {
                mHorizontalVideo = true;
            }

            if ( mPlayer != null ) {
                setupViewController(mPlayer.getAsset());
                mMovieControllerView.setDisableSkipButton(false);
                // mShouldAutoPlay is false after onPause, so a player that was prepared while in
                // the background is left paused.
                if (mShouldAutoPlay) {
                    mPlayer.start();
                } else {
                    mPlayer.pause();
                }
                // Ads hide the overlay web view and show the controller; content shows the
                // controller only without an overlay web view. Otherwise the flag is set first
                // because hideMovieController returns early when it thinks the controller is
                // already hidden.
                if (mVideoAccessor.isPlayingAdvertise()) {
                    setOverlayWebViewVisibility(false);
                    showMovieController();
                }
                else if (!isShowingOverlayWebView()) {
                    showMovieController();
                }
                else {
                    mIsMovieControllerVisible = true;
                    hideMovieController();
                }

                //AnalyticsGA
                if (mAnalyticsGA != null && !isPlayingLinearAd()) {
                    // Analytics stream type: DVR takes precedence over live, and anything else
                    // counts as VOD.
                    MediaType.MediaStreamType streamType = MediaType.MediaStreamType.UNKNOWN;

                    if (mPlayer.isDVR()) {
                        streamType = MediaType.MediaStreamType.DVR;
                    }
                    else if (mPlayer.isLive()) {
                        streamType = MediaType.MediaStreamType.LIVE;
                    }
                    else {
                        streamType = MediaType.MediaStreamType.VOD;
                    }
                    mAnalyticsGA.mContentType = mMoviePlayerParam.getContentType();
                    mAnalyticsGA.onPrepared(mPlayer.getDuration());
                    mAnalyticsGA.updateStreamType(streamType);
                }
                Util.logSupportVideoSize(mPlayer.getVideoSize());
            }
        }

        @Override
        protected void onStarted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onStarted", "");
            // Audio focus is requested on every start; a helper that releasePlayer dropped is
            // created again here.
            if ( mAudioFocusHelper == null ) {
                mAudioFocusHelper = new AudioFocusHelper(mContext);
            }
            mAudioFocusHelper.requestAudioFocus();

            if (mAnalyticsGA != null){
                mAnalyticsGA.onPlay();
            }

            // Without audio focus playback is torn down and status 12005 is shown; with focus, the
            // focus listener and subtitles start and the save timer is reset.
            if (!mAudioFocusHelper.hasAudioFocus()) {
                if ( allowBackgroundFunc() ) {
                    toggleBackgroundController(false);
                }
                releasePlayer();
                EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12005)
                        .build();
                performErrorAction(alertViewParam);
            } else {
                mAudioFocusHelper.setAudioFocusChangeListener(mAudioStateChangeListener);
                if (mSubtitleHandler != null) {
                    mSubtitleHandler.startWhenReady();
                }
                // Resetting the save timestamp on start keeps onPlaying from saving right away.
                updateLastSaveTimeStampWhenDownloadPlayback();
            }
        }

        @Override
        protected void onPaused(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onPaused", "");
            if (mSubtitleHandler != null) {
                mSubtitleHandler.pause();
            }
        }

        @Override
        public void onStateChanged(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo info) {
            Log.enter(TAG, "onStateChanged", "info=" + info);
            // The helper's own handling runs first; then the activity also gets the raw state
            // change when it implements the listener.
            super.onStateChanged(player, info);
            if ( getActivity() instanceof IPlayerStateChangedListener ) {
                ((IPlayerStateChangedListener) getActivity()).onStateChanged(player, info);
            }
        }
    };

    /**
     * Routes player errors: MediaPlayer-style errors may retry content over its fallback URL, an
     * ad that never played is dropped, behind-live-window errors rebuild the content, and anything
     * else shows status 12003.
     */
    private MoviePlayerInterface.ErrorListener mMoviePlayerErrorListener = new MoviePlayerInterface.ErrorListener() {

        @Override
        public void onError(MoviePlayerInterface player, Exception e) {
            Log.enter(TAG, "onError", "");

            if (e instanceof MediaPlayerErrorException) {
                final MediaPlayerErrorException ex = (MediaPlayerErrorException) e;
                onMediaPlayerError(player, ex.what, ex.extra);
            } else {
                Log.d(TAG, "Playback failed with exception", e);
                if ( allowBackgroundFunc() ) {
                    toggleBackgroundController(false);
                }
                // An ad that fails before it has ever played is dropped: its tracker reports the
                // error, playback switches to the content asset and ads are queried again, with
                // no error shown.
                if (isPlayingAdvertisement() && !mCurrentMoviePlayerAsset.isPlayedOnce()) {
                    if (mCurrentMediaTracker instanceof LinearAdTrackerAdapter) {
                        mCurrentMediaTracker.sendErrorEvent(e, 0);
                    }
                    releasePlayer();
                    mCurrentMoviePlayerAsset = mContentVideoAsset;
                    queryAd();
                } else {
                    releasePlayer();
                    toggleProgressDialog(false);

                    // A behind-live-window failure rebuilds the content asset without fallback and
                    // prepares it again instead of showing an alert.
                    if (retryWithBehindWindowFallback(e, mCurrentMoviePlayerAsset)) {
                        Log.w(TAG, "Behind live Window, try fallback");
                        toggleProgressDialog(true);
                        setupContentVideo(false);
                        mCurrentMoviePlayerAsset = mContentVideoAsset;
                        mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
                    } else {
                        ExoPlayerErrorStatus errorStatus = ExoPlayerErrorStatus.fromException(mContext, e);
                        EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                                .setStatus(12003)
                                .setDetailCode(errorStatus.code)
                                .setDetailMessage(errorStatus.message)
                                .build();
                        performErrorAction(alertViewParam);
                    }
                }
            }
        }

        // True only for an ExoPlaybackException whose source cause chain contains a
        // BehindLiveWindowException.
        private boolean retryWithBehindWindowFallback(Exception e, MoviePlayerAsset asset) {
            return e != null && asset != null && e instanceof ExoPlaybackException && isBehindLiveWindow((ExoPlaybackException) e) ;
        }

        private void onMediaPlayerError(MoviePlayerInterface player, int what, int extra) {
            Log.enter(TAG, "onMediaPlayerError", "what=" + what + ", extra=" + extra);

            boolean tryFallback = false;
            // The fallback retry is tried only for the content asset on an SSL URL that has never
            // played; after the first successful start isPlayedOnce blocks further fallbacks.
            if (    mContentVideoAsset != null
                 && player != null
                 && player.getAsset() == mContentVideoAsset
                 && UriUtils.isUrlOverSsl(mContentVideoAsset.getPath())
                 && !mContentVideoAsset.isPlayedOnce()) {
                tryFallback = true;
            }
            releasePlayer();

            toggleProgressDialog(false);

            if ( tryFallback ) {
                Log.w(TAG, "Failed to playback, try fallback");
                toggleProgressDialog(true);
                setupContentVideo(true);
                mCurrentMoviePlayerAsset = mContentVideoAsset;
                mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
            } else {
                EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                .setStatus(12003)
                .setDetailCode(String.valueOf(extra))
                .build();
                // The MediaPlayer extra code becomes the alert's detail code.
                performErrorAction(alertViewParam);
            }
        }
    };

    /**
     * Loads the playlist named in the bundle; on success it selects the first index and runs
     * initialize again, otherwise it builds an error beacon and shows status 12006.
     */
    private final LoaderManager.LoaderCallbacks<PlaylistLoader.Result> mPlayListLoaderCb = new LoaderManager.LoaderCallbacks<PlaylistLoader.Result>() {
        @Override
        public Loader<PlaylistLoader.Result> onCreateLoader(int id, Bundle args) {
            Log.enter(TAG, "onCreateLoader", "Loader<PlaylistLoader.Result>");
            String uri = null;
            if (args != null) {
                uri = args.getString("playlist_url");
            }
            return new PlaylistLoader(mContext, uri);
        }

        @Override
        public void onLoadFinished(Loader<PlaylistLoader.Result> loader, PlaylistLoader.Result result) {
            Log.enter(TAG, "onLoadFinished", "Loader<PlaylistLoader.Result>");

            // Destroying loader 302 at once means a later restartLoader begins a new load rather
            // than handing back this result.
            getLoaderManager().destroyLoader(302);

            // A null result counts as error Integer.MIN_VALUE; loader error 1 goes to the
            // session-renewal path.
            int error = result != null ? result.loaderError : Integer.MIN_VALUE;
            if ( error == 1 ) {
                handleAuthFailed(true, 12006);
            } else if ( error != 0 ) {
                mContentVideoTracker = setupPlaylistErrorBeacon();
                EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                .setStatus(12006)
                .setDetailCode(String.valueOf(error))
                .build();
                performErrorAction(alertViewParam);
            } else if ( result.playlist == null ) {
                mContentVideoTracker = setupPlaylistErrorBeacon();
                EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                .setStatus(12006)
                .setDetailCode(String.valueOf(Integer.MIN_VALUE))
                .setDetailMessage("Playlist is empty")
                .build();
                performErrorAction(alertViewParam);
            } else {
                mPlayList = result.playlist;
                mPlayListIndex = mPlayList.getFirstIndex();
                mMoviePlayerParam = (MoviePlayerParam) mPlayList.get(mPlayListIndex);
                Log.d(TAG, "WHAT_INITIALIZE");
                mHandler.sendEmptyMessage(WHAT_INITIALIZE);
            }
        }

        @Override
        public void onLoaderReset(Loader<PlaylistLoader.Result> loader) {
            Log.enter(TAG, "onLoaderReset", "");
        }
    };

    /**
     * Maps the rights status to an outcome: -4, -3 and -1 show alerts with statuses 12001, 12000
     * and 12002, -2 starts auth handling, 0 and 1 do nothing, 2 re-runs initialize, and unknown
     * statuses show an alert with the title only.
     */
    private final WvRightsLoader.Callbacks mWvRightsLoaderCb = new WvRightsLoader.Callbacks() {
        @Override
        public void onLoadCompleted(int status, WvRightsLoader.ErrorCode errorCode) {
            Log.enter(TAG, "WvRightsLoader.Callbacks#onLoadCompleted",
                "status=" + status);

            EmbeddedAlertView.ParamBuilder alertViewParamBuilder
                = new EmbeddedAlertView.ParamBuilder().setTitle(
                getString(R.string.playbackerror_title_fail_playback));

            switch (status) {
                case -4:
                    alertViewParamBuilder.setStatus(12001)
                        .setDetailCode(String.valueOf(2))
                        .setDetailMessage(
                            errorCode != null ?
                                errorCode.detailMessage : null);
                    break;

                case -3:
                    alertViewParamBuilder.setStatus(12000)
                        .setDetailMessage(
                            errorCode != null ?
                                errorCode.detailMessage :
                                null);
                    break;

                case -2:
                    handleAuthFailed(true, 12001);
                    return;

                case -1:
                    alertViewParamBuilder.setStatus(12002)
                        .setDetailCode(String.valueOf(
                            errorCode != null ? errorCode.type : 0))
                        .setDetailMessage(
                            errorCode != null ?
                                errorCode.detailMessage : null);
                    break;

                case 0:
                case 1:
                    // no error to report
                    return;

                case 2:
                    // Status 2 hands control back to initialize through the handler.
                    mHandler.sendEmptyMessage(WHAT_INITIALIZE);
                    return;

                default:
                    break;
            }

            performErrorAction(alertViewParamBuilder.build());
        }
    };

    /**
     * Builds the thumbnail downloader from the parameter's seek preview settings; a result without
     * data leaves any earlier thumbnails in place.
     */
    private LoaderManager.LoaderCallbacks<MovieThumbnailDownloader.Result>
        mThumbnailDownloaderCb
        = new LoaderManager.LoaderCallbacks<MovieThumbnailDownloader.Result>() {
        @Override
        public Loader<MovieThumbnailDownloader.Result> onCreateLoader(int i,
            Bundle bundle) {
            return new MovieThumbnailDownloader(mContext,
                mMoviePlayerParam.getSeekPreviewParams());
        }

        @Override
        public void onLoadFinished(
            Loader<MovieThumbnailDownloader.Result> movieThumbnailDataLoader,
            MovieThumbnailDownloader.Result movieThumbnailDataResult) {
            if (movieThumbnailDataResult.movieThumbnailData != null) {
                mMovieThumbnailData
                    = movieThumbnailDataResult.movieThumbnailData;
            }
        }

        @Override
        public void onLoaderReset(
            Loader<MovieThumbnailDownloader.Result> movieThumbnailDataLoader) {
        }
    };

    // Player Controll
    private IPlayerControlListener mPlayerControlEventListener =
        new PlayerControlListenerHelper() {
            // Control listener for content, and for ads when no ad manager exists. A stop while
            // closing is reported as a stop; otherwise it is a pause plus a "pause" JS event. The
            // position is saved in both cases.
            @Override
            protected void onStop(PlayerControlEvent e) {
                Log.enter(TAG, "onStop", "pos=" + e.msec);

                if (mCurrentMediaTracker != null) {
                    if (isPlayerClosing()) {
                        // cause for exiting player
                        mCurrentMediaTracker.sendStopEvent(e.msec);
                    } else {
                        // cause for suspending player
                        mCurrentMediaTracker.sendPauseEvent(e.msec);

                        if (mPlayerFragmentCallback != null) {
                            mPlayerFragmentCallback.onCallbackEvent(
                                getJSBuilder("pause"));
                        }
                    }

                    // When closing while another media is tracked, also stop
                    // the content video tracker if the content was played.
                    if (isPlayerClosing()) {
                        // Closing during an ad also ends the content session, but only when the
                        // content has played at least once, using its last known position.
                        if (mContentVideoTracker != null) {
                            if (mContentVideoTracker != mCurrentMediaTracker) {
                                if (mContentVideoAsset != null) {
                                    if (mContentVideoAsset.isPlayedOnce()) {
                                        mContentVideoTracker.sendStopEvent(
                                            mContentVideoAsset.getLastPlaybackPosition()
                                        );
                                    }
                                }
                            }
                        }
                    }
                }

                // Saving happens even without a tracker; saveCurrentPosLocalPlayback skips content
                // that has finished.
                saveCurrentPosLocalPlayback(e.msec, "onStop");
            }

            @Override
            public void onSeek(PlayerControlEvent e) {
                Log.enter(TAG, "onSeek", "pos=" + e.msec);

                if (mCurrentMediaTracker != null) {
                    mCurrentMediaTracker.sendSeekEvent(e.msec);
                }

                // Applies the chosen rate again and refreshes its button after each seek.
                if(isPlaybackRateAvailableByIntentParams()){
                    mPlayer.setPlaybackRate(currentPlaybackRate);
                    mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);
                    mMovieControllerView.toggleSpeedButtonVisibility(true);
                }

                saveCurrentPosLocalPlayback(e.msec, "onSeek");
            }

            @Override
            public void onPlaying(PlayerControlEvent e) {
                // Every content playing event calls queryAd, so ads can be requested during
                // playback and not only before it.
                if (isPlayingContentVideo()) {
                    // query ad.
                    queryAd();
                }

                // Saves the position once more than 15000 ms have passed since the last save or
                // start; a successful save resets mLastSaveTimestamp.
                if (System.currentTimeMillis() - mLastSaveTimestamp > 15000
                    && mPlayer != null) {
                    saveCurrentPosLocalPlayback(mPlayer.getCurrentPosition(),
                        "onPlaying");
                }
            }

            @Override
            public void onCompletion(PlayerControlEvent e) {
                Log.enter(TAG, "onCompletion", "");

                if (mCurrentMoviePlayerAsset == mContentVideoAsset
                    && mMediaAnalytics != null) {
                    mMediaAnalytics.handleCompletion();
                }

                if (mCurrentMediaTracker != null) {
                    mCurrentMediaTracker.sendCompleteEvent(e.msec);
                }

                String contentUrl = mContentVideoAsset.getPath();
                MediaType.MediaContentType contentType
                    = mContentVideoAsset.getContentType();
                // Completion deletes the saved playback info stored under the content URL and
                // type.
                LocalPlaybackInfoFile.deletePlaybackInfoFile(contentUrl,
                    contentType);

                if (mPlayerFragmentCallback != null) {
                    if (isPlayingContentVideo()) {
                        mPlayerFragmentCallback.onCallbackEvent(
                            getJSBuilder("stop"));
                        if (mContentVideoAsset != null) {
                            mContentVideoAsset.setVideoSize(
                                new Point(0, 0));
                        }
                    } else {
                        mPlayerFragmentCallback.onCallbackEvent(
                            getJSBuilder("adstop"));
                    }
                }

                if (allowBackgroundFunc()) {
                    toggleBackgroundController(false);
                }

                // With IMA the ad manager handles what follows completion; otherwise the player is
                // released and the next step is either the next playback or an ad query when an ad
                // URL is set.
                if (mAdManager != null && mAdManager.isIMA()) {
                    mAdManager.completeContent();
                } else {
                    // release Player
                    releasePlayer();

                    // next playback, or query ad when an ad URL is set
                    if (mAdManager == null
                        || TextUtils.isEmpty(mAdManager.getAdUrl())) {
                        handleNextPlayback();
                    } else {
                        queryAd();
                    }
                }
            }

            @Override
            public void onSkip(PlayerControlEvent e) {
                // After a skip the player is released and ads are queried again; the loaded-ad or
                // error callback then leads on to the next ad or back to content.
                Log.enter(TAG, "onSkip", "");

                if (mCurrentMediaTracker != null) {
                    mCurrentMediaTracker.sendSkipEvent(e.msec);
                }

                // release Player
                releasePlayer();

                // query next Ad
                queryAd();
            }

            @Override
            protected void onStart(PlayerControlEvent e) {
                Log.enter(TAG, "onStart", "");

                if (isPlayingContentVideo() && mMediaAnalytics != null) {
                    mMediaAnalytics.handlePlay();
                }

                if (mCurrentMediaTracker != null) {
                    mCurrentMediaTracker.sendStartEvent(e.msec);
                }

                if (mAnalyticsGA != null) {
                    if (!isPlayingLinearAd()) {
                        // Except for while advertisement playing
                        mAnalyticsGA.onStart();
                    }
                }

                if (mPlayerFragmentCallback != null) {
                    if (isPlayingContentVideo()) {
                        mPlayerFragmentCallback.onCallbackEvent(
                            getJSBuilder("play"));
                    } else {
                        if (mPlayer != null) {
                            // An ad starting at position 0 sends no "play" event, so only starts
                            // in the middle of an ad are reported.
                            if (mPlayer.getCurrentPosition() != 0) {
                                mPlayerFragmentCallback.onCallbackEvent(
                                    getJSBuilder("play"));
                            }
                        }
                    }
                }

                // Show ControllerView
                showMovieController();

                // BackgroundController
                if (allowBackgroundFunc()) {
                    // When a suspension state
                    if (isInBackground()) {
                        toggleBackgroundController(true);
                    }
                }
            }

            @Override
            protected void onPause(PlayerControlEvent e) {
                Log.enter(TAG, "onPause", "");

                // A timeout of -1 keeps the controller up for as long as playback is paused.
                showMovieController(-1);

                // Tracker: pause event while playing content video
                if (isPlayingContentVideo()) {
                    if (mContentVideoTracker != null) {
                        mContentVideoTracker.sendPauseEvent(e.msec);
                    }
                }

                if (mAnalyticsGA != null) {
                    mAnalyticsGA.onPause();
                }

                saveCurrentPosLocalPlayback(e.msec, "onPause");

                if (mPlayerFragmentCallback != null) {
                    mPlayerFragmentCallback.onCallbackEvent(
                        getJSBuilder("pause"));
                }

                // BackgroundController
                if (allowBackgroundFunc()) {
                    // When a suspension state
                    if (isInBackground()) {
                        toggleBackgroundController(true);
                    }
                }
            }
        };

    /**
     * Gives the content tracker the content asset's position, duration and stream type; with no
     * asset it reports -1 and answers true for both live and DVR.
     */
    private ContentVideoTracker.ContentVideoAccessorInterface
        mContentVideoAccessor
        = new ContentVideoTracker.ContentVideoAccessorInterface() {
        @Override
        public long getCurrentPosition() {
            return mContentVideoAsset == null ? -1 :
                mContentVideoAsset.getLastPlaybackPosition();
        }

        @Override
        public long getDuration() {
            return mContentVideoAsset == null ? -1 :
                mContentVideoAsset.getDuration();
        }

        @Override
        public boolean isLive() {
            return mContentVideoAsset == null ? true :
                mContentVideoAsset.isLive();
        }

        @Override
        public boolean isDVR() {
            return mContentVideoAsset == null ? true :
                mContentVideoAsset.isDVR();
        }

        @Override
        public int getApplicationStatus() {
            // 1 means resumed (foreground), 0 means background.
            return isResumed() ? 1 : 0;
        }
    };

    /**
     * Builds a new snapshot of player, assets and parameters each time the ad manager asks for
     * progress.
     */
    AdProgressInterface mAdProgress = new AdProgressInterface() {
        @Override
        public AdProgress getAdProgress() {
            AdProgress adProgress = new AdProgress();
            adProgress.setPlayer(mPlayer);
            adProgress.setContentVideoAsset(mContentVideoAsset);
            adProgress.setCurrentMoviePlayerAsset(mCurrentMoviePlayerAsset);
            adProgress.setMoviePlayerParam(mMoviePlayerParam);
            return adProgress;
        }
    };
	
    /**
     * Ad manager events: control events of the ads it plays, ad loaded, content pause and resume
     * requests, completion of all ads, errors, and companion slot queries.
     */
    AdEventListener mAdEventListener = new AdEventListener() {

    	private String TAG_AdEventListener = "AdEventListener";
    	
        @Override
        public void onStart(IPlayerControlListener.PlayerControlEvent event) {
        	Log.enter(TAG_AdEventListener, "onStart", "");
        	
			// 本編動画であればハンドリング
			if (isPlayingContentVideo()) {
				if(mMediaAnalytics != null) {
					mMediaAnalytics.handlePlay();
				}
			}
			if(mCurrentMediaTracker != null){
				mCurrentMediaTracker.sendStartEvent(event.msec);
			}
			
        	if (mAnalyticsGA != null) {
        		// Analytics mIsPlaying is cleared while an ad starts and set again when an ad
        		// completes or is skipped.
        		mAnalyticsGA.mIsPlaying = false;
        	}
        	
        	if (mPlayerFragmentCallback != null) {
				if (isPlayingContentVideo()) {
					mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("play"));
				} else {
					if (mPlayer != null && mPlayer.getCurrentPosition() != 0) {
						mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("play"));
					}
				}
        	}
			
        	// MediaController表示
            showMovieController();
        }


        @Override
        public void onStop(IPlayerControlListener.PlayerControlEvent event) {
        	
			Log.enter(TAG_AdEventListener, "onStop", "");
			
    		if (mCurrentMediaTracker != null) {
                if (isPlayerClosing()) {
                	mCurrentMediaTracker.sendStopEvent(event.msec);
                }else{
                	mCurrentMediaTracker.sendPauseEvent(event.msec);
                	
                	if (mPlayerFragmentCallback != null) {
                		mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("pause"));
                	}
                }

                if(isPlayerClosing() && mContentVideoTracker != null &&
                	mContentVideoTracker != mCurrentMediaTracker && mContentVideoAsset != null && mContentVideoAsset.isPlayedOnce()) {
                	mContentVideoTracker.sendStopEvent(mContentVideoAsset.getLastPlaybackPosition());
                }
				
            }
        }

        @Override
        public void onCompletion(IPlayerControlListener.PlayerControlEvent event) {
        	
        	Log.enter(TAG_AdEventListener, "onCompletion", "");
        	
        	// 本編動画に対してハンドリング
        	if (mCurrentMoviePlayerAsset == mContentVideoAsset && mMediaAnalytics != null) {
        		mMediaAnalytics.handleCompletion();
        	}
			if (mCurrentMediaTracker != null) {
				mCurrentMediaTracker.sendCompleteEvent(event.msec);
			}

	        if (mAnalyticsGA != null) {
        		mAnalyticsGA.mIsPlaying = true;
        	}

	        // ContentVideo再生終了
			if (mPlayerFragmentCallback != null) {
				if (isPlayingContentVideo()) {
					mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("stop"));
					if (mContentVideoAsset != null) {
						mContentVideoAsset.setVideoSize(new Point(0, 0));
					}
				} else {
					mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("adstop"));
				}
			}
			
            // After an ad completes, the player is released and ads are queried again, so
            // consecutive ads play one after another.
            releasePlayer();
			queryAd();
        }

        @Override
        public void onSkip(IPlayerControlListener.PlayerControlEvent event) {
			Log.enter(TAG_AdEventListener, "onSkip", "");
        	
			if(mCurrentMediaTracker != null){
				mCurrentMediaTracker.sendSkipEvent(event.msec);
			}
			
        	if (mAnalyticsGA != null) {
        		mAnalyticsGA.mIsPlaying = true;
        	}
        	
	        // Playerの解放
            releasePlayer();
            queryAd();
        }

        @Override
        public void onPause(IPlayerControlListener.PlayerControlEvent event) {
			Log.enter(TAG_AdEventListener, "onPause", "");
			// MovieControllerViewをタイムアウトなしで表示
			showMovieController(-1);
			
			if(mAdManager != null && mAdManager.isIMA()){
				// IMAの広告動画再生時は[Play]ボタンを表示する
				mMovieControllerView.togglePlayPauseButtonImage(false);
				mMovieControllerView.togglePlayPauseButtonVisibility(true);
				mIsMovieControllerVisible = true;
				// [Play][Pause]ボタンを最前面に表示
				ImageButton playPauseButton = mMovieControllerView.getPlayPauseButton();
		        // The button is detached first because a view can have only one parent; adding it
		        // at the end of the child list makes it draw above its siblings.
		        ViewGroup parent = (ViewGroup) playPauseButton.getParent();
		        if (parent != null) {
		            parent.removeView(playPauseButton);
		        }
		        mMovieControllerView.addView(playPauseButton, mMovieControllerView.getChildCount());
			}
			
        	if (isPlayingContentVideo()) {
				if (mContentVideoTracker != null) {
					mContentVideoTracker.sendPauseEvent(event.msec);
				}
			}
            
            if (mPlayerFragmentCallback != null) {
            	mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("pause"));
            }
        }
        
        @Override
        public void error() {
        	Log.enter(TAG_AdEventListener, "error", "");
            
        	// An ad error moves straight on to the next playback step: content, or completion when
        	// content is done.
        	handleNextPlayback();
        }

        @Override
        public void loaded(Ad ad) {
			Log.enter(TAG_AdEventListener, "loaded", "" + ad);

			// An ad that loads while the fragment is not resumed is dropped.
			if (isResumed()) {
				pullAd(ad);
			}
        }

		@Override
		public void pauseContent() {
			Log.enter(TAG_AdEventListener, "pauseContent", "");
			
			// IMA's pause request pauses content, shows loading and hides the controller; after
			// content has finished it is ignored.
			if(!isContentVideoCompleted() && mAdManager != null && mAdManager.isIMA() && mPlayer != null){
				// IMA広告の再生が開始したらContentを一時停止する
				mPlayer.pause();
				// [Loading]を表示
				toggleProgressDialog(true);
				// MovieControllerViewは非表示にする
				hideMovieController();
			}
		}

		@Override
		public void resumeContent() {
			Log.enter(TAG_AdEventListener, "resumeContent", "");
			
			handleNextPlayback();
		}
		
		@Override
		public void completionAllAd() {
			Log.enter(TAG_AdEventListener, "completionAllAd", "");
			// 次のPlaybackを再生
			handleNextPlayback();
		}
		
		@Override
		public void error(int errorType, Extension e) {
			Log.enter(TAG_AdEventListener, "error:" + e, "");
			
			switch (errorType) {
			// 広告動画再生時のPlayerエラー
			case 1:
				// Error type 1 on an ad: a released player is prepared again unless a prepare is
				// already queued, and a paused player is started.
				if(mPlayer == null || mPlayer.getAsset() == null){
					// Playerのリソースが解放済みの場合は再生準備(WHAT_PREPARE_PLAYER)をやり直す
					if(!mHandler.hasMessages(WHAT_PREPARE_PLAYER)){
						Log.d(TAG, "WHAT_PREPARE_PLAYER 6");
						mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
					}
				}else{
					if(mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PAUSED){
						// 一時停止中のPlayerは明示的にstart()を実行する
						mPlayer.start();
					}
					
				}
				break;
			default:
				break;
			}
		}

		@Override
		public boolean isResumedFragment() {
			return isResumed();
		}
		
		@Override
		public ViewGroup getCompanionView() {
			Log.enter(TAG_AdEventListener, "getCompanionView", "");
			
			ViewGroup companionView = null;
			if (mMoviePlayerParam != null) {
				// No companion view is offered in fullscreen mode.
				companionView = mMoviePlayerParam.isFullscreenMode() ? null : mAdControllerManager.getCompanionAdView();
			}
			return companionView;
		}
		@Override
		public void showCompanionByIMA(int companionWidth, int companionHeight){
			Log.enter(TAG_AdEventListener, "showCompanionByIMA", "");
			if(mMoviePlayerParam != null && !mMoviePlayerParam.isFullscreenMode()){
				mAdControllerManager.showCompanionByIMA(companionWidth, companionHeight);
			}
		}

		@Override
		public void onTapped() {
			// In landscape a tap toggles the navigation bar.
			if (mMovieControllerView != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				boolean isShowNavigation = mMovieControllerView.isShowNavigation();
				Log.d(TAG_AdEventListener, "onTapped isShowNavigation:" + isShowNavigation);
				mMovieControllerView.setNavVisibility(!isShowNavigation);
			}
		}
    };

	/**
	 * Companion image callbacks: drawing while shown starts companion tracking, and a click with a
	 * click-through URL is tracked and then opened.
	 */
	private final CompanionImageView.CompanionListener mCompanionListener = new CompanionImageView.CompanionListener() {
		@Override
		public void onCompanionDraw(CompanionImageView view, Companion companion){
			Log.enter(TAG, "onCompanionDraw", "");
		
			if(mCompanionAdTracker != null && view.isShown()){
				mCompanionAdTracker.onStart();
			}
		}
		@Override
		public void onCompanionClicked(CompanionImageView view, Companion companion){
			Log.enter(TAG, "onCompanionClicked", "");

			if(mCompanionAdTracker != null && !TextUtils.isEmpty(companion.getClickThroughUrl())){
				mCompanionAdTracker.onOpenClickThroughUrl();
				if(mClickThroughHandler != null){
					mClickThroughHandler.openClickThrough(companion.getClickThroughUrl());
				}
				
			}
			
		}
	};

	/**
	 * Cast setup: once the config is loaded casting starts, and the start result is handled only
	 * while an activity is attached.
	 */
	private CastManager.CastManagerListener mCastManagerListener = new CastManager.CastManagerListener() {
		@Override
		public void onCastConfigLoaded() {
			Log.enter(TAG, "onCastConfigLoaded");
			startCast();
		}

		@Override
		public void onStartCastResult(int result) {
			Log.enter(TAG, "onStartCastResult", "resut=" + result);
			Activity activity = getActivity();
			if(activity != null){
				afterCastStart(result);
			}
		}
	};

	/**
	 * MetaDataListener
	 */
	private MoviePlayerInterface.MetaDataListener mMetaDataListener = new MoviePlayerInterface.MetaDataListener() {
		/**
		 * ユーザー定義メタデータを受け取る
		 */
		@Override
		public void onUserDefinedMetaData(Map<String, String> userDefinedMetadata, long position) {
			Log.d(TAG, "onUserDefinedMetaData");
			// Only the "suvt" entry is read; a null, empty or "suvt"-less map returns at once.
			if (userDefinedMetadata == null || userDefinedMetadata.isEmpty() || !userDefinedMetadata.containsKey("suvt")) {
				return;
			}
			UserDefinedMetaData suvtMetaData = parseUserDefinedMetaData(userDefinedMetadata.get("suvt"), position);
			if (suvtMetaData != null) {
				// Live mid-roll breaks go to the built-in AdManager only when IMA is off and
				// background functions are not allowed; cue tones become a "cuetone" event with
				// their JSON text.
				if (suvtMetaData.getMetaDataType() == UserDefinedMetaData.MetaDataType.LIVEMIDROLL) {
					Log.d(TAG, "metaData is live midroll");
					// IMA使用時はtimedMetadataは無効とする
					if(!RemoteEnv.isUseIMA()){
						if(allowBackgroundFunc()){
							Log.d(TAG, "Can not play live midroll in background");
						}else{
							((AdManager)mAdManager).addLiveAdBreak(suvtMetaData);
						}
					}
				}else if(suvtMetaData.getMetaDataType() == UserDefinedMetaData.MetaDataType.CUETONE) {
					Log.d(TAG, "metaData is cuetone");
					if(mPlayerFragmentCallback != null) {
						mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("cuetone").setCuetone(suvtMetaData.getCuetoneStr()));
					}
				}
			}
		}
		// Parses JSON shaped like {ad:{midroll:{offset, urls[]}}} into a mid-roll break, or
		// returns a cue tone for a "cuetone" object; unknown keys are skipped, and any parse
		// failure gives null.
		public UserDefinedMetaData parseUserDefinedMetaData(final String jsonString, final long position) {
			Log.enter(TAG, "parseUserDefinedMetaData", "position=" + position);
			if (TextUtils.isEmpty(jsonString)) {
				return null;
			}
			UserDefinedMetaData liveMidrollMetaData = null;
			try {
				JsonReader reader = new JsonReader(new StringReader(jsonString));
				if (reader != null && reader.peek() == JsonToken.BEGIN_OBJECT) {
					int midrollOffset = -1;
					List<String> urls = new ArrayList<>();
					reader.beginObject();
					while (reader.hasNext()) {
						String nodeName = reader.nextName();
						if (nodeName.equals("ad")) {
							reader.beginObject();
							while (reader.hasNext()) {
								nodeName = reader.nextName();
								if (nodeName.equals("midroll")) {
									reader.beginObject();
									while (reader.hasNext()) {
										nodeName = reader.nextName();
										if (nodeName.equals("offset")) {
											midrollOffset = reader.nextInt();
										} else if (nodeName.equals("urls")) {
											reader.beginArray();
											while (reader.hasNext()) {
												urls.add(reader.nextString());
											}
											reader.endArray();
										} else {
											reader.skipValue();
										}
									}
									reader.endObject();
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						}else if(nodeName.equals("cuetone")){
							// The cuetone object is taken again from the whole JSON string, and
							// the method returns at once without reading further keys.
							String metaDataStr = getSubJsonStr(jsonString, "cuetone");
							Log.d(TAG, "cuetone metaDataStr "+metaDataStr);
							if (metaDataStr != null) {
								return new UserDefinedMetaData(metaDataStr);
							}else{
								return null;
							}
						}else{
							reader.skipValue();
						}
					}
					reader.endObject();
					// A mid-roll needs both an offset and at least one URL.
					if (midrollOffset != -1 && !urls.isEmpty()) {
						// offset(秒)を再生位置(ミリ秒)に加算
						int adPlayPosition = midrollOffset * 1000 + Long.valueOf(position).intValue();
						Log.d(TAG, "parseUserDefinedMetaData urls:" + urls + " AdPlayPosition:" + adPlayPosition);
						// Example: offset 30 at position 125000 ms gives an ad position of 155000
						// ms.
						liveMidrollMetaData = new UserDefinedMetaData(urls, adPlayPosition);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed to parse JSON", e);
			}
			return liveMidrollMetaData;
		}

	};

	/**
	 * ResetPlaybackRateListener
	 */
	private MoviePlayerInterface.ResetPlaybackRateListener mResetPlaybackRateListener = new MoviePlayerInterface.ResetPlaybackRateListener() {
		/**
		 * 再生倍率を通常に戻す
		 */
		@Override
		public void onResetPlaybackRate() {
			Log.enter(TAG, "onResetPlaybackRate");
			// The rate goes back to 1.0 on player and button, and the tracker reports it only
			// while playing.
			if(mPlayer != null && mMovieControllerView != null){
				currentPlaybackRate = 1.0F;
				mPlayer.setPlaybackRate(currentPlaybackRate);
				mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);
				mMovieControllerView.toggleSpeedButtonVisibility(true);
				
				if(mContentVideoTracker != null && mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PLAYING){
					mContentVideoTracker.addQueryParam("playbackrate", String.valueOf(currentPlaybackRate));
					mContentVideoTracker.sendChangePlaybackRateEvent(mContentVideoAsset.getLastPlaybackPosition());
				}
			}
		}
	};
	
	/**
	 * バックグラウンドサービスからBroadcastを受け取った際に呼ばれる
	 */
	private BroadcastReceiver receiverFromBGService = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.d(TAG, "onReceive");
			
			// Acts only on data URIs with scheme scheme_uliza_bg_controller and path
			// /service2Player; the key_action parameter chooses pause or play.
			if(intent == null || intent.getData() == null){
				return;
			}
			// 受け取ったDataのSchemeから処理を変更する
			final Uri uri = intent.getData();
			final String uriScheme = uri.getScheme();
			if(uriScheme.equals("scheme_uliza_bg_controller")){
				final String path = uri.getPath();
				if(!TextUtils.isEmpty(path) && path.substring(1).equals("service2Player")){
					String action = uri.getQueryParameter("key_action");
					switch (action) {
					case "action_pause":
						pausePlayback();
						break;
					case "action_play":
						playPlayback();
						break;
					default:
						break;
					}
				}
			}

		}
	};
	/**
	 * Formats into the shared static mFormatBuilder with the default locale.
	 */
	private final Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

    /**
     * Skip offsets in seconds, read once when the fragment is created; a value of 0 turns off that
     * skip direction.
     */
    private final int skipBackwardButtonSeconds = (int) RemoteEnv.getSkipBackwardSeconds();
    private final int skipForwardButtonSeconds = (int) RemoteEnv.getSkipForwardSeconds();

    public MoviePlayerAccessorInterface getVideoAccessor() {
        return mVideoAccessor;
    }

    @Override
    public void onAttach(Context context) {
        Log.enter(TAG, "onAttach", "");
        // ClickThroughHandler is required and its absence throws at attach time; the other host
        // interfaces are optional and stay null when the activity lacks them.
        super.onAttach(context);

        // Activityにインターフェイスの実装を強制する
        if (!(context instanceof ClickThroughHandler)) {
            throw new IllegalStateException(
                    "Activity should implement " + ClickThroughHandler.class.getSimpleName());
        }
        mClickThroughHandler = (ClickThroughHandler) context;

        // Activityに広告同期をさせたい場合はこのコントローラを実装 広告同期をさせたくない場合にはなにもしない
        if (context instanceof AdControllerManagerInterface) {
            mAdControllerManager = (AdControllerManagerInterface) context;
        }

        if (context instanceof PlayerFragmentControlInterface) {
            mPlayerFragmentController = (PlayerFragmentControlInterface) context;
        }

        if (context instanceof PlayerFragmentCallback) {
            mPlayerFragmentCallback = (PlayerFragmentCallback) context;
        }

        if (context instanceof OverlayWebViewFragmentControlInterface) {
            mOverlayWebViewFragmentController = (OverlayWebViewFragmentControlInterface) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "");
        super.onCreate(savedInstanceState);
        // The activity serves as the context for everything created later, so the fragment must
        // already be attached when it is created.
        mContext = getActivity();

        // Handler生成
        mHandler = new MyHandler(this);

        // 外部ディスプレイの有無を検出するヘルパーを作成
        mExternalDisplayDetectHandler = new ExternalDisplayDetectHandler(mContext);
        mExternalDisplayDetectHandler.setListener(mExternalDisplayDetectObserver);

        mMovieGestureHandler = new MovieGestureHandler();
        mMovieGestureHandler.setGestureDetectedListener(mGestureListener);

        // Passes raw touches to the gesture handler, which classifies flings, taps and long
        // presses.
        mGestureDetector = new GestureDetector(mContext, mMovieGestureHandler);

        // Media key dispatcher設定
        mMediaKeyDispatcher = new DefaultMediaKeyDispatcher();

        // WVMコントローラの初期化
        // WidevineControllerを使うにはWidevineApplicationが必要
        if (getActivity().getApplication() instanceof WidevineApplication) {
            mWvCtrl = ((WidevineApplication) getActivity().getApplication()).initialize();
            if (mWvCtrl != null) {
                WidevineSettings settings
                        = new WidevineSettings.Builder(mContext)
                                              .setMimeType("video/wvm")
                                              .setDrmServerUri(RemoteEnv.getWvDrmServerUrl())
                                              .setPortal(RemoteEnv.getWvPortalKey())
                                              .build();
                mWvCtrl.setWidevineSettings(settings);
            }
        }

        if (CastManager.isCastAvailable(getContext())) {
            mCastManager = CastManager.getInstance();
            // Any non-zero initialize result turns casting off for this fragment.
            int result = mCastManager.initialize(getActivity(), RemoteEnv.getCastAppId());
            if (result != 0) {
                mCastManager = null;
            }
        }

        // The first initialize must build the content asset and tracker.
        mShouldInitialize = true;

        // 10: initialize
        mHandler.sendEmptyMessage(WHAT_INITIALIZE);

        // The close receiver is registered at most once per fragment instance.
        if (controlPlayerReceiver == null) {
            controlPlayerReceiver = new ControlPlayerReceiver();

            IntentFilter controlPlayerIntentFilter = new IntentFilter();
            controlPlayerIntentFilter.addAction("action_from_main_activity");
            controlPlayerIntentFilter.addDataScheme("scheme_from_main_activity");

            LocalBroadcastManager.getInstance(mContext.getApplicationContext())
                    .registerReceiver(controlPlayerReceiver, controlPlayerIntentFilter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.enter(TAG, "onActivityCreated", "");
        super.onActivityCreated(savedInstanceState);
    }

    //*************************************************************************************
    // Android life cycle members

    private void initialize() {
        // Central setup step, run again through WHAT_INITIALIZE after retries, playlist loads,
        // variant switches and DRM results. It resolves the parameter, may hand off to cast or the
        // playlist loader, checks the input, sets up ads, thumbnails and subtitles, rebuilds
        // content when flagged, then starts DRM work or queries ads.
        Log.enter(TAG, "initialize", "");

        // Drops queued duplicates so one pass serves every pending initialize request.
        mHandler.removeMessages(WHAT_INITIALIZE);

        toggleProgressDialog(true);

        // Check MoviePlayerParam object
        if (mMoviePlayerParam == null) {
            // Use MoviePlayerParam in Arguments
            if (getArguments() != null
                    && getArguments().getParcelable("_param") != null
                    && getArguments().getParcelable("_param")
                            instanceof MoviePlayerParam) {
                MoviePlayerParam newParam
                        = (MoviePlayerParam)getArguments().getParcelable("_param");

                // A playlist parameter is not played directly: the playlist is loaded first, and
                // its callback runs initialize again with the chosen variant set.
                if (newParam.getContentType() == MediaType.MediaContentType.PLAYLIST) {
                    Bundle args = new Bundle();
                    args.putString("playlist_url", newParam.getContentUrl());
                    getLoaderManager().restartLoader(302, args, mPlayListLoaderCb);
                    return;
                } else {
                    mMoviePlayerParam = newParam;
                }
            } else {
                // There is error if MoviePlayerParam not found
                EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12000)
                        .setDetailMessage("MoviePlayerParam error").build();
                performErrorAction(alertViewParam);
                return;
            }
        }

        // Cast is tried once; when a cast session starts, local setup stops here.
        if (!mCastInitialized) {
            mCastInitialized = true;
            boolean start = initializeCast();
            if (start) {
                return;
            }
        }

        // The background service starts only when background functions are allowed.
        if (!mBackgroundServiceInitialized && allowBackgroundFunc()) {
            mBackgroundServiceInitialized = true;
            // Run background functions
            BGControllerService.startBGControllerService(mContext);
            registerBGControllerReceiver();
        }

        String error = findParamError();
        if (!TextUtils.isEmpty(error)) {
            EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                    .setTitle(getString(R.string.playbackerror_title_fail_playback))
                    .setStatus(12000)
                    .setDetailMessage(error).build();
            // Parameter errors show a close button instead of retry.
            performErrorAction(alertViewParam, false);
            return;
        }

        if (mAdManager == null) {
            initAdManager();
        }

        // Thumbnails are loaded once; an existing loader 303 is left as it is.
        if (mMoviePlayerParam.getSeekPreviewParams() != null &&
                getLoaderManager().getLoader(303) == null) {
            getLoaderManager().initLoader(303, null, mThumbnailDownloaderCb);
        }

        if (!mSubtitleInitialized) {
            mSubtitleInitialized = true;
            initializeSubtitle();
        }

        toggleControllerFitsSystemWindow(getResources().getConfiguration());

        // With external view parameters, not on a TV and not for panorama, the activity opens the
        // external view and the fullscreen button shows, expanding only in landscape; otherwise
        // the player always expands and the button is hidden.
        if (!TextUtils.isEmpty(mMoviePlayerParam.getExternalViewStartParams())
                && UiManagerHelper.getUiMode(mContext) != UiManagerHelper.UiMode.TELEVISION
                && (mMoviePlayerParam == null || mMoviePlayerParam.getPanoramaParam() == null)) {
            mPlayerFragmentController.showExternalView(
                    mMoviePlayerParam.getExternalViewStartParams());

            mMovieControllerView.toggleFullscreenButtonVisibility(true);
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                toggleExpandOrCollapse(true);
            }
        } else {
            toggleExpandOrCollapse(true);
            mMovieControllerView.toggleFullscreenButtonVisibility(false);
        }

        // Rebuilding content also resets DRM: the old WVM rights loader and the DASH session are
        // dropped so both are acquired again.
        if (mShouldInitialize) {
            mShouldInitialize = false;

            if (mWvRightsLoader != null) {
                mWvRightsLoader.reset();
            }
            mWvRightsLoader = null;

            if (mMediaDrmSessionManager != null) {
                mMediaDrmSessionManager.closeSession();
            }
            mMediaDrmSessionManager = null;

            setupContentVideo();
            // A new content tracker is forced, replacing any earlier one.
            mContentVideoTracker = setupContentVideoBeacon(true);
        }

        // Widevine
        if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM) {
            if (mWvRightsLoader != null) {
                // 2: acquired, 1: acquiring
                if (mWvRightsLoader.getStatus() == 2) {
                    queryAd();
                    return;
                } else if (mWvRightsLoader.getStatus() == 1) {
                    return;
                }
            }

            // Acquisition is posted so it runs after initialize returns; without a
            // WidevineController, isNeedAcquireRights throws IllegalStateException.
            if (isNeedAcquireRights()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        acquireWvmRights();
                    }
                });
            }
        } else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.DASH) {
            if (dashDrmLicenseLoader == null) {
                Uri uri = Uri.parse(mMoviePlayerParam.getContentUrl());
                // A local DASH file loads the manifest directly; a remote one does the same when
                // the protocol is explicitly http or https, and otherwise a HEAD probe decides
                // whether to fall back.
                if (TextUtils.isEmpty(uri.getScheme())
                        || uri.getScheme().equals("file")) { // Local file
                    startLoadMpd(false);
                } else { // Remote
                    String proto = mMoviePlayerParam.getContentProtocol();
                    if (proto != null && proto.matches("^https?$")) {
                        startLoadMpd(false);
                    } else {
                        // URL patterns that might require fallback
                        HttpTrafficFallback traffic = new HttpTrafficFallback();
                        traffic.method = "HEAD";
                        traffic.url = mMoviePlayerParam.getContentUrl();
                        traffic.sendRequest(new HttpClient.Listener<HttpTrafficFallback>() {
                            @Override
                            public void onResponse(HttpTrafficFallback response, int statusCode,
                                                   Exception exception) {
                                Log.enter(TAG, "onResponse");
                                // Responses that arrive after closing are ignored.
                                if (mPlayerClosing) return;
                                // A non-200 probe shows status 12001 and rebuilds content without
                                // fallback but doesn't load the manifest; a 200 loads it, from the
                                // fallback URL when the probe fell back.
                                if (statusCode != 200) {
                                    showAlertHeadRequestError(exception, statusCode);
                                    setupContentVideo(false);
                                    mCurrentMoviePlayerAsset = mContentVideoAsset;
                                } else {
                                    if (response.isFallbacked) {
                                        setupContentVideo(true);
                                        mCurrentMoviePlayerAsset = mContentVideoAsset;
                                    }
                                    startLoadMpd(response.isFallbacked);
                                }
                            }
                        });
                    }
                }
            } else if (dashDrmLicenseLoader.completed() || dashDrmLicenseLoader.canceled()) {
                queryAd();
            }
        } else {
            // HLS, 直接再生など
            queryAd();
        }
    }

    /**
     * @return true if controller is allowed to show, otherwise false
     */
    private boolean isAllowShowingController() {
        // Linear ads always allow the controller; for content, a control mask of 1 hides it. The
        // result is also pushed to the controller view.
        boolean showController;
        if (isPlayingLinearAd()) {
            showController = true;
        } else {
            int mask = mMoviePlayerParam.getPlayerControlMask();
            showController = (mask != 1);
        }
        mMovieControllerView.setControllerVisibility(showController);
        return showController;
    }

    /**
     * Builds a SubtitleHandler from the parameter's subtitle JSON, and a parse failure leaves
     * subtitles off. When the languages load, the layout joins the surface container and reads its
     * time from the current player.
     */
    private void initializeSubtitle() {
        Log.enter(TAG, "initializeSubtitle");

        // 字幕を作る
        mSubtitleHandler = new SubtitleHandler(getContext());
        try {
            if (!mSubtitleHandler.parseJson(mContext, mMoviePlayerParam.mSubtitleParamsJson)) {
                // A false parse result takes the same path as an exception.
                throw new Exception();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            mSubtitleHandler = null;
            return;
        }

        // デフォルト言語のラベルを取得し、コントローラに設定
        String lang = (String) mSubtitleHandler.getLabels().get(mSubtitleHandler.setDefaultLanguage());
        mMovieControllerView.setSubtitle(lang);

        // 字幕を取得し、追加
        mSubtitleHandler.loadLangs(new SubtitleHandler.SubtitleStateListener() {
            @Override
            public void onReady(SubtitleLayout subtitleView) {
                Log.enter(TAG, "onReady");
                mSubtitleView = subtitleView;
                mSurfaceContainer.addView(subtitleView);
                updateSubtitleView(getResources().getConfiguration().orientation);

                // 動画の進捗を取得する手段を提供
                mSubtitleHandler.setMediaClock(new IMediaClock() {
                    @Override
                    public long getCurrentPosition() {
                        // With no player the subtitle clock reports 0.
                        return mPlayer == null ? 0 : (long) mPlayer.getCurrentPosition();
                    }
                });
            }
        });
    }

    /**
     * The subtitle button and view are visible only once a player is at least prepared and no ad
     * is playing.
     */
    private void updateSubtitleButton() {
        Log.enter(TAG, "updateSubtitleButton");
        if (mSubtitleHandler != null) {
            boolean b = Boolean.valueOf("true");
            b &= mPlayer != null && mPlayer.getCurrentState() >= MoviePlayerInterface.STATE_PREPARED;
            b &= !mVideoAccessor.isPlayingAdvertise();
            mMovieControllerView.toggleSubtitleButtonVisibility(b);
            if (mSubtitleView != null) {
                mSubtitleView.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    private void updateSubtitleView(int orientation) {
        Log.enter(TAG, "updateSubtitleView", "orientation="+orientation);
        // Landscape uses text size 20 and a 25 dp bottom margin, portrait size 14 and no margin;
        // example: at density 2.0 the landscape margin is 50 px.
        if (mSubtitleView != null) {
            int sz = 14;
            int offset = 0;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                sz = 20;
                offset = 25;
            }
            mSubtitleView.setSubtitleTextSize(sz);
            // offset (dp)
            FrameLayout.LayoutParams params
                    = new FrameLayout.LayoutParams(mSubtitleView.getLayoutParams());
            int margin = (int) (getResources().getDisplayMetrics().density * offset);
            params.setMargins(0, 0, 0, margin);
            params.gravity = Gravity.BOTTOM;
            mSubtitleView.setLayoutParams(params);
        }
    }

    private void startLoadMpd(boolean isFallbacked) {
        // Starts loading the DASH manifest and license with a Widevine request executor; results
        // come back on mHandler's looper through dashDrmLicenseLoaderCb. Local media must request
        // a ticket, while streamed media passes its secure token.
        Context context = mContext;
        String userAgent = HttpTraffic.makeUserAgent(null);
        String urlStr = mMoviePlayerParam.getContentUrl();
        if (isFallbacked) {
            // When the probe fell back, the manifest URL is switched to its fallback form as well.
            urlStr = UriUtils.fallbackURL(urlStr);
        }
        Looper looper = mHandler.getLooper();

        WidevineMediaDrmRequestExecutor.Params
                wvMediaDrmReqParam = new WidevineMediaDrmRequestExecutor.Params();
        wvMediaDrmReqParam.ticket = mMoviePlayerParam.getSecureToken();
        wvMediaDrmReqParam.licenseServerUrl = RemoteEnv.getWvDrmServerUrl2();
        wvMediaDrmReqParam.ticketApi = RemoteEnv.getTicketApi2();
        String streamId = mMoviePlayerParam.getWidevineStreamId();
        wvMediaDrmReqParam.videoId = streamId;
        wvMediaDrmReqParam.needTicketAcquisition = mMoviePlayerParam.isLocalMedia();
        DashDrmLicenseLoader.LicenseRequestExecutor
                licRequestExecutor = new WidevineMediaDrmRequestExecutor(mContext,
                                                                         wvMediaDrmReqParam);

        dashDrmLicenseLoader
            = new DashDrmLicenseLoader(context, userAgent, urlStr, looper,
                                       licRequestExecutor, dashDrmLicenseLoaderCb);
        dashDrmLicenseLoader.startAcquire();
    }

    private void toggleControllerFitsSystemWindow(Configuration config) {
        // Fit to system windows only in landscape
        if (mMovieControllerView != null) {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mMovieControllerView.setFitsSystemWindows(true);
            } else {
                mMovieControllerView.setFitsSystemWindows(false);
                mMovieControllerView.setPadding(0, 0, 0, 0);
                mMovieControllerView.invalidate();
            }
        }
    }

    /**
     * Closes the player when the main activity broadcasts action_close_player with the expected
     * scheme and path.
     */
    protected class ControlPlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");

            if (intent != null && intent.getData() != null) {
                Uri uri = intent.getData();
                if (uri.getScheme().equals("scheme_from_main_activity")) {
                    String host = uri.getPath();
                    if (!TextUtils.isEmpty(host) &&
                            host.substring(1).equals("mainactivity2movieplayerfragment")) {
                        String action = uri.getQueryParameter("movie_player_key_action");
                        if ("action_close_player".equals(action)) {
                            MoviePlayerFragment.this.closePlayer();
                        }
                    }
                }
            }
        }
    }

    /**
     * UIスレッド用のメッセージ受信ハンドラ
     */
    private static class MyHandler extends WeakReferenceHandler<MoviePlayerFragment> {
        /**
         * Forwards every message to the fragment's handleMessage; the WeakReferenceHandler base
         * supplies the fragment reference.
         */
        public MyHandler(MoviePlayerFragment ref) {
            super(ref);
        }
        @Override
        protected void handleMessage(Message msg, MoviePlayerFragment ref) {
            ref.handleMessage(msg);
        }
    }

    private void handleNextPlayback() {
        // What follows an ad or an ad query: finished content goes to the completion path; content
        // that isn't on the player is prepared after a release; content already playing is left
        // alone.
        if (isContentVideoCompleted()) {
            onCompletedContentVideoAndAdvertisement();
        } else if (!isPlayingContentVideo()) {
            releasePlayer();
            mCurrentMoviePlayerAsset = mContentVideoAsset;
            mCurrentMediaTracker = mContentVideoTracker;
            Log.d(TAG, "WHAT_PREPARE_PLAYER 1");
            // 3: prepare player
            mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
        }
    }

    protected class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a locale change during background playback the background controller notification
            // is sent again.
            Log.enter(TAG, "onReceive", "");
            if (mPlayer == null)
                return;

            if (allowBackgroundFunc() == false)
                return;
            if (isInBackground() == false) return;

            toggleBackgroundController(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view layers in code, bottom to top: surface container, black overlay, gesture
        // view, controller background, then the controller with the alert inside. The order
        // matters because later children draw on top and get touches first.
        Log.enter(TAG, "onCreateView", "");
        FrameLayout frameMoviePlayerFragment = new FrameLayout(mContext);
        frameMoviePlayerFragment.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        mSurfaceContainer = new MovieSurfaceContainer(mContext, null);

        mSurfaceView = new SurfaceView(mContext, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mSurfaceView.setSecure(true);
        }
        mSurfaceContainer.addView(mSurfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mSurfaceOverlayView = new View(mContext, null);
        mSurfaceOverlayView.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams surfaceLayoutParams = new FrameLayout.LayoutParams(-1, -1);
        surfaceLayoutParams.gravity = Gravity.CENTER;

        frameMoviePlayerFragment.addView(mSurfaceContainer);
        frameMoviePlayerFragment.addView(mSurfaceOverlayView, surfaceLayoutParams);

        View gestureView = new View(mContext);
        gestureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                Log.enter(TAG, "onTouch", "");
                // For panorama content, touches reach the gesture detector only while the
                // controller is visible; otherwise they are not consumed.
                return mGestureDetector != null &&
                        (!isPanorama() || isMovieControllerVisible()) &&
                        mGestureDetector.onTouchEvent(event);
            }
        });
        frameMoviePlayerFragment.addView(gestureView, surfaceLayoutParams);

        View controllerOverlay = new View(mContext);
        controllerOverlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_movie_controller));
        // Starts hidden; the controller view takes it over through setOverlay.
        controllerOverlay.setVisibility(View.INVISIBLE);
        frameMoviePlayerFragment.addView(controllerOverlay, new FrameLayout.LayoutParams(-1, -1));

        mMovieControllerView = new MovieControllerView(mContext);
        mMovieControllerView.initView();
        mMovieControllerView.reset();
        mMovieControllerView.setListener(mMovieControllerViewListener);
        mMovieControllerView.setOverlay(controllerOverlay);

        FrameLayout.LayoutParams mcLayoutParams = new FrameLayout.LayoutParams(-1, -1);
        frameMoviePlayerFragment.addView(mMovieControllerView, mcLayoutParams);

        mAlertView = new EmbeddedAlertView(mContext);
        // The alert sits inside the controller view and so shares its layer.
        mMovieControllerView.addView(mAlertView);
        mAlertView.setListener(mAlertViewListener);
        return frameMoviePlayerFragment;
    }

    @Override
    public void onStart() {
        Log.enter(TAG, "onStart", "");
        super.onStart();

        // Surface callbacks and receivers are attached on start; onStop detaches the receivers.
        mSurfaceView.getHolder().addCallback(mSurfaceHolderCb);
        registerReceiver();
        mOrientationResetHandler = new OrientationResetHandler(mContext);
        mOrientationResetHandler.setActivity(getActivity());
    }

    private void stopPlaybackIfExternalDisplayConnected() {
        boolean isViolatingWithExternalDisplay = isViolateExternalDisplayConnectivityPolicy();
        if (isViolatingWithExternalDisplay) {
            releasePlayer();
            showAlertStoppedPlaybackExternalDisplayDetected();
        }
    }

    private boolean isPanorama() {
        // True when the current asset has panorama parameters and the VR player is available on
        // this device.
        return mCurrentMoviePlayerAsset != null &&
                mCurrentMoviePlayerAsset.getPanoramaParam() != null &&
                VRPlayer.available();
    }

    private void initPlayer() throws Exception {
        // Creates the player for mCurrentMoviePlayerAsset: VR for panorama HLS/MP4 content, the
        // WVM player, ExoPlayer-based for HLS and others from API 16 and for DASH from API 19,
        // legacy players below. Then it connects listeners, the surface and the tracker, prepares,
        // and applies the rate.
        Log.enter(TAG, "initPlayer", "");
        MediaType.MediaContentType contentType = mCurrentMoviePlayerAsset.getContentType();
        if (isPanorama() && !isPlayingLinearAd()) {
            // The VR view is created once and inserted at index 0, under the surface and
            // subtitles.
            if (mVrVideoView == null) {
                mVrVideoView = new VrVideoView(mContext);
                mVrVideoView.setFullscreenButtonEnabled(false);
                mVrVideoView.setStereoModeButtonEnabled(false);
                mVrVideoView.setInfoButtonEnabled(false);
                mVrVideoView.setTransitionViewEnabled(false);

                mSurfaceContainer.addView(mVrVideoView, 0, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }
            if (contentType == MediaType.MediaContentType.HLS || contentType == MediaType.MediaContentType.MP4) {
                mPlayer = new VRPlayer(mContext, mCurrentMoviePlayerAsset, mVrVideoView, vrPlayerListener);

                mSurfaceView.setVisibility(View.INVISIBLE);
                mVrVideoView.setVisibility(View.VISIBLE);
            } else {
                // Panorama playback supports only HLS and MP4.
                throw new IllegalStateException("VR not supported " + contentType.name());
            }
        } else if (contentType == MediaType.MediaContentType.WIDEVINE_WVM) {
            mPlayer = new WidevineWvmMoviePlayer(mContext, mCurrentMoviePlayerAsset);
        } else if (contentType == MediaType.MediaContentType.HLS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mPlayer = new MoviePlayerBasedExoPlayer(mContext, mCurrentMoviePlayerAsset);
            } else {
                mPlayer = new HlsMoviePlayer(mContext, mCurrentMoviePlayerAsset);
            }
        } else if (contentType == MediaType.MediaContentType.DASH) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                throw new IllegalStateException("DASH not supported on device(Version<19)");
            }
            mPlayer = new MoviePlayerBasedExoPlayer(mContext, mCurrentMoviePlayerAsset, mMediaDrmSessionManager);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mPlayer = new MoviePlayerBasedExoPlayer(mContext, mCurrentMoviePlayerAsset);
        } else {
            mPlayer = new MoviePlayer(mContext, mCurrentMoviePlayerAsset);
        }
        mPlayer.setPlayerStateListener(mPlayerStateChangedListener);

        // Linear ads report control events to the ad manager instead of the content listener
        if (isPlayingLinearAd() && mAdManager != null) {
            mPlayer.setPlayerControlListener(mAdManager.getPlayerEventListener());
        } else {
            mPlayer.setPlayerControlListener(mPlayerControlEventListener);
        }
        mPlayer.setErrorListener(mMoviePlayerErrorListener);
        // The holder is null here only for panorama, given the check in preparePlayer3.
        mPlayer.setSurfaceHolder(mSurfaceHolder);
        mPlayer.setMetaDataListener(mMetaDataListener);
        mPlayer.setResetPlaybackRateListener(mResetPlaybackRateListener);
        mPlayer.prepare();

        if (isPlaybackRateAvailableByIntentParams()) {
            // Example: on the first prepare with rates available, -1 becomes 1.0.
            if (currentPlaybackRate == -1f) {
                // default to 1.0
                currentPlaybackRate = 1f;
            }

            mPlayer.setPlaybackRate(currentPlaybackRate);
        }

        Log.d(TAG, "setVideoURI: " + mCurrentMoviePlayerAsset.getPath());
        if (mCurrentMediaTracker != null) {
            mCurrentMediaTracker.setMoviePlayer(mPlayer);
        }
        if (mMovieControllerView != null) {
            mMovieControllerView.setIsPanorama(isPanorama());
        }
    }

    private void releasePlayer() {
        // Tears down the player and audio focus, cancels a pending key seek, resets the
        // controller, then shows it again so controls stay reachable without a player. Each part
        // is null-checked, so repeated calls are harmless.
        if (mMediaKeyDispatcher != null) {
            mMediaKeyDispatcher.cancelPendingSeek();
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mMovieControllerView != null) {
            mMovieControllerView.reset();
        }
        if (mAudioFocusHelper != null) {
            mAudioFocusHelper.setAudioFocusChangeListener(null);
            mAudioFocusHelper.releaseAudioFocus();
            mAudioFocusHelper = null;
        }
        showMovieController();
    }

    private void showAlertStoppedPlaybackExternalDisplayDetected() {
        // Removes the background controller, then shows status 12007 with the external-display
        // message.
        if (allowBackgroundFunc()) {
            toggleBackgroundController(false);
        }
        EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                .setStatus(12007)
                .setDetailMessage(getString(R.string.playbackerror_desc_not_allowed_external_display))
                .build();
        performErrorAction(alertViewParam);
    }

    private boolean isViolateExternalDisplayConnectivityPolicy() {
        // HDMI and wireless display are checked against their own settings; an unknown display
        // type breaks the policy when either kind of mirroring is disallowed.
        boolean isViolate = false;
        if (mExternalDisplayDetectHandler != null) {
            if (mExternalDisplayDetectHandler.isHdmiConnected() && !RemoteEnv.isAllowScreenMirroringHdmi()) {
                isViolate = true;
                Log.v(TAG, "HDMI Connection detected, stopped playback");
            } else if (mExternalDisplayDetectHandler.isWfdConnected() && !RemoteEnv.isAllowScreenMirroringMiracast()) {
                isViolate = true;
                Log.v(TAG, "WFD Connection detected, stopped playback");
            } else if (mExternalDisplayDetectHandler.isUnknownConnected() &&
                    (!RemoteEnv.isAllowScreenMirroringMiracast() || !RemoteEnv.isAllowScreenMirroringHdmi())) {
                isViolate = true;
                Log.v(TAG, "Unknown Device detected, stopped playback");
            }
        }
        return isViolate;
    }

    @Override
    public void onResume() {
        Log.enter(TAG, "onResume", "");
        super.onResume();
        // A finishing activity is left alone.
        if (getActivity().isFinishing()) return;
        // Recreate the player unless a recreation or controller message is already pending
        if (mPlayer == null && !mWaitingReplay && !mHandler.hasMessages(WHAT_INITIALIZE)
                && !mHandler.hasMessages(WHAT_PREPARE_PLAYER)
                && !mHandler.hasMessages(WHAT_CLOSE_PLAYER) && !isPlayerClosing()) {
            mHandler.sendEmptyMessage(WHAT_INITIALIZE);
        }
        // Coming back from the background hides the background controller and reattaches the
        // surface.
        if (mPlayer != null && allowBackgroundFunc()) {
            toggleBackgroundController(false);
            mPlayer.setSurfaceHolder(mSurfaceHolder);
            showMovieController();
        }

        if (mSubtitleHandler != null) {
            mSubtitleHandler.startWhenReady();
        }
        if (mAdManager != null && mAdManager.isIMA()) {
            // IMA ad playback follows the fragment's resume and pause.
            mAdManager.resume();
        }
    }

    @Override
    public void onPause() {
        Log.enter(TAG, "onPause", "");
        super.onPause();
        // Turns off auto-start, so anything prepared while paused stays paused.
        mShouldAutoPlay = false;
        // Content analytics end as closed when finishing, or as backgrounded when background
        // playback is not allowed; with background playback the session continues.
        if (mMediaAnalytics != null) {
            if (getActivity().isFinishing()) {
                mMediaAnalytics.handleStopByApplicationClosed();
            } else if (!allowBackgroundFunc()) {
                mMediaAnalytics.handleStopByApplicationEnteredBackground();
            }
        }
        // Without background support the player is released; with it, playback continues, the
        // background controller shows and the surface is detached.
        if (mPlayer != null && !allowBackgroundFunc()) {
            releasePlayer();
        }

        if (mPlayer != null && allowBackgroundFunc()) {
            toggleBackgroundController(true);
            mPlayer.setSurfaceHolder(null);
        }
        if (mSubtitleHandler != null) {
            mSubtitleHandler.pause();
        }
        if (mOrientationResetHandler != null) {
            mOrientationResetHandler.disable();
        }
        if (mAdManager != null && mAdManager.isIMA()) {
            mAdManager.pause();
        }
    }

    @Override
    public void onStop() {
        Log.enter(TAG, "onStop", "");
        super.onStop();
        // All queued work is dropped, then one analytics refresh is queued, which keeps repeating
        // while in the background.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(WHAT_GOOGLE_ANALYTICS);
        unRegisterReceiver();
    }

    @Override
    public void onDestroyView() {
        Log.enter(TAG, "onDestroyView", "");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.enter(TAG, "onDestroy", "");
        super.onDestroy();
        // Releases the player and every helper, drops asset references, unregisters receivers and
        // sets mHandler to null, so no handler-driven method may run after this.
        if (mPlayer != null) {
            releasePlayer();
        }
        if (mAnalyticsGA != null) {
            mAnalyticsGA.stop();
            mHandler.removeCallbacksAndMessages(5);
        }
        mExternalDisplayDetectHandler = null;
        mCurrentMoviePlayerAsset = null;
        mContentVideoAsset = null;
        if (mMovieThumbnailData != null) {
            mMovieThumbnailData.release();
            mMovieThumbnailData = null;
        }
        mMediaAnalytics = null;
        if (mOrientationResetHandler != null) {
            mOrientationResetHandler.release();
            mOrientationResetHandler = null;
        }
        // A failure while releasing Widevine is logged and ignored so the rest of the teardown
        // still runs.
        try {
            if (mWvCtrl != null) {
                mWvCtrl.setListener(null);
                mWvCtrl.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to release due to unknown exception", e);
        }
        if (mCastManager != null) {
            mCastManager.setCastManagerListener(null);
            mCastManager = null;
        }
        if (dashDrmLicenseLoader != null) {
            dashDrmLicenseLoader.quit();
            dashDrmLicenseLoader = null;
        }
        if (mSubtitleHandler != null) {
            mSubtitleHandler.release();
            mSubtitleHandler = null;
        }
        if (mAdManager != null) {
            if (mAdManager.isIMA()) {
                mAdManager.stopContent();
            }
            mAdManager = null;
        }
        if (mVrVideoView != null) {
            mVrVideoView.setEventListener(null);
            mVrVideoView.pauseRendering();
            mVrVideoView.shutdown();
            mVrVideoView = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mAudioFocusHelper != null) {
            mAudioFocusHelper.setAudioFocusChangeListener(null);
            mAudioFocusHelper.releaseAudioFocus();
            mAudioFocusHelper = null;
        }
        // Background receivers are registered only when background functions are allowed, so only
        // then are they unregistered.
        if (allowBackgroundFunc()) {
            unRegisterReceiver();
            unregisterBGControllerReceiver();
        }

        if (controlPlayerReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(controlPlayerReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }
            controlPlayerReceiver = null;
        }
    }

    @Override
    public void onDetach() {
        Log.enter(TAG, "onDetach", "");
        super.onDetach();
        // Marks closing, so later callbacks treat stops as final.
        mPlayerClosing = true;
    }

    public boolean isPlayInPlayingOrPauseState() {
        if (mPlayer != null) {
            int state = mPlayer.getCurrentState();
            return (state == MoviePlayerInterface.STATE_PLAYING || state == MoviePlayerInterface.STATE_PAUSED);
        }
        return false;
    }

    private void registerReceiver() {
        Log.enter(TAG, "registerReceiver");
        // Registers the tracking-failure and locale receivers at most once until
        // unRegisterReceiver clears them, and starts external display monitoring.
        if (mContext == null)
            return;

        if (mTrackingFailedReceiver == null) {
            mTrackingFailedReceiver = new TrackingFailedReceiver();
            mContext.registerReceiver(mTrackingFailedReceiver, new IntentFilter("jp.co.welnono.ulizaplayer.action.TRACKING_EVNET_SEND_FAILED"));
        }
        if (mLocaleReceiver == null) {
            mLocaleReceiver = new LocaleChangeReceiver();
            mContext.registerReceiver(mLocaleReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        }
        mExternalDisplayDetectHandler.startMonitoring();
    }

    private void unRegisterReceiver() {
        Log.enter(TAG, "unRegisterReceiver");
        // An IllegalArgumentException from unregistering a receiver that isn't registered is
        // logged and ignored.
        if (mTrackingFailedReceiver != null) {
            try {
                mContext.unregisterReceiver(mTrackingFailedReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }
            mTrackingFailedReceiver = null;
        }
        if (mLocaleReceiver != null) {
            try {
                mContext.unregisterReceiver(mLocaleReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }
            mLocaleReceiver = null;
        }
        if (mExternalDisplayDetectHandler != null) {
            mExternalDisplayDetectHandler.stopMonitoring();
        }
    }

    private void registerBGControllerReceiver() {
        // Listens for play and pause commands from the background controller service through local
        // broadcasts.
        Log.enter(TAG, "registerBGControllerReceiver");
        if (allowBackgroundFunc() == false) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_control_player");
        intentFilter.addDataScheme("scheme_uliza_bg_controller");
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(receiverFromBGService, intentFilter);
    }

    private void unregisterBGControllerReceiver() {
        Log.enter(TAG, "unregisterBGControllerReceiver");
        if (allowBackgroundFunc() == false) {
            return;
        }
        // Also hides the background controller and stops the service.
        toggleBackgroundController(false);
        if (receiverFromBGService != null) {
            try {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiverFromBGService);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, e.getMessage());
            }
            receiverFromBGService = null;
        }
        BGControllerService.finishBGControllerService(mContext);
    }

    private void skipCurrentMedia() {
        Log.d(TAG, "Enter skipCurrentMedia");

        // Skips only when the asset allows it for the current player state, then sends an "adskip"
        // event.
        if (mCurrentMoviePlayerAsset != null && mPlayer != null && mCurrentMoviePlayerAsset.canSkip(mPlayer)) {
            mPlayer.skip();

            if(mPlayerFragmentCallback != null) {
                mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("adskip"));
            }
        }
    }

    private void seekForwardWithSkipOffset() {
        // Example: a 10 s skip at speed 2.0 seeks 5000 ms of this variant, which is 10 s of
        // first-index time. A zero offset, a zero speed or a seek in progress does nothing.
        if (mPlayer != null && skipForwardButtonSeconds != 0 && !mPlayer.isSeeking()) {
            double speed = mMoviePlayerParam.getSpeed();
            if (speed != 0) {
                mPlayer.seekWithOffset((int)((double)skipForwardButtonSeconds * 1000 / speed));
            }
        }
    }

    private void seekBackWardWithSkipOffset() {
        // Example: a 10 s backward skip at speed 0.5 seeks back 20000 ms.
        if (mPlayer != null && skipBackwardButtonSeconds != 0 && !mPlayer.isSeeking()) {
            double speed = mMoviePlayerParam.getSpeed();
            if (speed != 0) {
                mPlayer.seekWithOffset((int)(-(double)(skipBackwardButtonSeconds * 1000) / speed));
            }
        }
    }

    private void togglePlayerPortraitExpand(MotionEvent e) {
        Log.enter(TAG, "togglePlayerPortraitExpand", "");

        // Double tap toggles expand only in portrait, for a horizontal video that isn't seeking,
        // in fullscreen mode or without a controller interface, and when the enlargement setting
        // for content or ads allows it.
        if ((!isPlayingContentVideo() || RemoteEnv.isAvailableEnlargementFunc()) &&
                (!isPlayingAdvertisement() || RemoteEnv.isAvailableEnlargementFuncAdvertisement()) &&
                (mPlayerFragmentController == null || mPlayerFragmentController.isPlayerFullscreenMode()) &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && mHorizontalVideo && !mPlayer.isSeeking()) {
            mLastPortraitExpandMode = !mLastPortraitExpandMode;

            if (mLastPortraitExpandMode) {
                Log.d(TAG, "makePlayerPortraitExpand");
                makePlayerPortraitExpand(e);
            } else {
                Log.d(TAG, "resetPlayerPortraitExpand");
                resetPlayerPortraitExpand();
            }
        }
    }

    private void makePlayerPortraitExpand(MotionEvent e) {
        // Needs a laid-out container; it scales the container to the window height and shifts it
        // so the tapped point moves toward the center.
        if (mSurfaceContainer.getWidth() == 0 || mSurfaceContainer.getHeight() == 0) {
            return;
        }

        View v = getView();

        if (v == null) {
            return;
        }

        int windowWidth = v.getWidth();
        int windowHeight = v.getHeight();
        int containerWidth = mSurfaceContainer.getWidth();
        int containerHeight = mSurfaceContainer.getHeight();

        // Example: window 1080x1920, container 1080x608, tap at x=270: scale≈3.158, width≈3410,
        // x≈540-853=-313, within range; adding 0.5*(3410-1080)≈1165 gives a margin of about 852.
        if (containerHeight != windowHeight) {
            double scale = (double)windowHeight / (double)containerHeight;
            double expandedVideoWidth = (double)containerWidth * scale;
            double x = windowWidth / 2.0 - e.getX() * scale;

            // Clamping keeps the left edge at or left of the window's left and the right edge at
            // or right of the window's right.
            if (x > 0) {
                x = 0;
            } else if (x + expandedVideoWidth < windowWidth) {
                x = windowWidth - expandedVideoWidth;
            }

            x += 0.5 * (expandedVideoWidth - windowWidth);

            setViewRect(mSurfaceContainer, (int)expandedVideoWidth, windowHeight);
            setViewMargin(mSurfaceContainer, (int)x, 0, 0, 0);
        }
    }

    private void resetPlayerPortraitExpand() {
        mLastPortraitExpandMode = false;

        // -1 is MATCH_PARENT for both dimensions.
        setViewRect(mSurfaceContainer, -1, -1);
        setViewMargin(mSurfaceContainer, 0, 0, 0, 0);
    }

    private void setViewRect(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        lp.height = height;
        view.setLayoutParams(lp);
    }

    private void setViewMargin(View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams mlp = ((ViewGroup.MarginLayoutParams) view.getLayoutParams());
        mlp.setMargins(left, top, right, bottom);
        view.setLayoutParams(mlp);
    }

    private boolean isBehindLiveWindow(ExoPlaybackException e) {
        // Only source errors are checked; the cause chain is walked until a
        // BehindLiveWindowException turns up or the chain ends.
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }

        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private void toggleProgressDialog(boolean visible) {
        Log.enter(TAG, "toggleProgressDialog", "visible=" + visible);

        if (mMovieControllerView == null) {
            return;
        }

        // Showing progress hides the replay button; hiding it re-applies the controller state when
        // visible, because the buttons shown depend on whether progress is visible.
        if (visible) {
            mMovieControllerView.toggleReplayButtonVisibility(false);
        }
        mMovieControllerView.toggleProgressVisibility(visible);

        // Show the controller again once loading has finished
        if (!visible && isMovieControllerVisible()) {
            _showMovieController();
        }
    }

    protected void closePlayer() {
        Log.enter(TAG, "stopPlaybackWithUserOperation", "");

        // Sets the closing flag first, so trackers report the release as a stop, then releases the
        // player and finishes with result code 2.
        mPlayerClosing = true;

        releasePlayer();

        if(getActivity() != null) {
            getActivity().setResult(2);
            getActivity().finish();
        }
    }

    protected void toggleFullscreen() {
        Log.d(TAG, "WHAT_TOGGLE_SCREEN_ORIENTATION");
        mHandler.sendEmptyMessage(WHAT_TOGGLE_SCREEN_ORIENTATION);
    }

    /**
     * Method to indicate this video is horizontal video or vertical video
     * @return - true: the video is displayed in horizontal direction, false: the video is displayed in vertical direction
     */
    protected boolean isHorizontalVideo() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Compares the display aspect with the video aspect. On a 1080x1920 screen (0.5625), a
        // 640x480 video counts as horizontal, a 480x640 one (0.75) too since 0.5625 is not
        // greater, while 480x1080 (0.44) does not. The container must be laid out.
        double dar = (double)displayMetrics.widthPixels / (double)displayMetrics.heightPixels;
        double ar = (double)mSurfaceContainer.mVideoWidth / (double)mSurfaceContainer.mVideoHeight;

        return (mSurfaceContainer.getHeight() != 0 && mSurfaceContainer.getWidth() != 0) && ( mSurfaceContainer.mVideoHeight <= mSurfaceContainer.mVideoWidth || !(dar > ar));
    }

    private void setupViewController(MoviePlayerAsset asset) {
        Log.enter(TAG, "setupViewController", "");
        // Resets the controller, then sets title, web page button, ad styling, skip, seek bar,
        // speed button, cardboard, cast, subtitles and title style for the asset.
        mMovieControllerView.reset();

        mMovieControllerView.setTitle(asset.getTitle());
        mMovieControllerView.toggleWebPageButtonVisibility(!TextUtils.isEmpty(asset.getWebPageUrl()));

        mMovieControllerView.setSeekBarColor(isPlayingLinearAd());
        mMovieControllerView.enableRemainingTimeView(isPlayingLinearAd());

        if (asset.getSkippablePosition() < 0) {
            mMovieControllerView.enableSkipButton(false);
        } else {
            mMovieControllerView.enableSkipButton(true);
        }

        if (asset.isAllowSeekForward() && asset.isAllowSeekRewind()) {
            mMovieControllerView.enableSeekBar(true);
        }

        //再生速度指定ボタン表示
        mMovieControllerView.toggleSpeedButtonVisibility(false);
        // The rate-list speed button, not shown for live, takes priority over the playlist-variant
        // speed button.
        if(isPlaybackRateAvailableByIntentParams()) {
            if (!mPlayer.isLive()) {
                mMovieControllerView.toggleSpeedButtonVisibility(true);
                mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);
            }
        } else if(isPlaybackRateAvailableByPlayList()) {
            mMovieControllerView.toggleSpeedButtonVisibility(true);
            mMovieControllerView.setSpeedButtonValue(mMoviePlayerParam.getSpeed());
        }

        // Cardboard mode available only for panorama video on supported devices
        if (isPanorama() && VRPlayer.isCardboartModeSupported(getActivity())) {
            mMovieControllerView.toggleCardBoardViewButtonVisibility(true);
        } else {
            mMovieControllerView.toggleCardBoardViewButtonVisibility(false);
        }

        updateCastButton();
        updateSubtitleButton();
        updateTitleStyle(getResources().getConfiguration().orientation);
    }

    /**
     * 再生パラメータで再生レートが指定されていて、広告再生中でなく、プレイヤーが再生レート変更に対応している場合に可能と判定します。
     */
    private boolean isPlaybackRateAvailableByIntentParams() {
        return mVideoAccessor != null && mPlayer != null && mMoviePlayerParam != null && !mVideoAccessor.isPlayingAdvertise() && mPlayer.isPlaybackRateAvailable() && mMoviePlayerParam.getPlaybackRates() != null;
    }

    /**
     * 再生リストが再生レート別のリストで、複数の項目を持つ場合に可能と判定します。
     */
    private boolean isPlaybackRateAvailableByPlayList() { return mPlayList != null && mPlayList.isPlaybackrateList() && mPlayList.size() > 1; }

    public void preparePlayer() {
        // Entry point of WHAT_PREPARE_PLAYER: drops duplicates, starts the prepare chain, and sets
        // up analytics for content that isn't a local file.
        Log.enter(TAG, "preparePlayer", "");

        mHandler.removeMessages(WHAT_PREPARE_PLAYER);

        preparePlayer2();

        Uri uri = Uri.parse(mMoviePlayerParam.getContentUrl());
        if(TextUtils.isEmpty(uri.getScheme()) || uri.getScheme().equals("file")) {
            //ローカル再生の場合 Google Analytics利用せず
            Log.d(TAG, "Do not use Google Analytics for download playback.");
        } else {
            initGoogleAnalytics();
        }
    }

    private void preparePlayer2() {
        // Decides whether a HEAD probe is needed: local files, ads, WVM content and explicit
        // http/https protocols go straight to preparePlayer3, while other remote content is probed
        // and may switch to the fallback URL.
        Log.enter(TAG, "preparePlayer2", "");

        Uri uri = Uri.parse(mCurrentMoviePlayerAsset.getPath());
        if(!TextUtils.isEmpty(uri.getScheme()) && !uri.getScheme().equals("file")) {
            if(mVideoAccessor.isPlayingAdvertise()) {
                preparePlayer3();
            } else {
                if(mCurrentMoviePlayerAsset.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM) {
                    // ContentTypeが明示的に指定されている場合は以降の処理を行わない
                    preparePlayer3();
                } else {
                    String protocol = mMoviePlayerParam.getContentProtocol();
                    if (protocol != null && protocol.matches("^https?$")) {
                        preparePlayer3();
                    } else {
                        // フォールバック用のHEADリクエスト処理を行います.
                        if (mCurrentMoviePlayerAsset != null) {
                            HttpTrafficFallback httpTraffic = new HttpTrafficFallback();
                            httpTraffic.method = "HEAD";
                            httpTraffic.url = mCurrentMoviePlayerAsset.getPath();
                            httpTraffic.sendRequest(new HttpClient.Listener<HttpTrafficFallback>() {
                                @Override
                                public void onResponse(HttpTrafficFallback response, int statusCode, Exception cause) {
                                    Log.enter(TAG, "onResponse");

                                    if (!mPlayerClosing) {
                                        // A failed probe shows an alert and rebuilds content
                                        // without preparing; the user's retry then runs initialize
                                        // again.
                                        if (statusCode != 200) {
                                            showAlertHeadRequestError(cause, statusCode);
                                            //メイン動画のセットアップだけ行う
                                            setupContentVideo(false);
                                            mCurrentMoviePlayerAsset = mContentVideoAsset;
                                        } else {
                                            if (response.isFallbacked) {
                                                setupContentVideo(true);
                                                mCurrentMoviePlayerAsset = mContentVideoAsset;
                                            }

                                            preparePlayer3();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } else {
            preparePlayer3();
        }
    }

    private void initGoogleAnalytics() {
        //Google Analytics 有効化チェック
        Log.enter(TAG, "initGoogleAnalytics");
        // Creates the analytics object once, when it is enabled and the tracking and content ids
        // pass validation, records fullscreen mode, ad count and tracking id, then reports play.
        String googleAnalyticsTrackingId = AnalyticsGA.getParamOfTrackingId(mMoviePlayerParam);
        String googleAnalyticsContentId = AnalyticsGA.getParamOfoContentId(mMoviePlayerParam);
        if(AnalyticsGA.getParamOfEnableGa(mMoviePlayerParam) &&
                AnalyticsGA.validateOptions(mMoviePlayerParam, googleAnalyticsTrackingId, googleAnalyticsContentId)) {
            if(mAnalyticsGA == null && mMoviePlayerParam != null) {
                mAnalyticsGA = new AnalyticsGA(getContext(), mMoviePlayerParam.getAnalyticsGACustomData(), googleAnalyticsContentId);
                mAnalyticsGA.mIsFullScreen = mMoviePlayerParam.isFullscreenMode();

                // 広告管理オブジェクトがある場合にはその広告本数を登録
                if (mAdManager != null) {
                    mAnalyticsGA.mAdConfigCount = mAdManager.getAdCount();
                }

                mAnalyticsGA.mTrackingId  =  googleAnalyticsTrackingId;

                mAnalyticsGA.onPlay();

            }
        }
    }

    private void showAlertHeadRequestError(Exception cause, int statusCode) {
        // The detail message comes from the exception when there is one, otherwise from the text
        // of an invalid-response-code exception for the status.
        String detailMessage = "";
        if (cause != null) {
            ExoPlayerErrorStatus errorStatus = ExoPlayerErrorStatus.fromException(mContext, cause);
            detailMessage = errorStatus.message;
        } else {
            HttpDataSource.InvalidResponseCodeException invalidCodeException = new HttpDataSource.InvalidResponseCodeException(statusCode, null, null);
            detailMessage = invalidCodeException.getMessage();
        }

        EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                .setStatus(12001)
                .setDetailCode(String.valueOf(1))
                .setDetailMessage(detailMessage)
                .build();
        performErrorAction(alertViewParam);
    }

    private void preparePlayer3() {
        // Final prepare step: gives up when finishing, not resumed, an alert is up, the display
        // policy is broken, no asset is set, or a player is already playing; it retries after 1 s
        // without surface or focus or on IllegalArgumentException, and shows status 12003 on other
        // errors.
        Log.enter(TAG, "preparePlayer3", "");

        mHandler.removeMessages(WHAT_PREPARE_PLAYER);

        // The activity is notified before any of the cancel checks.
        mPlayerFragmentCallback.onPrepare();

        if (getActivity().isFinishing() || !isResumed()) {
            Log.d(TAG, "Cancel preparePlayer since activity will finish or fragment is not in resume state");
            return;
        }

        if (!isActive()) {
            Log.d(TAG, "############### prepare cancelled!! isActive() == false");
            return;
        }

        if (isViolateExternalDisplayConnectivityPolicy()) {
            showAlertStoppedPlaybackExternalDisplayDetected();
            return;
        }

        if (mCurrentMoviePlayerAsset == null) {
            Log.d(TAG, "############### prepare cancelled!! No Media Asset was set yet");
            return;
        }

        if(mPlayer != null && mPlayer.isPlaying()) {
            Log.d(TAG, "############### prepare cancelled!! Playback is ongoing, please release in advance");
            return;
        }

        boolean hasError = true;
        try {
            toggleProgressDialog(true);

            // A non-panorama player needs window focus and a surface holder; the VR view doesn't
            // use the holder.
            if ((getActivity().hasWindowFocus() && mSurfaceHolder != null) || isPanorama()) {
                mCurrentMoviePlayerAsset.getStartPosition();

                initPlayer();
                hasError = false;
                setSurfaceViewVisibility(false);
                resetPlayerPortraitExpand();
            } else {
                Log.d(TAG, "Retry prepare: " + (getActivity().hasWindowFocus() ? "Surface Holder not available" : "Lost Window Focus"));
                Log.d(TAG, "WHAT_PREPARE_PLAYER 4");
                mHandler.sendEmptyMessageDelayed(WHAT_PREPARE_PLAYER, PERIOD_RETRY_PREPARE_MEDIAPLAYER);
                return;
            }
        } catch (IllegalArgumentException ie) {
            Log.d(TAG, "Unable to prepare Player", ie);
            Log.d(TAG, "WHAT_PREPARE_PLAYER 5");
            mHandler.sendEmptyMessageDelayed(WHAT_PREPARE_PLAYER, PERIOD_RETRY_PREPARE_MEDIAPLAYER);
        } catch (Exception e) {
            Log.e(TAG, "Failed setVideoURI: " + mCurrentMoviePlayerAsset.getPath(), e);

            EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                    .setTitle(getString(R.string.playbackerror_title_fail_playback))
                    .setStatus(12003)
                    .setDetailMessage(e.getClass().getSimpleName())
                    .build();
            performErrorAction(alertViewParam);
        } finally {
            // Releases a half-built player whenever creation didn't finish, including the retry
            // paths.
            if (hasError) {
                releasePlayer();
            }
        }

        if(!hasError) {
            // Media analytics apply only to content, not to panorama, and not when background
            // playback is configured.
            if (mCurrentMoviePlayerAsset == mContentVideoAsset && !isPanorama() && !RemoteEnv.enableBackgroundPlayback()) {
                if (mMediaAnalytics == null && !TextUtils.isEmpty(RemoteEnv.getAkamaiMediaAnalyticsConfig())
                        && !(mMoviePlayerParam.isLocalMedia() || mMoviePlayerParam.isPlayList())) {
                    MediaAnalyticsConfig.Builder builder = new MediaAnalyticsConfig.Builder();
                    builder.setConfigPath(RemoteEnv.getAkamaiMediaAnalyticsConfig());
                    builder.setPlayerId("ULIZAPlayer(Android)_2.11.1");
                    if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.HLS) {
                        builder.setContentType(MediaAnalyticsConfig.ContentType.HLS);
                    } else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM) {
                        builder.setContentType(MediaAnalyticsConfig.ContentType.WVM);
                    } else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.MP4) {
                        builder.setContentType(MediaAnalyticsConfig.ContentType.MP4);
                    }

                    // The advertising id becomes the viewer id when present; mAdControllerManager
                    // must be set here.
                    String gaid = mAdControllerManager.getAdvertisingInfo().getAdvertisingId();
                    if (!TextUtils.isEmpty(gaid)) {
                        builder.setViewerId(gaid);
                    }

                    builder.setUserAgent(HttpTraffic.makeUserAgent(null));

                    Map<String, String> custom = mMoviePlayerParam.getAkamaiCustomData();
                    if (custom != null) builder.addCustomDataAll(custom);

                    mMediaAnalytics = new MediaAnalyticsAdapter(getActivity().getApplicationContext(), builder.build());
                }
                if (mMediaAnalytics != null) {
                    mMediaAnalytics.startProcess(mPlayer);
                }
            }
        }
    }


    private void onCompletedContentVideoAndAdvertisement()
    {
        // Runs after content and ads are done. Under IMA it waits until all ads report complete;
        // then it sends completion events and, on the next loop, releases the player and shows the
        // replay state with the content title.
        Log.enter(TAG, "onCompletedContentVideoAndAdvertisement");
        mIsFirstPlayback = false;

        if (mPlayerFragmentCallback != null) {
            boolean isCompletionAllAd = true;
            if (AdManagerBasedIMA.available() && mAdManager != null && mAdManager.isIMA()) {
                AdManagerBasedIMA adManagerBasedIMA = (AdManagerBasedIMA) mAdManager;
                Log.d(TAG, "isCompletionAllAd:" + adManagerBasedIMA.isCompletionAllAd());
                isCompletionAllAd = adManagerBasedIMA.isCompletionAllAd();
            }

            if (!isCompletionAllAd) {
                return;
            }
            mPlayerFragmentCallback.onCompletePlayback();
            mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("complete"));
            if (mAnalyticsGA != null) {
                mAnalyticsGA.onCompletion();
            }
        }

        if (mContentVideoAsset != null)
        {
            mContentVideoAsset.setVideoSize(new Point(0, 0));
        }

        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!getActivity().isFinishing())
                {
                    releasePlayer();
                    mCurrentMoviePlayerAsset = mContentVideoAsset;
                    mCurrentMediaTracker = mContentVideoTracker;
                    mMovieControllerView.setTitle(mContentVideoAsset.getTitle());
                    mWaitingReplay = true;
                    toggleProgressDialog(false);
                    showMovieController(-1);
                }
            }
        });
    }


    public boolean isAlertShowing()
    {
        return mAlertView != null && mAlertView.isShowing();
    }


    private boolean isActive()
    {
        // Inactive while an alert is up or the fragment isn't resumed.
        boolean active = true;
        if (mAlertView != null && mAlertView.isShowing() ||
                !isResumed())
        {
            active = false;
        }
        return active;
    }


    private void acquireWvmRights()
    {
        Log.enter(TAG, "acquireWvmRights", "");
        if (mWvCtrl == null) {
            throw new IllegalStateException();
        }

        WvRightsLoader.Params params = new WvRightsLoader.Params();
        params.assetPath = mMoviePlayerParam.getContentUrl();
        params.wvStreamId = mMoviePlayerParam.getWidevineStreamId();
        // Streamed single items pass their secure token; local media and playlist items request a
        // ticket instead.
        if (mPlayList == null) {
            if(mMoviePlayerParam.isLocalMedia()) {
                params.ticket = null;
                params.needTicketAcquisition = true;
            }
            else {
                params.ticket = mMoviePlayerParam.getSecureToken();
                params.needTicketAcquisition = false;
            }
        } else {
            params.ticket = null;
            params.needTicketAcquisition = true;
        }

        mWvRightsLoader = new WvRightsLoader(mContext, mWvCtrl, params, mWvRightsLoaderCb);
        mWvRightsLoader.startAcquire();
    }


    protected void handleMessage(Message msg)
    {
        // Dispatch point of every handler message; runs on the main thread.
        switch (msg.what)
        {
            case WHAT_PREPARE_PLAYER:
                Log.enter(TAG, "handleMessage", "WHAT_PREPARE_PLAYER");
                preparePlayer();
                break;
            case WHAT_UPDATE_PROGRESS:
                updateProgress();
                break;
            case WHAT_HIDE_CONTROLLER:
                Log.enter(TAG, "handleMessage", "WHAT_HIDE_CONTROLLER");
                hideMovieController();
                break;
            // バックグラウンド中は解析情報を定期的に更新する
            case WHAT_GOOGLE_ANALYTICS:
            {
                // Refreshes analytics every 500 ms only while analytics exist and the fragment is
                // in the background.
                boolean isUpdateGoogleAnalyticsInfo = isUpdateGoogleAnalyticsInfo();
                if (isUpdateGoogleAnalyticsInfo && isInBackground()) {
                    mHandler.sendEmptyMessageDelayed(WHAT_GOOGLE_ANALYTICS, 500L);
                }
                break;
            }
            case WHAT_INITIALIZE:
                Log.enter(TAG, "handleMessage", "WHAT_INITIALIZE");
                initialize();
                break;
            // 端末固有の再生キーの処理
            case WHAT_HANDLE_KEYEVENT:
                if (mMediaKeyDispatcher != null) {
                    mMediaKeyDispatcher.onHandleKeyEvent(msg.arg1, msg.arg2);
                }
                break;
            // 横画面ボタンタップ
            case WHAT_TOGGLE_SCREEN_ORIENTATION:
                Log.enter(TAG, "handleMessage", "WHAT_TOGGLE_SCREEN_ORIENTATION");
                toggleScreenOrientation();
                break;
            // プレイヤーを閉じる
            case WHAT_CLOSE_PLAYER:
                Log.enter(TAG, "handleMessage", "WHAT_CLOSE_PLAYER");
                closePlayer();
                break;
            default:
                Log.enter(TAG, "handleMessage", "");
                break;
        }
    }


    private boolean isUpdateGoogleAnalyticsInfo()
    {
        // Pushes the background flag, the rate with one decimal, the position and the subtitle
        // label into analytics; returns whether analytics exist.
        boolean result = false;
        if (mAnalyticsGA != null) {
            mAnalyticsGA.mIsBackGround = isInBackground();
            if (mPlayer != null) {
                mAnalyticsGA.mPlaybackRate = String.format("%.1f", mPlayer.getPlaybackRate());
                mAnalyticsGA.onTimeUpdate(mPlayer.getCurrentPosition());
            }
            if (mSubtitleHandler != null) {
                mAnalyticsGA.mCurrentSubtitle = mAnalyticsGA.getSubTitle(mSubtitleHandler.getLanguage(), mSubtitleHandler.getLabels());
            }
            result = true;
        }
        return result;
    }


    // トークンの再取得を試行するが、アプリケーション側が未対応の場合はエラーとする
    protected void handleAuthFailed(boolean attemptRenewSession, int status)
    {
        // When renewal is attempted and the renewal activity launches, this player finishes with
        // result -2 on the next loop; otherwise the status is shown in an alert.
        boolean launchedActivity = false;
        if (attemptRenewSession)
        {
            String action = ResourceUtils.getString(mContext,
                    "ulizaplayer.intent.ACTION_ATTEMPT_RENEW_SESSION");
            launchedActivity = MainActivity2.startActivityWithPrivateAction(mContext, action, null);
            if (launchedActivity)
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        releasePlayer();
                        getActivity().setResult(-2);
                        getActivity().finish();
                    }
                });
                return;
            }
        }
        if (!launchedActivity)
        {
            if (allowBackgroundFunc()) {
                toggleBackgroundController(false);
            }
            EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                    .setTitle(getString(R.string.playbackerror_title_fail_playback))
                    .setStatus(status)
                    .build();
            performErrorAction(alertViewParam);
        }
    }


    // 横画面ボタンがタップされたときの方向を制御する
    private void toggleScreenOrientation()
    {
        Log.enter(TAG, "toggleScreenOrientation", "current=" + getActivity().getRequestedOrientation());
        if (mOrientationResetHandler == null)
        {
            Log.e(TAG, "Orientation Reset Handler has not been initialized");
        }
        else
        {
            int requestOrientation;
            Configuration configuration = getResources().getConfiguration();
            // Requests the opposite sensor orientation and asks the reset handler to enable itself
            // if needed.
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                requestOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            } else {
                requestOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            }
            getActivity().setRequestedOrientation(requestOrientation);
            mOrientationResetHandler.enableIfNecessary();
        }
    }


    protected boolean isPlayerClosing()
    {
        // Parsed as (closing flag or no activity) ? true : activity finishing.
        return mPlayerClosing || getActivity() == null ? true : getActivity().isFinishing();
    }


    private void setSurfaceViewVisibility(boolean b)
    {
        // Hiding the surface also lowers the volume to 1%, so a preparing player is nearly silent
        // until onPrepared.
        if (b) {
            if (mPlayer != null) {
                mPlayer.setVolume(1.0f, 1.0f);
            }
            mSurfaceOverlayView.setVisibility(View.INVISIBLE);
        } else {
            if (mPlayer != null) {
                mPlayer.setVolume(0.01f, 0.01f);
            }
            mSurfaceOverlayView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isSurfaceViewHidden()
    {
        return mSurfaceOverlayView != null && mSurfaceOverlayView.getVisibility() == View.VISIBLE;
    }


    private void setupContentVideo()
    {
        setupContentVideo(false);
    }

    private void setupContentVideo(boolean httpFallback)
    {
        // Builds mContentVideoAsset from the parameter: streamed WVM uses the widevine scheme
        // without query or fragment, and an SSL URL can be switched to its fallback form.
        Log.enter(TAG, "setupContentVideo", "httpFallback=" + httpFallback);

        String path;
        if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM &&
                !mMoviePlayerParam.isLocalMedia()) {
            Uri contentUri = Uri.parse(mMoviePlayerParam.getContentUrl());
            path = contentUri.buildUpon()
                    .scheme("widevine")
                    .clearQuery()
                    .fragment(null)
                    .toString();
        } else {
            path = mMoviePlayerParam.getContentUrl();
        }

        if (httpFallback && UriUtils.isUrlOverSsl(path)) {
            path = UriUtils.fallbackURL(path);
        }

        // 開始位置が 1 秒以下の場合は先頭から再生する
        int startPosition = 0;
        if (mChangeContentPosition > 0) {
            startPosition = mChangeContentPosition;
        } else {
            if (mMoviePlayerParam.getStartPosition() > 0) {
                startPosition = mMoviePlayerParam.getStartPosition() * 1000;
            }
        }
        // Example: a start parameter of 1 gives 1000 ms, which is reset to 0; 2 gives 2000 ms and
        // is kept.
        if (startPosition > 0 && startPosition <= 1000) {
            startPosition = 0;
        }

        mContentVideoAsset = new MoviePlayerAsset.Builder()
                .setTitle(mMoviePlayerParam.getTitle())
                .setPlaybackRate(mMoviePlayerParam.getSpeed())
                .setPath(path)
                .setContentType(mMoviePlayerParam.getContentType())
                .setStartPosition(startPosition)
                .setSkippablePosition(-1)
                .setAllowPause(true)
                .setAllowSeekForward(true)
                .setAllowSeekRewind(true)
                .setRewindPeriodIfSeekEnd(getRewindPeriodIfSeekEnd(mMoviePlayerParam.getContentType()))
                .setPanoramaParam(mMoviePlayerParam.getPanoramaParam())
                .setIsPlayListContents(mPlayList == null ? false : true)
                .build();
    }


    private int getRewindPeriodIfSeekEnd(MediaType.MediaContentType contentType)
    {
        // Rewind period per content type from the remote settings; other types use the "other"
        // value.
        int rewindPeriodIfSeekEnd = 0;
        switch (contentType) {
            case HLS:
                rewindPeriodIfSeekEnd = RemoteEnv.getRewindPeriodIfSeekEndByHls();
                break;
            case MP4:
                rewindPeriodIfSeekEnd = RemoteEnv.getRewindPeriodIfSeekEndByMp4();
                break;
            case WIDEVINE_WVM:
                rewindPeriodIfSeekEnd = RemoteEnv.getRewindPeriodIfSeekEndByWvm();
                break;
            case DASH:
                rewindPeriodIfSeekEnd = RemoteEnv.getRewindPeriodIfSeekEndByDash();
                break;
            default:
                rewindPeriodIfSeekEnd = RemoteEnv.getRewindPeriodIfSeekEndByOther();
                break;
        }
        return rewindPeriodIfSeekEnd;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.enter(TAG, "onConfigurationChanged", "");
        super.onConfigurationChanged(newConfig);

        if (mMovieControllerView != null) {
            // In landscape with the overlay web view showing, the nav bar stays hidden; system UI
            // may hide only in landscape.
            boolean hiddenNav = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && isShowingOverlayWebView();
            mMovieControllerView.setNavVisibility(!hiddenNav);
            mMovieControllerView.allowHideSystemUi(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
            toggleCompanionAdVisibility(newConfig);
        }

        // 横画面になった場合、縦画面での最大化を解除する
        if (mPlayerFragmentController != null)
        {
            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                resetPlayerPortraitExpand();
            }
        }

        // In fullscreen mode the controller is just shown; otherwise the expanded state follows
        // the orientation.
        if (mPlayerFragmentController != null && mPlayerFragmentController.isPlayerFullscreenMode()) {
            showMovieController();
        } else {
            toggleExpandOrCollapseFromOrientation(newConfig);
        }

        updateTitleStyle(newConfig.orientation);

        updateSubtitleView(newConfig.orientation);
        toggleControllerFitsSystemWindow(newConfig);
    }


    public void updateTitleStyle(int orientation)
    {
        Log.enter(TAG, "updateTitleStyle");
        if (mMovieControllerView != null)
        {
            // Landscape counts as fullscreen for the title style.
            boolean isFullscreen = orientation == Configuration.ORIENTATION_LANDSCAPE;
            mMovieControllerView.setTitleStyle(isFullscreen, isPlayingLinearAd());
        }
    }


    private void toggleCompanionAdVisibility()
    {
        Configuration configuration = null;
        if (getResources() != null)
        {
            configuration = getResources().getConfiguration();
        }
        if (configuration != null)
        {
            toggleCompanionAdVisibility(configuration);
        }
    }


    private void toggleCompanionAdVisibility(Configuration config)
    {
        // The companion ad frame is shown only in portrait.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mMovieControllerView.toggleCompanionAdFrameVisibility(true);
        } else {
            mMovieControllerView.toggleCompanionAdFrameVisibility(false);
        }
    }


    protected boolean isPlayingContentVideo()
    {
        // Compares the player's asset with the content asset through equals.
        return mPlayer != null &&
                mPlayer.getAsset() != null && mContentVideoAsset != null &&
                mPlayer.getAsset().equals(mContentVideoAsset);
    }


    protected boolean isPlayingAdvertisement()
    {
        return mPlayer != null &&
                mPlayer.getAsset() != null &&
                mPlayer.getAsset() instanceof LinearAdAsset;
    }


    protected boolean isPlayingLinearAd()
    {
        // Without a player the current asset is used, so an ad about to be prepared counts as
        // playing until it finishes.
        boolean isPlayingLinearAd = false;
        if (mPlayer != null && mPlayer.getAsset() != null) {
            if (mPlayer.getAsset() instanceof LinearAdAsset
                    && !mPlayer.getAsset().isPlaybackFinished()) {
                isPlayingLinearAd = true;
            }
        } else if (mCurrentMoviePlayerAsset != null
                && mCurrentMoviePlayerAsset instanceof LinearAdAsset) {

            if (!mCurrentMoviePlayerAsset.isPlaybackFinished()) {
                isPlayingLinearAd = true;
            }
        }
        return isPlayingLinearAd;
    }


    protected boolean isContentVideoCompleted()
    {
        // No content asset counts as completed.
        return mContentVideoAsset == null || mContentVideoAsset.isPlaybackFinished();
    }



    // API(MoviePlayerParam) から設定されたパラメータ等のチェック
    private String findParamError()
    {
        // Returns the first problem found, or null: missing WVM stream id, unsupported DASH,
        // panorama below API 19 or not HLS/MP4, no allowed network for streamed content, or a
        // missing or unreadable local file.
        String errorMsg = null;
        Log.enter(TAG, "findParamError", "");
        if (mMoviePlayerParam == null)
        {
            // A missing parameter yields no error here.
            Log.d(TAG, "MoviePlayerParam was not set yet");
        }
        else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM &&
                TextUtils.isEmpty(mMoviePlayerParam.getWidevineStreamId()))
        {
            errorMsg = "WidevineStreamId is empty";
        }
        else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.DASH &&
                !AppOption.isDashPlaybackSupported())
        {
            errorMsg = getString(R.string.playbackerror_desc_unsupport_content);
        }
        else if (mMoviePlayerParam.getPanoramaParam() != null &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            // パノラマ動画は Android4.4 以上のみサポート
            errorMsg = getString(R.string.playbackerror_desc_unsupport_content);
        }
        else if (mMoviePlayerParam.getContentType() != MediaType.MediaContentType.HLS &&
                mMoviePlayerParam.getContentType() != MediaType.MediaContentType.MP4 &&
                mMoviePlayerParam.getPanoramaParam() != null)
        {
            // パノラマ動画は HLS か Mp4 のみサポート
            errorMsg = getString(R.string.playbackerror_desc_unsupport_content);
        }
        else if (!mMoviePlayerParam.isLocalMedia())
        {
            int checkResult = NetworkUtils.checkNetworkStat(mContext);
            if (checkResult != NetworkUtils.NETWORK_NO_ERROR)
            {
                // A mobile-data restriction gets its own message; other network problems share
                // one.
                if (checkResult == NetworkUtils.NETWORK_NOT_ALLOWED_MOBILE) {
                    errorMsg = getString(R.string.msg_not_allowed_3g_playback);
                } else {
                    errorMsg = getString(R.string.msg_network_connection_error);
                }
            }
        }
        else
        {
            File f = new File(mMoviePlayerParam.getContentUrl());
            if (!f.exists()) {
                errorMsg = getString(R.string.msg_not_found_play_contents);
            } else if (!f.canRead()) {
                errorMsg = getString(R.string.msg_not_readable_contents);
            }
        }

        return errorMsg;
    }


    private void toggleExpandOrCollapseFromOrientation(Configuration newConfig)
    {
        Log.enter(TAG, "toggleExpandOrCollapseFromOrientation", "isExpanding=" + mIsExpanding);
        // Landscape means expanded, and analytics record it as fullscreen.
        boolean isExpanding = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (mAnalyticsGA != null) {
            mAnalyticsGA.mIsFullScreen = isExpanding;
        }

        toggleExpandOrCollapse(isExpanding);
    }


    private void toggleExpandOrCollapse(boolean isExpanding)
    {
        // Acts only on a change of state and needs mPlayerFragmentController.
        if (isExpanding != mIsExpanding) {
            mIsExpanding = isExpanding;
            mMovieControllerView.toggleFullscreenButtonImage(isExpanding);
            if (mIsExpanding) {
                mPlayerFragmentController.togglePlayerFullscreen(true);
            } else {
                mPlayerFragmentController.togglePlayerFullscreen(false);
            }
        }
    }


    private void performErrorAction(EmbeddedAlertView.Param alertViewParam)
    {
        performErrorAction(alertViewParam, true);
    }


    private void performErrorAction(EmbeddedAlertView.Param param, boolean retry) {
        // Reports every error except 12004 to the content tracker, tells analytics about non-ad
        // errors, hides the overlay web view, clears all queued work, and shows the alert on the
        // next loop unless one is already up.
        Log.enter(TAG, "performErrorAction", "canRetry=" + retry + " " + param);

        if (param.status != 12004) {
            ContentVideoTracker t = setupContentVideoBeacon(false);
            if (t != null) {
                // Example: status 12003, detail "404" and a null message give "12003_404_null",
                // sent at the last content position.
                StringBuilder builder = new StringBuilder();
                builder.append(param.status);
                builder.append("_");
                builder.append(param.detailCode);
                builder.append("_");
                builder.append(param.detailMessage);
                int position = 0;
                if (mContentVideoAsset != null) {
                    position = mContentVideoAsset.getLastPlaybackPosition();
                }
                t.sendErrorEvent(builder.toString(), position);
            }
        }

        if (mAnalyticsGA != null && !isPlayingLinearAd()) {
            mAnalyticsGA.onError(param.status, param.detailCode, param.detailMessage);
        }

        if (isShowingOverlayWebView()) {
            setOverlayWebViewVisibility(false);
        }

        // Clearing the queue stops retries, progress and hide timers from acting while the alert
        // is up.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAlertView == null) {
                    return;
                } else if (mAlertView.isShowing()) {
                    return;
                }

                // Under IMA during an ad the alert is moved to the end of the controller's
                // children so it draws on top.
                if (RemoteEnv.isUseIMA() && isPlayingLinearAd()) {
                    ViewGroup parent = (ViewGroup) mAlertView.getParent();
                    if (parent != null) {
                        parent.removeView(mAlertView);
                    }
                    mMovieControllerView.addView(mAlertView, mMovieControllerView.getChildCount());
                }
                // The retry button leads to onClickPositive, which re-initializes; the close
                // button leads to onClickNegative, which finishes the activity.
                if (retry) {
                    mAlertView.show(param, getString(R.string.action_retry), null);
                } else {
                    mAlertView.show(param, null, getString(R.string.action_close));
                }
            }
        });
    }


    private ContentVideoTracker setupPlaylistErrorBeacon() {
        // Tracker for playlist failures, built from the original arguments because no variant is
        // selected yet; null when no log API is configured.
        Log.enter(TAG, "setupPlaylistErrorBeacon");
        ContentVideoTracker t = null;
        if (TextUtils.isEmpty(RemoteEnv.getLogApi())) {
            Log.v(TAG, "URL for logging is unavailable");
            return null;
        }
        t = new ContentVideoTracker(mContext, RemoteEnv.getLogApi(), mContentVideoAccessor);
        if (getArguments() != null && getArguments().getParcelable("_param") != null) {
            if (getArguments().getParcelable("_param") instanceof MoviePlayerParam) {
                MoviePlayerParam p = getArguments().getParcelable("_param");
                t = setupStaticBeaconParam(t, p);
            }
        }
        return t;
    }

    private ContentVideoTracker setupContentVideoBeacon(boolean forceRecreate) {
        // Returns null without a log API, reuses the current tracker unless forced, and otherwise
        // builds a new one with the static parameters.
        Log.enter(TAG, "setupContentVideoBeacon");
        ContentVideoTracker t;
        if (TextUtils.isEmpty(RemoteEnv.getLogApi())) {
            Log.v(TAG, "URL for logging is unavailable");
            return null;
        } else if (!forceRecreate && mContentVideoTracker != null) {
            t = mContentVideoTracker;
        } else {
            t = new ContentVideoTracker(mContext, RemoteEnv.getLogApi(), mContentVideoAccessor);
            if (mMoviePlayerParam != null) {
                t = setupStaticBeaconParam(t, mMoviePlayerParam);
            }
        }
        return t;
    }

    private ContentVideoTracker setupStaticBeaconParam(ContentVideoTracker t, MoviePlayerParam p) {
        // Adds stream id, session id, playback rate when a speed string exists, advertising id and
        // preset parameters as query parameters; needs mAdControllerManager.
        Log.enter(TAG, "setupStaticBeaconParam");
        if (!TextUtils.isEmpty(p.getWidevineStreamId())) {
            t.addQueryParam("videoid", p.getWidevineStreamId());
        }

        String s = SessionIdManager.getSessionId(mContext);
        if (!TextUtils.isEmpty(s)) {
            t.addQueryParam(RemoteEnv.getSessionName(), s);
        }
        if (!TextUtils.isEmpty(p.getSpeedString())) {
            t.addQueryParam("playbackrate", String.valueOf(p.getSpeed()));
        }

        String advertisingId = mAdControllerManager.getAdvertisingInfo().getAdvertisingId();
        if (!TextUtils.isEmpty(advertisingId)) {
            t.addQueryParam("deviceid", advertisingId);
        }

        if (!TextUtils.isEmpty(p.getBeaconPresetParams())) {
            t.addQueryParams(p.getBeaconPresetParams());
        }
        return t;
    }

    /**
     * @return true if the content is Widevine WVM and its rights have to be acquired
     */
    private boolean isNeedAcquireRights() {
        // Throws when no WidevineController exists; otherwise true only for WVM content.
        boolean result = true; // WVM
        if (mWvCtrl == null) {
            throw new IllegalStateException("Widevine Controller is not initialized yet");
        }

        if (mMoviePlayerParam.getContentType() != MediaType.MediaContentType.WIDEVINE_WVM) {
            result = false;
        } else if (!mMoviePlayerParam.isLocalMedia()) {
        }

        return result;
    }

    private void queryAd() {
        Log.enter(TAG, "queryAd");
        if (mAdManager != null) {
            mAdManager.queryAd();
        }
    }

    private void initAdManager() {
        // IMA is used when available and enabled, and only with an ad controller, without an ad
        // client for panorama; otherwise the built-in AdManager is created, which needs
        // mAdControllerManager.
        Log.enter(TAG, "initAdManager", "");
        if (AdManagerBasedIMA.available() && RemoteEnv.isUseIMA()) {
            if (mAdControllerManager != null) {
                if (mMoviePlayerParam == null || mMoviePlayerParam.getPanoramaParam() == null) {
                    mAdManager = new AdManagerBasedIMA(mContext, mAdProgress, mAdEventListener, mMovieControllerView, mAdControllerManager.getAdClient());
                } else {
                    // Don't use ad client for 360 movie.
                    mAdManager = new AdManagerBasedIMA(mContext, mAdProgress, mAdEventListener, mMovieControllerView, null);
                }
            }
        } else {
            mAdManager = new AdManager(this, mAdProgress, mAdEventListener, mAdControllerManager.getAdClient());
        }
    }

    public void pullAd(final Ad ad) {
        // Switches to a loaded ad: a null ad moves to the next playback step; otherwise content
        // analytics pause, the player is released, companions show, and the ad asset and tracker
        // are set before preparing on the next loop.
        Log.enter(TAG, "pullAd");
        if (ad == null) {
            handleNextPlayback();
            return;
        } else if (isPlayingContentVideo() && mMediaAnalytics != null) {
            mMediaAnalytics.handlePause();
        }

        boolean isLive = mPlayer != null && mPlayer.isLive();

        releasePlayer();
        if (isLive) {
            // Live content's saved position is set to Integer.MAX_VALUE - 5000 (2147478647) before
            // the ad plays.
            mContentVideoAsset.updateLastPlaybackPosition(Integer.MAX_VALUE - 5000);
        }

        // Companion ad
        resetPlayerPortraitExpand();
        CompanionAdsControllerInterface ca = getCompanionAdsController();
        if (ca != null) {
            toggleCompanionAdVisibility();
            ca.showCompanionAds(ad);
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.enter(TAG, "run", "");
                String  detailButtonText = getDetailButtonTextFromAd(ad);
                if (detailButtonText != null) {
                    mMovieControllerView.setWebPageButtonText(detailButtonText);
                } else {
                    Resources r = getResources();
                    if (r != null) {
                        mMovieControllerView.setWebPageButtonText(r.getString(R.string.ad_video_controller_jump_ad_web_page));
                    }                }

                VideoTracker adTracker = new LinearAdTrackerAdapter(mContext, ad, mAdControllerManager.getAdvertisingInfo());

                LinearAdAsset asset = LinearAdAsset.Builder.fromAd(ad);
                mCurrentMoviePlayerAsset = asset;
                // Under IMA the current tracker is not switched to the ad tracker.
                if (mAdManager == null || mAdManager.isIMA()) {

                } else {
                    mCurrentMediaTracker = adTracker;
                }
                Log.d(TAG, "WHAT_PREPARE_PLAYER 7");
                mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
            }
        });
    }

    private String getDetailButtonTextFromAd(Ad ad) {
        // The button text comes from the ad's first extension; null makes the caller use the
        // default string.
        String detailButtonText = null;
        if (ad != null && ad.getExtensions() != null && !ad.getExtensions().isEmpty()) {
            ExtensionParser parser = new ExtensionParser();
            // ad details
            parser.parse(ad.getExtensions().get(0));
            detailButtonText = parser.getDetailButtonTextFromAd();
        }
        return detailButtonText;
    }

    public CompanionAdsControllerInterface getCompanionAdsController() {
        return mAdControllerManager == null ? null : mAdControllerManager.getCompanionAdsController();
    }

    public void onBackButtonClicked() {
        // Back first closes the overlay web view, then on TV hides a visible controller and
        // cancels a pending seek, and otherwise closes the player.
        Log.enter(TAG, "onBackButtonClicked", "");
        if (isShowingOverlayWebView()) {
            setOverlayWebViewVisibility(false);
        } else if (UiManagerHelper.getUiMode(getActivity()) == UiManagerHelper.UiMode.TELEVISION
                && isMovieControllerVisible()) {
            if (mMediaKeyDispatcher != null) {
                mMediaKeyDispatcher.cancelPendingSeek();
            }
            hideMovieController();
        } else {
            finishPlaybackImmediately();
            if (mAnalyticsGA != null) {
                mAnalyticsGA.onEnd();
            }
        }
    }

    private void finishPlaybackImmediately() {
        Log.d(TAG, "WHAT_CLOSE_PLAYER");
        mHandler.sendEmptyMessage(WHAT_CLOSE_PLAYER);
    }

    //region CompanionAdSlotInterface
    @Override
    public boolean canPlay() {
        Log.enter(TAG, "canPlay", "");
        // The companion slot accepts ads only in fullscreen mode once the controller exists.
        return mMovieControllerView != null && mMoviePlayerParam.isFullscreenMode();
    }

    @Override
    public Companion.Resource preferResource(List<Companion.Resource> resources) {
        Log.enter(TAG, "preferResource", "");
        // Picks the first GIF, JPG or PNG resource; null when there is none.
        Companion.Resource r = null;
        for (Companion.Resource rr : resources) {
            if (rr.getType() == Companion.ResourceType.GIF
                    || rr.getType() == Companion.ResourceType.JPG
                    || rr.getType() == Companion.ResourceType.PNG) {
                r = rr;
                break;
            }
        }
        return r;
    }

    @Override
    public int play(Companion companion, byte[] data) {
        Log.enter(TAG, "play", "");
        // Returns 0 when the image decoded and was shown, 1 when decoding failed; null or empty
        // data throws IllegalArgumentException.
        int result = 1;
        if (data != null && data.length != 0) {
            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (b != null) {
                CompanionImageView v = new CompanionImageView(mContext);

                v.setAdjustViewBounds(true);
                v.setCompanion(companion);
                // Clicks are enabled only when there is a click-through URL.
                boolean enabled = !TextUtils.isEmpty(companion.getClickThroughUrl());
                v.setEnabled(enabled);
                v.setClickable(enabled);
                v.setCompanionListener(mCompanionListener);
                v.setImageBitmap(b);

                mCompanionAdTracker = new CompanionAdTrackerAdapter(mContext, companion, mAdControllerManager.getAdvertisingInfo());
                if (mMovieControllerView != null) {
                    mMovieControllerView.setCompanionAd(v, b.getWidth(), b.getHeight());
                }
                if (mPlayerFragmentCallback != null) {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("adstart"));
                }
                if (mAnalyticsGA != null) {
                    mAnalyticsGA.onAdStart();
                }

                result = 0;
            }
        } else {
            throw new IllegalArgumentException("invalid arguments");
        }

        return result;
    }

    @Override
    public void clear() {
        Log.enter(TAG, "clear", "");
        if (mMovieControllerView != null) {
            mMovieControllerView.removeViewsFromCompanionAdFrame();
        }
    }
    //endregion

    private void updateProgress() {
        // Refreshes seek bar, labels and skip and remaining-time texts, then schedules itself
        // again; it stops without rescheduling when there is no player or controller, during a
        // pending key seek, or while the player isn't playable.
        mHandler.removeMessages(WHAT_UPDATE_PROGRESS);
        if (mPlayer == null || mMovieControllerView == null) {
            return;
        } else if (mMediaKeyDispatcher != null && mMediaKeyDispatcher.isSeekPending()) {
            return;
        }

        int duration = mPlayer.getDuration();
        int position = mPlayer.getCurrentPosition();

        MediaType.MediaStreamType contentVideoType = MediaType.MediaStreamType.UNKNOWN;
        if (mPlayer.isDVR()) {
            contentVideoType = MediaType.MediaStreamType.DVR;
        } else if (mPlayer.isLive()) {
            contentVideoType = MediaType.MediaStreamType.LIVE;
        } else {
            contentVideoType = MediaType.MediaStreamType.VOD;
        }

        boolean playable = true;
        if (mPlayer.getCurrentState() == MoviePlayerInterface.STATE_IDLE) {
            playable = false;
        } else if (mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PREPARING) {
            playable = false;
        } else if (mPlayer.getCurrentState() == MoviePlayerInterface.STATE_UNKNOWN) {
            playable = false;
        }

        if (!playable) {
            mMovieControllerView.enableSeekBar(false);
            updateTimeLabel(-1, -1);
            return;
        }

        if (!isSurfaceViewHidden()) {
            double speed = mMoviePlayerParam.getSpeed();
            // Other variants are scaled to first-variant time; example: 30000 ms at speed 2.0
            // shows as 60000 ms against mFirstIndexVariantDuration.
            if (Double.compare(speed, VariantPlaylist.FIRST_INDEX_KEYVALUE) != 0) {
                if (position >= 0) {
                    position *= speed;
                }
                duration = mFirstIndexVariantDuration;
            }

            switch (contentVideoType) {
                case VOD:
                    if (mCurrentMoviePlayerAsset.isAllowSeekForward() && mCurrentMoviePlayerAsset.isAllowSeekRewind()) {
                        mMovieControllerView.enableSeekBar(true);
                        mMovieControllerView.isAllowSkipButton(true);
                    }
                    mMovieControllerView.setSeekBarProgress(position, duration);
                    updateTimeLabel(position, duration);
                    if (mCurrentMoviePlayerAsset != null && mCurrentMoviePlayerAsset.getSkippablePosition() >= 0) {
                        updateSkipViewLabel(position, duration);
                    }
                    updateRemainingTimeLabel(position, duration);
                    break;
                case LIVE:
                    mMovieControllerView.enableSeekBar(false);
                    mMovieControllerView.isAllowSkipButton(false);
                    updateTimeLabel(-1, -1);
                    break;
                case DVR:
                    // A DVR stream that isn't playing shows the asset's last recorded position and
                    // duration.
                    if (!mPlayer.isPlaying() && mCurrentMoviePlayerAsset != null) {
                        position = mCurrentMoviePlayerAsset.getLastPlaybackPosition();
                        duration = mCurrentMoviePlayerAsset.getDuration();
                    }
                    updateTimeLabel(position, duration);
                    updateLiveButton();
                    mMovieControllerView.setSeekBarProgress(position, duration);
                    mMovieControllerView.enableSeekBar(true);
                    mMovieControllerView.isAllowSkipButton(true);
                    break;
                case UNKNOWN:
                    mMovieControllerView.enableSeekBar(false);
                    updateTimeLabel(-1, -1);
                    break;
                default:
                    break;
            }
        }

        if (mAnalyticsGA != null && !isPlayingLinearAd()) {
            isUpdateGoogleAnalyticsInfo();
        }
        // Aligns the next tick with the next 500 ms boundary of the shown position, scaled by
        // speed; example: 1234 → 234 → 266 ms delay, or 133 ms at speed 2.0.
        position = position % 500;
        position = 500 - position;
        int nextUpdate = (int) ((double) position / mMoviePlayerParam.getSpeed());
        Log.d(TAG, "WHAT_UPDATE_PROGRESS delay=" + nextUpdate);
        mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_PROGRESS, nextUpdate);
    }

    public boolean isMovieControllerVisible() {
        return mIsMovieControllerVisible;
    }


    public void showMovieController() {
        // The timeout comes from the remote settings for ads and content, else 4000 ms.
        if (isPlayingAdvertisement()) {
            showMovieController(RemoteEnv.getIntervalMovieControllerViewInAd());
        } else if (isPlayingContentVideo()) {
            showMovieController(RemoteEnv.getIntervalMovieControllerViewInContents());
        } else {
            showMovieController(4000);
        }
    }

    public void showMovieController(int autoHideIntervalMSec) {
        Log.enter(TAG, "showMovieController", "timeout=" + autoHideIntervalMSec);
        if (mMovieControllerView != null) {
            updateProgress();
            _showMovieController();
            if (mCurrentMoviePlayerAsset != null && mCurrentMoviePlayerAsset.getSkippablePosition() >= 0) {
                mMovieControllerView.enableSkipButton(true);
            }

            mHandler.removeMessages(WHAT_HIDE_CONTROLLER);
            // A positive timeout schedules auto-hide unless waiting for replay; 0 or a negative
            // value keeps the controller up.
            if (autoHideIntervalMSec > 0 && !mWaitingReplay) {
                hideMovieControllerWithDelay(autoHideIntervalMSec);
            }
        }
    }

    public void hideMovieControllerWithDelay(int delay) {
        // Whenever an ad or content is playing, the configured interval replaces the given delay;
        // a non-positive delay schedules nothing.
        if (isPlayingAdvertisement()) {
            delay = RemoteEnv.getIntervalMovieControllerViewInAd();
        } else if (isPlayingContentVideo()) {
            delay = RemoteEnv.getIntervalMovieControllerViewInContents();
        }
        if (delay > 0) {
            mHandler.removeMessages(WHAT_HIDE_CONTROLLER);
            Log.d(TAG, "WHAT_HIDE_CONTROLLER");
            mHandler.sendEmptyMessageDelayed(WHAT_HIDE_CONTROLLER, delay);
        }
    }

    private void setVrTouchTrackingEnabled(boolean enabled) {
        // Affects only a visible VR view: tracking goes off while the controller is up and on
        // again when it hides.
        if (mVrVideoView != null && mVrVideoView.getVisibility() == View.VISIBLE) {
            mVrVideoView.setTouchTrackingEnabled(enabled);
        }
    }

    public void hideMovieController() {
        Log.enter(TAG, "hideMovieController", "");

        // Does nothing while an alert shows or when already hidden; otherwise hides the thumbnail
        // and controller buttons and turns VR touch tracking back on.
        mHandler.removeMessages(WHAT_HIDE_CONTROLLER);

        if (mAlertView != null && mAlertView.isShowing()) {
            return;
        }

        if (mIsMovieControllerVisible == false) {
            return;
        }

        mIsMovieControllerVisible = false;
        mMovieControllerView.hideThumbnail();
        mMovieControllerView.toggleControllerVisibility(mIsMovieControllerVisible);
        mMovieControllerView.togglePlayPauseButtonVisibility(mIsMovieControllerVisible);
        mMovieControllerView.toggleSkipButtonVisibility(mIsMovieControllerVisible);
        mMovieControllerView.toggleReplayButtonVisibility(mIsMovieControllerVisible);

        if (isPlayingLinearAd()) {
            mMovieControllerView.enableRemainingTimeView(false);
        }
        setVrTouchTrackingEnabled(true);
    }

    private void _showMovieController() {
        // OverlayWebView が表示されている場合は Controller 関連の操作をさせない
        if (isShowingOverlayWebView()) return;

        // Sets what the controller shows: nothing with an overlay web view, hidden during IMA
        // linear ads, only a play button when controls are masked, no buttons while loading,
        // replay after completion, and otherwise play/pause and skip by state.
        if (mAdManager != null) {
            // IMA使用時のリニア広告再生中はMediaControllerを表示しない
            if (mAdManager.isIMA() && isPlayingLinearAd()) {
                mMovieControllerView.toggleControllerVisibility(false);
                mIsMovieControllerVisible = false;
                return;
            }
        }
        mIsMovieControllerVisible = true;

        mMovieControllerView.toggleControllerVisibility(true);

        // update the state of play pause button (3: playing, 4: paused)
        final boolean isPlaying = mPlayer != null &&
                mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PLAYING;
        final boolean isPaused = (mPlayer != null)
                && (mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PAUSED);
        final boolean canPause = mPlayer != null && mPlayer.canPause();
        if (!isAllowShowingController()) {
            // 下部バーを非表示にする
            mMovieControllerView.toggleBottomBarVisibility(false);
            // 再生ボタン更新
            mMovieControllerView.togglePlayPauseButtonImage(isPlaying);
            // 一時停止中のみ再生ボタン表示
            mMovieControllerView.togglePlayPauseButtonVisibility(isPaused);
            // スキップ非表示
            mMovieControllerView.toggleSkipButtonVisibility(false);
        } else if (mMovieControllerView.isProgressVisible()) {
            mMovieControllerView.togglePlayPauseButtonVisibility(false);
            mMovieControllerView.toggleSkipButtonVisibility(false);

            mMovieControllerView.toggleReplayButtonVisibility(false);
        } else {
            setVrTouchTrackingEnabled(false);
            if (mWaitingReplay) {
                mMovieControllerView.togglePlayPauseButtonVisibility(false);
                mMovieControllerView.toggleSkipButtonVisibility(false);

                mMovieControllerView.toggleReplayButtonVisibility(true);

                mMovieControllerView.toggleCardBoardViewButtonVisibility(false);
                mMovieControllerView.toggleSpeedButtonVisibility(false);
                mMovieControllerView.toggleSubtitleButtonVisibility(false);
            } else {
                if (mPlayer == null) {
                    mMovieControllerView.togglePlayPauseButtonVisibility(false);
                    mMovieControllerView.toggleSkipButtonVisibility(false);
                } else {
                    if (isPlaying == false) {
                        mMovieControllerView.togglePlayPauseButtonImage(false);

                        mMovieControllerView.togglePlayPauseButtonVisibility(true);
                        mMovieControllerView.toggleSkipButtonVisibility(true);
                    } else if (canPause && isPlaying) {
                        mMovieControllerView.togglePlayPauseButtonImage(true);

                        mMovieControllerView.togglePlayPauseButtonVisibility(true);
                        mMovieControllerView.toggleSkipButtonVisibility(true);
                    } else {
                        mMovieControllerView.togglePlayPauseButtonVisibility(false);
                        mMovieControllerView.toggleSkipButtonVisibility(false);
                    }

                    if (isPlayingLinearAd()) {
                        mMovieControllerView.enableRemainingTimeView(true);
                        mMovieControllerView.toggleSkipButtonVisibility(false);
                    }
                }
            }
        }
    }

    private void updateSkipViewLabel(int msec, int duration) {
        if (mMovieControllerView != null) {
            // Remaining seconds include the duration's sub-second part; example: skippable at 5000
            // ms, duration 30400 (extra 400), position 1200 gives (5000+400-1200)/1000 = 4 s.
            int contentAvailableSkip = mCurrentMoviePlayerAsset.getSkippablePosition();
            if (msec < contentAvailableSkip) {
                int extra = duration % 1000;
                int remaining = (contentAvailableSkip + extra - msec) / 1000;
                mMovieControllerView
                        .setSkipViewLabel(ResourceUtils.getString(
                                mContext,
                                "ad_video_controller_can_skip_later_message",
                                String.valueOf(remaining)), false);
            } else {
                mMovieControllerView.setSkipViewLabel(ResourceUtils.getString(
                        mContext, "ad_video_controller_can_skip_now_message"), true);
            }
        }
    }

    private void updateRemainingTimeLabel(int currentPosition, int duration) {
        // Remaining time is duration minus position; a negative result makes stringForTime return
        // null outside DVR, leaving the label as it was.
        if (duration >= 0) {
            String durationStr = stringForTime(duration - currentPosition);

            if (!TextUtils.isEmpty(durationStr)) {
                durationStr = ResourceUtils.getString(
                        mContext, "ad_video_controller_remaining_play_time_message", durationStr);
                mMovieControllerView.setRemainingTimeViewLabel(durationStr);
            }
        }
    }

    private void focusSkipButton() {
        Log.enter(TAG, "focusSkipButton", "");
        // Moves focus to the skip button only when the current asset can be skipped now.
        MoviePlayerAsset asset = mPlayer == null ? null : mPlayer.getAsset();
        if (asset != null && asset.canSkip(mPlayer)) {
            if (mMovieControllerView != null) {
                mMovieControllerView.focusSkipButton();
            }
        }
    }

    private boolean isSkipButtonFocused() {
        if (mMovieControllerView != null) {
            return mMovieControllerView.isSkipButtonFocused();
        } else {
            return false;
        }
    }

    /**
     * Cast
     */
    private void updateCastButton() {
        Log.enter(TAG, "updateCastButton");
        // The cast button is enabled only after preparation and not during ads.
        if (mCastManager != null) {
            Boolean isEnableCast = Boolean
                    .valueOf("true");
            isEnableCast &= mPlayer != null
                    && mPlayer.getCurrentState() >= MoviePlayerInterface.STATE_PREPARED;
            isEnableCast &= !mVideoAccessor.isPlayingAdvertise();
            mCastManager.setCastButtonEnable(isEnableCast);
        }
    }

    private boolean initializeCast() {
        Log.enter(TAG, "initializeCast");
        // Hooks the cast button and listener; a cast state other than 1 or 2 starts casting and
        // returns true, which makes initialize stop.
        boolean connectingCast = false;
        if (mCastManager != null) {
            mCastManager.setUpCastButton(mMovieControllerView.getCastButton());
            // cast接続のリスナーを登録
            mCastManager.setCastManagerListener(mCastManagerListener);
            // 現在のcast状態を取得
            int state = mCastManager.getCastState();
            // 状態が 1, 2 以外の場合はキャストを開始する
            if (state != 1 && state != 2) {
                startCast();
                connectingCast = true;
            }
        }
        return connectingCast;
    }

    private void startCast() {
        Log.enter(TAG, "startCast");
        if (mCastManager != null) {
            // Start position is the content's last position when it played and hasn't finished,
            // else the parameter's start seconds times 1000; example: 90 → 90000 ms.
            int startPosition = 0;
            if (mContentVideoAsset != null && mContentVideoAsset.getLastPlaybackPosition() > 0
                    && !mContentVideoAsset.isPlaybackFinished()) {
                startPosition = mContentVideoAsset.getLastPlaybackPosition();
            } else if (mMoviePlayerParam != null && mMoviePlayerParam.getStartPosition() > 0) {
                startPosition = mMoviePlayerParam.getStartPosition() * 1000;
            }

            if (mAdControllerManager != null && mAdControllerManager.getAdvertisingInfo() != null) {
                mCastManager.viewerId = mAdControllerManager.getAdvertisingInfo().getAdvertisingId();
            }

            ContentVideoTracker tracker = mContentVideoTracker != null ? mContentVideoTracker : setupContentVideoBeacon(true);
            mCastManager.contentVideoTracker = tracker;

            mCastManager.startCast(mMoviePlayerParam, startPosition);
        }
    }

    private void disconnectCastConnection() {
        Log.enter(TAG, "disConnectCast");
        if (mCastManager != null) {
            mCastManager.releaseCurrentSession();
        }
    }

    private void afterCastStart(int result) {
        Log.enter(TAG, "afterCastStart");
        // Result 2 goes to auth handling; 3 and other non-zero results show a toast and
        // disconnect; 0 finishes with RESULT_FIRST_USER + 2, that is 3.
        if (result == 2) {
            // 認証エラーの時
            handleAuthFailed(true, 12001);
        } else {
            String iabErrorMessage;
            if (result == 3) {
                iabErrorMessage = getString(R.string.playbackerror_desc_unsupport_cast_content);
                Log.e(TAG, iabErrorMessage);
                Toast.makeText(mContext, iabErrorMessage, Toast.LENGTH_LONG).show();
            } else if (result != 0) {
                iabErrorMessage = getString(R.string.playbackerror_title_cast_data_error);
                Log.e(TAG, iabErrorMessage);
                Toast.makeText(mContext, iabErrorMessage, Toast.LENGTH_LONG).show();
            }
            // 成功いがい
            if (result != 0) {
                // 切断して、失敗時の後処理
                disconnectCastConnection();
                postProcessLoadCastMediaInfoFailed();
            } else {
                Activity activity = this.getActivity();
                activity.setResult(Activity.RESULT_FIRST_USER + 2);
                activity.finish();
            }
        }
    }

    private void postProcessLoadCastMediaInfoFailed() {
        Log.enter(TAG, "postProcessLoadCastMediaInfoFailed");
        // Re-runs initialize only when no content asset exists yet, which is the case when cast
        // was tried on the first initialize.
        if (mContentVideoAsset == null) {
            mHandler.sendEmptyMessage(WHAT_INITIALIZE);
        }

    }

    /**
     * update time lable, position and duration of current playing content
     */
    private void updateTimeLabel(long currentPosition, long duration) {
        String positionStr = null;
        String durationStr = null;

        // Ads show no time; VOD in range shows position and duration, live shows the live label,
        // DVR shows only the position (00:00 when negative) with the live button, and anything
        // else clears the labels.
        if (isPlayingLinearAd()) {
            mMovieControllerView.updateTimeLabel(null, null);
            return;
        }

        if (duration > 0 && currentPosition >= 0 && currentPosition <= duration && !mPlayer.isDVR()) {
            // show position and duration
            positionStr = stringForTime(currentPosition);
            durationStr = stringForTime(duration);
        } else if (mPlayer != null && mPlayer.isLive()) {
            // show position is "Live"
            positionStr = ResourceUtils.getString(mContext, "ulizaplayer_timelabel_live");
        } else if (mPlayer != null && mPlayer.isDVR()) {
            mMovieControllerView.toggleLiveButton(true);
            if (currentPosition < 0) {
                // 再生位置が負の場合は 00:00 と表示する
                positionStr = stringForTime(0);
            } else {
                positionStr = stringForTime(currentPosition);
            }

            mMovieControllerView.updateTimeLabel(positionStr, null);
            return;
        }
        mMovieControllerView.toggleLiveButton(false);
        mMovieControllerView.updateTimeLabel(positionStr, durationStr);
    }

    private String stringForTime(long timeMs) {
        // Example: 3725000 ms gives "1:02:05" and 65000 ms gives "01:05"; negative values return
        // null unless the player is DVR.
        if (timeMs < 0 && !mPlayer.isDVR()) {
            return null;
        }
        long totalSeconds = timeMs / 1000;

        int seconds = (int) (totalSeconds % 60);
        int minutes = (int) ((totalSeconds / 60) % 60);
        int hours = (int) (totalSeconds / 3600);

        mFormatBuilder.setLength(0);
        return hours > 0 ?
                mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() :
                mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private String getSubJsonStr(String jsonStr, String name) {
        // Returns the named sub-object as a string, or null when it is missing or the JSON is
        // invalid, since both throw JSONException.
        String subStr = null;
        try {
            JSONObject jObj = new JSONObject(jsonStr);
            JSONObject sub = jObj.getJSONObject(name);
            if (sub != null) {
                subStr = sub.toString();
            }
        } catch (JSONException e) {
            // Do nothing.
        }
        return subStr;
    }


    public OverlayWebViewJSBuilder getJSBuilder(String eventName) {
        OverlayWebViewJSBuilder builder = new OverlayWebViewJSBuilder();
        builder.setEvent(eventName);

        // adstart イベントでは広告再生中として扱う
        if (eventName.equals("adstart")) {
            builder.setIsAd(true);
            builder.setPlaybackStatus(true);
        } else {
            if (mContentVideoAsset != null && mContentVideoAsset.getDuration() < 0) {
                builder.setIsAd(true);
            } else {
                builder.setIsAd(isPlayingAdvertisement());
            }
            if (mPlayer != null) {
                builder.setPlaybackStatus(mPlayer.isPlaying());
            } else {
                builder.setPlaybackStatus(false);
            }
        }

        if (mContentVideoAsset != null) {
            builder.setTitle(mContentVideoAsset.getTitle())
                    .setUrl(mContentVideoAsset.getPath());
            // Position in seconds: -1 when unknown, 0 during an ad on live or DVR, -1 for live or
            // DVR otherwise, capped at the duration for VOD; example: 125500 ms → 125.5.
            if (mContentVideoAsset.getLastPlaybackPosition() < 0) {
                builder.setPosition(-1f);
            } else if (mContentVideoAsset.isLive() || mContentVideoAsset.isDVR()) {
                // CMを再生中の場合は0にする
                if (isPlayingAdvertisement()) {
                    builder.setPosition(0f);
                } else {
                    builder.setPosition(-1f);
                }
            } else if (mContentVideoAsset.getDuration() <
                    mContentVideoAsset.getLastPlaybackPosition()) {
                // コンテンツの再生時間よりも再生位置の値が大きい場合は
                // 再生時間をセット
                builder.setPosition(new Float(mContentVideoAsset.getDuration()) / 1000);
            } else {
                builder.setPosition(new Float
                        (mContentVideoAsset.getLastPlaybackPosition()) / 1000);
            }

            // Duration in seconds, or -1 when negative or DVR.
            if (mContentVideoAsset.getDuration() >= 0 && !mContentVideoAsset.isDVR()) {
                builder.setDuration(new Float(mContentVideoAsset.getDuration()) / 1000);
            } else {
                builder.setDuration(-1f);
            }

            // At position 0 only a "play" event sets the stream type, with duration -1 meaning
            // unknown; otherwise it follows DVR, live, VOD.
            if (mContentVideoAsset.getLastPlaybackPosition() == 0) {

                if (eventName.equals("play")) {
                    if (mContentVideoAsset.getDuration() == -1)
                        builder.setContentsType(OverlayWebViewJSBuilder.StreamType.unknown);
                    else if (mContentVideoAsset.isDVR())
                        builder.setContentsType(OverlayWebViewJSBuilder.StreamType.dvr);
                    else if (mContentVideoAsset.isLive())
                        builder.setContentsType(OverlayWebViewJSBuilder.StreamType.live);
                    else
                        builder.setContentsType(OverlayWebViewJSBuilder.StreamType.vod);

                } else
                    builder.setContentsType(OverlayWebViewJSBuilder.StreamType.unknown);
            } else {

                if (mContentVideoAsset.isDVR())
                    builder.setContentsType(OverlayWebViewJSBuilder.StreamType.dvr);
                else if (mContentVideoAsset.isLive())
                    builder.setContentsType(OverlayWebViewJSBuilder.StreamType.live);
                else
                    builder.setContentsType(OverlayWebViewJSBuilder.StreamType.vod);

            }

            // If it cannot acquire video size, it sets (0, 0).
            if (mContentVideoAsset != null && mContentVideoAsset.getVideoSize() != null) {
                builder.setVideoSize(mContentVideoAsset.getVideoSize());
            } else {
                builder.setVideoSize(new Point(0, 0));
            }
        }

        String sid = null;
        if (mContext != null) {
            sid = SessionIdManager.getSessionId(mContext);
            builder.setSid(sid);
            if (isAdded() && getResources() != null &&
                    getResources().getConfiguration() != null) {
                builder.setOrientation(getResources().getConfiguration().orientation);
            }
        }

        // 1: foreground, 0: background
        builder.setAppStatus(isResumed() ? 1 : 0);
        builder.setIsFirstPlayback(mIsFirstPlayback);

        return builder;
    }


    public void playPlayback() {
        // Replays when waiting after completion; otherwise it starts a paused or prepared player,
        // going to the live edge first for live or out-of-window DVR.
        if (isContentVideoCompleted() && mWaitingReplay) {
            mMovieControllerViewListener.onReplayClicked();
        } else if (mPlayer != null && (mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PAUSED ||
                mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PREPARED)) {
            mShouldAutoPlay = true;

            // && binds tighter than ||: live, or DVR outside the live window.
            if (mPlayer.isLive() || mPlayer.isDVR() && !mPlayer.isPlayingWithinLiveWindow()) {
                mPlayer.seekToLivePosition(false);
            }

            mPlayer.start();
        }
    }

    public void pausePlayback() {
        if (mPlayer != null && mPlayer.isPlaying() && mPlayer.canPause()) {
            mPlayer.pause();
        }
    }

    public void seekPlayback(int position) {
        // Seeking is ignored for DVR streams.
        if (mPlayer != null && !mPlayer.isDVR()) {
            mPlayer.seekTo(position);
        }
    }

    public void stopPlayback() {
        closePlayer();
    }

    // コントローラー非表示時に Nav の表示を切り替える
    public void setNavVisibility(boolean visibility) {
        if (mMovieControllerView != null &&
                (!isMovieControllerVisible())) {
            mMovieControllerView.setNavVisibility(visibility);
        }
    }

    private Boolean isOverlayWebViewAvailable() {
        return mOverlayWebViewFragmentController != null ?
                mOverlayWebViewFragmentController.isOverlayWebViewAvailable() : false;
    }

    private Boolean isShowingOverlayWebView() {
        return mOverlayWebViewFragmentController != null ?
                mOverlayWebViewFragmentController.isShowingOverlayWebView() : false;
    }

    private void setOverlayWebViewVisibility(boolean visibility) {
        if (mOverlayWebViewFragmentController != null) {
            mOverlayWebViewFragmentController.setOverlayWebViewVisibility(visibility);
        }
    }

    private void seekToLivePosition() {
        // ライブ位置から 60 秒以上遅れている場合はライブ位置へシークする
        if (mPlayer != null) {
            // Jumps to live only when at least 60 s behind; example: duration 600000 and position
            // 530000 ≤ 540000 seeks, while 550000 does not.
            long ThresholdLivePosition = mPlayer.getDuration() - 60000L;
            if (ThresholdLivePosition >= mPlayer.getCurrentPosition()) {
                mPlayer.seekToLivePosition(true);
            }
        }
    }

    private void updateLiveButton() {
        // ライブ位置から 60 秒以内であれば Halo を表示する
        if (mMovieControllerView != null && mPlayer != null) {
            // The halo shows within the last 60 s of the duration.
            long ThresholdLivePosition = mPlayer.getDuration() - 60000L;

            if (mPlayer.getCurrentPosition() > ThresholdLivePosition) {
                mMovieControllerView.toggleHaloTolivebutton(true);
            } else {
                mMovieControllerView.toggleHaloTolivebutton(false);
            }
        }
    }

    public boolean isInBackground() {
        return !isResumed();
    }

    /**
     * バックグラウンドで再生中かどうかを返す
     */
    public boolean isBackgroundPlayback() {
        return mPlayer != null && isInBackground() && mPlayer.isPlaying();
    }

    private boolean allowBackgroundFunc() {
        // 条件は以下
        // 1. オプションで有効にされていること
        // 2. WIDEVINE_WVM 再生でないこと
        // 3. プレイリスト再生でないこと
        // 4. ユーザによって有効にされていること
        // 5. パラメータで無効にされていないこと
        // 6. 広告URLが設定されていないこと
        // 7. パノラマ再生でないこと
        return mMoviePlayerParam != null
                && AppOption.isBackgroundPlaybackSupported()
                && mMoviePlayerParam.getContentType() != MediaType.MediaContentType.WIDEVINE_WVM
                && !mMoviePlayerParam.isPlayList()
                && AppSettings.allowBackgroundPlaybackByUser()
                && !mMoviePlayerParam.ismDisableBackgroundPlayback()
                && (mAdManager == null || TextUtils.isEmpty(mAdManager.getAdUrl()))
                && !isPanorama();
    }

    /**
     * Controllerサービスに通知する<br>
     */
    private void toggleBackgroundController(boolean showBGController) {
        // Sends the show or hide request to the background service as a data URI; showing adds the
        // play state and title and is skipped without a player or when finishing.
        Log.enter(TAG, "toggleBackgroundController");
        if (mContentVideoAsset == null) return;
        if (allowBackgroundFunc()) {
            Uri.Builder builder = new Uri.Builder().scheme("scheme_uliza_bg_controller")
                    .path("fragment2BGController")
                    .appendQueryParameter("key_show_bg_controller", String.valueOf(showBGController));
            if (showBGController) {
                if (mPlayer == null || getActivity().isFinishing()) return;
                // 表示の場合は再生状態とタイトルも渡す
                String title = "";
                if (!TextUtils.isEmpty(mContentVideoAsset.getTitle())) {
                    title = mContentVideoAsset.getTitle();
                }
                builder = builder.appendQueryParameter("player_info_isPlaying", String.valueOf(mPlayer.isPlaying()))
                        .appendQueryParameter("player_info_title", title);
            }
            Intent intent = new Intent(mContext, BGControllerService.class);
            intent.setData(builder.build());
            BGControllerService.sendNotificationToService(mContext, intent);
        }
    }

    /**
     * appstatuschange イベントを通知する
     */
    public void appStatusChanged() {
        if (mPlayerFragmentCallback != null) {
            mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("appstatuschange"));
        }
    }

    public void setIsFirstPlayback(boolean isFirstPlayback) {
        this.mIsFirstPlayback = isFirstPlayback;
    }

    protected class TrackingFailedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.enter(TAG, "onReceive", "");

            // Only the tracking-failure action is handled, and only when the request URL and
            // status code extras are both present.
            if (intent == null
                || TextUtils.isEmpty(intent.getAction())
                || !"jp.co.welnono.ulizaplayer.action.TRACKING_EVNET_SEND_FAILED".equals(intent.getAction())) {
                // Does nothing if the local broadcast is not tracking event
                return;
            }

            if (!intent.hasExtra("request_url")
                || !intent.hasExtra("status_code")) {
                Log.d(TAG, "missing any data: " + intent.toString());
                return;
            }

            int status = intent.getIntExtra("status_code", 1000);

            // A 401 stops playback and shows status 12004, which performErrorAction does not
            // report back to the tracker; other statuses are ignored.
            if (status == 401) {

                if (allowBackgroundFunc()) {
                    // Update background controller
                    toggleBackgroundController(false);
                }

                releasePlayer();

                // show a alert view
                EmbeddedAlertView.Param alertViewParam;
                alertViewParam = new EmbeddedAlertView.ParamBuilder()
                    .setTitle(getString(R.string.playbackerror_title_fail_playback))
                    .setStatus(12004)
                    .build();
                performErrorAction(alertViewParam);
            }
        }
    }

    /**
     * Sorts key presses into long press, long press finished, multi press and single press and
     * posts them; it also merges seek keys into one pending seek that fires on center or is
     * dropped after 10 s.
     */
    class DefaultMediaKeyDispatcher {
        private boolean isLongPressed = false;

        /**
         * Press kinds passed as arg2 of WHAT_HANDLE_KEYEVENT.
         */
        private static final int LONG_PRESSING = -1;
        private static final int LONG_PRESS_FINISHED = 0;
        private static final int MULTI_TIMES_PRESS = 1;
        private static final int SINGLE_PRESS = 2;
        private static final int TIMEOUT_PENDING_SEEK_MSEC = 10000;

        /**
         * dispatchKeyEvent
         * Posts the key press kind (message 100000) to the handler for configured keys.
         * @param keyEvent KeyEvent
         * @return true if the key down/up event was handled
         */
        public boolean dispatchKeyEvent(KeyEvent keyEvent) {
            int keyCode = keyEvent.getKeyCode();
            int keyAction = keyEvent.getAction();
            int repeatCount = keyEvent.getRepeatCount();
            boolean isLongPress = keyEvent.isLongPress();
            boolean activityHandled = false;

            boolean isConfigured = false;
            for (int i = 0; i < DISPATCH_KEY_EVENT.length; i++) {
                if (DISPATCH_KEY_EVENT[i] == keyCode) {
                    isConfigured = true;
                    break;
                }
            }

            // ignore the event unless configured keys
            if (!isConfigured) {
                return activityHandled;
            }

            // Repeats of a held key go to the front of the queue as LONG_PRESSING; the down event
            // is always consumed.
            if (keyAction == KeyEvent.ACTION_DOWN) {
                if (isLongPress) {
                    isLongPressed = true;
                }
                if (repeatCount > 0) {
                    Message msg = mHandler.obtainMessage(WHAT_HANDLE_KEYEVENT, keyCode, LONG_PRESSING);
                    mHandler.sendMessageAtFrontOfQueue(msg);
                }
                // handled in activity
                activityHandled = true;

            } else if (keyAction == KeyEvent.ACTION_UP) {
                // Up after a long press sends LONG_PRESS_FINISHED; an up while a press is still
                // queued replaces it with MULTI_TIMES_PRESS; a lone up is posted 300 ms later as
                // SINGLE_PRESS, so a second press within that window turns into a multi press.
                if (isLongPressed) {
                    isLongPressed = false;
                    Message msg = mHandler.obtainMessage(WHAT_HANDLE_KEYEVENT, keyCode, LONG_PRESS_FINISHED);
                    mHandler.sendMessageAtFrontOfQueue(msg);

                } else if (mHandler.hasMessages(WHAT_HANDLE_KEYEVENT)) {
                    mHandler.removeMessages(WHAT_HANDLE_KEYEVENT);
                    Message msg = mHandler.obtainMessage(WHAT_HANDLE_KEYEVENT, keyCode, MULTI_TIMES_PRESS);
                    mHandler.sendMessageAtFrontOfQueue(msg);

                } else {
                    Message msg = mHandler.obtainMessage(WHAT_HANDLE_KEYEVENT, keyCode, SINGLE_PRESS);
                    mHandler.sendMessageDelayed(msg, 300L);
                }
                // handled in activity
                activityHandled = true;
            }
            return activityHandled;
        }

        public boolean isSeekPending() {
            // A seek is pending while an updater is queued or a target position is being built up.
            return mPendingSeekRunner != null || mPendingSeekRunnerUpdater != null;
        }

        public void cancelPendingSeek() {
            // Cancels the queued updater, the pending seek and the watchdog; the pending seek
            // itself is not run.
            if (mPendingSeekRunnerUpdater != null) {
                mHandler.removeCallbacks(mPendingSeekRunnerUpdater);
                mPendingSeekRunnerUpdater = null;
            }
            if (mPendingSeekRunner != null) {
                mHandler.removeCallbacks(mPendingSeekRunner);
                mPendingSeekRunner = null;
            }
            if (mPendingSeekWatchDog != null) {
                mHandler.removeCallbacks(mPendingSeekWatchDog);
                mPendingSeekWatchDog = null;
            }
        }

        /**
         * Holds the built-up target position; run() seeks there when seeking is allowed at that
         * moment.
         */
        private class PendingSeekRunner implements Runnable {
            int seekPosition = -1;

            @Override
            public void run() {
                if (canSeekNow()) {
                    if (seekPosition >= 0) {
                        mPlayer.seekTo(seekPosition);
                        mMovieControllerView.hideThumbnail();
                    }
                }
            }

            void update(int offset) {
                MoviePlayerInterface player = mPlayer;
                if (player == null) {
                    mPendingSeekRunner = null;
                    return;
                }
                // The first offset starts from the current position, later ones add to the target;
                // example: position 60000, duration 600000, two right presses of 6000 give 72000.
                if (mPendingSeekRunner.seekPosition == -1) {
                    mPendingSeekRunner.seekPosition = player.getCurrentPosition() + offset;
                } else {
                    mPendingSeekRunner.seekPosition += offset;
                }
                // Clamped to the range 0 to duration.
                if (seekPosition < 0) {
                    mPendingSeekRunner.seekPosition = 0;
                } else if (seekPosition > player.getDuration()) {
                    mPendingSeekRunner.seekPosition = player.getDuration();
                }
                updateTimeLabel(mPendingSeekRunner.seekPosition, player.getDuration());
                mMovieControllerView.setSeekBarProgress(mPendingSeekRunner.seekPosition, player.getDuration());
                final float progress = (float) mPendingSeekRunner.seekPosition / player.getDuration();
                if (mMovieThumbnailData != null) {
                    mMovieControllerView.updateThumbnail(mMovieThumbnailData.getBitmap(progress), progress);
                }
                // Each update restarts a 10 s watchdog that drops the pending seek and hides the
                // controller.
                postPendingSeekCancelWatchDog();
            }

            private void postPendingSeekCancelWatchDog() {
                if (mPendingSeekRunner != null) {
                    if (mPendingSeekWatchDog != null) {
                        mHandler.removeCallbacks(mPendingSeekWatchDog);
                    }
                    mPendingSeekWatchDog = new Runnable() {
                        @Override
                        public void run() {
                            if (mPendingSeekWatchDog != null) {
                                cancelPendingSeek();
                                hideMovieController();
                            }
                        }
                    };
                    mHandler.postDelayed(mPendingSeekWatchDog, TIMEOUT_PENDING_SEEK_MSEC);
                }
            }
        }

        private PendingSeekRunner mPendingSeekRunner = null;

        private Runnable mPendingSeekRunnerUpdater = null;

        private Runnable mPendingSeekWatchDog = null;

        private void seekWithOffset(final int offset) {
            // Only one updater is queued at a time, so further presses before it runs are ignored;
            // the player must allow the direction.
            if (canSeekNow()
                && offset != 0
                && (offset >= 0 || mPlayer.canSeekBackward())
                && (offset <= 0 || mPlayer.canSeekForward())) {
                // immediately update view state to remove stop timer.
                showMovieController(-1);
                // MUST post to update the pending seek runner in the UI thread
                if (mPendingSeekRunnerUpdater == null) {
                    mPendingSeekRunnerUpdater = new Runnable() {
                        @Override
                        public void run() {
                            if (mPendingSeekRunnerUpdater != null) {
                                if (mPendingSeekRunner == null) {
                                    mPendingSeekRunner = new PendingSeekRunner();
                                }
                                mPendingSeekRunner.update(offset);
                                mPendingSeekRunnerUpdater = null;
                            }
                        }
                    };
                    mHandler.post(mPendingSeekRunnerUpdater);
                }
            }
        }

        private boolean canSeekNow() {
            // Seeking needs a player that is playing or paused, no seek in progress, and no alert.
            return mPlayer != null
                && !mPlayer.isSeeking()
                && (mAlertView == null || !mAlertView.isShowing())
                && isPlayInPlayingOrPauseState();
        }

        public void onHandleKeyEvent(int keyCode, int press) {
            Log.enter(TAG, "onHandleKeyEvent", "keyCode=" + keyCode + " press=" + press);

            // Only LONG_PRESSING counts as not multi-pressed; single, multi and finished presses
            // all act.
            boolean multiPressed = (press != LONG_PRESSING);

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: {
                    if (multiPressed) {
                        // Up shows an available overlay web view, otherwise it shows the
                        // controller for content.
                        if (isOverlayWebViewAvailable()) {
                            if (!isShowingOverlayWebView()) {
                                cancelPendingSeek();
                                hideMovieController();
                                setOverlayWebViewVisibility(true);
                            }
                        } else if (isPlayingContentVideo()) {
                            if (!isMovieControllerVisible()) {
                                showMovieController();
                            }
                        }
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    if (multiPressed) {
                        if (isPlayingContentVideo()
                            && !isMovieControllerVisible()) {
                            showMovieController();
                        }
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_CENTER: {
                    // Center confirms the alert, runs a pending seek, or toggles the controller,
                    // and skips an ad whose skip button has focus.
                    if (mAlertView != null
                        && mAlertView.isShowing()) {
                        // Move to the runnable thread rather than NOW
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mAlertView != null) {
                                    mAlertView.selectPositive();
                                }
                            }
                        });
                    } else if (mPendingSeekRunner != null) {
                        // Take a snapshot just now
                        Runnable doSeek = mPendingSeekRunner;
                        cancelPendingSeek();
                        // MUST post to kick seekTo() in main thread.
                        mHandler.post(doSeek);
                    } else {
                        if (isPlayingAdvertisement()) {
                            if (multiPressed) {
                                if (isSkipButtonFocused()) {
                                    skipCurrentMedia();
                                } else if (isMovieControllerVisible()) {
                                    hideMovieController();
                                } else {
                                    showMovieController();
                                }
                            }
                            break;
                        }
                        if (multiPressed) {
                            if (isMovieControllerVisible()) {
                                hideMovieController();
                                if (!isShowingOverlayWebView()) {
                                    setOverlayWebViewVisibility(true);
                                }
                            } else {
                                showMovieController();
                            }
                        }
                    }
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                    if (multiPressed && mPlayer != null) {
                        if (mPlayer.isPlaying() && mPlayer.canPause()) {
                            mPlayer.pause();
                        } else {
                            mShouldAutoPlay = true; // just in case
                            if (mPlayer.isLive() || mPlayer.isDVR() && !mPlayer.isPlayingWithinLiveWindow()) {
                                mPlayer.seekToLivePosition(false);
                            }
                            mPlayer.start();
                        }
                    }
                    // Play keys after content completion trigger replay.
                    if (isContentVideoCompleted()) {
                        mMovieControllerViewListener.onReplayClicked();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PLAY: {
                    if (multiPressed && mPlayer != null) {
                        mShouldAutoPlay = true; // just in case
                        if (mPlayer.isLive() || mPlayer.isDVR() && !mPlayer.isPlayingWithinLiveWindow()) {
                            mPlayer.seekToLivePosition(false);
                        }
                        mPlayer.start();
                    }
                    if (isContentVideoCompleted()) {
                        mMovieControllerViewListener.onReplayClicked();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                    if (multiPressed && mPlayer != null && mPlayer.canPause()) {
                        mPlayer.pause();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_STOP: {
                    // Stop closes the player.
                    finishPlaybackImmediately();
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    // Left or rewind seeks back 1% of the duration per single press or repeat;
                    // example: a 600000 ms duration gives 6000 ms.
                    if (isPlayingContentVideo()) {
                        if (!isMovieControllerVisible()) {
                            showMovieController();
                        }
                        if (press == LONG_PRESSING || press == SINGLE_PRESS) {
                            final int offset = mPlayer.getDuration() > 0
                                ? -(mPlayer.getDuration() / 100) : 0;
                            seekWithOffset(offset);
                        }
                    }
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    // During ads, right or forward focuses skip on a single press and skips on a
                    // multi press.
                    if (isPlayingAdvertisement()) {
                        if (press == MULTI_TIMES_PRESS) {
                            skipCurrentMedia();
                        } else if (press == SINGLE_PRESS) {
                            focusSkipButton();
                        }
                    } else if (isPlayingContentVideo()) {
                        if (!isMovieControllerVisible()) {
                            showMovieController();
                        }
                        if (press == LONG_PRESSING || press == SINGLE_PRESS) {
                            final int offset = mPlayer.getDuration() > 0
                                ? mPlayer.getDuration() / 100 : 0;
                            seekWithOffset(offset);
                        }
                    }
                    break;
                }
            }
        }
    }

    private void saveCurrentPosLocalPlayback(int msec, String event) {

        Log.enter(TAG, "saveCurrentPosLocalPlayback", "msec=" + msec);

        // Stores whole seconds for unfinished content; example: 125900 ms → 125 s. A successful
        // save restarts the 15 s timer.
        if (mContentVideoAsset != null && !isContentVideoCompleted()) {
            int sec = msec / 1000;
            String contentUrl = mContentVideoAsset.getPath();
            MediaType.MediaContentType contentType = mContentVideoAsset.getContentType();

            boolean isSuccess = LocalPlaybackInfoFile.savePlaybackInfoFile(contentUrl, contentType, sec, mContext, event);
            if (isSuccess) {
                updateLastSaveTimeStampWhenDownloadPlayback();
            }
        }
    }

    private void updateLastSaveTimeStampWhenDownloadPlayback() {
        mLastSaveTimestamp = System.currentTimeMillis();
    }
}
