/*
 * Shows the music player screen and drives playback through AudioPlayerService, which it starts,
 * binds and mirrors in its views. onCreate reads the requested contents and track ids from the
 * intent and wires the buttons. It also registers MusicServiceReceiver on the local broadcast
 * manager. Once the service connects, _onServiceConnected decides whether to load new contents,
 * play the requested track or only resync the screen. initializeTrack copies the service's play,
 * repeat, shuffle, duration, title and jacket state into the views, and _polling2Service moves the
 * seek bar and elapsed time. Seek bar values are in units of 100 ms, so the service's millisecond
 * times are divided or multiplied by 100 at each boundary.
 */
package jp.co.calnera.discplus.activity.player;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.AppBaseActivity;
import jp.co.calnera.discplus.fragment.MusicPlayerMarqueeFragment;
import jp.co.calnera.discplus.helper.ErrorMessageManager;
import jp.co.calnera.discpluslib.entity.AlertEntity;
import jp.co.calnera.discpluslib.entity.AlertMusicPlayerActionChildEntity;
import jp.co.calnera.discpluslib.entity.AlertMusicPlayerActionEntity;
import jp.co.calnera.discpluslib.entity.MusicTrackEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.api.APIHelper;
import jp.co.calnera.discpluslib.helper.enumerate.AudioRepeatState;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.service.AudioPlayerService;
import jp.co.calnera.discpluslib.service.AudioPlayerUpdateReceiver;
import jp.co.calnera.discpluslib.service.DownloadFileService;
import jp.co.calnera.discpluslib.service.UserService;
import jp.co.calnera.discpluslib.utilities.AlertMusicPlayerUtil;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;
import jp.co.calnera.discpluslib.utilities.GraphicUtil;
import jp.co.calnera.discpluslib.utilities.callbacks.AlertActionCallback;

/**
 * Activity to play music.
 */
public class MusicPlayerActivity extends AppBaseActivity {

    /**
     * TAG.
     */
    public static final String TAG = "MusicPlayerActivity";

    /**
     * Marquee.
     */
    private MusicPlayerMarqueeFragment marquee;

    /**
     * Flag to indicate whether you are playing music or not.
     */
    private boolean playing = true;

    /**
     * State of repeat.
     */
    private Repaet repeat = Repaet.NONE;

    /**
     * State of shuffle.
     */
    private boolean shuffle = false;

    private long duration = 0;

    private long minTimeProgress = 0;

    /**
     * Seekbar.
     */
    private SeekBar playerSeekBar;

    /**
     * Current playback time.
     */
    private TextView mStartTimeTextView = null;

    /**
     * Intent extra key: only sync the display with the running service.
     */
    public static final String BROADCAST_MUSIC_PLAYER_SYNC_ONLY = "BROADCAST_MUSIC_PLAYER_SYNC_ONLY";

    @Deprecated
    protected IntentFilter intentFilter;

    @Deprecated
    private AudioPlayerUpdateReceiver upReceiver;

    /**
     * Intent extra key for the contents id; it is read with a default of -1, which
     * _onServiceConnected treats as "no new contents requested".
     */
    public static final String MUSICPLAYER_CONTENTS_ID = "MUSICPLAYER_CONTENTS_ID";

    /**
     * Intent extra key for the track id; it is read with a default of -1 and passed to the
     * service's playWithTrackId.
     */
    public static final String MUSICPLAYER_TRACK_ID = "MUSICPLAYER_TRACK_ID";

    /**
     * Holds the LocalBroadcastManager, not a receiver; the same instance registers
     * mMusicServiceReceiver in onCreate and unregisters it in onDestroy.
     */
    private LocalBroadcastManager broadcastReceiver;

    /**
     * The same receiver object must be passed to both registerReceiver and unregisterReceiver, so
     * it is kept for the activity's lifetime.
     */
    private MusicServiceReceiver mMusicServiceReceiver;

    /**
     * Set only inside _onServiceConnected, where it records whether the service must be
     * initialised with the intent's contents before playing.
     */
    private boolean mNewContents = false;

    /**
     * Assigned from getIntExtra in onCreate and onNewIntent, so it is never null once onCreate has
     * run; -1 means the extra was absent.
     */
    private Integer mContentsId = null;
    private Integer mTrackId = null;

