/*
 * Plays an asset's MP4 or HLS stream in a VrVideoView behind MoviePlayerInterface, mirroring each
 * state change into the asset and reporting to weakly held listeners. prepare starts loading and
 * enters STATE_PREPARING; the widget's onLoadSuccess callback moves to STATE_PREPARED, after which
 * start, pause, seekTo and stop take effect, since isInPlaybackState rejects idle, preparing and
 * completed states. A handler routes internal messages back into handleMessage: periodic position
 * monitoring, tracking events, seek completion and end-of-content handling. Parts the widget keeps
 * private (its full-screen dialog, its settings button and its underlying ExoPlayer) are reached
 * by reflection, and reflection failures are logged and treated as absent. Static helpers decide
 * from display size and sensors whether the device should offer the display mode that
 * setCardBoardViewMode requests.
 */
package jp.co.welnono.ulizaplayer.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

public class VRPlayer implements MoviePlayerInterface {

    private static final String TAG = VRPlayer.class.getSimpleName();

    // Message.what definitions
    private static final int WHAT_SEND_TRACKING = 1;
    /**
     * Internal message codes dispatched by handleMessage; WHAT_SEND_TRACKING messages carry an
     * event code in arg1 and a playback position in arg2.
     */
    private static final int WHAT_MONITOR_PLAYING = 2; // used internally
    private static final int WHAT_ON_SEEK_COMPLETION = 12112; // used internally
    private static final int WHAT_ON_COMPLETION = 131313; // used internally

    /**
     * Monitoring interval in milliseconds; monitorPlaying and onSeekCompletion align later ticks
     * to whole multiples of it, e.g. at position 2300 the next tick is scheduled after 700.
     */
    private static final long PERIOD_MONITOR_PLAYING = 1000;

    /**
     * Each key is Build.MANUFACTURER, an underscore, then the x and y of getDisplaySize joined by
     * "x"; an exact, case-sensitive match makes isCardboartModeSupported return false without
     * checking sensors.
     */
    private static final ArrayList<String> CARDBOARD_MODE_UNSUPPORT = new ArrayList<String>() {
        {
            add("samsung_1480x720");
            add("samsung_2220x1080");
            add("samsung_2960x1440");
            add("LGE_2880x1440");
        }
    };

    /**
     * Raised from the widget click callback: onClickRePlay when a click arrives after completion
     * in display mode 3, onClickVrPlayerMono for any click in another display mode.
     */
    public interface VrPlayerListener {
        void onClickVrPlayerMono();

        void onClickRePlay();
    }

    /**
     * Held strongly and called from onClick without a null check, so it must be non-null whenever
     * clicks can arrive.
     */
    private VrPlayerListener vrPlayerListener;
    private VrVideoView mVrVideoView = null;
    /**
     * Held weakly so the player does not keep listeners alive; notifyStatus and sendTrackingEvent
     * dereference these references directly, so the state and control listeners must be set before
     * prepare or start.
     */
    private WeakReference<IPlayerStateChangedListener> mStateListener;
    private WeakReference<IPlayerControlListener> mEventListener;
    /**
     * Receives every internal message; release removes all of its pending messages and callbacks.
     */
    protected final Handler mHandler;
    private WeakReference<ErrorListener> mErrorListener;
    /**
     * Integer.MIN_VALUE until setState is first called; afterwards one of the STATE_ constants.
     */
    private int mCurrentState = Integer.MIN_VALUE;
    private MoviePlayerAsset mMoviePlayerAsset = null;
    /**
     * Cached by getDuration: -1 for live content, the widget's duration otherwise; stays
     * Integer.MIN_VALUE while there is no view.
     */
    private int mDuration = Integer.MIN_VALUE;
    /**
     * Last position read from the widget; -1 before any read and returned unchanged when there is
     * no view.
     */
    private int mCurrentPosition = -1;
    protected Context mContext;
    /**
     * Last display mode detected in prepare or reported by onDisplayModeChanged; onClick and
     * onLoadError branch on whether it is 3, the value setCardBoardViewMode requests.
     */
    private int mCurrentDisplayMode = 0;
    /**
     * True from construction until release; onLoadSuccess applies the asset's start position only
     * while it is set.
     */
    private boolean isActive = false;

    /**
     * Non-null while a seek started by seekTo, or by seekToLivePosition with an event, is pending;
     * it blocks new seeks and monitoring and makes the next onLoadSuccess finish the seek.
     */
    private IPlayerStateChangedListener.SeekOperation mSeekOperation = null;

    // constructor
    public VRPlayer(final Context context, MoviePlayerAsset moviePlayerAsset, VrVideoView videoView, VrPlayerListener vrPlayerListener) {
        // Collaborators are stored without validation; prepare returns without loading when the
        // asset or view is null.
        mContext = context;
        mMoviePlayerAsset = moviePlayerAsset;
        mVrVideoView = videoView;
        this.vrPlayerListener = vrPlayerListener;

        isActive = true;
        mHandler = new MyHandler(this);
    }

