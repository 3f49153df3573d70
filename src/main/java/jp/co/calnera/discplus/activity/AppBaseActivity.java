/*
 * Base activity that the app's screens extend to share two bound services, a set of local
 * broadcast receivers, and two small bars: a mini music player and a mini download progress bar.
 * doBindService connects the audio player and download services. The connection callbacks store
 * each service object and call subclass hooks, and the bar-update code checks those fields for
 * null before using them. onResume registers six local receivers that forward each action to an
 * abstract handler and refreshes both bars, and onPause unregisters those same receiver instances.
 * The other methods open the booklet viewer, the movie, stream and music players, show alerts, and
 * poll the subclass on a 300 ms timer.
 */
package jp.co.calnera.discplus.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.download.DownloadActivity;
import jp.co.calnera.discplus.activity.player.MusicPlayerActivity;
import jp.co.calnera.discplus.activity.player.exoplayer.PlayerActivity;
import jp.co.calnera.discplus.fragment.MusicPlayerMarqueeMiniBarFragment;
import jp.co.calnera.discplus.helper.ErrorMessageManager;
import jp.co.calnera.discplus.helper.MessageManager;
import jp.co.calnera.discplus.helper.StringResourceHelper;
import jp.co.calnera.discpluslib.activity.BaseActivity;
import jp.co.calnera.discpluslib.dao.ContentsDao;
import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.dao.PackageDao;
import jp.co.calnera.discpluslib.entity.AlertDialogEntity;
import jp.co.calnera.discpluslib.entity.AlertEntity;
import jp.co.calnera.discpluslib.entity.BookletEntity;
import jp.co.calnera.discpluslib.entity.UlizaMoviePlayerEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.calnera.discpluslib.helper.api.APIHelper;
import jp.co.calnera.discpluslib.helper.enumerate.ContentType;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBContentsModel;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.models.DBPackageModel;
import jp.co.calnera.discpluslib.service.AudioPlayerService;
import jp.co.calnera.discpluslib.service.BookletService;
import jp.co.calnera.discpluslib.service.DownloadFileService;
import jp.co.calnera.discpluslib.service.UlizaPlayerService;
import jp.co.calnera.discpluslib.service.UserService;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;
import jp.co.calnera.discpluslib.utilities.GraphicUtil;
import jp.co.calnera.discpluslib.utilities.callbacks.AlertActionCallback;

public abstract class AppBaseActivity extends BaseActivity {
    public static final String TAG = "AppBaseActivity";
    /**
     * showMovie replaces the scheme of the URI it builds with this value and limits its
     * ACTION_VIEW intent to this package. An activity in the app must therefore accept this
     * scheme; otherwise startActivity throws ActivityNotFoundException, which showMovie catches
     * and only prints.
     */
    public static final String PLAYER_LAUNCH_SCHEME = "discplusplayer";

    /**
     * Used as the first part of the error code that the mini player handlers pass to
     * ErrorMessageManager.getMessageErrorCode. It stays empty unless a subclass assigns it.
     */
    protected String ACTIVITY_CODE = "";

    /**
     * Set by mConnection when the service connects and cleared on disconnect. Every use here
     * checks it for null first, because it is still unset until binding completes.
     */
    protected AudioPlayerService mAudioPlayerService;
    /**
     * Holds what bindService returned, so doUnbindService only unbinds connections that were
     * actually bound. Android throws IllegalArgumentException when you unbind a connection that is
     * not registered.
     */
    protected boolean mIsBound;
    protected DownloadFileService mDownloadService;
    protected boolean mIsDownloadBound;

    /**
     * Only chooses which icon the mini play button shows right after a tap. It starts true, so the
     * first tap shows the pause icon. The service's real state is read again in
     * updateMiniPlayerView.
     */
    private boolean playing = true;

    /**
     * Length in milliseconds of the 0 to 1 alpha fade that animateAlpha runs on a mini player
     * button after each tap.
     */
    protected static final long BUTTON_ALPHA_TIME = 500;

    /**
     * Created by startTimer and cancelled by stopTimer. stopTimer does not reset the field to
     * null.
     */
    protected Timer timer;

    /**
     * Despite its name, this holds the LocalBroadcastManager. It is fetched in onResume, and
     * onPause relies on it already being set.
     */
    public LocalBroadcastManager broadcastReceiver;
    /**
     * Each receiver is created fresh in every onResume. onPause must unregister the very same
     * instances, which is why they are kept in fields.
     */
    public BroadcastReceiver mDownloadProgressReceiver;
    public BroadcastReceiver mDownloadCompleteReceiver;
    public BroadcastReceiver mDownloadAlertReceiver;
    public BroadcastReceiver mNotificationAlertReceiver;

    public BroadcastReceiver mDownloadReloadReceiver;

    public BroadcastReceiver mMusicServiceReceiver;

    /**
     * Both stay null until a subclass assigns its bar view. onResume and showNotificationAlert
     * skip a bar while its view is null.
     */
    protected View miniPlayer = null;
    protected View miniDownload = null;

    /**
     * Looked up in initializeMiniPlayer and then used by updateMiniPlayerView, so
     * initializeMiniPlayer has to run before the mini player is updated with a playable playlist.
     */
    private MusicPlayerMarqueeMiniBarFragment minibar_marquee;

    /**
     * The six received* hooks are called from the receivers that onResume registers, one hook per
     * action. For example, receivedDownloadProgress handles "DLProgress" and
     * receivedNotificationAlert handles "pushAlert".
     */
    protected abstract void receivedDownloadAlert(Context con, Intent intent);

    protected abstract void receivedNotificationAlert(Context con, Intent intent);