    /**
     * Kept so the repeat and shuffle handlers can cancel the previous toast before showing a new
     * one, instead of letting messages queue up on rapid taps.
     */
    private Toast toast;

    /**
     * Prefix for the error codes built with ErrorMessageManager; each action adds its own suffix,
     * from "01" for play to "06" for a playlist pick.
     */
    private String ACTIVITY_CODE = "11";

    /**
     * State of repeat.
     */
    public enum Repaet {
        /**
         * LOOP corresponds to the service's ALL repeat state, and ONE repeats the current track;
         * the repeat button cycles NONE to ONE to LOOP and back to NONE.
         */
        NONE,LOOP,ONE
    }

    /**
     * Action when instantiated.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.w(TAG, "onCreate");

        // Set before super.onCreate so the value is already in place while the base class runs its
        // own onCreate.
        super.ACTIVITY_CODE = "11";

        super.onCreate(savedInstanceState);

        // Devices with a smallest width of at least 600dp get the tablet layout; both layouts must
        // contain every view id looked up below, or the casts and calls will throw.
        if(!DeviceUtil.isSw600dp(this)) {
            // others
            setContentView(R.layout.activity_music_player);
        } else{
            // Tablet
            setContentView(R.layout.activity_music_player_tablet);
        }

        // Inflate the mini download bar and add it to the footer.
        miniDownload = getLayoutInflater().inflate (R.layout.mini_window_download_bar, null);
        // findViewById returns null if the layout has no footer_bar, and addView would then throw
        // a NullPointerException.
        LinearLayout footer = (LinearLayout)findViewById(R.id.footer_bar);
        footer.addView(miniDownload);
        // Hidden at first; onStart and the download broadcasts decide later whether the mini
        // download bar is shown.
        miniDownload.setVisibility(View.GONE);

        // Start the service of DownloadFileService and AudioPlayerService.
        Intent playerService = new Intent(this, AudioPlayerService.class);
        // Starting the service as well as binding keeps it running after doUnbindService in
        // onPause, so playback can continue when the screen is not visible.
        startService(playerService);
        startService(new Intent(this, DownloadFileService.class));
        // mAudioPlayerService becomes usable only after the connection callback;
        // _onServiceConnected holds all the work that needs it.
        doBindService(); // Bind AudioPlayerService.

        // Prepare to register the receiver.
        broadcastReceiver = LocalBroadcastManager.getInstance(this);

        // Create an instance of MusicServiceReceiver.
        mMusicServiceReceiver = new MusicServiceReceiver();

        // Register the receiver for music player update broadcasts.
        IntentFilter musicIntentFilter = new IntentFilter(
                "MUSIC_PLAYER_UPDATE_ACTION");
        // Local broadcasts with this action reach MusicServiceReceiver, which either resyncs the
        // display or closes the activity.
        broadcastReceiver.registerReceiver(mMusicServiceReceiver, musicIntentFilter);

        Intent intent = getIntent();
        // Both ids fall back to -1 when the launching intent omits them.
        mContentsId = intent.getIntExtra(MUSICPLAYER_CONTENTS_ID, -1);
        mTrackId = intent.getIntExtra(MUSICPLAYER_TRACK_ID, -1);


        // Marquee.
        marquee = (MusicPlayerMarqueeFragment) getFragmentManager().findFragmentById(R.id.marqee_text);
        marquee.startMarquee();

        // Play and Stop the music.
        findViewById(R.id.music_player_play).setOnClickListener(new View.OnClickListener() {
            // The icon and the playing flag flip first, based on the local flag, and then the same
            // play() call is made whether the user is pausing or resuming.
            @Override
            public void onClick(View view) {
                AlertEntity entity;

                ImageView playingBtn = (ImageView)view.findViewById(R.id.music_player_play);

                // While playing, the button switches to the play icon to offer resuming; while
                // stopped, it switches to the pause icon.
                if(playing){
                    playingBtn
                            .setImageDrawable(
                                    getDrawableResource(R.drawable.ic_music_player_play));
                    playing = false;
                }else{
                    playingBtn
                            .setImageDrawable(
                                    getDrawableResource(R.drawable.ic_music_player_pause));
                    playing = true;
                }

                try {
                    mAudioPlayerService.play();
                } catch (DPException e) {

                    // The error code combines ACTIVITY_CODE, the action suffix "01" and the
                    // exception's own code, and the message text comes from template "904".
                    String _ec = ErrorMessageManager.getMessageErrorCode(
                            ACTIVITY_CODE, "01", e.getErrorCode());
                    String message = ErrorMessageManager.getMessage("904",
                            _ec);

                    // Showing AlertDialog for positive button
                    entity = new AlertEntity(
                            getResources().getString(R.string.alert_window_title),
                            message);
                    AlertUtil.showAlert(MusicPlayerActivity.this, entity);
                }
                animateAlpha(playingBtn, 500, .3f, 1f);
            }
        });

        // Repeat.
        findViewById(R.id.music_player_repeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = getString(R.string.music_player_repeat_off);

                ImageView repeatBtn = (ImageView) view.findViewById(R.id.music_player_repeat);
                // Cycles the state on each tap. For example, NONE becomes ONE with the repeat-one
                // icon tinted, ONE becomes LOOP with the plain icon tinted, and LOOP becomes NONE
                // with the icon tinted black.
                switch (repeat) {
                    case NONE:
                        repeatBtn.setImageDrawable(
                                getDrawableResource(R.drawable.ic_music_player_repeat_one));
                        repeatBtn.getDrawable().setColorFilter(
                                getColor(getApplicationContext(), R.color.colorPrimaryButton),
                                PorterDuff.Mode.SRC_ATOP
                        );
                        repeat = Repaet.ONE;
                        // The local enum only drives the icon; the service call is what changes
                        // the actual repeat behaviour, and initializeTrack later reads it back
                        // from the service.
                        mAudioPlayerService.setRepeatStateOne();
                        text = getString(R.string.music_player_repeat_one);
                        break;
                    case ONE:
                        repeatBtn.setImageDrawable(
                                getDrawableResource(R.drawable.ic_music_player_repeat));
                        repeatBtn.getDrawable().setColorFilter(
                                getColor(getApplicationContext(), R.color.colorPrimaryButton),
                                PorterDuff.Mode.SRC_ATOP
                        );
                        repeat = Repaet.LOOP;
                        mAudioPlayerService.setRepeatStateALL();
                        text = getString(R.string.music_player_repeat_on);
                        break;
                    case LOOP:
                        repeatBtn.setImageDrawable(
                                getDrawableResource(R.drawable.ic_music_player_repeat));
                        repeatBtn.getDrawable().setColorFilter(
                                getColor(getApplicationContext(), R.color.black),
                                PorterDuff.Mode.SRC_ATOP
                        );
                        repeat = Repaet.NONE;
                        text = getString(R.string.music_player_repeat_off);
                        mAudioPlayerService.setRepeatStateNone();
                        break;
                    default:
                        break;
                }
                animateAlpha(repeatBtn, 500, .3f, 1f);

                // Cancelling the earlier toast makes the newest repeat or shuffle message replace
                // it at once.
                if(toast != null){
                    toast.cancel();
                }
                toast = Toast.makeText(getApplicationContext(),text,Toast.LENGTH_SHORT);
                toast.show();

            }
        });

        // Shuffle
        findViewById(R.id.music_player_shuffle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ImageView shuffleBtn = (ImageView) view.findViewById(R.id.music_player_shuffle);

                String text = getString(R.string.music_player_shuffle_off);
                // The tint shows the new shuffle state: the primary button colour when turning
                // shuffle on, black when turning it off; the local flag flips to match.
                if (shuffle) {
                    shuffleBtn.getDrawable().setColorFilter(
                            getColor(getApplicationContext(), R.color.black),
                            PorterDuff.Mode.SRC_ATOP
                    );
                    text = getString(R.string.music_player_shuffle_off);
                    mAudioPlayerService.trackShuffle(false);
                    shuffle = false;
                } else {
                    shuffleBtn.getDrawable().setColorFilter(
                            getColor(getApplicationContext(), R.color.colorPrimaryButton),
                            PorterDuff.Mode.SRC_ATOP
                    );
                    text = getString(R.string.music_player_shuffle_on);
                    mAudioPlayerService.trackShuffle(false);
                    shuffle = true;
                }
                animateAlpha(shuffleBtn, 500, .3f, 1f);

                if(toast != null){
                    toast.cancel();
                }
                toast = Toast.makeText(getApplicationContext(),text,Toast.LENGTH_SHORT);
                toast.show();

            }
        });

        //Go to before song
        findViewById(R.id.music_player_before).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertEntity entity;

                ImageView nextBtn = (ImageView) view.findViewById(R.id.music_player_before);

                animateAlpha(nextBtn, 500, .3f, 1f);

                // The alpha animation has already run, so a tap before the service is bound still
                // gives visual feedback but does nothing else.
                if (mAudioPlayerService == null) {
                    return;
                }
                try {
                    mAudioPlayerService.playPrev();
                } catch (DPException e) {

                    String _ec = ErrorMessageManager.getMessageErrorCode(
                            ACTIVITY_CODE, "02", e.getErrorCode());
                    String message = ErrorMessageManager.getMessage("904",
                            _ec);

                    // Showing AlertDialog for positive button
                    entity = new AlertEntity(
                            getResources().getString(R.string.alert_window_title),
                            message);

                    AlertUtil.showAlert(MusicPlayerActivity.this, entity);
                }
                // Runs even when playPrev threw, so the screen always reflects whatever track the
                // service now holds.
                initializeTrack();
            }
        });

        //Go to next song
        findViewById(R.id.music_player_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertEntity entity;

                ImageView nextBtn = (ImageView) view.findViewById(R.id.music_player_next);

                animateAlpha(nextBtn, 500, .3f, 1f);

                if (mAudioPlayerService == null) {
                    return;
                }
                try {
                    mAudioPlayerService.playNext();
                } catch (DPException e) {

                    String _ec = ErrorMessageManager.getMessageErrorCode(
                            ACTIVITY_CODE, "03", e.getErrorCode());
                    String message = ErrorMessageManager.getMessage("904",
                            _ec);

                    // Showing AlertDialog for positive button
                    entity = new AlertEntity(
                            getResources().getString(R.string.alert_window_title),
                            message);

                    AlertUtil.showAlert(MusicPlayerActivity.this, entity);
                }
                // Same refresh as for the previous button, reloading title, duration, jacket and
                // button states from the service after playNext.
                initializeTrack();
            }
        });

        // The seek bar's progress is in 100 ms steps, matching setMax in initializeTrack and
        // setProgress in _polling2Service.
        SeekBar seekBar = (SeekBar)findViewById(R.id.music_player_seek_bar);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    // Triggered when the progress value changes.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
                    {
                    }

                    //Triggered when you start touching the seekbar.
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    //Triggered when you release your finger from the seekbar.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Seeking happens only when the finger is released, not on every progress
                        // change during a drag. For example, progress 1234 becomes 123400 ms,
                        // which is 2:03.4.
                        int seekedTime = seekBar.getProgress() * 100;
                        mAudioPlayerService.seek(seekedTime);

                        Log.d(TAG, "onStopTrackingTouch");
                    }
                }
        );
    }

    /**
     * Left empty; player updates arrive through MusicServiceReceiver instead.
     */
    @Override
    protected void receivedMusicPlayer(Context context, Intent intent) {
    }