    /**
     * True only on KitKat or later when the VrVideoView class can be loaded, so callers can check
     * before constructing a player where the VR library is absent.
     */
    public static boolean available() {
        boolean isAvailable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class.forName("com.google.vr.sdk.widgets.video.VrVideoView");
                isAvailable = true;
            } catch (ClassNotFoundException e) {
                // do nothing
            }
        }
        return isAvailable;
    }

    /**
     * Returns false when the display size is unknown or the manufacturer-and-size key is listed in
     * CARDBOARD_MODE_UNSUPPORT; otherwise the answer is whether both an accelerometer and a
     * gyroscope exist. Example: manufacturer samsung with size 2220x1080 is rejected before any
     * sensor is queried.
     */
    public static boolean isCardboartModeSupported(Activity activity) {
        boolean haveSensor = false;
        Log.enter(TAG, "isCardboartModeSupported", "");
        Point displaySize = getDisplaySize(activity);
        if (displaySize != null) {
            Log.d(TAG, "isCardboartModeSupported manufacturer=" + Build.MANUFACTURER + " display[" + displaySize.x + "," + displaySize.y + "]");
            StringBuilder manufacturerWithWH = new StringBuilder();
            // Example: manufacturer LGE with x 2880 and y 1440 gives the key LGE_2880x1440.
            manufacturerWithWH.append(Build.MANUFACTURER).append("_").append(displaySize.x).append("x").append(displaySize.y);
            if (CARDBOARD_MODE_UNSUPPORT.contains(manufacturerWithWH.toString())) {
                Log.d(TAG, "CardboartMode unsupported=" + manufacturerWithWH.toString());
            } else {
                haveSensor = havingSensorRequiredInPanorama(activity);
                Log.d(TAG, "haveSensor=" + haveSensor);
            }
        }
        return haveSensor;
    }

    /**
     * On Marshmallow and later returns the largest supported physical mode rather than the current
     * window; on Jelly Bean MR1 up to Marshmallow uses the real display size; earlier versions and
     * a null activity give null.
     */
    private static Point getDisplaySize(Activity activity) {
        Log.enter(TAG, "getDisplaySize", "");
        Point displaySize = null;
        if (activity != null) {
            displaySize = new Point();
            Display display = activity.getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Display.Mode[] modes = display.getSupportedModes();
                // Pick the largest supported mode
                long sz = 0;
                for (Display.Mode m : modes) {
                    Log.d(TAG, "Supported display Mode: "
                            + m.getModeId() + ": "
                            + m.getPhysicalHeight() + "x"
                            + m.getPhysicalWidth() + " "
                            + m.getRefreshRate() + "fps");
                    // Area decides the winner; only a strictly larger area replaces the current
                    // choice, so among equal areas the first mode listed is kept.
                    long ms = m.getPhysicalWidth() * m.getPhysicalHeight();
                    if (ms > sz) {
                        sz = ms;
                        // x takes the physical height and y the physical width, so a mode 1440
                        // wide and 2960 high yields 2960x1440.
                        displaySize.x = m.getPhysicalHeight();
                        displaySize.y = m.getPhysicalWidth();
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // getRealSize reports the full display including system bar areas, in the current
                // rotation, so its x and y order can differ from the Marshmallow branch.
                display.getRealSize(displaySize);
            } else {
                // getRealSize is unavailable below Jelly Bean MR1, so the allocated point is
                // dropped and the size counts as unknown.
                displaySize = null;
            }
        }
        return displaySize;
    }

    /**
     * True only when the sensor service lists at least one accelerometer and at least one
     * gyroscope; a null activity, no service or null lists give false.
     */
    private static boolean havingSensorRequiredInPanorama(Activity activity) {
        boolean result = false;
        Log.enter(TAG, "havingSensorRequiredInPanorama", "");
        if (activity != null) {
            SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER) != null && sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE) != null) {
                    List<Sensor> accelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                    List<Sensor> gyroscope = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
                    Log.d(TAG, "accelerometer=" + accelerometer.size() + " gyroscope=" + gyroscope.size());
                    result = !(accelerometer.size() == 0 || gyroscope.size() == 0);
                }
            }
        }
        return result;
    }

    /**
     * Requests display mode 3 from the widget and then hides its settings button; without a view
     * neither step does anything.
     */
    public void setCardBoardViewMode() {
        Log.enter(TAG, "setCardBoardViewMode", "");
        if (mVrVideoView != null) {
            mVrVideoView.setDisplayMode(3);
        }
        hideSettingButton();
    }

    /**
     * Reads the widget's private fullScreenDialog field, obtains the dialog's Window through
     * getWindow declared on the dialog's superclass, and walks its decor view to hide the settings
     * button. Reflection failures are logged and leave the button visible.
     */
    private void hideSettingButton() {
        Log.d(TAG, "hideSettingButton");
        if (mVrVideoView != null) {
            Field field = null;
            Class clazz = VrVideoView.class;
            // find the field in VrVideoView or its superclasses
            while (clazz != null) {
                // getDeclaredField sees no inherited fields, so each class up the hierarchy is
                // tried in turn; if none declares it the loop ends with field null.
                try {
                    field = clazz.getDeclaredField("fullScreenDialog");
                    break;
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }
            if (field != null) {
                try {
                    field.setAccessible(true);
                    Object fullScreenDialogObject = field.get(mVrVideoView);
                    // getWindow is looked up on the dialog's direct superclass, so the dialog's
                    // runtime class must directly extend the class that declares it.
                    Method getWindowMethod = fullScreenDialogObject.getClass().getSuperclass().getDeclaredMethod("getWindow");
                    getWindowMethod.setAccessible(true);
                    Object windowObject = getWindowMethod.invoke(fullScreenDialogObject);
                    if (windowObject != null && windowObject instanceof Window) {
                        Window window = (Window) windowObject;
                        if (window != null && window.getDecorView() != null) {
                            recursiveProcessingForHideSettingButton(window.getDecorView());
                        }
                    }
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "can't reflect VrVideoView ", e);
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, "can't reflect VrVideoView ", e);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "can't reflect VrVideoView ", e);
                }
            }
        }
    }

    /**
     * Depth-first walk that inspects only leaf views; a leaf whose id resolves to the entry name
     * ui_settings_button is set to GONE. Groups are descended into but never hidden themselves,
     * whatever their id.
     */
    private void recursiveProcessingForHideSettingButton(View root) {
        if (root != null) {
            if (root instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) root;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    recursiveProcessingForHideSettingButton(child);
                }
            } else {
                String resourceName = null;
                if (mContext != null && mContext.getResources() != null) {
                    try {
                        // Views without a resolvable id make getResourceEntryName throw
                        // NotFoundException, which is treated as having no name.
                        resourceName = mContext.getResources().getResourceEntryName(root.getId());
                    } catch (Resources.NotFoundException e) {
                        resourceName = null;
                    }
                    if (resourceName != null && resourceName.equals("ui_settings_button")) {
                        root.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Chooses the input format from the content type (MP4 default, HLS) and the layout from the
     * panorama input type, starts loading and rendering, then enters STATE_PREPARING and reports
     * PREPARING; onLoadSuccess completes preparation. A missing asset, view or panorama parameter,
     * or any other content type, returns 0, the same value as success, with no state change.
     */
    @Override
    public int prepare() throws Exception {
        Log.enter(TAG, "prepare", "");
        if (mMoviePlayerAsset == null || mVrVideoView == null || mMoviePlayerAsset.getPanoramaParam() == null) {
            return 0;
        }
        VrVideoView.Options options = new VrVideoView.Options();
        if (mMoviePlayerAsset.getContentType() == MediaType.MediaContentType.MP4) {
            options.inputFormat = VrVideoView.Options.FORMAT_DEFAULT;
        } else if (mMoviePlayerAsset.getContentType() == MediaType.MediaContentType.HLS) {
            options.inputFormat = VrVideoView.Options.FORMAT_HLS;
        } else {
            return 0;
        }
        // Every input type other than mono is loaded as stereo over-under.
        if (mMoviePlayerAsset.getPanoramaParam().getInputType() == PanoramaParam.InputType.mono) {
            options.inputType = VrVideoView.Options.TYPE_MONO;
        } else {
            options.inputType = VrVideoView.Options.TYPE_STEREO_OVER_UNDER;
        }
        // Installs the callbacks that drive preparation, seek completion, completion, clicks and
        // display-mode tracking.
        mVrVideoView.setEventListener(new VrVideoEventListenerImpl());
        Uri streamingUri = Uri.parse(mMoviePlayerAsset.getPath());
        mVrVideoView.loadVideo(streamingUri, options);
        mVrVideoView.resumeRendering();
        // Marks the first SurfaceView found under the widget as secure, which keeps its content
        // out of screenshots and non-secure displays.
        setSecureSurfaceView(mVrVideoView);

        // If the widget already starts in mode 3, record it and hide the settings button so
        // onClick and onLoadError treat it as mode 3 from the start.
        if (mVrVideoView.getDisplayMode() == 3) {
            mCurrentDisplayMode = 3;
            hideSettingButton();
        }

        setState(STATE_PREPARING);
        notifyStatus(IPlayerStateChangedListener.PREPARING, 0, null);
        return 0;
    }

    /**
     * Pausing needs the asset to allow it (or no asset) and either a positive duration or live
     * content; getDuration reports -1 for live streams, so the live check is what lets them pause.
     */
    @Override
    public boolean canPause() {
        Log.enter(TAG, "canPause", "");
        return (mMoviePlayerAsset == null || mMoviePlayerAsset.isAllowPause()) && (getDuration() > 0 || (mMoviePlayerAsset != null && mMoviePlayerAsset.isLive()));
    }

    /**
     * Reads the widget position in milliseconds, narrowing the long to int, and caches it so the
     * last value is returned once there is no view.
     */
    @Override
    public int getCurrentPosition() {
        if (mVrVideoView != null) {
            mCurrentPosition = (int) mVrVideoView.getCurrentPosition();
        }
        return mCurrentPosition;
    }

    /**
     * Live content reports -1; isLive reflects on the ExoPlayer, so each call may run reflection.
     */
    @Override
    public int getDuration() {
        if (mVrVideoView != null) {
            if (isLive()) {
                mDuration = -1;
            } else {
                mDuration = (int) mVrVideoView.getDuration();
            }
        }
        return mDuration;
    }

    @Override
    public int getCurrentState() {
        return mCurrentState;
    }

    @Override
    public int getBufferPercentage() {
        Log.enter(TAG, "getBufferPercentage", "");
        return 0;
    }

    /**
     * Based only on the recorded state; the widget itself is not queried.
     */
    @Override
    public boolean isPlaying() {
        return (mVrVideoView != null && mCurrentState == STATE_PLAYING) ? true : false;
    }

    /**
     * Ignored while another seek is pending, when either seek direction is disallowed, or outside
     * a playback state. Otherwise the target is pulled back from the end, SEEK_START is reported,
     * and the operation is stored so the next onLoadSuccess can finish it.
     */
    @Override
    public void seekTo(int pos) {
        Log.enter(TAG, "seekTo", "");
        if (isSeeking()) {
            Log.d(TAG, "Seek operation is running");
        } else if (canSeekBackward() && canSeekForward()) {
            if (isInPlaybackState()) {
                int _pos = pos;
                int duration = getDuration();
                int currentPosition = getCurrentPosition();
                int rewindPeriodIfSeekEnd = mMoviePlayerAsset.getRewindPeriodIfSeekEnd();
                // Example: duration 60000, rewind period 3000 and asset rate 1.0 turn any target
                // from 57000 upward into 57000; with asset rate 2.0 the target becomes 60000 -
                // 1500 = 58500.
                if (_pos >= duration - rewindPeriodIfSeekEnd) {
                    // If there were seeking over the end, seek to the position in consideration of rewind period
                    _pos = duration - (int) (rewindPeriodIfSeekEnd / mMoviePlayerAsset.getPlaybackRate());
                }
                // Records where the seek started and its adjusted target; false marks it
                // unfinished.
                IPlayerStateChangedListener.SeekOperation seekOp = new IPlayerStateChangedListener.SeekOperation(currentPosition, _pos, false);
                notifyStatus(IPlayerStateChangedListener.SEEK_START, 0, seekOp);
                mSeekOperation = seekOp;
                Log.enter(TAG, "seekTo", "pos=" + pos);
                mVrVideoView.seekTo(_pos);
            }
        } else {
            Log.d(TAG, "Unable to work backward/forward seeking");
        }
    }

    /**
     * Runs from the handler after onLoadSuccess while a seek is pending. It clears the pending
     * operation, sends tracking code 5 with the new position, reports SEEK_END with the original
     * from and to marked finished, and restarts monitoring aligned to the next whole period. With
     * no pending operation it only logs a warning.
     */
    private void onSeekCompletion() {
        Log.enter(TAG, "onSeekCompletion", "");
        if (mSeekOperation == null) {
            Log.w(TAG, "SeekOperation has been released already");
        } else {
            int currentPosition = getCurrentPosition();
            Log.d(TAG, "Seek completely: currentPosition=" + currentPosition);

            mMoviePlayerAsset.updateStateFromPlayer(this);
            final IPlayerStateChangedListener.SeekOperation seekOpOrigin = mSeekOperation;
            mSeekOperation = null;
            // A new finished copy is reported; the stored operation is not changed.
            final IPlayerStateChangedListener.SeekOperation notifySeekOp = new IPlayerStateChangedListener.SeekOperation(seekOpOrigin.from, seekOpOrigin.to, true);

            int pos;
            // Playlist contents report position scaled by playback rate; getPlaybackRate is fixed
            // at 1.0, so both branches give the same number.
            if (mMoviePlayerAsset.isPlayListContents())
                pos = (int) ((double) getCurrentPosition() * getPlaybackRate());
            else
                pos = getCurrentPosition();

            // Send seek complete message along with current playing time
            mHandler.obtainMessage(WHAT_SEND_TRACKING, 5, pos).sendToTarget();

            notifyStatus(IPlayerStateChangedListener.SEEK_END, 0, notifySeekOp);

            if (mVrVideoView != null) {
                // Restart monitoring, aligned to the next whole period
                mHandler.removeMessages(WHAT_MONITOR_PLAYING);
                long nextPeriod = PERIOD_MONITOR_PLAYING;
                // Example: at 12350 the next tick comes after 650, landing on 13000; a position of
                // 0 or an exact multiple waits the full 1000.
                if (currentPosition > 0 && currentPosition % PERIOD_MONITOR_PLAYING != 0) {
                    nextPeriod = PERIOD_MONITOR_PLAYING - (currentPosition % PERIOD_MONITOR_PLAYING);
                }
                mHandler.sendEmptyMessageDelayed(WHAT_MONITOR_PLAYING, nextPeriod);
            }
        }
    }

    /**
     * Allowed unless the asset forbids rewinding, and only with a positive duration, so live
     * content (-1) cannot seek backward.
     */
    @Override
    public boolean canSeekBackward() {
        Log.enter(TAG, "canSeekBackward", "");
        return !(mMoviePlayerAsset != null && !mMoviePlayerAsset.isAllowSeekRewind()) && (getDuration() > 0);
    }

    @Override
    public boolean canSeekForward() {
        // Same rule as canSeekBackward, using the asset's forward permission.
        Log.enter(TAG, "canSeekForward", "");
        return !(mMoviePlayerAsset != null && !mMoviePlayerAsset.isAllowSeekForward()) && (getDuration() > 0);
    }

    @Override
    public boolean isSeeking() {
        return (mSeekOperation != null) ? true : false;
    }

    /**
     * A zero offset does nothing; a positive offset needs forward seeking, a negative one backward
     * seeking. The target is clamped to 0..duration, e.g. position 58000 plus 5000 with duration
     * 60000 becomes 60000, which seekTo then pulls back by the rewind period.
     */
    @Override
    public void seekWithOffset(int offset) {
        Log.enter(TAG, "seekWithOffset", "");
        if (!((offset > 0) ? canSeekForward() : (offset < 0) ? canSeekBackward() : false)) {
            return;
        }
        int pos = getCurrentPosition();
        int duration = getDuration();
        // getDuration queries the widget again here, so the value is rechecked before clamping.
        if (duration <= 0) {
            Log.d(TAG, "Could not Seek since duration is unavailable (maybe, live content)");
            return;
        }
        if (offset >= 0) {
            if ((pos + offset) >= duration) {
                pos = duration;
            } else {
                pos += offset;
            }
        } else {
            if ((pos + offset) < 0) {
                pos = 0;
            } else {
                pos += offset;
            }
        }
        seekTo(pos);
    }

    @Override
    public void skip() {
        // do nothing
    }

    /**
     * Asks the underlying ExoPlayer by reflection whether the current window is dynamic and
     * reports that as live. Gives false with no view, outside a playback state (getExoPlayerObj
     * returns null there) or when reflection fails, so content still preparing reads as not live.
     */
    @Override
    public boolean isLive() {
        boolean live = false;
        if (mVrVideoView != null) {
            Object exoPlayerObject = getExoPlayerObj();
            if (exoPlayerObject != null) {
                try {
                    // The method is looked up on the ExoPlayer object's direct superclass, so its
                    // runtime class must directly extend the declaring class.
                    Method isCurrentWindowDynamicMethod = exoPlayerObject.getClass().getSuperclass().getDeclaredMethod("isCurrentWindowDynamic");
                    isCurrentWindowDynamicMethod.setAccessible(true);
                    Object isDynamicObject = isCurrentWindowDynamicMethod.invoke(exoPlayerObject);
                    if (isDynamicObject instanceof Boolean) {
                        Boolean isDynamic = (Boolean) isDynamicObject;
                        live = isDynamic;
                    }
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "can't reflect VrVideoView ", e);
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, "can't reflect VrVideoView ", e);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "can't reflect VrVideoView ", e);
                }
            }
        }
        return live;
    }

    @Override
    public boolean isDVR() {
        // do nothing
        return false;
    }

    @Override
    public boolean isPlayingWithinLiveWindow() {
        // do nothing
        return false;
    }

    /**
     * Jumps to the default position of the current window through a reflected
     * seekToDefaultPosition. With sendEvent it reports SEEK_START with an undefined target and
     * stores the operation so the next onLoadSuccess completes it; without it no seek is tracked.
     * A failure clears any pending operation, sets STATE_IDLE and posts the exception to the error
     * listener.
     */
    @Override
    public void seekToLivePosition(boolean sendEvent) {
        // Seek to the live edge through the underlying ExoPlayer
        if (mVrVideoView != null) {
            if (isSeeking()) {
                Log.d(TAG, "Seek operation is running");
            } else {
                // Stays true unless the reflective call returns normally, so every caught
                // exception leads into the failure block.
                boolean failed = true;
                Exception exception = null;
                Object exoPlayerObject = getExoPlayerObj();
                // Without an ExoPlayer object, for example outside a playback state, nothing
                // happens and no error is raised.
                if (exoPlayerObject != null) {
                    try {
                        // Notify the seek start only when requested
                        if (sendEvent) {
                            IPlayerStateChangedListener.SeekOperation seekOp = new IPlayerStateChangedListener.SeekOperation(getCurrentPosition(), -1/* undefined */, false);
                            notifyStatus(IPlayerStateChangedListener.SEEK_START, 0, seekOp);
                            mSeekOperation = seekOp;
                            Log.d(TAG, "WHAT_SEEK_OPERATION");
                        }
                        Method seekToDefaultPosition = exoPlayerObject.getClass().getSuperclass().getDeclaredMethod("seekToDefaultPosition");
                        seekToDefaultPosition.setAccessible(true);
                        seekToDefaultPosition.invoke(exoPlayerObject);
                        failed = false;
                    } catch (IllegalAccessException e) {
                        Log.e(TAG, "can't reflect VrVideoView ", e);
                        exception = e;
                    } catch (NoSuchMethodException e) {
                        Log.e(TAG, "can't reflect VrVideoView ", e);
                        exception = e;
                    } catch (InvocationTargetException e) {
                        Log.e(TAG, "can't reflect VrVideoView ", e);
                        exception = e;
                    } catch (IllegalStateException e) {
                        // This exception is logged but not kept, so the error listener then
                        // receives null as the exception.
                        Log.d(TAG, "Failed to seek to default position", e);
                    }
                    if (failed) {
                        mSeekOperation = null;
                        setState(STATE_IDLE);
                        final Exception finalException = exception;
                        // Posted to the handler so the error listener runs after this method has
                        // returned.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ErrorListener listener = null;
                                if (mErrorListener != null) {
                                    listener = mErrorListener.get();
                                }
                                if (listener != null) {
                                    listener.onError(VRPlayer.this, finalException);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Reads VrVideoView's private videoPlayer field and calls that object's getExoPlayer, both by
     * reflection; attempted only in a playback state, returning null otherwise or when reflection
     * fails.
     */
    private Object getExoPlayerObj() {
        Object exoPlayer = null;
        if (isInPlaybackState()) {
            try {
                // Looked up on VrVideoView itself, so the field must be declared there and not in
                // a superclass.
                Field videoPlayerField = VrVideoView.class.getDeclaredField("videoPlayer");
                videoPlayerField.setAccessible(true);
                Object videoPlayerObject = videoPlayerField.get(mVrVideoView);
                Method getExoPlayerMethod = videoPlayerObject.getClass().getDeclaredMethod("getExoPlayer");
                getExoPlayerMethod.setAccessible(true);
                exoPlayer = getExoPlayerMethod.invoke(videoPlayerObject);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "can't reflect VrVideoView ", e);
            } catch (NoSuchFieldException e) {
                Log.e(TAG, "can't reflect VrVideoView ", e);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "can't reflect VrVideoView ", e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "can't reflect VrVideoView ", e);
            }
        }
        return exoPlayer;
    }

    @Override
    public Point getVideoSize() {
        return new Point(0, 0);
    }

    /**
     * Fixed at 1.0 and setPlaybackRate is ignored, so every rate-scaled position in this class
     * equals the raw position.
     */
    @Override
    public double getPlaybackRate() {
        return 1.0;
    }

    @Override
    public void setPlaybackRate(float playbackRate) {
        // do nothing
    }

    @Override
    public boolean isPlayingWithinDurationToResetPlaybackRate() {
        // do nothing
        return false;
    }

    @Override
    public boolean isPlaybackRateAvailable() {
        // do nothing
        return false;
    }

    /**
     * Only in a playback state: sends tracking code 1 with the position, plays the widget unless
     * already recorded as playing, moves to STATE_PLAYING, reports STARTED and triggers an
     * immediate monitoring tick. A call while already playing still repeats the tracking event and
     * the notification.
     */
    @Override
    public void start() {
        Log.enter(TAG, "start", "state=" + mCurrentState);
        if (isInPlaybackState()) {
            Log.d(TAG, "WHAT_SEND_TRACKING");
            mHandler.obtainMessage(WHAT_SEND_TRACKING, 1, getCurrentPosition()).sendToTarget();
            if (!isPlaying()){
                Log.d(TAG, "VrVideoView start");
                mVrVideoView.playVideo();
            }
            setState(STATE_PLAYING);
            notifyStatus(IPlayerStateChangedListener.STARTED, 0, null);
            // The first tick runs at once; monitorPlaying schedules each later one itself.
            mHandler.sendEmptyMessage(WHAT_MONITOR_PLAYING);
        }
    }

    /**
     * No effect outside a playback state or when already paused; otherwise sends tracking code 3,
     * pauses the widget and records STATE_PAUSED. No state notification is sent, and the next
     * monitoring tick does not reschedule because isPlaying is then false.
     */
    @Override
    public void pause() {
        Log.enter(TAG, "pause", "");
        if (!isInPlaybackState() || mCurrentState == STATE_PAUSED) {
            return;
        }
        Log.d(TAG, "WHAT_SEND_TRACKING");
        mHandler.obtainMessage(WHAT_SEND_TRACKING, 3, getCurrentPosition()).sendToTarget();
        mVrVideoView.pauseVideo();
        setState(STATE_PAUSED);
    }

    /**
     * Always pauses the widget when present; only a stop from a state other than idle or completed
     * moves to STATE_IDLE, sends tracking code 2 and hides the view, so repeated calls send one
     * event.
     */
    @Override
    public void stop() {
        Log.enter(TAG, "stop","");
        if (mVrVideoView != null) {
            mVrVideoView.pauseVideo();
            if (!(mCurrentState == STATE_IDLE || mCurrentState == STATE_PLAYBACK_COMPLETED)) {
                setState(STATE_IDLE);
                Log.d(TAG, "WHAT_SEND_TRACKING");
                mHandler.obtainMessage(WHAT_SEND_TRACKING, 2, getCurrentPosition()).sendToTarget();
                // INVISIBLE keeps the view's layout space while hiding it.
                mVrVideoView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        Log.enter(TAG, "setVolume","");
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        // do nothing
    }

    @Override
    public MoviePlayerAsset getAsset() {
        return mMoviePlayerAsset;
    }

    /**
     * Clears all pending handler messages and callbacks first so no queued tick or event runs
     * afterwards, then clears isActive and stops; tracking code 2 queued by stop after the clear
     * is still delivered.
     */
    @Override
    public void release() {
        Log.enter(TAG, "release", "state=" + mCurrentState + ", position=" + mCurrentPosition);
        mHandler.removeCallbacksAndMessages(null);
        isActive = false;
        stop();
    }

    /**
     * True with a view in any state except idle, preparing and completed, which covers prepared,
     * playing and paused.
     */
    protected boolean isInPlaybackState() {
        return (mVrVideoView != null
                && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING
                && mCurrentState != STATE_PLAYBACK_COMPLETED);
    }

    @Override
    public void setPlayerControlListener(IPlayerControlListener eventListener) {
        // Each setter replaces the previous listener; the reference is weak, so the caller must
        // keep the listener reachable.
        mEventListener = new WeakReference<IPlayerControlListener>(eventListener);
    }

    @Override
    public void setPlayerStateListener(IPlayerStateChangedListener stateListener) {
        mStateListener = new WeakReference<IPlayerStateChangedListener>(stateListener);
    }

    @Override
    public void setMetaDataListener(MetaDataListener metaDataListener) {
        //Nothing will do
    }

    @Override
    public void setErrorListener(ErrorListener errorListener) {
        mErrorListener = new WeakReference<ErrorListener>(errorListener);
    }

    @Override
    public void setResetPlaybackRateListener(ResetPlaybackRateListener resetPlaybackRateListener) {
        //Nothing will do
    }

    /**
     * Every state change also pushes the player's state into the asset so its start position, last
     * position and last state stay current; the state listener is not notified here, so callers do
     * that separately.
     */
    protected void setState(int nextState) {
        mCurrentState = nextState;
        if (mMoviePlayerAsset != null) {
            mMoviePlayerAsset.updateStateFromPlayer(this);
            Log.d(TAG, "Updated asset state: startPosition=" + mMoviePlayerAsset.getStartPosition()
                    + ", lastPlaybackPosition=" + mMoviePlayerAsset.getLastPlaybackPosition()
                    + ", lastPlaybackState=" + mMoviePlayerAsset.getLastPlaybackState());
        }
    }

    /**
     * Depth-first search for the first SurfaceView leaf, which is marked secure and ends the
     * search. A nested group returning false lets the search continue with later siblings; below
     * Jelly Bean MR1 nothing is marked and false is returned.
     */
    private boolean setSecureSurfaceView(ViewGroup viewGroup) {
        boolean isSuccess = false;
        int viewGroupCount = viewGroup.getChildCount();
        for (int cnt = 0; cnt < viewGroupCount; cnt++) {
            View childView = viewGroup.getChildAt(cnt);
            if (childView instanceof ViewGroup) {
                isSuccess = setSecureSurfaceView((ViewGroup) childView);
                if(isSuccess){
                    return isSuccess;
                }
            } else {
                if (childView instanceof SurfaceView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    ((SurfaceView) childView).setSecure(true);
                    return true;
                }
            }
        }
        return isSuccess;
    }

    private void notifyStatus(int status, int arg2, Object obj) {
        // Wraps status, arg2 and obj into a PlayerStateInfo; a listener that has been collected is
        // skipped, but mStateListener itself must already be set.
        IPlayerStateChangedListener aListener = mStateListener.get();
        if (aListener != null) {
            aListener.onStateChanged(this, new IPlayerStateChangedListener.PlayerStateInfo(status, arg2, obj));
        }
    }

    /*
      Message handling for WeakReferenceHandler
     */

    protected void handleMessage(Message msg) {
        // Unknown codes are ignored.
        switch (msg.what) {
            case WHAT_MONITOR_PLAYING: monitorPlaying(); break;
            case WHAT_SEND_TRACKING: sendTrackingEvent(msg); break;
            case WHAT_ON_COMPLETION: onCompletion(); break;
            case WHAT_ON_SEEK_COMPLETION: onSeekCompletion(); break;
            default: break;
        }
    }

    /**
     * Holds the player through WeakReferenceHandler and forwards each message together with the
     * referenced player into handleMessage.
     */
    private static class MyHandler extends WeakReferenceHandler<VRPlayer> {
        public MyHandler(VRPlayer ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(Message msg, VRPlayer ref) {
            ref.handleMessage(msg);
        }
    }

    /**
     * Forwards a ready-made PlayerControlEvent from msg.obj when present; otherwise builds one
     * from arg1 as the event code and arg2 as the position. Codes sent in this class: 1 from
     * start, 2 from stop, 3 from pause, 4 from monitoring, 5 from seek completion, 6 from
     * completion.
     */
    protected void sendTrackingEvent(Message msg) {
        IPlayerControlListener eventListener = mEventListener.get();
        if (eventListener != null) {
            if (msg.obj != null && msg.obj instanceof IPlayerControlListener.PlayerControlEvent) {
                eventListener.onEvent((IPlayerControlListener.PlayerControlEvent) msg.obj);
            } else {
                eventListener.onEvent(new IPlayerControlListener.PlayerControlEvent(msg.arg1, msg.arg2));
            }
        }
    }

    /**
     * Each tick refreshes the asset and drops any duplicate tick; when not seeking and in a
     * playback state it detects the end of content and, while playing, sends tracking code 4 and
     * schedules the next tick. Ticks line up with whole periods of position, or with the time left
     * when less than one period remains.
     */
    private void monitorPlaying() {
        if (mVrVideoView != null) {
            if (mMoviePlayerAsset != null) {
                mMoviePlayerAsset.updateStateFromPlayer(this);
            }
            mHandler.removeMessages(WHAT_MONITOR_PLAYING);
            if (!isSeeking() && isInPlaybackState()) {
                int currentPosition = getCurrentPosition();
                int duration = getDuration();
                Log.v(TAG, "monitorPlaying: currentPosition=" + currentPosition + ", duration=" + duration);
                // Reaching the duration queues completion even before the widget reports it; the
                // state check in onCompletion keeps a second completion event from being sent.
                if (currentPosition > 0 && duration > 0 && currentPosition >= duration) {
                    // Current position is over end of contents.
                    Log.v(TAG, "monitorPlaying: currentPosition over duration");
                    mHandler.sendEmptyMessage(WHAT_ON_COMPLETION);
                }
                if (isPlaying()) {
                    int pos = (int) (currentPosition * getPlaybackRate());
                    mHandler.obtainMessage(WHAT_SEND_TRACKING, 4, pos).sendToTarget();
                    long nextPeriod = PERIOD_MONITOR_PLAYING;
                    // Example: position 59400 of 60000 waits 600; position 42300 of 60000 waits
                    // 700; a live duration of -1 or position 0 waits the full 1000.
                    if (currentPosition > 0 && duration > 0) {
                        if (duration - currentPosition < PERIOD_MONITOR_PLAYING) {
                            nextPeriod = duration - currentPosition;
                        } else {
                            nextPeriod = PERIOD_MONITOR_PLAYING - (currentPosition % PERIOD_MONITOR_PLAYING);
                        }
                    }
                    mHandler.sendEmptyMessageDelayed(WHAT_MONITOR_PLAYING, nextPeriod);
                }
            }
        }
    }

    /**
     * Handler-side completion: stops monitoring and, only on the first move to
     * STATE_PLAYBACK_COMPLETED, sends tracking code 6 with the final position. Unlike the widget
     * callback of the same name, it does not rewind.
     */
    protected void onCompletion() {
        Log.enter(TAG, "onCompletion", "");
        mHandler.removeMessages(WHAT_MONITOR_PLAYING);
        if (mCurrentState != STATE_PLAYBACK_COMPLETED) {
            setState(STATE_PLAYBACK_COMPLETED);
            int pos;
            Log.d(TAG, "WHAT_SEND_TRACKING");
            if (mMoviePlayerAsset.isPlayListContents())
                pos = (int) ((double) getCurrentPosition() * getPlaybackRate());
            else
                pos = getCurrentPosition();
            mHandler.obtainMessage(WHAT_SEND_TRACKING, 6, pos).sendToTarget();
        }
    }

    /**
     * Translates widget callbacks into player state, reading and changing the outer player's
     * fields directly.
     */
    protected class VrVideoEventListenerImpl extends VrVideoEventListener {
        private final String LISTENER_TAG = VrVideoEventListenerImpl.class.getSimpleName();

        /**
         * Called by video widget on the UI thread when it's done loading the video.
         */
        @Override
        public void onLoadSuccess() {
            Log.enter(LISTENER_TAG, "onLoadSuccess", "");
            // A load that follows a seek finishes that seek through the handler instead of
            // preparing again.
            if (isSeeking()) {
                // Complete seeking operation
                mHandler.sendEmptyMessage(WHAT_ON_SEEK_COMPLETION);
            } else if (mVrVideoView != null && mCurrentState == STATE_PREPARING) {
                // The asset's start position is applied only while preparing and before release;
                // it goes straight to the widget, so no seek operation or SEEK_START is recorded.
                if (mMoviePlayerAsset.getStartPosition() > 0 && isActive) {
                    mVrVideoView.seekTo(mMoviePlayerAsset.getStartPosition());
                }
                setState(STATE_PREPARED);
                notifyStatus(IPlayerStateChangedListener.PREPARED, 0, null);
            }
        }

        /**
         * Called by video widget on the UI thread on any asynchronous error.
         */
        @Override
        public void onLoadError(final String errorMessage) {
            Log.enter(LISTENER_TAG, "onLoadError errorMessage:" + errorMessage, "");
            if (mVrVideoView != null) {
                // An error in mode 3 switches the widget to mode 1 before reporting.
                if (mCurrentDisplayMode == 3) {
                    mVrVideoView.setDisplayMode(1);
                }
                // The error listener is called later through the handler, with the widget's
                // message wrapped in an Exception.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ErrorListener listener = null;
                        if (mErrorListener != null) {
                            listener = mErrorListener.get();
                        }
                        if (listener != null) {
                            listener.onError(VRPlayer.this, new Exception(errorMessage));
                        }
                    }
                });
            }
        }

        @Override
        public void onNewFrame() {
            if (mVrVideoView != null) {
            }
        }

        /**
         * Called when playback reaches the end; reports it and rewinds to the start.
         */
        @Override
        public void onCompletion() {
            Log.enter(LISTENER_TAG, "onCompletion", "");
            // Skipped when completion was already recorded, for example by monitorPlaying; the
            // rewind to 0 happens only on this first report.
            if (STATE_PLAYBACK_COMPLETED != mCurrentState) {
                setState(STATE_PLAYBACK_COMPLETED);

                int pos;
                if (mMoviePlayerAsset.isPlayListContents())
                    pos = (int) ((double) getCurrentPosition() * getPlaybackRate());
                else
                    pos = getCurrentPosition();
                mHandler.obtainMessage(WHAT_SEND_TRACKING, 6, pos).sendToTarget();

                // Rewinds directly on the widget; no pending seek is recorded and the state stays
                // completed.
                mVrVideoView.seekTo(0);
            }

        }

        /**
         * Only in display mode 3 does a click control playback: after completion it asks for a
         * replay, while playing it pauses, and when paused it resumes, first jumping to the live
         * edge for live content without a seek event. Clicks in other states, such as preparing,
         * do nothing in mode 3; in any other mode every click goes to onClickVrPlayerMono.
         */
        @Override
        public void onClick() {
            Log.enter(LISTENER_TAG, "onClick", "");
            if (mVrVideoView != null) {
                if (mCurrentDisplayMode == 3) {
                    if (mCurrentState == STATE_PLAYBACK_COMPLETED) {
                        vrPlayerListener.onClickRePlay();
                    } else {
                        if (isPlaying()) {
                            pause();
                        } else if (mCurrentState == STATE_PAUSED) {
                            if (isLive()) {
                                seekToLivePosition(false/* Only seeking is required */);
                            }
                            start();
                        }
                    }
                } else {
                    vrPlayerListener.onClickVrPlayerMono();
                }
            }
        }

        /**
         * Records the new mode; entering mode 3 sets STATE_PREPARED and reports PREPARED whatever
         * the previous state was, including playing or paused.
         */
        @Override
        public void onDisplayModeChanged(int newDisplayMode) {
            Log.enter(LISTENER_TAG, "onDisplayModeChanged newDisplayMode:" + newDisplayMode, "");
            mCurrentDisplayMode = newDisplayMode;

            if (newDisplayMode == 3 && mVrVideoView != null) {
                setState(STATE_PREPARED);
                notifyStatus(IPlayerStateChangedListener.PREPARED, 0, null);
            }
        }
    }
}