    protected abstract void receivedDownloadReload(Context con, Intent intent);

    protected abstract void receivedDownloadComplete(Context con, Intent intent);

    protected abstract void receivedDownloadProgress(Context con, Intent intent);

    protected abstract void receivedMusicPlayer(Context con, Intent intent);

    /**
     * Called right after mAudioPlayerService is assigned, so an override can use the service
     * straight away.
     */
    protected abstract void _onServiceConnected();

    /**
     * startTimer calls this every 300 ms on the UI thread for as long as the timer runs.
     */
    protected abstract void _polling2Service();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the string table before any subclass code runs, because later calls such as
        // StringResourceHelper.getString in showNotificationAlert read from it.
        StringResourceHelper.LoadResrouce(getApplicationContext());
    }

    protected ServiceConnection mConnection = new ServiceConnection() {
        // Casts the binder to AudioPlayerService's own binder type to reach the service object
        // directly. This only works for a service running in this process.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.w(TAG, "onServiceConnected");
            mAudioPlayerService = ((AudioPlayerService.AudioPlayerBinder)binder).getService();
            _onServiceConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.w(TAG, "onServiceDisconnected");
            // Before dropping the reference, the callback removes the service's notification and
            // calls its onDestroy.
            mAudioPlayerService.clearNotification();
            mAudioPlayerService.onDestroy();
            mAudioPlayerService = null;
        }
    };

    protected ServiceConnection mDownloadConnection = new ServiceConnection() {

        // Works like the audio connection but stores the download service and then calls the
        // overridable _onDownloadServiceConnected hook.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.w(TAG, "onServiceConnectedDownload");
            mDownloadService = ((DownloadFileService.DownloadFileBinder)binder).getService();
            _onDownloadServiceConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.w(TAG, "onServiceDisconnectedDownload");
            mDownloadService.onDestroy();
            mDownloadService = null;
        }
    };

    /**
     * Default hook that only logs. Subclasses override it to act once mDownloadService is
     * available.
     */
    protected void _onDownloadServiceConnected() {
        Log.d(TAG, "_onDownloadServiceConnected");
    }

    /**
     * Builds an error alert from the intent's extras, then shows or hides the download bar to
     * match the current download state.
     */
    protected void receivedAlert(Activity activity, Intent intent) {

        String errorCode = null;

        String messageCode = intent.getStringExtra("messageCode");
        String activityCode = intent.getStringExtra("activityCode");
        String opeCode = intent.getStringExtra("opeCode");
        String errorString = intent.getStringExtra("errorCode");

        String message = null;
        // When opeCode is present, the message comes from ErrorMessageManager, keyed by the code
        // built from activity, operation and error. Otherwise MessageManager resolves messageCode
        // alone.
        if (opeCode != null) {
            errorCode = ErrorMessageManager.getMessageErrorCode(activityCode, opeCode, errorString);
            message = ErrorMessageManager.getMessage(messageCode, errorCode);
        } else {
            message = MessageManager.getMessage(messageCode);
        }

        // The title is a fixed literal, not a string resource.
        AlertEntity entity = new AlertEntity("エラー", message);

        AlertUtil.showAlert(activity, entity);

        // Unlike the null-checked bars elsewhere, this step expects miniDownload to be set. If the
        // download is still visible, the bar is rebuilt from the database before it is shown.
        if (isVisibleDownloading()) {
            initializeMiniDownload(miniDownload, activity);
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    /**
     * Shows an information dialog with the push message. Only the dialog's OK callback starts
     * NotificationWebViewActivity, passing the URL, title and ids taken from the push intent.
     */
    protected void showNotificationAlert(final Activity activity, Intent intent) {
        final Intent callbackIntent = new Intent(this, NotificationWebViewActivity.class);
        String videoUrl = intent.getStringExtra("notificationURL");
        String videoTitle = intent.getStringExtra("notificationTitle");
        // The ids are ints, as WebViewActivity reads them (and as DivideNotificationActivity gets NOTICE_ID).
        int titleId = intent.getIntExtra("notificationTitleID", 0);
        int noticeId = intent.getIntExtra("notificationID", 0);
        callbackIntent.putExtra("URL", videoUrl);
        callbackIntent.putExtra("TITLE", videoTitle);
        callbackIntent.putExtra("TITLE_ID", titleId);
        callbackIntent.putExtra("NOTICE_ID", noticeId);
        // The intent is started later from a callback instead of directly in the activity's flow,
        // and it carries FLAG_ACTIVITY_NEW_TASK.
        callbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        AlertActionCallback pushNotificationOkCallback = new AlertActionCallback() {
            public void execute(Object params) {
                startActivity(callbackIntent);
            }
        };

        String message = intent.getStringExtra("notificationMessage");
        // The title comes from StringResourceHelper, which onCreate loads. The fourth argument to
        // the dialog entity is null, so only the OK action has a callback.
        AlertDialogEntity alertEntity = new AlertDialogEntity(StringResourceHelper.getString(R.string.information_title_label), message, pushNotificationOkCallback, null);
        AlertUtil.showDialog(activity, alertEntity);

        // After the dialog, the download bar is refreshed the same way receivedAlert does, but
        // only if the subclass has a bar view.
        if (miniDownload != null) {
            if (isVisibleDownloading()) {
                initializeMiniDownload(miniDownload, activity);
                miniDownload.setVisibility(View.VISIBLE);
            } else {
                miniDownload.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds both services with BIND_AUTO_CREATE, which creates each service if it is not yet
     * running. The service fields stay null until the connection callbacks run asynchronously.
     */
    protected void doBindService() {
        Log.w(TAG, "doBindService");
        Intent intent = new Intent(this, AudioPlayerService.class);
        mIsBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        Intent downloadIntent = new Intent(this, DownloadFileService.class);
        mIsDownloadBound = bindService(downloadIntent, mDownloadConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Unbinds only the connections whose bind succeeded and clears each flag, so calling this
     * twice is harmless.
     */
    protected void doUnbindService() {
        Log.w(TAG, "doUnbindService");
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
        if (mIsDownloadBound) {
            unbindService(mDownloadConnection);
            mIsDownloadBound = false;
        }
    }

    /**
     * Animates the view's "alpha" property from 'from' to 'to' over 'duration' milliseconds. The
     * boxed Floats are unboxed for ObjectAnimator.ofFloat, so they must not be null.
     */
    protected void animateAlpha(ImageView target, long duration, Float from, Float to) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(target, "alpha", from, to);
        objectAnimator.setDuration(duration);
        objectAnimator.start();
    }

    /**
     * Wires the mini player bar. The track image and all four text lines open MusicPlayerActivity
     * with the sync-only flag, and the prev, play and next buttons drive the bound audio service.
     * Each of these views must exist in miniPlayerView, or findViewById returns null and
     * setOnClickListener throws.
     */
    protected void initializeMiniPlayer(final View miniPlayerView, final Activity activity) {

        // The marquee fragment must be in the current layout under this id. The cast result is
        // used directly, so a missing fragment throws here.
        minibar_marquee = (MusicPlayerMarqueeMiniBarFragment)getFragmentManager().findFragmentById(R.id.marqee_text_mini_bar);
        minibar_marquee.startMarquee();

        ImageView miniTrackImageView = (ImageView)miniPlayerView.findViewById(R.id.mini_player_mini_track_image);
        miniTrackImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d(TAG, "click: mini_player_mini_track_image");
                // The same intent, with the BROADCAST_MUSIC_PLAYER_SYNC_ONLY flag, is built for
                // each of the five tappable track views below.
                Intent musicPlayerIntent = new Intent(activity.getApplicationContext(), MusicPlayerActivity.class);
                musicPlayerIntent.putExtra("BROADCAST_MUSIC_PLAYER_SYNC_ONLY", true);
                startActivity(musicPlayerIntent);
            }
        });

        TextView miniTrackFirstTextView = (TextView)miniPlayerView.findViewById(R.id.firstStageText);
        miniTrackFirstTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d(TAG, "click: firstStageText");
                Intent musicPlayerIntent = new Intent(activity.getApplicationContext(), MusicPlayerActivity.class);
                musicPlayerIntent.putExtra("BROADCAST_MUSIC_PLAYER_SYNC_ONLY", true);
                startActivity(musicPlayerIntent);
            }
        });

        TextView miniTrackFirstTextView2nd = (TextView)miniPlayerView.findViewById(R.id.firstStageText_2nd);
        miniTrackFirstTextView2nd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d(TAG, "click: firstStageText_2nd");
                Intent musicPlayerIntent = new Intent(activity.getApplicationContext(), MusicPlayerActivity.class);
                musicPlayerIntent.putExtra("BROADCAST_MUSIC_PLAYER_SYNC_ONLY", true);
                startActivity(musicPlayerIntent);
            }
        });


        TextView miniTrackSecondTextView = (TextView)miniPlayerView.findViewById(R.id.secondStageText);
        miniTrackSecondTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d(TAG, "click: secondStageText");
                Intent musicPlayerIntent = new Intent(activity.getApplicationContext(), MusicPlayerActivity.class);
                musicPlayerIntent.putExtra("BROADCAST_MUSIC_PLAYER_SYNC_ONLY", true);
                startActivity(musicPlayerIntent);
            }
        });

        TextView miniTrackSecondTextView2nd = (TextView)miniPlayerView.findViewById(R.id.secondStageText_2nd);
        miniTrackSecondTextView2nd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d(TAG, "click: secondStageText_2nd");
                Intent musicPlayerIntent = new Intent(activity.getApplicationContext(), MusicPlayerActivity.class);
                musicPlayerIntent.putExtra("BROADCAST_MUSIC_PLAYER_SYNC_ONLY", true);
                startActivity(musicPlayerIntent);
            }
        });

        // Fades the button in, asks the service for the previous track, then redraws the bar from
        // the service state.
        ImageView miniPrevImageView = (ImageView)miniPlayerView.findViewById(R.id.mini_player_prev);
        miniPrevImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Log.d(TAG, "click: mini_player_prev");
                animateAlpha((ImageView)view, BUTTON_ALPHA_TIME, 0.0f, 1.0f);

                try {

                    // While the service is unbound, the tap does nothing except animate and
                    // redraw.
                    if (mAudioPlayerService != null) { mAudioPlayerService.playPrev(); }

                } catch (DPException dpe) {

                    // The error code combines ACTIVITY_CODE, this button's operation code and the
                    // exception's own code, and message "904" is looked up with it. Example:
                    // ACTIVITY_CODE "X" with operation "01" gives getMessageErrorCode("X", "01",
                    // code).
                    String errorCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "01", dpe.getErrorCode());
                    String message = ErrorMessageManager.getMessage("904", errorCode);

                    AlertEntity entity = new AlertEntity(getResources().getString(R.string.alert_window_title), message);
                    AlertUtil.showAlert(AppBaseActivity.this, entity);
                }

                updateMiniPlayerView(miniPlayerView);

            }
        });

        // The play button flips the local playing flag to choose its icon and calls the service's
        // play() in both branches. It then redraws from the service, so the final icon follows the
        // service's isPlaying result whenever a playlist is available.
        ImageView miniPlayImageView = (ImageView)miniPlayerView.findViewById(R.id.mini_player_play);
        miniPlayImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Log.d(TAG, "click: mini_player_prev");

                ImageView playingBtn = (ImageView)view.findViewById(R.id.mini_player_play);
                if(playing) {

                    playingBtn.setImageDrawable(getDrawableResource(R.drawable.ic_mini_player_pause));
                    playing = false;

                    if (mAudioPlayerService != null) {
                        try {
                            mAudioPlayerService.play();
                        } catch (DPException dpe) {
                            // The pause-icon branch reports failures with operation code "02", and
                            // the play-icon branch below reports them with "03".
                            String errorCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "02", dpe.getErrorCode());
                            String message = ErrorMessageManager.getMessage("904", errorCode);
                            AlertEntity entity = new AlertEntity(getResources().getString(R.string.alert_window_title), message);
                            AlertUtil.showAlert(AppBaseActivity.this, entity);
                        }
                    }

                } else {

                    playingBtn.setImageDrawable(getDrawableResource(R.drawable.ic_mini_player_play));
                    playing = true;

                    if (mAudioPlayerService != null) {
                        try {
                            mAudioPlayerService.play();
                        } catch (DPException dpe) {
                            String errorCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "03", dpe.getErrorCode());
                            String message = ErrorMessageManager.getMessage("904", errorCode);
                            AlertEntity entity = new AlertEntity(getResources().getString(R.string.alert_window_title), message);
                            AlertUtil.showAlert(AppBaseActivity.this, entity);
                        }
                    }
                }

                animateAlpha((ImageView)view, BUTTON_ALPHA_TIME, 0.0f, 1.0f);
                // This redraw overwrites the icon chosen just above with one based on the
                // service's actual playing state.
                updateMiniPlayerView(miniPlayerView);
            }
        });

        // Next works like prev, but calls playNext and reports failures with operation code "03".
        ImageView miniNextImageView = (ImageView)miniPlayerView.findViewById(R.id.mini_player_next);
        miniNextImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Log.d(TAG, "click: mini_player_prev");
                animateAlpha((ImageView)view, BUTTON_ALPHA_TIME, 0.0f, 1.0f);

                try {

                    if (mAudioPlayerService != null) { mAudioPlayerService.playNext(); }

                } catch (DPException dpe) {

                    String errorCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "03", dpe.getErrorCode());
                    String message = ErrorMessageManager.getMessage("904", errorCode);

                    AlertEntity entity = new AlertEntity(getResources().getString(R.string.alert_window_title), message);
                    AlertUtil.showAlert(AppBaseActivity.this, entity);
                }

                updateMiniPlayerView(miniPlayerView);
            }
        });


    }

    /**
     * Redraws the mini player from the service: play or pause icon, title and subtitle in the
     * marquee, and the jacket image. The method does nothing while the service is unbound or has
     * no playlist.
     */
    protected void updateMiniPlayerView(View miniPlayerView) {

        if (mAudioPlayerService != null && mAudioPlayerService.isPlaylistAvailable()) {

            if (mAudioPlayerService.isPlaying()) {
                ((ImageView)miniPlayerView.findViewById(R.id.mini_player_play)).setImageDrawable(getDrawableResource(R.drawable.ic_mini_player_pause));
            } else {
                ((ImageView)miniPlayerView.findViewById(R.id.mini_player_play)).setImageDrawable(getDrawableResource(R.drawable.ic_mini_player_play));
            }

            String playingTitle = mAudioPlayerService.getPlayingTitle();
            String playingSubTitle = mAudioPlayerService.getPlayingSubTitle();
            String playingImageJacketURI = mAudioPlayerService.getPlayingImageJacketURI();

            // 120 dp, converted to pixels, is kept for the controls, and the marquee gets the rest
            // of the screen width. For example, if 120 dp converts to 240 px on a screen 1080 px
            // wide, the marquee is set to 840 px.
            int controlWidth = (int)DeviceUtil.convertDp2Px(120, getApplicationContext());
            minibar_marquee.setWidth((int)(DeviceUtil.getWidth(getApplicationContext()) - controlWidth));
            minibar_marquee.setText(playingTitle, playingSubTitle);

            ImageView playingPoster = ((ImageView)miniPlayerView.findViewById(R.id.mini_player_mini_track_image));
            try {

                // A jacket URI is opened through the ContentResolver and decoded. A null URI shows
                // the placeholder image instead.
                if (playingImageJacketURI != null) {
                    ContentResolver resolver = getContentResolver();
                    InputStream posterStream = resolver.openInputStream(
                            Uri.parse(playingImageJacketURI));
                    Bitmap poster = BitmapFactory.decodeStream(posterStream);
                    posterStream.close();
                    playingPoster.setImageBitmap(poster);
                } else {
                    playingPoster.setImageResource(R.drawable.ic_mini_player_none_image);
                }

            } catch (IOException ie) {

                Log.w(TAG, "Song poster file not found. Caused By [ " + playingImageJacketURI + " ]");
                // When the local jacket file cannot be opened, an id of 0 falls back to a bundled
                // image. Any other id loads the remote mini jacket through Glide, which falls back
                // to the same image on error.
                if (mAudioPlayerService.getPlayingImageJacketId() == 0) {
                    playingPoster.setImageResource(R.drawable.no_image_long);
                } else {
                    String jacketUrl = APIHelper.getImagePath(mAudioPlayerService.getPlayingImageJacketMiniId());
                    Glide.with(this).load(jacketUrl).error(R.drawable.no_image_long).into(playingPoster);
                }
            }

        }
    }

    /**
     * Fills the download bar with the icon, title, progress, size and id of the download currently
     * running in the service. It does this only for a logged-in user and a bound service with an
     * active download, and only when the download row exists for this user.
     */
    protected void initializeMiniDownload(final View miniDownloadView, final Activity activity) {
        CurrentUserHelper currentUserHelper = CurrentUserHelper.getInstance();

        if (currentUserHelper != null && currentUserHelper.isLogin() && mDownloadService != null && mDownloadService.isDownloadFileProcess()) {

            int downloadId = mDownloadService.getDownloadId();
            // download table check
            DownloadDao downloadDao = new DownloadDao();
            DBDownloadModel dbDownloadSModel = new DBDownloadModel();
            dbDownloadSModel.setId(downloadId);
            dbDownloadSModel.setAppUserId(currentUserHelper.getAppUserId());

            // The row is looked up by both the download id and the current user's id, so another
            // user's download row is never shown.
            DBDownloadModel dbDownloadModel = (DBDownloadModel) downloadDao.findPrimaryOne(dbDownloadSModel);

            if (dbDownloadModel != null) {
                ContentsDao contentsDao = new ContentsDao();
                DBContentsModel dbContentsSModel = new DBContentsModel();
                dbContentsSModel.setId(dbDownloadModel.getContentId());
                // The content row supplies the size used for the megabyte figure below. It is used
                // without a null check, so it must exist whenever some bytes have already been
                // received.
                DBContentsModel dbContentsModel = (DBContentsModel) contentsDao.findOne(dbContentsSModel);

                // The icon defaults to the music icon, so any type other than movie or booklet
                // also shows it.
                int icon = R.drawable.ic_music;
                if (ContentType.MUSIC.equals(dbDownloadModel.getType())) {
                    icon = R.drawable.ic_music;
                } else if (ContentType.MOVIE.equals(dbDownloadModel.getType())) {
                    icon = R.drawable.ic_movie;
                } else if (ContentType.BOOKLET.equals(dbDownloadModel.getType())) {
                    icon = R.drawable.ic_book;
                }

                ImageView imageView = (ImageView) miniDownloadView.findViewById(R.id.mini_download_icon);
                imageView.setImageDrawable(getDrawableResource(icon));
                imageView.setColorFilter(Color.GRAY);

                TextView title = (TextView) miniDownload.findViewById(R.id.mini_download_title);
                title.setText(dbDownloadModel.getTitle());

                ProgressBar progressBar = (ProgressBar) miniDownloadView.findViewById(R.id.mini_download_progress_bar);
                progressBar.setMax(100);

                // The rate is received bytes over total bytes, clamped to 1, and it stays 0 if
                // either value is 0. For example, 30 of 120 gives 0.25, which is 25 on the 0–100
                // bar. 130 of 120 would give 1.08, which is clamped to 100.
                double rate = 0;
                long tmpFileSize = dbDownloadModel.getTmpFileSize();
                long fileSize = dbDownloadModel.getFileSize();
                if (fileSize != 0 && tmpFileSize != 0) {
                    rate = (double) tmpFileSize / (double) fileSize;
                }
                if (rate > 1) {
                    rate = 1;
                }
                progressBar.setProgress((int) (100 * rate));

                // The shown size is the content's size scaled by the rate, with two decimals
                // followed by the unit string. For example, a size of 40 at rate 0.25 prints
                // "10.00" and the unit. With nothing received yet, the fixed text "0.00MB" is
                // shown.
                String capaStr = "0.00MB";
                if (dbDownloadModel.getTmpFileSize() != 0) {
                    double capa = dbContentsModel.getSize() * rate;
                    capaStr = String.format("%.2f %s", capa, getString(R.string.size_format_mb));
                }

                TextView capacity = (TextView) miniDownloadView.findViewById(R.id.mini_download_progress_capacity);
                capacity.setText(capaStr);

                TextView fullCapacity = (TextView) miniDownloadView.findViewById(R.id.mini_download_progress_max_capacity);
                // The total is written as the raw file size number from the download row, without
                // any unit conversion.
                fullCapacity.setText(String.valueOf(fileSize));

                // Records which download the bar shows. updateMiniDownloadView parses this text to
                // decide whether an update belongs to the same download.
                TextView miniDownloadIdView = (TextView) miniDownloadView.findViewById(R.id.mini_download_id);
                miniDownloadIdView.setText(String.valueOf(downloadId));

                // Tapping the bar brings DownloadActivity to the front, reusing an existing
                // instance if there is one, instead of stacking a new one.
                miniDownloadView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, DownloadActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Handles one progress update. If the update is for a different download than the bar shows,
     * the bar is rebuilt through initializeMiniDownload. Otherwise only the progress bar and size
     * text are recomputed, using the received byte count from the intent.
     */
    protected void updateMiniDownloadView(Intent data, final View miniDownloadView, final Activity activity) {
        int downloadId = data.getIntExtra( "downloadId", 0 );
        // Both extras default to 0. A size of 0 leaves the rate at 0, so the bar shows empty.
        int tmpFileSize = data.getIntExtra( "size", 0 );

        CurrentUserHelper currentUserHelper = CurrentUserHelper.getInstance();

        if (currentUserHelper != null && mDownloadService != null && mDownloadService.isDownloadFileProcess()) {
            TextView miniDownloadIdView = (TextView) miniDownloadView.findViewById(R.id.mini_download_id);
            // The text was written by initializeMiniDownload as a download id. If the text is
            // empty or not a number, Integer.parseInt throws NumberFormatException.
            int contentId = Integer.parseInt(miniDownloadIdView.getText().toString());

            if (contentId != downloadId) {
                initializeMiniDownload(miniDownloadView, activity);

            } else {
                DownloadDao downloadDao = new DownloadDao();
                DBDownloadModel dbDownloadSModel = new DBDownloadModel();
                dbDownloadSModel.setId(downloadId);
                dbDownloadSModel.setAppUserId(currentUserHelper.getAppUserId());

                DBDownloadModel dbDownloadModel = (DBDownloadModel) downloadDao.findPrimaryOne(dbDownloadSModel);
                if (dbDownloadModel != null) {

                    ContentsDao contentsDao = new ContentsDao();
                    DBContentsModel dbContentsSModel = new DBContentsModel();
                    dbContentsSModel.setId(dbDownloadModel.getContentId());
                    DBContentsModel dbContentsModel = (DBContentsModel) contentsDao.findOne(dbContentsSModel);

                    long fileSize = dbDownloadModel.getFileSize();

                    ProgressBar progressBar = (ProgressBar) miniDownloadView.findViewById(R.id.mini_download_progress_bar);

                    double rate = 0;
                    // This is the same clamped calculation as in initializeMiniDownload, but it
                    // uses the byte count from the broadcast instead of the stored one. Whether
                    // the size text is shown still depends on the stored tmp size.
                    if (fileSize != 0 && tmpFileSize != 0) {
                        rate = (double) tmpFileSize / (double) fileSize;
                    }
                    if (rate > 1) {
                        rate = 1;
                    }
                    progressBar.setProgress((int)(100 * rate));

                    String capaStr = "0.00MB";
                    if (dbDownloadModel.getTmpFileSize() != 0) {
                        double capa = dbContentsModel.getSize() * rate;
                        capaStr = String.format("%.2f %s", capa, getString(R.string.size_format_mb));
                    }

                    TextView capacity = (TextView) miniDownloadView.findViewById(R.id.mini_download_progress_capacity);
                    capacity.setText(capaStr);

                    // The tap handler is set again on every update, and it points to the same
                    // DownloadActivity target.
                    miniDownloadView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(activity, DownloadActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        }
                    });

                }
            }
        }
    }

    /**
     * Shows a toast for a finished download with the content's title and its package's small
     * jacket image. Nothing happens when the intent has no contentId, or when contentId is 0.
     */
    protected void completeNotification(Intent data) {

        Log.d( TAG, "completeNotification" );

        int contentId = data.getIntExtra( "contentId", 0 );

        if (contentId != 0) {
            // contents table check
            ContentsDao dao = new ContentsDao();
            DBContentsModel sModel = new DBContentsModel();
            sModel.setId( contentId );
            // The content row and its package row are used without null checks, so both must exist
            // for the id that was broadcast.
            DBContentsModel model = dao.findOne( sModel );

            //package
            PackageDao packageDao = new PackageDao();
            DBPackageModel sPackageModel  = new DBPackageModel();
            sPackageModel.setId( model.getPackageId() );
            DBPackageModel packageModel = packageDao.findOne( sPackageModel );

            // Message "9" from MessageManager is filled with the content title.
            String info = MessageManager.getMessage("9", model.getTitle() );

            showToast(info, packageModel.getImageJacketSId());
        }

    }

    /**
     * Polls the subclass through _polling2Service, first with no delay and then every 300 ms.
     * Timer runs its task on a background thread, so each tick is posted to the UI thread.
     */
    protected void startTimer() {
        Log.i(TAG, "startTimer");

        timer = new Timer();
        // scheduleAtFixedRate tries to keep the 300 ms spacing. Ticks that come late are run back
        // to back to catch up.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        _polling2Service();
                    }
                });

            }
        },0,300);
    }

    /**
     * Cancels the timer and purges its queue so no more ticks run. The task posted most recently
     * may still run once on the UI thread.
     */
    protected void stopTimer() {
        Log.i(TAG, "startTimer");

        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Six receivers are registered here and unregistered in onPause. They are active only
        // while the activity is in the foreground.
        broadcastReceiver = LocalBroadcastManager.getInstance(this);

        mMusicServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context con, Intent intent) {
                receivedMusicPlayer(con, intent);
            }
        };
        broadcastReceiver.registerReceiver(mMusicServiceReceiver, new IntentFilter("MUSIC_PLAYER_UPDATE_ACTION"));

        mDownloadProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context con, Intent intent) {
                receivedDownloadProgress(con, intent);
            }
        };
        broadcastReceiver.registerReceiver(mDownloadProgressReceiver, new IntentFilter("DLProgress"));

        mDownloadReloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context con, Intent intent) {
                receivedDownloadReload(con, intent);
            }
        };
        broadcastReceiver.registerReceiver(mDownloadReloadReceiver, new IntentFilter("DLReload"));

        mDownloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context con, Intent intent) {
                receivedDownloadComplete(con, intent);
            }
        };
        broadcastReceiver.registerReceiver(mDownloadCompleteReceiver, new IntentFilter("DLComplete"));

        mDownloadAlertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context con, Intent intent) {
                receivedDownloadAlert(con, intent);
            }
        };
        broadcastReceiver.registerReceiver(mDownloadAlertReceiver, new IntentFilter("DLAlert"));

        mNotificationAlertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context con, Intent intent) {
                receivedNotificationAlert(con, intent);
            }
        };
        broadcastReceiver.registerReceiver(mNotificationAlertReceiver, new IntentFilter("pushAlert"));

        // If the audio service is bound, the mini player's visibility follows whether a playlist
        // exists. The view is then redrawn, and the redraw does nothing while the service is
        // unbound.
        if (miniPlayer != null) {
            if (mAudioPlayerService != null) {
                boolean isVisible = mAudioPlayerService.isPlaylistAvailable();
                if (isVisible) {
                    miniPlayer.setVisibility(View.VISIBLE);
                } else {
                    miniPlayer.setVisibility(View.GONE);
                }
            }
            updateMiniPlayerView(miniPlayer);
        }
        // The download bar is only shown or hidden here. Its contents are filled by
        // initializeMiniDownload or by progress updates.
        if (miniDownload != null) {
            if (isVisibleDownloading()) {
                miniDownload.setVisibility(View.VISIBLE);
            } else {
                miniDownload.setVisibility(View.GONE);
            }
        }
        // The sleep setting is re-applied on each resume, because the download state may have
        // changed while the activity was in the background.
        setNotSleepDuringDownload();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // These must be the same instances registered in the last onResume. This relies on Android
        // always calling onResume before onPause.
        broadcastReceiver.unregisterReceiver(mDownloadProgressReceiver);
        broadcastReceiver.unregisterReceiver(mDownloadReloadReceiver);
        broadcastReceiver.unregisterReceiver(mDownloadCompleteReceiver);
        broadcastReceiver.unregisterReceiver(mDownloadAlertReceiver);
        broadcastReceiver.unregisterReceiver(mMusicServiceReceiver);
        broadcastReceiver.unregisterReceiver(mNotificationAlertReceiver);

        // Any open alert is closed and Glide's loads for this activity are cleared when it goes to
        // the background.
        AlertUtil.dismiss();

        GraphicUtil.clearGlide(this);
    }

    @Override
    protected void onDestroy() {
        Log.w(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Opens the booklet for the content in MuPDFActivity with ACTION_VIEW, the document path as
     * data, the reverse flag and the title. If the booklet cannot be loaded, the method returns
     * without starting anything.
     */
    protected  void showPdf(Activity activity, int contentId) {
        BookletService boolketService = new BookletService();
        BookletEntity bookletEntity = null;
        try {
            // A DPException is only logged, and it leaves the entity null, which makes the method
            // return below.
            bookletEntity = boolketService.getBookletEntity(contentId);
        } catch (DPException dpe) {
            Log.e(TAG, dpe.getMessage());
            dpe.printStackTrace();
        }

        Intent intent = new Intent(this, MuPDFActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // The reverse-mode extra is always written as an explicit true or false, so the viewer
        // gets the value from the booklet.
        if (bookletEntity != null) {
            if (bookletEntity.isReverse()) {
                intent.putExtra("BOOKLET_REVERSE_MODE_KEY", true);
            } else {
                intent.putExtra("BOOKLET_REVERSE_MODE_KEY", false);
            }
            intent.setData(Uri.parse(bookletEntity.getDocumentPath()));
        }
        if (bookletEntity == null) {
            return;
        }
        intent.putExtra("BOOKLET_CONTENTS_TITLE", bookletEntity.getDocumentTitle());
        intent.setData(Uri.parse( bookletEntity.getDocumentPath() ));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses audio, then rewrites the movie's document URI into a URI for the app's player scheme.
     * The player's parameters go in the query: the original query, stream id, title, ticket and
     * session id, each added only if it is not empty. The method returns early if the movie entity
     * cannot be loaded.
     */
    protected  void showMovie(final Activity activity, int contentId) {
        if (mAudioPlayerService != null) {
            mAudioPlayerService.pause();
        }

        UlizaPlayerService ulizaService = new UlizaPlayerService();
        UlizaMoviePlayerEntity ulizaEntity = null;
        try {
            ulizaEntity = ulizaService.getUlizaMoviePlayerEntity(contentId);
        } catch (DPException dpe) {
            Log.e(TAG, dpe.getMessage());
            dpe.printStackTrace();
        }
        if (ulizaEntity == null) {
            return;
        }

        // uliza movie play
        String url = ulizaEntity.getDocumentPath();
        Uri originalUri = Uri.parse(url);
        // The builder starts from the original URI, so its authority is kept. The path and query
        // are replaced below.
        Uri.Builder uriBuilder = originalUri.buildUpon();
        // For an http or https source, the whole original URL string becomes the path, so the
        // player gets the full source address. For any other scheme, "//" is put before the
        // original path, so "/v/x" becomes "///v/x".
        if ("http".equals(originalUri.getScheme()) || "https".equals(originalUri.getScheme())) {
            uriBuilder.path(url);
        } else {
            uriBuilder.path("//" + originalUri.getPath());
        }
        // The original query is removed and passed on as a single encoded "videoquery" parameter.
        // This keeps it apart from the player's own parameters.
        uriBuilder.clearQuery();

        if (!TextUtils.isEmpty(originalUri.getQuery())) {
            uriBuilder.appendQueryParameter("videoquery", originalUri.getQuery());
        }
        if (!TextUtils.isEmpty(ulizaEntity.getFileName())) {
            uriBuilder.appendQueryParameter("wvstreamid", ulizaEntity.getFileName());
        }
        if (!TextUtils.isEmpty(ulizaEntity.getDocumentTitle())) {
            uriBuilder.appendQueryParameter("title", ulizaEntity.getDocumentTitle());
        }
        if (!TextUtils.isEmpty(ulizaEntity.getHash())) {
            uriBuilder.appendQueryParameter("ticket", ulizaEntity.getHash());
        }
        // The session id is read from preferences with an empty default, and an empty value leaves
        // out the "sid" parameter.
        String sessionId = ExtendedApplication.getPreferencesString("PHPSESSID", "" );
        if (!TextUtils.isEmpty(sessionId)) {
            uriBuilder.appendQueryParameter("sid", sessionId);
        }
        // The scheme is set last, after the path and query, so the ACTION_VIEW intent below
        // resolves to this app's own player for this scheme rather than to a browser.
        uriBuilder.scheme(PLAYER_LAUNCH_SCHEME);

        final Uri startPlayerUri = uriBuilder.build();
        // the query carries the ticket and session id, so it is left out of the log
        Log.d(TAG, "Start Playback with URI: " + startPlayerUri.buildUpon().clearQuery().build());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(startPlayerUri);
        // The ticket and session id stay inside this app, whatever other app takes the scheme.
        intent.setPackage(getPackageName());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the app's own directory on external storage. Context.getExternalFilesDir can return
     * null when shared storage is not available.
     */
    static File getContentDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    /**
     * Pauses audio and opens PlayerActivity for the URL. A URL ending in ".m4a" is sent as content
     * type 3 with a content id, and any other URL is sent as type 2 with an empty id. The URL must
     * not be null.
     */
    protected void showStreamPV(Activity activity, String url) {
        /**pause audio**/
        if (mAudioPlayerService != null) {
            mAudioPlayerService.pause();
        }

        if (url.endsWith(".m4a")) {
            // The id is the URL lowercased with all whitespace removed. For example, "Track 1.m4a"
            // becomes "track1.m4a". The endsWith check above is case-sensitive, so ".M4A" goes to
            // the other branch.
            String videoId = url.toLowerCase(Locale.US)
                    .replaceAll("\\s", "");
            Intent mpdIntent = new Intent(activity, PlayerActivity.class)
                    .setData(Uri.parse(url))
                    .putExtra("content_id", videoId)
                    .putExtra("content_type", 3)
                    .putExtra("provider", "");
            startActivity(mpdIntent);
        } else {
            // other video
            Intent mpdIntent = new Intent(activity, PlayerActivity.class)
                    .setData(Uri.parse(url))
                    .putExtra("content_id", "")
                    .putExtra("content_type", 2)
                    .putExtra("provider", "");

            startActivity(mpdIntent);
        }
    }

    /**
     * Opens MusicPlayerActivity at the given track of the given contents. It is started from the
     * application context of the activity passed in.
     */
    protected void showMusicPlayer(Activity activity, int contentsId, int trackId) {
        Intent musicPlayerIntent = new Intent(activity.getApplicationContext(), MusicPlayerActivity.class);
        musicPlayerIntent.putExtra("MUSICPLAYER_CONTENTS_ID", contentsId);
        musicPlayerIntent.putExtra("MUSICPLAYER_TRACK_ID", trackId);
        startActivity(musicPlayerIntent);
    }

    /**
     * Wires four debug buttons to the launch methods above with fixed inputs: booklet, stream,
     * movie and music player.
     */
    protected void initializeDebugPlayer(View miniDebugView, final Activity activity){

        ImageView pdfImageView = (ImageView)miniDebugView.findViewById(R.id._debug_pdf_play);
        pdfImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPdf(activity, 443);
            }
        });

        ImageView pvImageView = (ImageView)miniDebugView.findViewById(R.id._debug_pv_play);
        pvImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showStreamPV(activity, "https://media.example/sample-stream/sample_movie.ism/manifest(format=m3u8-aapl)");
            }
        });

        ImageView urzaImageView = (ImageView)miniDebugView.findViewById(R.id._debug_urza_play);
        urzaImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showMovie(activity, 433);
            }
        });

        ImageView musicImageView = (ImageView)miniDebugView.findViewById(R.id._debug_music_play);
        musicImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int contentsId = 399;
                int trackId = 1;
                Intent musicPlayerIntent = new Intent(activity.getApplicationContext(), MusicPlayerActivity.class);
                musicPlayerIntent.putExtra("MUSICPLAYER_CONTENTS_ID", contentsId);
                musicPlayerIntent.putExtra("MUSICPLAYER_TRACK_ID", trackId);
                startActivity(musicPlayerIntent);
            }
        });

    }

    /**
     * The download bar is visible only when all of these hold: the user is logged in, the download
     * service is bound, a download is running and not being cancelled, and the user's download-bar
     * setting is on. CurrentUserHelper.getInstance() is used here without the null check found in
     * initializeMiniDownload.
     */
    protected boolean isVisibleDownloading() {
        boolean isVisibleDownloading = false;
        CurrentUserHelper currentUserHelper = CurrentUserHelper.getInstance();
        if (currentUserHelper.isLogin() && mDownloadService != null && mDownloadService.isDownloadFileProcess() && !mDownloadService.isCanceling()) {
            UserService service = new UserService();
            if (service.isDisplayDownloadBar()) {
                isVisibleDownloading = true;
            }
        }
        return isVisibleDownloading;
    }

    /**
     * For a logged-in user, this keeps the screen awake while the stay-awake setting is on and a
     * download is running, and lets it sleep otherwise. When no user is logged in, the current
     * setting is left as it is.
     */
    protected void setNotSleepDuringDownload() {
        CurrentUserHelper currentUserHelper = CurrentUserHelper.getInstance();
        if (currentUserHelper.isLogin()) {
            UserService service = new UserService();
            if (service.notSleepDuringDownload() && mDownloadService != null && mDownloadService.isDownloadFileProcess()) {
                setSleepScreen(true);
            } else {
                setSleepScreen(false);
            }
        }
    }
}