    @Override
    protected void receivedDownloadProgress(Context context, Intent intent) {
        // The mini download bar appears only when the broadcast asks for it and
        // isVisibleDownloading also agrees; otherwise it is hidden.
        boolean visible = intent.getBooleanExtra(
                "DOWNLOAD_BAR_VISIBLE", false);
        if(visible && isVisibleDownloading()){
            updateMiniDownloadView(intent, miniDownload, this);
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    @Override
    protected void receivedDownloadComplete(Context context, Intent intent) {
        // A finished download always hides the mini bar after the completion notice is handled.
        completeNotification(intent);
        miniDownload.setVisibility(View.GONE);
        setNotSleepDuringDownload();
    }

    @Override
    protected void receivedDownloadReload(Context context, Intent intent) {
        // Unlike a progress update, a reload rebuilds the mini bar with initializeMiniDownload
        // rather than updating the existing view.
        boolean visible = intent.getBooleanExtra(
                "DOWNLOAD_BAR_VISIBLE", false);
        if(visible && isVisibleDownloading()){
            initializeMiniDownload(miniDownload, this);
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    @Override
    public void receivedDownloadAlert(Context context, Intent intent) {
        // Download alerts are handed to the base class's receivedAlert with this activity as the
        // context.
        receivedAlert(this, intent);
    }

    @Override
    public void receivedNotificationAlert(Context context, Intent intent) {
    }

    /**
     * Called when the activity is relaunched with a new intent.
     * @param intent
     */
    @Override
    public void onNewIntent(Intent intent){
        // setIntent is needed because _onServiceConnected reads getIntent(); without it, a later
        // service connection would still see the old extras.
        super.onNewIntent(intent);
        setIntent(intent);
        mContentsId = intent.getIntExtra(MUSICPLAYER_CONTENTS_ID, -1);
        mTrackId = intent.getIntExtra(MUSICPLAYER_TRACK_ID, -1);

        // Only the ids and the timer are refreshed here; playback of the new ids is decided in
        // _onServiceConnected.
        startTimer();
    }

    /**
     * Triggered when the Activity starts.
     */
    @Override
    public void onStart(){

        Log.e(TAG,"onStart");
        // The timer starts before super.onStart and is stopped again in onPause, so it runs only
        // while the activity is between start and pause.
        startTimer();

        super.onStart();

        if(DeviceUtil.isSw600dp(this)){
            // Tablets use a fixed marquee width of 400; other devices use the full width reported
            // by DeviceUtil.
            marquee.setWidth(400);
        } else {
            marquee.setWidth((int)DeviceUtil.getWidth(this));
        }

        // These views are looked up here, and _polling2Service and initializeTrack dereference
        // them, so both depend on onStart having run first.
        playerSeekBar = (SeekBar) findViewById(R.id.music_player_seek_bar);
        mStartTimeTextView = (TextView)findViewById(R.id.music_player_start_time);

        // Register the listener and close it.
        findViewById(R.id.music_player_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Register the listener and display Playlist.
        findViewById(R.id.music_player_view_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The playlist dialog is built from the bound service's track list, so it needs
                // mAudioPlayerService to be set.
                showPlaylist(view);
            }
        });

        // Whether to display the downloading window
        if(isVisibleDownloading()){
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    /**
     * Triggered when the Activity pauses.
     */
    @Override
    public void onPause(){
        Log.d(TAG, "onPause");
        super.onPause();

        // Unbinds from the player service and stops the position timer together when the activity
        // pauses.
        doUnbindService();
        stopTimer();

        // Releases the Glide requests tied to this activity, such as the jacket image loaded in
        // initializeTrack.
        GraphicUtil.clearGlide(this);
    }

    /**
     * Triggered when the Activity stops.
     */
    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void _onServiceConnected() {

        Log.d(TAG, "_onServiceConnected");
        // Tells the service which screen class the player is showing, using the same 600dp test
        // that picked the layout.
        if(DeviceUtil.isSw600dp(this)){
            mAudioPlayerService.setIsSw600dp(true);
        }else{
            mAudioPlayerService.setIsSw600dp(false);
        }

        AlertEntity entity;

        Intent intent = getIntent();

        // Whether to restart timer processing or not.
        boolean isServiceSyncOnly
                = intent.getBooleanExtra(BROADCAST_MUSIC_PLAYER_SYNC_ONLY, false);

        // If started from others, such as notifications
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                String from_service = uri.getQueryParameter("mode");
                if("from_notification".equals(from_service)){
                    isServiceSyncOnly = true;
                }
            }
        }

        // Sync only: refresh the views and restart the timer; stopping it first means the restart
        // does not leave two timers running.
        if(isServiceSyncOnly){
            // If started from notification, simply sync data and restart timer.
            initializeTrack();

            stopTimer();
            startTimer();

        } else {

            // If started from other actions, process replay.
            if (mContentsId.intValue() > -1) {
                mNewContents = true;
            }

            Log.d(TAG, "getContentId: " + mAudioPlayerService.getContentId());
            Log.d(TAG, "mContentsId: " + mContentsId);
            if (mAudioPlayerService.getContentId() > -1
                    && mContentsId.equals(mAudioPlayerService.getContentId())) {
                // When the service already holds the same contents, they are not reloaded; only
                // the track choice below applies.
                mNewContents = false;
            }

            if (mNewContents) {
                // Start audio player service into a new content.
                try {
                    // Loads the requested contents into the service and positions it on mTrackId
                    // before playWithTrackId runs below.
                    mAudioPlayerService.initServiceWithNewContents(mContentsId, mTrackId);
                } catch (DPException e) {

                    String _ec = ErrorMessageManager.getMessageErrorCode(
                            ACTIVITY_CODE, "04", e.getErrorCode());
                    String message = ErrorMessageManager.getMessage("904",
                            _ec);

                    // Showing AlertDialog for positive button
                    entity = new AlertEntity(
                            getResources().getString(R.string.alert_window_title),
                            message);

                    AlertUtil.showAlert(MusicPlayerActivity.this, entity);
                }

                // trackShuffle(true) is called on the freshly loaded contents whenever the service
                // reports shuffle as on.
                if (mAudioPlayerService.isShuffle()) {
                    mAudioPlayerService.trackShuffle(true);
                }
            } else {

                // The requested track is already playing: only sync the display.
                int playingTrackId = mAudioPlayerService.getTrackId();
                // If the service is already playing the requested track of the same contents, the
                // method returns early and skips playWithTrackId, so the track is not restarted.
                if (mAudioPlayerService.isPlaying() && mTrackId.intValue() == playingTrackId) {
                    initializeTrack();
                    return;
                }
            }

            // Play the requested track.
            try {
                // mTrackId may be -1 here when the intent had no track id; how that is handled is
                // up to the service.
                mAudioPlayerService.playWithTrackId(mTrackId);
            } catch (DPException e) {

                String _ec = ErrorMessageManager.getMessageErrorCode(
                        ACTIVITY_CODE, "05", e.getErrorCode());
                String message = ErrorMessageManager.getMessage("904",
                        _ec);

                // Showing AlertDialog for positive button
                entity = new AlertEntity(
                        getResources().getString(R.string.alert_window_title),
                        message);

                AlertUtil.showAlert(MusicPlayerActivity.this, entity);
            }

            // Refreshes the display after playWithTrackId, whether or not that call threw.
            initializeTrack();
        }
    }

    /**
     * Format a time in milliseconds as mm:ss.
     * @param msec
     * @return
     */
    private String getDisplayTime(long msec){

        // Converts milliseconds to whole seconds, then minutes and leftover seconds; minutes are
        // not wrapped into hours. For example, 125000 gives "02:05" and 3725000 gives "62:05".
        long sec = msec / 1000;
        long mm = sec / 60;
        long ss = sec - 60 * mm;

        return String.format("%02d:%02d", mm, ss);
    }

    /**
     * Get Drawable.
     * @param resourceID
     * @return
     */
    @Override
    public Drawable getDrawableResource(int resourceID) {
        // getDrawable(int) on Context exists from API 21; older versions fall back to
        // Resources.getDrawable.
        if(Build.VERSION.SDK_INT >= 21){
            return getDrawable(resourceID);
        }else{
            return getResources().getDrawable(resourceID);
        }
    }

    @Override
    public void _polling2Service() {

        // The cast applies to getCurrentTime() before the division, giving the 100 ms units the
        // seek bar uses. For example, 65432 ms gives progress 654.
        int mCurrentPosition
                = (int)this.mAudioPlayerService.getCurrentTime() / 100;

        Log.d(TAG, "" + mCurrentPosition);

        // Elapsed time comes from the service's preformatted string rather than from
        // getDisplayTime.
        playerSeekBar.setProgress(mCurrentPosition);

        // Playback time.
        mStartTimeTextView.setText(this.mAudioPlayerService.getCurrentTimeFormated());
    }

    /**
     * Sync the player display with the state of the service.
     */
    private void initializeTrack() {

        Log.i(TAG, "initializeTrack");

        // The play button icon and the playing flag are reset from the service's real state, so
        // local toggles that drifted are corrected.
        if (mAudioPlayerService.isPlaying()) {
            ((ImageView) findViewById(R.id.music_player_play))
                    .setImageDrawable(
                            getDrawableResource(R.drawable.ic_music_player_pause));
            playing = true;
        } else {
            ((ImageView) findViewById(R.id.music_player_play))
                    .setImageDrawable(
                            getDrawableResource(R.drawable.ic_music_player_play));
            playing = false;
        }
        // Repeat state is read through a static accessor on AudioPlayerService; ALL maps to LOOP,
        // and a value matching none of the three leaves the icon and the repeat field unchanged.
        AudioRepeatState audioRepeatState = AudioPlayerService.getRepeatState();
        ImageView repeatBtn = (ImageView) findViewById(R.id.music_player_repeat);
        if (audioRepeatState.equals(AudioRepeatState.NONE)) {
            repeatBtn.setImageDrawable(
                    getDrawableResource(R.drawable.ic_music_player_repeat));
            repeatBtn.getDrawable().setColorFilter(
                    getColor(getApplicationContext(), R.color.black),
                    PorterDuff.Mode.SRC_ATOP
            );
            repeat = Repaet.NONE;
        } else if (audioRepeatState.equals(AudioRepeatState.ALL)) {
            repeatBtn.setImageDrawable(
                    getDrawableResource(R.drawable.ic_music_player_repeat));
            repeatBtn.getDrawable().setColorFilter(
                    getColor(getApplicationContext(), R.color.colorPrimaryButton),
                    PorterDuff.Mode.SRC_ATOP
            );
            repeat = Repaet.LOOP;
        }else if (audioRepeatState.equals(AudioRepeatState.ONE)) {
            repeatBtn.setImageDrawable(
                    getDrawableResource(R.drawable.ic_music_player_repeat_one));
            repeatBtn.getDrawable().setColorFilter(
                    getColor(getApplicationContext(), R.color.colorPrimaryButton),
                    PorterDuff.Mode.SRC_ATOP
            );
            repeat = Repaet.ONE;
        }

        ImageView shuffleBtn = (ImageView) findViewById(R.id.music_player_shuffle);
        // Shuffle is also taken from the service; only the tint and the local flag change, and the
        // icon itself stays the same.
        if (mAudioPlayerService.isShuffle()) {
            shuffleBtn.getDrawable().setColorFilter(
                    getColor(getApplicationContext(), R.color.colorPrimaryButton),
                    PorterDuff.Mode.SRC_ATOP
            );
            shuffle = true;
        } else {
            shuffleBtn.getDrawable().setColorFilter(
                    getColor(getApplicationContext(), R.color.black),
                    PorterDuff.Mode.SRC_ATOP
            );
            shuffle = false;
        }

        // Set the Max value.
        Log.d(TAG, "" + (int)this.mAudioPlayerService.getDuration() / 100);
        // Same 100 ms scale as the progress values. For example, a duration of 245000 ms gives a
        // maximum of 2450.
        playerSeekBar.setMax((int)this.mAudioPlayerService.getDuration() / 100);

        // Playback time
        TextView mEndTimeTextView = (TextView)findViewById(R.id.music_player_start_end);
        // The end-time label is filled with the service's preformatted duration string.
        mEndTimeTextView.setText(mAudioPlayerService.getDurationFormated());

        // Marquee.
        String title = mAudioPlayerService.getPlayingTitle();
        String subTitle = mAudioPlayerService.getPlayingSubTitle();
        String imageJaketURL = mAudioPlayerService.getPlayingImageJacketURI();
        // Title and subtitle are given to the marquee fragment, which was started in onCreate.
        marquee.setText(title, subTitle);

        // Image.
        ImageView poster = (ImageView) findViewById(R.id.music_player_poster_image);
        // When the jacket URI is null, the poster keeps whatever image it already showed.
        if(imageJaketURL != null){
            try {
                ContentResolver cr = getContentResolver();
                // The jacket URI is opened through the ContentResolver, so content and file URIs
                // both work; decodeStream returns null for data it cannot decode.
                InputStream is = cr.openInputStream(Uri.parse(imageJaketURL));
                Bitmap posterBitmap = BitmapFactory.decodeStream(is);
                poster.setImageBitmap(posterBitmap);
                if(is != null) {
                    is.close();
                }
            } catch (IOException e) {

                Log.w(TAG, new StringBuilder()
                        .append("Song poster file not found. Caused By [ ")
                        .append(imageJaketURL).append(" ]").toString());

                // If the local jacket file cannot be opened, a jacket id of 0 gets the placeholder
                // image; any other id is loaded through Glide from the API image path, with the
                // same placeholder on error.
                if(mAudioPlayerService.getPlayingImageJacketId() == 0){

                    poster.setImageResource(R.drawable.no_image_long);

                } else {

                    String _imgPath = APIHelper.getImagePath(
                            mAudioPlayerService.getPlayingImageJacketId());

                    Glide
                            .with(this)
                            .load(_imgPath)
                            .error(R.drawable.no_image_long)
                            .into(poster);
                }

            }
        }
    }

    /**
     * Resume.
     */
    @Override
    protected void onResume(){
        super.onResume();

        initializeMiniDownload(miniDownload, this);
    }

    @Override
    public void onDestroy() {

        Log.w(TAG, "onDestroy");
        super.onDestroy();

        // Matches the registration in onCreate; the receiver stays registered while the activity
        // is paused or stopped, until it is destroyed.
        broadcastReceiver.unregisterReceiver(mMusicServiceReceiver);
    }

    /**
     * Display all the list of tracks.
     */
    private void showPlaylist(View view){

        // Builds one dialog entry per track in the service's original order. Each label uses the
        // track id, not the list position; for example, id 3 titled "Intro" becomes "03. Intro".
        List<AlertMusicPlayerActionChildEntity> actionChildList
                = new ArrayList<AlertMusicPlayerActionChildEntity>();

        AlertMusicPlayerActionChildEntity aac;
        for(MusicTrackEntity mte : mAudioPlayerService.getOrgTrackList()){

            String title = String.format("%02d", mte.getId()) + ". " + mte.getTitle();

            aac = new AlertMusicPlayerActionChildEntity(title, new AlertActionCallback() {
                @Override
                public void execute(Object layout) {

                    Log.d(TAG, "music list execute");

                    View v = (View) layout;

                    // The chosen track id is read back from the dmpl_track_id text view in the row
                    // layout; Integer.parseInt throws NumberFormatException if that text is not a
                    // number.
                    TextView trackIdTextView = (TextView) v.findViewById(R.id.dmpl_track_id);
                    String _sTrackId = String.valueOf(trackIdTextView.getText());

                    int trackId = Integer.parseInt(_sTrackId);

                    AlertEntity entity;
                    try {
                        mAudioPlayerService.playWithTrackId(trackId);
                    } catch (DPException e) {

                        String _ec = ErrorMessageManager.getMessageErrorCode(
                                ACTIVITY_CODE, "06", e.getErrorCode());
                        String message = ErrorMessageManager.getMessage("904",
                                _ec);

                        // Showing AlertDialog for positive button
                        entity = new AlertEntity(
                                getResources().getString(R.string.alert_window_title),
                                message);

                        AlertUtil.showAlert(MusicPlayerActivity.this, entity);
                    }
                }
            });

            // The entry also carries the track and contents ids, which the dialog utility can show
            // in the row layout.
            aac.setTrackId(mte.getId());
            aac.setContentsId(mte.getContentsId());
            aac.setEnabled(true);
            actionChildList.add(aac);
        }
        AlertMusicPlayerActionEntity amae
                = new AlertMusicPlayerActionEntity("曲リスト", actionChildList);
        // The fixed title string and the entries are handed to AlertMusicPlayerUtil, which shows
        // the track selection dialog.
        AlertMusicPlayerUtil.showAction(this, amae);
    }

    @Override
    protected void _onDownloadServiceConnected() {
        // The mini download bar is only prepared for a logged-in user whose settings ask for it,
        // and it starts hidden until a download broadcast shows it.
        if(CurrentUserHelper.getInstance().isLogin()){
            UserService uservice = new UserService();
            if(uservice.isDisplayDownloadBar()) {
                initializeMiniDownload(miniDownload, this);
                miniDownload.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the local "MUSIC_PLAYER_UPDATE_ACTION" broadcasts registered in onCreate.
     */
    public class MusicServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Whether to stop playing.
            boolean isVisible = intent.getBooleanExtra(
                    "BROADCAST_MUSIC_PLAYER_IS_VISIBLE", false);
            // A missing or false visibility extra closes the player; true resyncs the views
            // through initializeTrack.
            if(isVisible){
                // To update the display, go through the same procedure.
                initializeTrack();
            }else{
                // Close the activity.
                finish();
            }
        }
    }
}
