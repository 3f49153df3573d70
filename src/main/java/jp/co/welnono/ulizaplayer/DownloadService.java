/*
 * Runs video downloads as an Android service. A request inserts a provider row in preparation
 * state and waits for the remote environment to load. It then fetches meta JSON, a thumbnail and
 * the media: a single MP4 or WVM file is one DownloadManager request, while DASH manifests and HLS
 * media playlists are parsed and their tracks enqueued one at a time, each completion starting the
 * next. One registered receiver routes completion broadcasts through mDownloadReceiverMap, keyed
 * by request id, to per-request handlers that write progress and status to the row. A per-task
 * checker re-enqueues requests stuck pending or paused.
 */
package jp.co.welnono.ulizaplayer;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.util.UriUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.HttpTrafficFallback;
import jp.co.welnono.ulizaplayer.net.Meta;
import jp.co.welnono.ulizaplayer.net.NetworkUtils;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.EncryptionUtil;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

/**
 * A service class handling downloading operations using DownloadManager based on intent request.
 * An intent can specify with below actions.
 * <ol>
 * <li> ACTION_DOWNLOAD_REQUEST : A download request </li>
 * <li> ACTION_DOWNLOAD_REMOVE : A remove request </li>
 * </ol>
 */
public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();
    /**
     * Obtained in onCreate. Every enqueue, query and remove in this service goes through it, so
     * none of those calls may run before onCreate.
     */
    private DownloadManager mDownloadManager;
    /**
     * Written into KEY_MOVIE_DURATION_UNIT each time a duration in seconds is stored, so readers
     * of the row know KEY_DURATION holds seconds.
     */
    public String DURATION_UNIT_SECOND = "second";

    /**
     * Upper bound for retryDownload re-enqueues of a stuck request. The status checker fires every
     * PENDING_TIMEOUT (5 s), so 12 * 60 = 720 retries span roughly an hour before the row is
     * marked failed.
     */
    private static final int TRACK_REQUEST_RETRY_COUNT_MAX = 12 * 60;
    /**
     * Number of times renameTrack re-schedules itself while the downloaded temporary file is
     * missing or nothing matched. At TRACK_RENAME_RETRY_DERAY apart, 10 tries cover about one
     * second.
     */
    private static final int TRACK_RENAME_RETRY_COUNT_MAX = 10;
    /**
     * Delay in milliseconds before a scheduled rename and between rename retries.
     */
    private static final int TRACK_RENAME_RETRY_DERAY = 100;

    /**
     * Extension handed to renameTrack for single MP4 files. renameTrack uses it to build the base
     * name and to match files ending in it plus the temporary suffix.
     */
    private static final String MP4_EXTENSION = ".mp4";
    /**
     * Extension handed to renameTrack for single WVM files, with the same role as MP4_EXTENSION.
     */
    private static final String WVM_EXTENSION = ".wvm";
    /**
     * Limit on how often a request may move from pending or paused back to running, as counted by
     * checkDownloadManagerStatus, before the row is marked failed.
     */
    private static final int CONTENTS_REQUEST_RETRY_COUNT_MAX = 10;
    /**
     * Delay in milliseconds before a completion handler checks again a download that
     * DownloadManager still reports as running after its completion broadcast.
     */
    private static final int RUNNING_RETRY_DERAY = 5*1000;
    /**
     * An action of an intent indicating download request.
     */
    public static final String ACTION_DOWNLOAD_REQUEST = "ACTION_DOWNLOAD_REQUEST";

    /**
     * An action of an intent indicating removing download item.
     */
    public static final String ACTION_DOWNLOAD_REMOVE = "ACTION_DOWNLOAD_REMOVE";

    /**
     * Indicates which network to allow download with requests via DownloadManager.
     */
    private static final int NETWORK_WIFI = 2;
    /**
     * Both values are passed to DownloadManager.Request.setAllowedNetworkTypes as a bit set. 3
     * combines the platform's mobile (1) and Wi-Fi (2) flags, while NETWORK_WIFI alone is 2.
     */
    private static final int NETWORK_ALL = 3;
    /**
     * Suffix of DASH track files. It is used to sum downloaded bytes in the video directory and to
     * match files in renameTrack.
     */
    private static final String DASH_TRACK_EXTENSION = ".mp4";
    public static final int ID_REMOTE_ENV_LOADER = 10;
    /**
     * Suffix of HLS segment files. It is used to count downloaded segments, to sum bytes at
     * completion and to match files in renameTrack.
     */
    private static final String HLS_TRACK_EXTENSION = ".ts";


    /**
     * Intent extra value holding the intent data Uri string of a download request.
     */
    public static final String EXTRA_DOWNLOAD_INTENT_DATA = "EXTRA_DOWNLOAD_INTENT_DATA";

    /**
     * Intent extra value for long array of row ids for ACTION_DOWNLOAD_REMOVE action.
     * Row ids specify which download item is removed.
     */
    public static final String EXTRA_DATA_IDS = "EXTRA_DATA_IDS";
    /**
     * Boolean extra that startDownloadService sets to whether the service was already running when
     * the request was sent. When it is true, onStartCommand skips the version-file based restarts.
     */
    public static final String EXTRA_DOWNLOAD_RUNNING = "EXTRA_DOWNLOAD_RUNNING";

    /**
     * Chosen once in setupDownloadSettings from the user's mobile-network setting. It applies to
     * every request this service instance enqueues.
     */
    private int mAllowedNetworkTypesFlags;

    /**
     * Resolved in onCreate and may stay null. In that case createDownloadEntry returns null and
     * deleteRowWithVideoId does nothing.
     */
    private Uri playerProviderContentUri = null;
    /**
     * Holds the parameters of the latest ACTION_DOWNLOAD_REQUEST and is replaced by each new one.
     * startDownloadMovie reads its protocol, and onStartCommand passes it to loadRemoteEnv.
     */
    private PlayerStartParam mPlayerStartParam;
    /**
     * A stored movie download id of 0 means no DownloadManager request was recorded for the row.
     * checkStatusAboutDownloadingItem treats such a row as failed.
     */
    private long EMPTY_DOWNLOAD_ID = 0;

    /**
     * Created with the no-argument constructor while the service object is built, so it posts to
     * that thread's Looper. It carries the status checks, rename retries and the track starts that
     * worker threads hand back.
     */
    private Handler mHandler = new Handler();

    /**
     * File URI of the public save directory, set in setupDownloadSettings. It stays null when the
     * setting is empty; startDownload refuses requests in that case.
     */
    private Uri savePathUri = null;
    /**
     * Subdirectory under the private save path where changeLocalKeyFilePath places key file paths
     * for the 360 playlist.
     */
    private static final String PRIVATE_DIRACTRY_HLS_KEY_FOR_360 = "/Uliza360Keys";
    /**
     * File name of the panorama playlist, written in the same directory as media.m3u8.
     */
    private static final String HLS_360_PLAYLIST_FILENAME = "media_360.m3u8";

    /**
     * Maps each DownloadManager request id to the receiver that handles its completion. Entries
     * are added when a request is enqueued and removed on completion (HLS segments remove their
     * own), or by row id on remove requests. An empty map is one of the signals that the service
     * may stop.
     */
    private final HashMap<Long, DownloadReceiver> mDownloadReceiverMap
            = new HashMap<Long, DownloadReceiver>();
    /**
     * The only receiver registered with the system, in onCreate, for every completion broadcast.
     * Ids it did not enqueue, or already removed, find no receiver and are ignored.
     */
    private final BroadcastReceiver mRootReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // A missing extra gives -1, which never matches a map key.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                BroadcastReceiver r = mDownloadReceiverMap.get(Long.valueOf(id));
                if(!(r instanceof HlsTrackDownloadReceiver)) {//HLS(m3u8)はここでreceiverを削除しない。HLSのセグメント単位でreceiverを削除する。
                    mDownloadReceiverMap.remove(Long.valueOf(id));
                }

                // The receiver is looked up before the map entry is removed, so it still runs.
                // Exceptions it throws are caught here, so one failing handler does not stop the
                // stop check below.
                if (r != null) {
                    try {
                        r.onReceive(context, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Checked after the handler ran, because a track handler usually enqueues the
                    // next track and re-fills the map. stopServiceIfDownloadNotRunning still asks
                    // the provider before stopping.
                    if (mDownloadReceiverMap.isEmpty()) {
                        // No download process may be running, stop service itself
                        stopServiceIfDownloadNotRunning();
                    }
                }
            } else {
                Log.e(TAG, "NOT ACTION_DOWNLOAD_COMPLETE: action = " + intent.getAction());
            }
        }
    };

    private List<Task> mTaskListWaitingRemoteEnv = new ArrayList<Task>();
    private final Object mTaskListLock = new Object();

    private HttpTraffic mRemoteEnvTraffic;

    public DownloadService() {
        Log.enter(TAG, "DownloadService", "");
    }

    /**
     * Validates a download request on the caller's side. If it passes, it sends
     * ACTION_DOWNLOAD_REQUEST to the service and returns true. Each rejection shows a toast and
     * returns false. When the URI yields neither a video id nor an asset path, the service is
     * still started with that data so it can look at existing rows, and false is returned.
     */
    public static boolean startDownload(Context context, Uri intentData) {
        Log.enter(TAG, "startDownload", "intentData:"+intentData);

        String videoId = null;
        String movieSrcUrl = null;
        if(intentData != null){
            try{
                // Parse failures are swallowed and leave both values null, which routes the
                // request to the branch just below.
                PlayerStartParam param = new PlayerStartParam(intentData);
                videoId = param.getVideoId();
                movieSrcUrl = param.getAssetPath();
            }catch(Exception e){
            }
        }
        if(videoId == null && movieSrcUrl == null){
            Log.d(TAG, "videoId and movieSrcUrl is null");
            startDownloadService(context, intentData);
            return false;
        }
        if (RemoteEnv.isStreamingOnly()) {
            Toast.makeText(context, R.string.msg_not_allowed_download, Toast.LENGTH_LONG).show();
            return false;
        }

        // Throws rather than returning false, so callers must expect IllegalStateException when
        // the provider URI cannot be resolved.
        Uri contentUri = PlayerContract.getContentUri(context);
        if (contentUri == null) {
            Log.w(TAG, "Failed to get contentUri, abandon starting download");
            throw new IllegalStateException("Failed to get contentUri");
        }

        if (TextUtils.isEmpty(AppSettings.getSavePath())) {
            Toast.makeText(context, R.string.msg_unable_download_storage_unavailable,
                    Toast.LENGTH_LONG).show();
            return false;
        }

        // check network state
        switch (NetworkUtils.checkNetworkStat(context)) {
            case NetworkUtils.NETWORK_NO_ERROR:
                // network connection is enabled
                break;
            case NetworkUtils.NETWORK_NOT_ALLOWED_MOBILE:
                // 3G(mobile) network connection is disabled, confirm download permission
                Toast.makeText(context, R.string.msg_not_allowed_3g_download, Toast.LENGTH_LONG)
                        .show();
                return false;
            default:
                // network connection is disabled
                Toast.makeText(context, R.string.msg_network_connection_error, Toast.LENGTH_LONG)
                        .show();
                return false;
        }

        // DASH is detected from the whole asset URL and HLS from its last path segment. Each one
        // is refused while the matching app option is off.
        if (movieSrcUrl != null && !movieSrcUrl.isEmpty()) {
            if (Util.isDash(movieSrcUrl) && !AppOption.isDashPlaybackSupported()) {
                Toast.makeText(context, R.string.playbackerror_desc_unsupport_content,
                        Toast.LENGTH_LONG).show();
                return false;
            }
            if (Util.isHls(Uri.parse(movieSrcUrl).getLastPathSegment())
                    && !AppOption.isHlsDownloadSupported()) {
                Toast.makeText(context, R.string.playbackerror_desc_unsupport_content,
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // A duplicate shows its own toast inside checkDownloadDuplication, so only the
        // non-duplicate branch shows the started toast.
        if (!checkDownloadDuplication(context, videoId, contentUri)) {
            startDownloadService(context, intentData);
            Toast.makeText(context, R.string.msg_downloaded_started, Toast.LENGTH_LONG).show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The service is stopped only if the activity manager lists it as running, so calling this
     * while idle has no effect.
     */
    public static void stopDownloadService(Context context) {
        boolean isServiceRunning = isServiceRunning(context,
                DownloadService.class.getName()
        );
        Log.enter(TAG, "stopDownloadService isServiceRunning:" + isServiceRunning);
        if (isServiceRunning) {
            // stop download services
            Intent intent = new Intent(context, DownloadService.class);
            context.stopService(intent);
        }
    }

    /**
     * EXTRA_DOWNLOAD_RUNNING records whether the service was running at send time. This lets
     * onStartCommand tell a request that starts a new service instance from one that reaches a
     * live instance.
     */
    private static void startDownloadService(Context context, Uri intentData) {
        Log.enter(TAG, "startDownloadService");
        Intent i = new Intent(context, DownloadService.class);
        i.setAction(ACTION_DOWNLOAD_REQUEST);
        i.putExtra(EXTRA_DOWNLOAD_INTENT_DATA,
                intentData != null ? intentData.toString() : null);
        i.putExtra(EXTRA_DOWNLOAD_RUNNING,
                isServiceRunning(context,
                        DownloadService.class.getName()
                ));
        context.startService(i);
    }

    /**
     * Matches on the service's class name only. getRunningServices is deprecated, hence the
     * suppression.
     */
    private static boolean isServiceRunning(Context context, String className) {
        Log.enter(TAG, "isServiceRunning");
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningServiceInfo> serviceInfos =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                        .getRunningServices(Integer.MAX_VALUE);
        if (serviceInfos != null) {
            for (int i = 0; i < serviceInfos.size(); i++) {
                if (serviceInfos.get(i).service.getClassName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true, after showing a toast, when a row for videoId should block a new download.
     * While the service runs, failed rows are deleted first and any remaining row with that
     * videoid counts, even one still in progress. When the service is not running, only rows with
     * complete status count, so leftover running or preparing rows do not block a new request.
     */
    private static boolean checkDownloadDuplication(Context context, String videoId,
                                                    Uri contentUri) {
        Log.enter(TAG, "checkDownloadDuplication");
        ContentResolver cr = context.getContentResolver();
        String selection;
        String[] selectionArgs;
        Cursor c = null;
        try {
            if (isServiceRunning(context, DownloadService.class.getName())) {
                // Purging failed rows first means a video whose earlier attempt failed can be
                // requested again.
                deleteRowInStatusFailed(contentUri,cr);

                selection = "videoid=?";
                selectionArgs = new String[]{videoId};

                c = cr.query(
                        contentUri,
                        null,
                        selection,
                        selectionArgs,
                        null
                );
                if (c != null) {
                    if (c.moveToFirst()) {
                        Log.d(TAG, "already exist videoId = "
                                + c.getString(
                                c.getColumnIndex(PlayerContract.Movie.KEY_VIDEO_ID)));
                        Toast.makeText(context, R.string.msg_already_downloaded_movie,
                                Toast.LENGTH_LONG).show();
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                selection = "download_status=?  ";
                // completed downloads
                selectionArgs = new String[]{
                        String.valueOf(PlayerContract.Movie.DOWNLOAD_STATUS_COMPLETE)};
                c = cr.query(
                        contentUri,
                        null,
                        selection,
                        selectionArgs,
                        null
                );
                if (c == null) {
                    return false;
                }

                if (c.moveToFirst()) {
                    do {
                        // A null videoId never matches here, so with the service stopped a request
                        // without an id is never a duplicate.
                        if (videoId != null) {
                            String completeVideoId =
                                    c.getString(
                                            c.getColumnIndex(
                                                    PlayerContract.Movie.KEY_VIDEO_ID
                                            )
                                    );
                            Log.d(TAG, "videoId :" + videoId + " completeVideoId:" + completeVideoId);
                            if (videoId.equals(completeVideoId)) {
                                Log.d(TAG, "already exist videoid = "
                                        + c.getString(
                                        c.getColumnIndex(
                                                PlayerContract.Movie.KEY_VIDEO_ID
                                        )
                                ));
                                Toast.makeText(context, R.string.msg_already_downloaded_movie,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    } while (c.moveToNext());
                }
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return false;
    }

    /**
     * Sends a request to remove given downloads into the service.
     * @param context Context instance.
     * @param ids row ids of the download items
     */
    public static void removeDownload(Context context, long... ids) {
        // On the service side, removeDownloadingItems only forgets the in-memory receivers of
        // these row ids, so later completion broadcasts for them are ignored. Rows, files and
        // DownloadManager requests are left as they are.
        Intent i = new Intent(context, DownloadService.class);
        i.setAction(ACTION_DOWNLOAD_REMOVE);
        i.putExtra(EXTRA_DATA_IDS, ids);
        context.startService(i);
    }

    /**
     * Stop this service instance when all downloading tasks have been finished.
     */
    private void stopServiceIfDownloadNotRunning() {
        // Decides from the provider rather than in-memory state. A row still preparing (waiting
        // for meta or the remote environment) or running keeps the service alive even when no
        // receiver is registered.
        ContentResolver cr = getContentResolver();
        String selection = "download_status=? OR download_status=?";
        String[] selectionArgs = {
                String.valueOf(PlayerContract.Movie.DOWNLOAD_STATUS_PREPARATION),
                String.valueOf(PlayerContract.Movie.DOWNLOAD_STATUS_RUNNING)
        };

        Cursor c = null;
        try {
            c = cr.query(
                    playerProviderContentUri,
                    null,
                    selection,
                    selectionArgs,
                    null
            );

            if (c != null && c.moveToFirst() && c.getCount() > 0) {
                Log.d(TAG, "Any download process might be running");
            } else {
                Log.d(TAG, "No download process might be running, stop service");
                DownloadService.this.stopSelf();
            }
        }finally{
            if(c != null){
                c.close();
            }
        }
    }

    /**
     * Load RemoteEnv. Assumes RemoteEnv loader runs only from this service instance.
     *
     * @param startParam parameter used to download meta. can be null
     */
    protected void loadRemoteEnv(final PlayerStartParam startParam) {
        // Every task queued in mTaskListWaitingRemoteEnv is released by this one callback, so
        // requests that arrive before it completes share one load. On 401 every waiting task's
        // rows are deleted and session renewal is attempted. Any other status still starts the
        // tasks, with only a warning when it is not 200.
        RemoteEnv env = RemoteEnv.getInstance();
        env.loadRemoteEnv(
                getApplicationContext(),startParam,
                new RemoteEnv.RemoteEnvListener() {
                    @Override
                    public void onCompletion(int statusCode, Exception e) {
                        Log.enter(TAG, "onCompletion");
                        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            // The lock keeps onStartCommand and restartDownload from adding tasks
                            // while this callback walks and clears the list.
                            synchronized (mTaskListLock) {
                                if (!mTaskListWaitingRemoteEnv.isEmpty()) {
                                    for (Task task : mTaskListWaitingRemoteEnv) {
                                        deleteRowWithVideoId(task.mVideoId);
                                    }
                                    mTaskListWaitingRemoteEnv.clear();
                                }
                            }

                            renewSession();

                            return;
                        }

                        if (statusCode != HttpURLConnection.HTTP_OK) {
                            Log.w(TAG, "Failed to obtain RemoteEnv.");
                        }

                        synchronized (mTaskListLock) {
                            if (mTaskListWaitingRemoteEnv.isEmpty()) {
                                return;
                            }

                            for (Task task : mTaskListWaitingRemoteEnv) {
                                // When the start parameters carry a video query, every waiting
                                // task's URL is replaced by their asset path. This includes tasks
                                // queued by restartDownload in the same batch. With null
                                // parameters, as restartDownload passes, the stored URL is kept.
                                if (startParam != null && startParam.getVideoQuery() != null) {
                                    Log.d(TAG, "mVideoUrl update from:"+task.mVideoUrl +
                                            " to:"+ startParam.getAssetPath());
                                    task.mVideoUrl = startParam.getAssetPath();
                                }
                                task.startDownloadMeta();
                            }

                            mTaskListWaitingRemoteEnv.clear();
                        }
                    }
                });
    }

    @Override
    public void onCreate() {
        // setupDownloadSettings runs first so savePathUri and the network flags exist before any
        // request arrives. The root receiver registered here is unregistered in onDestroy.
        Log.enter(TAG, "onCreate", "");
        setupDownloadSettings();

        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(mRootReceiver, filter);

        playerProviderContentUri = PlayerContract.getContentUri(this);
        if (playerProviderContentUri == null) {
            Log.w(TAG, "Unable to get contentUri to access provider");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Runs on the main thread. Exceptions inside the action handling are logged and swallowed,
        // so one bad intent does not end the service. START_STICKY is returned on every path, so
        // the system may restart the service with a null intent, which only reaches the stop check
        // at the end.
        Log.enter(TAG, "onStartCommand", "start id " + startId + ": " + intent);
        if (intent == null) {
            Log.v(TAG,"Intent is null");
        }else{
            try {
                final String action = intent.getAction();
                if (ACTION_DOWNLOAD_REQUEST.equals(action)) {

                    String intentData = intent.getStringExtra(EXTRA_DOWNLOAD_INTENT_DATA);
                    String videoid = null;
                    String url = null;
                    if(intentData != null){
                        try{
                            // Replaces the shared mPlayerStartParam. Parse errors are ignored and
                            // leave videoid and url null.
                            mPlayerStartParam = new PlayerStartParam(Uri.parse(intentData));
                            videoid = mPlayerStartParam.getVideoId();
                            url = mPlayerStartParam.getAssetPath();
                        }catch(Exception e){
                        }
                    }
                    final boolean isRunningDownload = intent.getBooleanExtra(EXTRA_DOWNLOAD_RUNNING, false);
                    Log.v(TAG, "videoid="+videoid+" url="+url);
                    // Before the new request is handled, every row currently running or preparing
                    // is examined and then resumed, marked failed or finished. This includes rows
                    // left by an earlier service instance.
                    HashMap<Integer,Object> item = getDownloadingItem(getApplicationContext());
                    if(item!=null && !item.isEmpty()){
                        checkDownloadingContentsAndRestartDownload(item, isRunningDownload);
                    }else{
                        // With nothing to resume and no new URL, the service stops at once.
                        if(url == null){
                            Log.d(TAG,"Downloading Item is not exist. Finish DownloadService");
                            stopSelf();
                        }
                    }
                    if(url != null){
                        // The row is inserted in preparation state before the checks below, so
                        // they can mark this very row failed.
                        Uri uri = createDownloadEntry(videoid);
                        // The constructor throws IllegalArgumentException for an empty videoid or
                        // a non-http(s) URL. The outer catch logs it, and the row stays in
                        // preparation until a later restart examines it.
                        Task task = new Task(videoid, url,uri);
                        // A videoid containing any listed character (the list holds ':') is
                        // rejected and its row marked failed.
                        for( String unsupport : UNSUPPORT_VIDEO_ID_CHARACTERS){
                            if(videoid.contains(unsupport)){
                                Log.e(TAG,"videoId contain unsuppot character="+unsupport+" videoid="+videoid);
                                updateDatabaseWithStatus(getContentResolver(), uri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                                stopServiceIfDownloadNotRunning();
                                return START_STICKY;
                            }
                        }
                        String privateSavePath = AppSettings.getPrivateSavePath();
                        // videoid becomes a file and directory name under the save paths, so it
                        // must resolve inside the public one and, when set, the private one. On
                        // failure the row just created is marked failed (2) and the service
                        // stops unless other downloads are running.
                        if (!isInsideDirectory(savePathUri.getPath(), videoid)
                                || (privateSavePath != null && !isInsideDirectory(privateSavePath, videoid))) {
                            Log.e(TAG,"videoId points outside the save directory. videoid="+videoid);
                            updateDatabaseWithStatus(getContentResolver(), uri, PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                            stopServiceIfDownloadNotRunning();
                            return START_STICKY;
                        }

                        // Queued under the lock. The task starts only from loadRemoteEnv's
                        // callback.
                        synchronized (mTaskListLock) {
                            mTaskListWaitingRemoteEnv.add(task);
                        }

                        loadRemoteEnv(mPlayerStartParam);

                        // make and save version file if not exist
                        if(DownloadVersion.getDownloadVersion(savePathUri.getPath(), videoid) == 1){
                            DownloadVersion.saveVersionFile(savePathUri, videoid);
                        }
                    }
                } else if (ACTION_DOWNLOAD_REMOVE.equals(action)) {
                    // A missing extra gives null, which removeDownloadingItems ignores.
                    long[] removeIds = intent.getLongArrayExtra(EXTRA_DATA_IDS);
                    removeDownloadingItems(removeIds);
                }
            }catch(Exception e){
                Log.d(TAG, "onStartCommand"+e);
            }
        }

        // Stops only when no receiver waits for a completion and no task waits for the remote
        // environment. stopSelf without a start id ends the service whatever start commands came
        // before.
        if (mDownloadReceiverMap.isEmpty() && mTaskListWaitingRemoteEnv.isEmpty()) {
            // No download process may be running, stop service itself
            stopSelf();
        }
        Log.d(TAG, "onStartCommand out");

        return START_STICKY;
    }

    /**
     * Walks rows keyed by provider _id. For a new service instance a version check may delete the
     * row and queue a fresh download. Otherwise the row's real status is worked out and written
     * back: running single files get a receiver bound to their stored DownloadManager id, failures
     * show a toast, and completed MP4s get their duration recomputed.
     */
    private void checkDownloadingContentsAndRestartDownload(HashMap<Integer,Object> downloadItem, boolean isRunningDownload){
        Log.enter(TAG,"checkDownloadingContentsAndRestartDownload");
        if(downloadItem == null || downloadItem.isEmpty()){
            Log.d(TAG,"Downloading Item is not exist. Finish DownloadService");
            return;
        }
        Iterator<Integer> it = downloadItem.keySet().iterator();
        while(it.hasNext()) {
            int keyId = it.next();
            ItemWithDownloadingStatus downloadStatusItem = (ItemWithDownloadingStatus)downloadItem.get(Integer.valueOf(keyId));
            // check Version file, guid and version info
            boolean isExecutedRetryDownload = false;
            // Only for a new service instance; a live service skips the version check and the row
            // keeps its current download.
            if(!isRunningDownload){
                isExecutedRetryDownload = checkVersionFileAndRestartDownload(savePathUri, downloadStatusItem.videoId, downloadStatusItem.srcUrl);
            }
            if(!isExecutedRetryDownload) {
                downloadStatusItem = checkStatusAboutDownloadingItem(downloadStatusItem);
                Uri playerUri = createPlayerUri(keyId);
                updateDatabaseWithStatus(getContentResolver(), playerUri, downloadStatusItem.status);
                switch (downloadStatusItem.status) {
                    case PlayerContract.Movie.DOWNLOAD_STATUS_RUNNING: // loading
                        // DASH and HLS rows are only set back to running; only MP4 or WVM rows get
                        // a receiver here, under their stored DownloadManager id.
                        if (!Util.isHls(downloadStatusItem.srcUrl) && !Util.isDash(downloadStatusItem.srcUrl)) {
                            Task task = new Task(downloadStatusItem.videoId, downloadStatusItem.srcUrl, playerUri);
                            task.createDownloadReceiverSingleMovie(downloadStatusItem.srcUrl, downloadStatusItem.movieDownloadId);
                        }
                        break;
                    case PlayerContract.Movie.DOWNLOAD_STATUS_FAILED:
                        Log.e(TAG, "checkDownloadingContentsAndRestartDownload DOWNLOAD_STATUS_FAILED");
                        Toast.makeText(this, R.string.msg_failed_downloaded_movie, Toast.LENGTH_LONG).show();
                        break;
                    case PlayerContract.Movie.DOWNLOAD_STATUS_COMPLETE:
                        // mediaType was set from the URL by checkStatusAboutDownloadingItem. The
                        // SDK 16 guard matches getDurationMP4's JELLY_BEAN target.
                        if (downloadStatusItem.mediaType == ItemWithDownloadingStatus.MediaType.MP4) { // MP4 File
                            if (Build.VERSION.SDK_INT >= 16) {
                                updateDurationWhenDownloadMp4(keyId,
                                        downloadStatusItem.videoId,
                                        downloadStatusItem.srcUrl);
                            }
                        }
                        // Drops any receiver still mapped to this row now that it is complete.
                        removeDownloadingItem(keyId);
                        break;
                    default:
                        Log.d(TAG, "Unexpected status");
                        break;
                }
            }
        }
    }

    // check Version file and restart download if needed.
    // returns true when the download has been restarted.
    private boolean checkVersionFileAndRestartDownload(Uri savePathUri, String videoId, String srcUrl){
        Log.enter(TAG,"checkVersionFileAndRestartDownload");
        boolean isExecutedRetryDownload = false;
        // Three outcomes. 1 (no version file) writes one and lets the caller examine the row
        // normally. 3 (same version) restarts DASH and HLS from scratch but leaves single files to
        // be examined. Any other value restarts every format.
        switch (DownloadVersion.getDownloadVersion(savePathUri.getPath(), videoId)){
            case 1: // no version file
                Log.d(TAG, "resume onStartCommand : no version file");
                DownloadVersion.saveVersionFile(savePathUri, videoId);
                isExecutedRetryDownload = false;
                break;
            case 3: // same version
                Log.d(TAG, "resume onStartCommand : version file exit and download version equal current version");
                if(Util.isDash(srcUrl) || Util.isHls(srcUrl)) {
                    // Deleting by videoid removes every row of this video, including the one being
                    // examined. restartDownload then inserts a new row.
                    deleteRowWithVideoId(videoId);
                    restartDownload(videoId, srcUrl);
                    isExecutedRetryDownload = true;
                }
                break;
            default:
                Log.d(TAG, "resume onStartCommand : version file exit and download version not equal current version");
                deleteRowWithVideoId(videoId);
                restartDownload(videoId, srcUrl);
                isExecutedRetryDownload = true;
                break;
        }
        return isExecutedRetryDownload;
    }
    /**
     * Rewrites the version file, creates a fresh preparation row and queues a task as a new
     * request would. The remote environment is loaded with null parameters, so the task keeps
     * srcUrl.
     */
    private void restartDownload(String videoid, String srcUrl) {
        Log.enter(TAG, "restartDownload", "videoId : " + videoid + " url : " + srcUrl);
        DownloadVersion.saveVersionFile(savePathUri, videoid);
        Uri uri = createDownloadEntry(videoid);
        Task task = new Task(videoid, srcUrl, uri);
        synchronized (mTaskListLock) {
            mTaskListWaitingRemoteEnv.add(task);
        }
        loadRemoteEnv(null);
    }

    /**
     * Derives a row's status from its stored fields and, for single files, from DownloadManager. A
     * missing download id, URL or videoid, or a row still in preparation, gives failed. DASH and
     * HLS rows are always reported running. Single files map SUCCESSFUL to complete, FAILED or no
     * record to failed, and anything else to running. Example: an MP4 row whose id DownloadManager
     * no longer knows becomes failed.
     */
    private ItemWithDownloadingStatus checkStatusAboutDownloadingItem(ItemWithDownloadingStatus downloadStatusItem){
        String videoId = downloadStatusItem.videoId;
        String srcUrl = downloadStatusItem.srcUrl;
        long downloadId = downloadStatusItem.movieDownloadId;
        Log.enter(TAG, "checkStatusAboutDownloadingItem", "videoId : " + videoId + " url : " + srcUrl + " downloadId : " + downloadId);
        ItemWithDownloadingStatus.MediaType contentsType = ItemWithDownloadingStatus.MediaType.UNKNOWN;
        if (downloadId == EMPTY_DOWNLOAD_ID || srcUrl == null || videoId == null) {
            Log.e(TAG, "checkStatusAboutDownloadingItem setStatus DOWNLOAD_STATUS_FAILED "
                    + "downloadId:"+downloadId+" srcUrl:"+srcUrl+
                    " videoId:"+videoId);
            downloadStatusItem.setStatus(PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            downloadStatusItem.setMediaType(contentsType);
            return downloadStatusItem;
        }

        if(downloadStatusItem.status == PlayerContract.Movie.DOWNLOAD_STATUS_PREPARATION){
            Log.e(TAG, "checkStatusAboutDownloadingItem setStatus DOWNLOAD_STATUS_FAILED "
                    + "downloadStatus is DOWNLOAD_STATUS_PREPARATION");
            downloadStatusItem.setStatus(PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
            return downloadStatusItem;
        }

        // Only MP4 and WVM are recorded; every other URL leaves the type UNKNOWN.
        if(Util.isMp4(srcUrl)){
            Log.d(TAG, "downloading MP4 contents ");
            contentsType = ItemWithDownloadingStatus.MediaType.MP4;
        }else if(Util.isWvm(srcUrl)){
            Log.d(TAG, "downloading Wvm contents ");
            contentsType = ItemWithDownloadingStatus.MediaType.WVM;
        }

        int status;
        if(Util.isDash(srcUrl) || Util.isHls(srcUrl)){
            status = PlayerContract.Movie.DOWNLOAD_STATUS_RUNNING;
        }else{
            switch (getStatusForDownloadManager(downloadId)) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    status = PlayerContract.Movie.DOWNLOAD_STATUS_COMPLETE;
                    break;
                case DownloadManager.STATUS_FAILED:
                    status = PlayerContract.Movie.DOWNLOAD_STATUS_FAILED;
                    Log.e(TAG, "DownloadManager status is Faild. setStatus DOWNLOAD_STATUS_FAILED");
                    break;
                default:
                    status = PlayerContract.Movie.DOWNLOAD_STATUS_RUNNING;
                    break;
            }
        }

        downloadStatusItem.setStatus(status);
        downloadStatusItem.setMediaType(contentsType);
        return downloadStatusItem;
    }

    /**
     * Folds "no such record" and any exception into STATUS_FAILED, so callers cannot tell a
     * removed request from a failed one. The cursor is closed on every path.
     */
    private int getStatusForDownloadManager(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor dmCur = null;
        ContentValues values = new ContentValues();
        int status;

        try {
            dmCur = mDownloadManager.query(query);

            if (dmCur == null || !dmCur.moveToFirst()) {
                return DownloadManager.STATUS_FAILED;
            }

            status = dmCur.getInt(dmCur.getColumnIndex(DownloadManager.COLUMN_STATUS));
        } catch (Exception e) {
            Log.d(TAG,"Exception "+e);
            return DownloadManager.STATUS_FAILED;
        } finally {
            if (dmCur != null) {
                dmCur.close();
            }
        }
        return status;
    }

    /**
     * Snapshot of one provider row used while deciding how to resume it. status holds
     * PlayerContract status values, not DownloadManager ones, and the setters change the object in
     * place so the same instance is handed back.
     */
    static class ItemWithDownloadingStatus {
        public String videoId;
        public String srcUrl;
        public long movieDownloadId;
        public int status;
        public MediaType mediaType = MediaType.UNKNOWN;
        enum MediaType {
            UNKNOWN,
            WVM,
            HLS,
            MP4,
            DASH
        }
        public ItemWithDownloadingStatus(String videoId, String srcUrl, long movieDownloadId, int status){
            this.videoId = videoId;
            this.srcUrl = srcUrl;
            this.movieDownloadId = movieDownloadId;
            this.status = status;
        }
        public void setStatus(int status){
            this.status = status;
        }
        public void setMediaType(MediaType mediaType){
            this.mediaType = mediaType;
        }
    }

    /**
     * Returns a map from provider _id to ItemWithDownloadingStatus for every running or preparing
     * row. The map is empty, never null, when there are none. Throws IllegalStateException when
     * the provider URI cannot be resolved; onStartCommand's catch absorbs it.
     */
    public static HashMap<Integer,Object> getDownloadingItem(Context context){
        Log.enter(TAG,"getDownloadingItem");
        ContentResolver cr = context.getContentResolver();
        Uri contentUri = PlayerContract.getContentUri(context);
        if (contentUri == null) {
            Log.w(TAG, "Failed to get contentUri, abandon starting download");
            throw new IllegalStateException("Failed to get contentUri");
        }
        String selection = "download_status=? OR download_status=?";
        String[] selectionArgs = {
                String.valueOf(PlayerContract.Movie.DOWNLOAD_STATUS_RUNNING),
                String.valueOf(PlayerContract.Movie.DOWNLOAD_STATUS_PREPARATION)
        };

        Cursor c = null;
        HashMap<Integer,Object> map;
        try {
            c = cr.query(
                    contentUri,
                    null,
                    selection,
                    selectionArgs,
                    null
            );
            map = new HashMap<Integer, Object>();
            if (c != null && c.moveToFirst()) {
                do {
                    String videoId = c.getString(
                            c.getColumnIndex(PlayerContract.Movie.KEY_VIDEO_ID));
                    String srcUrl = c.getString(
                            c.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_SRC_URL));
                    long movieDownlaodId = c.getLong(c.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_DOWNLOAD_ID));
                    int status = c.getInt(c.getColumnIndex(PlayerContract.Movie.KEY_DOWNLOAD_STATUS));
                    ItemWithDownloadingStatus downloadingItem = new ItemWithDownloadingStatus(videoId, srcUrl, movieDownlaodId,status);
                    // Values are typed Object, so callers cast them back to
                    // ItemWithDownloadingStatus.
                    map.put(c.getInt(c.getColumnIndex(PlayerContract.Movie.KEY_ID)), downloadingItem);
                } while (c.moveToNext());
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return map;
    }

    /**
     * Appends the row id to the provider URI, giving the single-row URI used for updates. Task
     * parses the id back from its last path segment.
     */
    private Uri createPlayerUri(long keyId){
        Uri contentUri = PlayerContract.getContentUri(this);
        Uri mPlayerUri = ContentUris.withAppendedId(contentUri, keyId);
        Log.d(TAG,"createPlayerUri : "+ mPlayerUri.getPath());
        return mPlayerUri;
    }

    /**
     * Recomputes the duration from the finished file, named videoId, a dot and the URL's
     * extension, without the temporary suffix. The update is issued even when extraction failed,
     * with empty values.
     */
    private void updateDurationWhenDownloadMp4(long keyId, String videoId, String srcUrl) {
        Uri contentUri = PlayerContract.getContentUri(this);
        ContentResolver cr = getContentResolver();
        Uri mPlayerUri = ContentUris.withAppendedId(contentUri, keyId);
        ContentValues v = new ContentValues();
        if (Util.isMp4(srcUrl)) { // MP4 File
            if (Build.VERSION.SDK_INT >= 16) {
                String destFileName = videoId + "." + Util.getExtension(srcUrl);
                Uri destPathUri = Uri.withAppendedPath(savePathUri, destFileName);
                long duration = getDurationMP4(new File(destPathUri.getPath()), true);
                if(duration != -1L){
                    Log.d(TAG, "duration :" + duration);
                    // MediaExtractor reports microseconds, so two divisions by 1000 give whole
                    // seconds: 125,400,000 us is stored as 125.
                    v.put(PlayerContract.Movie.KEY_DURATION, duration / 1000 / 1000);
                    v.put(PlayerContract.Movie.KEY_MOVIE_DURATION_UNIT, DURATION_UNIT_SECOND);
                }
            }
            cr.update(mPlayerUri, v, null, null);
        }
    }

    /**
     * Get content duration using MediaExtractor
     *
     * @param useVideoTrackStrict if set {@code true}, only videoTrack is considered.
     * @return time in microseconds. (value from {@code MediaExtractor.getTrackFormat#KEY_DURATION}).<br />
     *         if desired track not found nor extraction failed, returns -1 as an error.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static long getDurationMP4(File file, boolean useVideoTrackStrict) {
        // Returns the duration of the first qualifying track in track order. In strict mode that
        // is the first track with both width and height above 0, so a file with only audio tracks
        // gives -1.
        long durationUs = -1L;

        if (file.exists() && file.isFile()) {
            MediaExtractor mediaExtractor = null;
            try {
                mediaExtractor = new MediaExtractor();
                mediaExtractor.setDataSource(file.getAbsolutePath());
                for (int track = 0; track < mediaExtractor.getTrackCount(); track++) {
                    final MediaFormat mediaFormat = mediaExtractor.getTrackFormat(track);
                    // use only 2D movie that Width and Height is grater than 0
                    boolean videoTrackCondition = false;
                    if (mediaFormat.containsKey(MediaFormat.KEY_WIDTH)
                            && mediaFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
                        videoTrackCondition = mediaFormat.getInteger(MediaFormat.KEY_WIDTH) > 0
                                && mediaFormat.getInteger(MediaFormat.KEY_HEIGHT) > 0;
                    }
                    // In non-strict mode the first track is taken whatever its type.
                    if (!useVideoTrackStrict || videoTrackCondition) {
                        durationUs = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                        break;
                    }
                }
            } catch (IOException e) {
                Log.d(TAG, "Unable to extract file: " + file.getAbsolutePath(), e);
            } finally {
                if (mediaExtractor != null) {
                    mediaExtractor.release();
                }
            }
        } else {
            Log.d(TAG, "File not found: " + file.getAbsolutePath());
        }

        return durationUs;
    }

    @Override
    public void onDestroy() {
        // Cancels mRemoteEnvTraffic if set, drops every runnable on mHandler (status checks,
        // rename retries, chained track starts) and unregisters the root receiver. Requests
        // already enqueued keep running in DownloadManager, but this instance no longer handles
        // their completions.
        Log.enter(TAG, "onDestroy", "");

        if (mRemoteEnvTraffic != null) {
            mRemoteEnvTraffic.cancel();
        }

        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mRootReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused by returning null; clients reach the service only through start
        // intents.
        Log.enter(TAG, "onBind", "This service ignore bind");
        return null;
    }

    /**
     * Settings are read once per service instance, so a changed mobile-network setting or save
     * path applies only to a later instance.
     */
    private void setupDownloadSettings() {
        Log.enter(TAG, "setupDownloadSettings", "");

        // setting
        if (AppSettings.allowDownloadViaMobileNetwork()) {
            mAllowedNetworkTypesFlags = NETWORK_ALL;
        } else {
            mAllowedNetworkTypesFlags = NETWORK_WIFI;
        }

        String savePath = AppSettings.getSavePath();
        Log.d(TAG, "setupDownloadSettings savePath="+savePath);
        if (!TextUtils.isEmpty(savePath)) {
            File file = new File(savePath);
            savePathUri = Uri.fromFile(file);
        }
    }

    /**
     * Inserts a row with videoid, registration time and preparation status and returns its URI, or
     * null without a provider URI. No existing row is checked; duplicates are kept out by
     * checkDownloadDuplication in startDownload.
     */
    private Uri createDownloadEntry(String videoid) {
        Uri contentUri = playerProviderContentUri;
        if (contentUri == null) {
            Log.w(TAG, "createDownloadEntry: Unable to create entry since failed to get contentUri");
            return null;
        }

        ContentResolver cr = getContentResolver();
        ContentValues v = new ContentValues();
        v.put(PlayerContract.Movie.KEY_REGISTER_DATE,
                Long.valueOf(System.currentTimeMillis()));
        v.put(PlayerContract.Movie.KEY_VIDEO_ID, videoid);
        v.put(PlayerContract.Movie.KEY_DOWNLOAD_STATUS,
                Integer.valueOf(PlayerContract.Movie.DOWNLOAD_STATUS_PREPARATION));
        Uri uri = cr.insert(contentUri, v);
        Log.d(TAG, "create: " + uri);

        return uri;
    }

    /**
     * Removes through the entry-set iterator, which deletes during the walk without
     * ConcurrentModificationException. Every request mapped to the row is removed, not just the
     * first.
     */
    private void removeDownloadingItem(long removeId){
        Iterator<Map.Entry<Long, DownloadReceiver>> it = mDownloadReceiverMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, DownloadReceiver> entry = it.next();
            if (entry.getValue().rowId == removeId) {
                Log.d(TAG, "Removed receiver for waiting Download Completion: id=" + removeId);
                it.remove();
            }
        }
    }

    /**
     * Same removal as removeDownloadingItem, for each id in the array. A null array does nothing.
     */
    private void removeDownloadingItems(long[] removeIds) {
        if(removeIds != null) {
            for (int i = 0; i < removeIds.length; i++) {
                long rowId = removeIds[i];
                Iterator<Map.Entry<Long, DownloadReceiver>> it = mDownloadReceiverMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, DownloadReceiver> entry = it.next();
                    if (entry.getValue().rowId == rowId) {
                        Log.d(TAG, "Removed receiver for waiting Download Completion: id=" + rowId);
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Deletes every row with this videoid, not just one. Empty ids are ignored.
     */
    private void deleteRowWithVideoId(String videoId) {
        if (TextUtils.isEmpty(videoId)) {
            return;
        }

        Uri contentUri = playerProviderContentUri;
        if (contentUri == null) {
            Log.w(TAG, "Unable to delete because contentUri is empty: videoid=" + videoId);
            return;
        }

        final String selection = "videoid=?";
        getContentResolver().delete(contentUri, selection, new String[]{videoId});
    }

    /**
     * Static so the static checkDownloadDuplication can call it. The int status constant is
     * concatenated into the selection, so no selection arguments are needed.
     */
    private static void deleteRowInStatusFailed(@NonNull Uri contentUri, ContentResolver cr) {
        if (cr == null) { return; }

        // failed downloads
        final String selection = PlayerContract.Movie.KEY_DOWNLOAD_STATUS + '=' + PlayerContract.Movie.DOWNLOAD_STATUS_FAILED;

        cr.delete(contentUri, selection, /*selectionArgs*/null);
    }

    /**
     * The action string is read from resources at runtime; when it is empty nothing happens.
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service context,
     * which has no task.
     */
    private void renewSession() {
        final String preassumedActivityAction =
                ResourceUtils.getString(getApplicationContext(),
                        "ulizaplayer.intent.ACTION_ATTEMPT_RENEW_SESSION");
        if (!TextUtils.isEmpty(preassumedActivityAction)) {
            //TODO create an activity that can resolve the action and update session id
            final Intent reauthIntent = new Intent(getApplicationContext(), MainActivity2.class);
            reauthIntent.setAction(preassumedActivityAction);
            reauthIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(reauthIntent);
        }
    }

    /**
     * Writes only the status column of the row at uri. It is static so the static helpers can
     * share it with Task.
     */
    public static void updateDatabaseWithStatus(
            ContentResolver cr,
            Uri uri,
            int status
    ) {
        ContentValues v = new ContentValues();
        v.put(
                PlayerContract.Movie.KEY_DOWNLOAD_STATUS,
                Integer.valueOf(status)
        );
        cr.update(uri, v, null, null);
    }

    /**
     * Two callbacks: the playlist download reports one URL, the key download a list of
     * destinations. Each listener here acts on only the overload it expects.
     */
    interface IDownloadListener {
        void onDone(boolean downloadStatus, String url);

        void onDone(boolean downloadStatus, List<String> destUrls);
    }

    /**
     * Carries one video through meta, thumbnail and media stages. It owns the retry counters and
     * RetryData for whichever request of that video is in flight, so the status checker watches
     * one request per task at a time.
     */
    private class Task {
        /**
         * Provider _id parsed from mPlayerUri. Each DownloadReceiver carries it so remove requests
         * can find the receiver.
         */
        private final long mRowId;
        private final String mVideoId;
        /**
         * Not final because loadRemoteEnv may replace it with the asset path before the meta
         * download starts.
         */
        private String mVideoUrl;
        private final Uri mPlayerUri;
        private final ContentResolver mContentResolver;

        /**
         * Interval in milliseconds between DownloadManager status checks of the in-flight request.
         */
        private static final int PENDING_TIMEOUT = 5 * 1000;
        /**
         * Appended to every destination while DownloadManager writes to it, and dropped by a
         * rename once the download is finished, so a partial file never carries the final name.
         */
        private static final String TEMPORARY_FILE_PATH = "_tmp";

        /**
         * One Runnable instance per task, so removeCallbacks cancels exactly this task's pending
         * check.
         */
        private DownloadManagerStatusChecker mDownloadManagerStatusChecker =
                new DownloadManagerStatusChecker();
        /**
         * Starts with last id -1, which makes the status checker return at once. It is replaced
         * for each single file or track that is enqueued.
         */
        private RetryData mRetryData = new RetryData();

        /**
         * Rename retries. Reset after a rename that moved at least one file and by
         * startDownloadMovie2.
         */
        private int mTrackRenameRetryCount = 0;
        /**
         * Re-enqueues of a stuck request. Reset when any track's completion is handled, after the
         * limit is hit, and by startDownloadMovie2.
         */
        private int mTrackRequestRetryCount = 0;
        /**
         * Counts checks that saw running right after pending or paused. Reset by
         * startDownloadMovie2 and when the limit fails the row.
         */
        private int mContentsRequestRetryCount = 0;
        /**
         * True while the last status check saw PENDING or PAUSED; a RUNNING check that follows
         * then counts toward mContentsRequestRetryCount.
         */
        private boolean isLastStatusPendingOrPaused = false;

        /**
         * Set by handleMetaResponse. Its panorama parameters later decide whether an extra 360
         * playlist is written.
         */
        private Meta meta = null;

        /**
         * Validates before any network call. Uri.parse throws on a null URL, and Long.parseLong
         * throws NumberFormatException when playerUri's last segment is not a row id.
         */
        public Task(String videoid, String videoUrl, Uri playerUri) {
            if (TextUtils.isEmpty(videoid)) {
                throw new IllegalArgumentException("videoid is empty");
            }
            mVideoId = videoid;

            Uri uri = Uri.parse(videoUrl);
            final String scheme = uri.getScheme();
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                throw new IllegalArgumentException("Scheme must be 'http(s)': Scheme = " + scheme);
            }
            mVideoUrl = uri.toString();

            mContentResolver = DownloadService.this.getContentResolver();
            mPlayerUri = playerUri;
            mRowId = Long.parseLong(mPlayerUri.getLastPathSegment());
        }


        /*
         Download sequence
                            |--- Single  -> onReceiveDownloadMovie
             Movie Download |
                            |--- Dash     ---> onReceiveDownloadMpd
                            |--- HLS     ---> onReceiveDownloadM3u8
         */

        /**
         * Invoke meta downloading using MetaApi Url of RemoteEnv and videoid
         */
        private void startDownloadMeta() {
            // Requests the meta API with videoid and, when one exists, the session id under
            // RemoteEnv's session parameter name. An error or non-200 status marks the row failed.
            // A 401 then also deletes the video's rows and asks for session renewal.
            Log.enter(TAG, "startDownloadMeta", "Videoid=" + mVideoId);

            HttpTraffic traffic = new HttpTraffic();
            traffic.url = RemoteEnv.getMetaApi();
            traffic.queryParameters.put("videoid", mVideoId);

            String sessionId = SessionIdManager.getSessionId(DownloadService.this);
            if (!TextUtils.isEmpty(sessionId)) {
                traffic.queryParameters.put(RemoteEnv.getSessionName(), sessionId);
            }

            traffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
                @Override
                public void onResponse(HttpTraffic response, int statusCode, Exception e) {
                    Log.enter(TAG, "onResponse");
                    if (e != null || statusCode != HttpURLConnection.HTTP_OK) {
                        updateDatabaseWithStatus(
                                getContentResolver(),
                                mPlayerUri,
                                PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                        );

                        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            // probably sessionid is not valid
                            deleteRowWithVideoId(mVideoId);
                            renewSession();
                            return;
                        }

                        return;
                    }

                    // Only a 200 response reaches the handler, which chains the thumbnail and then
                    // the media.
                    handleMetaResponse(response.responseData);
                }
            });
        }

        /**
         * Saves the raw meta JSON as videoId + ".j" under the private save path, then parses the
         * same bytes. The row gets title, description, duration and size and moves to running
         * before the thumbnail is fetched. A failed save ends the chain with a failed row.
         */
        private void handleMetaResponse(byte[] stream) {
            Uri saveMetaPathUri =  Uri.parse(AppSettings.getPrivateSavePath());
            Uri destPathUri = Uri.withAppendedPath(saveMetaPathUri, mVideoId + ".j");
            File file = new File(destPathUri.toString());
            Log.d(TAG, "saveMetaPathUri=" + destPathUri);
            boolean ret = ResourceUtils.saveToFile(stream, file);
            if (!ret) {
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                );
                return;
            }
            InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(stream));
            meta = Meta.fromJson(reader);
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }

            ContentValues v = new ContentValues();
            v.put(PlayerContract.Movie.KEY_TITLE, meta.getTitle());
            v.put(PlayerContract.Movie.KEY_DESCRIPTION, meta.getDescription());
            // This duration comes from meta. The format handlers later overwrite it with values
            // read from the media and set the unit column.
            v.put(PlayerContract.Movie.KEY_DURATION, Long.valueOf(meta.getDuration()));
            v.put(PlayerContract.Movie.KEY_SIZE, Long.valueOf(meta.getVideoSize()));
            v.put(
                    PlayerContract.Movie.KEY_DOWNLOAD_STATUS,
                    Integer.valueOf(PlayerContract.Movie.DOWNLOAD_STATUS_RUNNING)
            );

            mContentResolver.update(mPlayerUri, v, null, null);


            // Obtain thumbnail image URL from meta.
            String thumbnailUrl = meta.getThumbnailUrl();

            startDownloadThumbnail(thumbnailUrl);
        }

        /**
         * The request is sent asynchronously, and the thumbnail URL is recorded at once with
         * thumbnail download id 0, since HttpTraffic rather than DownloadManager fetches it. The
         * media stage starts only from the response path, so a failed thumbnail fails the whole
         * download.
         */
        private void startDownloadThumbnail(final String srcUrl) {
            Log.enter(TAG, "startDownloadThumbnail", "srcUrl=" + srcUrl);
            HttpTraffic traffic = new HttpTraffic();
            traffic.url = srcUrl;
            traffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
                @Override
                public void onResponse(HttpTraffic response, int statusCode, Exception e) {
                    Log.enter(TAG,"onResponse");
                    if (e != null || statusCode != HttpURLConnection.HTTP_OK) {
                        updateDatabaseWithStatus(
                                getContentResolver(),
                                mPlayerUri,
                                PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                        );
                        return;
                    }

                    handleThumbnailResponse(response.responseData);
                }
            });

            ContentValues v = new ContentValues();
            v.put(PlayerContract.Movie.KEY_THUMBNAIL_DOWNLOAD_ID, Integer.valueOf(0));
            v.put(PlayerContract.Movie.KEY_THUMBNAIL_SRC_URL, srcUrl);
            mContentResolver.update(mPlayerUri, v, null, null);
        }

        /**
         * The thumbnail is saved under the public save path as videoId + ".t", beside the media;
         * only the file name goes into the row.
         */
        private void handleThumbnailResponse(byte[] stream) {
            Uri destPathUri = Uri.withAppendedPath(savePathUri, mVideoId + ".t");
            Log.d(TAG, "saveThumbnailPathUri=" + destPathUri.getPath());
            File file = new File(destPathUri.getPath());
            boolean ret = ResourceUtils.saveToFile(stream, file);
            if (!ret) {
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                );
                return;
            }

            ContentValues v = new ContentValues();
            v.put(PlayerContract.Movie.KEY_THUMBNAIL_FILE_NAME, file.getName());
            v.put(
                    PlayerContract.Movie.KEY_DOWNLOAD_STATUS,
                    Integer.valueOf(PlayerContract.Movie.DOWNLOAD_STATUS_RUNNING)
            );
            mContentResolver.update(mPlayerUri, v, null, null);
            // mVideoUrl may have been replaced in loadRemoteEnv; the media stage starts from here.
            startDownloadMovie(mVideoUrl);
        }

        /**
         * When the start parameters declare an http or https protocol, the URL is used as is.
         * Otherwise a HEAD request through HttpTrafficFallback probes it, and if that request fell
         * back to another URL, that one is downloaded instead. A failed HEAD fails the row.
         */
        private void startDownloadMovie(final String srcUrl) {
            Log.enter(TAG, "startDownloadMovie");
            if (mPlayerStartParam != null) {
                // The regex below accepts exactly "http" or "https"; for example "HTTPS", "ftp" or
                // a null protocol take the HEAD path.
                String protocol = mPlayerStartParam.getProtocol();
                // protocol will be below.
                // http, https : return HTTP URL. redirect by manual
                // not http(s) : return movie URL.
                if (protocol != null && protocol.matches("^https?$")) {
                    startDownloadMovie2(srcUrl);
                    return;
                }
            }

            // check if url is redirected
            HttpTrafficFallback traffic = new HttpTrafficFallback();
            traffic.method = "HEAD";
            traffic.url = srcUrl;
            traffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
                @Override
                public void onResponse(HttpTraffic responseOrig, int statusCode, Exception e) {
                    if (e != null || statusCode != HttpURLConnection.HTTP_OK) {
                        updateDatabaseWithStatus(
                                getContentResolver(),
                                mPlayerUri,
                                PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                        );
                        return;
                    }
                    HttpTrafficFallback response = (HttpTrafficFallback) responseOrig;
                    String s = response.isFallbacked ? response.url : srcUrl;
                    startDownloadMovie2(s);
                }
            });
        }

        /**
         * Resets all three retry counters for the new media download, then picks the path from the
         * last path segment: ".mpd" for DASH, ".m3u8" for HLS, anything else as one file. Example:
         * a URL ending in /index.m3u8?token=x has the last segment index.m3u8, because the query
         * is not part of the path.
         */
        private void startDownloadMovie2(String url) {
            mContentsRequestRetryCount = 0;
            mTrackRequestRetryCount = 0;
            mTrackRenameRetryCount = 0;
            if (Uri.parse(url).getLastPathSegment().endsWith(".mpd")) {
                //DASH Download
                startDownloadDashManifest(url);
            } else if (Uri.parse(url).getLastPathSegment().endsWith(".m3u8")) {
                //HLS Download
                startDownloadHlsPlaylist(url);
            } else {
                //MP4 or WVM Download
                startDownloadSingleMovie(url);
            }
        }

        /**
         * Start downloading MP4 or WVM
         */
        private void startDownloadSingleMovie(final String srcUrl) {
            // The destination is videoId, a dot and the extension plus "_tmp" in the public save
            // path; videoid abc with extension mp4 gives abc.mp4_tmp, renamed to abc.mp4 after
            // completion. The receiver is mapped under the new request id before the row is
            // updated.
            String destFileName = changeTemporaryPath( mVideoId + "." + Util.getExtension(srcUrl));
            Uri destPathUri = Uri.withAppendedPath(savePathUri, destFileName);
            long downloadId = enqueueDownloadRequest(Uri.parse(srcUrl), destPathUri, null,
                    mAllowedNetworkTypesFlags, "Movie");
            DownloadReceiver receiver = new DownloadReceiver(mRowId,srcUrl,destPathUri.getPath()) {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveDownloadMovie(context, intent,this.srcUrl,this.destUrl);
                }
            };
            mDownloadReceiverMap.put(Long.valueOf(downloadId), receiver);

            // Re-created on each call, including calls from retryDownload, so the status checker
            // always follows the newest request id.
            if(mRetryData != null){
                mRetryData = new RetrySingleData(srcUrl,downloadId);
            }

            // The first status check runs PENDING_TIMEOUT after the enqueue.
            startDownloadManagerStatusChecker();

            ContentValues v = new ContentValues();
            v.put(PlayerContract.Movie.KEY_MOVIE_DOWNLOAD_ID,
                    Long.valueOf(downloadId));
            v.put(PlayerContract.Movie.KEY_MOVIE_SRC_URL, srcUrl);
            // Stores the temporary name; onReceiveDownloadMovie replaces it with the final name on
            // success.
            v.put(PlayerContract.Movie.KEY_MOVIE_FILE_NAME, destFileName);
            Log.v(TAG, "start download : " + destFileName);
            mContentResolver.update(mPlayerUri, v, null, null);
        }

        /**
         * Used when a single file still sits in DownloadManager from before. It rebuilds the same
         * temporary destination path and maps the stored download id to a receiver, without
         * enqueuing anything.
         */
        private void createDownloadReceiverSingleMovie(String srcUrl, long downloadId){
            Log.enter(TAG,"createDownloadReceiverSingleMovie","srcUrl : " + srcUrl +"downloadId : " + downloadId);
            String destFileName = mVideoId + "." + Util.getExtension(srcUrl);
            Uri destPathUri = Uri.withAppendedPath(savePathUri, changeTemporaryPath( destFileName));
            DownloadReceiver receiver = new DownloadReceiver(mRowId,srcUrl,destPathUri.getPath()) {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveDownloadMovie(context, intent,this.srcUrl,this.destUrl);
                }
            };
            mDownloadReceiverMap.put(Long.valueOf(downloadId), receiver);
        }

        /**
         * Handles a completion broadcast for a single file. RetryData filters it: broadcasts
         * during a retry, or for an id other than the one last enqueued, are dropped. If
         * DownloadManager still reports running, it checks again after RUNNING_RETRY_DERAY.
         * Success stores final name, duration, size and complete status; failure stores only the
         * status. After a success the rename is scheduled in the finally block.
         */
        private void onReceiveDownloadMovie(final Context context, final Intent intent, final String srcUrl,final String destUrl) {
            Log.enter(TAG, "onReceiveDownloadMovie","");
            final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if(mRetryData != null){
                if(mRetryData.isRetrying()){
                    return;
                }else if (mRetryData.getLastDownloadId() != downloadId){
                    Log.d(TAG,"Receive downloadid:"+downloadId+
                            " is not equal retryData downloadid:"+mRetryData.getLastDownloadId());
                    return;
                }else{
                    // Clearing the id and setting the downloaded flag makes the status checker a
                    // no-op for this request.
                    mRetryData.setLastDownloadId(-1);
                    mRetryData.setDownloaded(true);
                }
            }

            stopDownloadManagerStatusChecker();

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = null;
            String localPath = null;
            try {
                cursor = mDownloadManager.query(query);
                if (cursor == null || !cursor.moveToFirst()) {
                    Log.e(TAG, "onReceiveDownloadMovie: Unable to find record: downloadId=" + downloadId + " setStatus DOWNLOAD_STATUS_FAILED");
                    updateDatabaseWithStatus(getContentResolver(), mPlayerUri,
                            PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                    return;
                }

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if(status == DownloadManager.STATUS_RUNNING){
                    Log.d(TAG,"DownloadManager (id:"+ downloadId +  ") status is RUNNING. onReceive Retry");
                    // Restores the id cleared above, so the delayed re-check passes the id filter
                    // again.
                    mRetryData.setLastDownloadId(downloadId);
                    // Bound to the thread that delivered the broadcast, the main thread for a
                    // receiver registered without a handler. Unlike mHandler, it is not cleared in
                    // onDestroy.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onReceiveDownloadMovie(context, intent, srcUrl, destUrl);
                        }
                    },RUNNING_RETRY_DERAY);
                    return;
                }else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    isLastStatusPendingOrPaused = false;
                    ContentValues v = new ContentValues();
                    localPath = Uri.parse(destUrl).getPath();
                    File file = new File(localPath);
                    if (file != null) {
                        // The final name drops the four-character "_tmp" suffix, so
                        // .../abc.mp4_tmp becomes .../abc.mp4.
                        File renamedFile = new File(localPath.substring(0, localPath.length() - TEMPORARY_FILE_PATH.length()));
                        v.put(PlayerContract.Movie.KEY_MOVIE_FILE_NAME, renamedFile.getName());
                        if (Util.isMp4(srcUrl)) { // MP4 File
                            if (Build.VERSION.SDK_INT >= 16) {
                                // The duration is read from the still-temporary file, because the
                                // rename runs only later.
                                long duration = getDurationMP4(file, true);
                                if(duration != -1L){
                                    Log.d(TAG, "[MP4]duration= " + duration);
                                    v.put(PlayerContract.Movie.KEY_DURATION, duration / 1000 / 1000);
                                    v.put(PlayerContract.Movie.KEY_MOVIE_DURATION_UNIT, DURATION_UNIT_SECOND);
                                }
                            }
                        }
                        // The total byte count comes from DownloadManager's record of the finished
                        // request.
                        v.put(PlayerContract.Movie.KEY_MOVIE_BYTE_TOTAL,
                                Long.valueOf(cursor.getLong(cursor.getColumnIndex(
                                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES)))
                        );
                        v.put(PlayerContract.Movie.KEY_DOWNLOAD_STATUS,
                                Integer.valueOf(PlayerContract.Movie.DOWNLOAD_STATUS_COMPLETE));
                    } else {
                        Log.e(TAG, "Downloaded file was not found: " + file.toString()+" setStatus DOWNLOAD_STATUS_FAILED");
                        v.put(PlayerContract.Movie.KEY_DOWNLOAD_STATUS,
                                Integer.valueOf(PlayerContract.Movie.DOWNLOAD_STATUS_FAILED));
                    }

                    mContentResolver.update(mPlayerUri, v, null, null);
                } else if (status == DownloadManager.STATUS_FAILED) {
                    String err = DownloadManagerHelper.getErrorReason(
                            cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
                    Log.e(TAG, "onReceiveDownloadMovie: " + err + "setStatus DOWNLOAD_STATUS_FAILED");
                    updateDatabaseWithStatus(getContentResolver(), mPlayerUri,
                            PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // rename temporary file
                if(localPath != null && destUrl != null) {
                    // Runs after the cursor is closed and only when a success set localPath. The
                    // delay, plus renameTrack's own retries, covers a file that is not yet in
                    // place when the broadcast arrives.
                    final String path = localPath;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Util.isMp4(srcUrl)) {
                                // trackSize 0 tells renameTrack that nothing follows, so it also
                                // deletes leftover temporary files of this extension in the
                                // directory.
                                renameTrack(downloadId, path, destUrl, 0, MP4_EXTENSION);
                            } else if (Util.isWvm(srcUrl)) {
                                renameTrack(downloadId, path, destUrl, 0, WVM_EXTENSION);
                            }
                        }
                    }, TRACK_RENAME_RETRY_DERAY);
                }
            }
        }

        /**
         * Builds a hidden DownloadManager request: no notification, not listed in the downloads
         * UI, limited to the allowed networks, with an optional custom User-Agent. A missing mime
         * type becomes application/octet-stream. The returned id is the key in
         * mDownloadReceiverMap and is stored in the row. VISIBILITY_HIDDEN requires the
         * DOWNLOAD_WITHOUT_NOTIFICATION permission.
         */
        private long enqueueDownloadRequest(Uri srcUri,
                Uri dstUri,
                String mimeType,
                int allowedNetworkTypes,
                String title) {
            Log.enter(TAG,"enqueueDownloadRequest",
                    "title="+title+", srcUri="+srcUri+", dstUri="+dstUri);
            DownloadManager.Request req = new DownloadManager.Request(srcUri);
            if (RemoteEnv.isCustomUserAgentEnabled()) {
                String userAgent = HttpTraffic.makeUserAgent(null);
                req.addRequestHeader("User-Agent", userAgent);
            }
            if(dstUri!=null){
                req.setDestinationUri(dstUri);
            }
            req.setTitle(title);
            req.setVisibleInDownloadsUi(false);
            req.setAllowedNetworkTypes(allowedNetworkTypes);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            if(TextUtils.isEmpty(mimeType)){
                req.setMimeType("application/octet-stream"); // force mime type to override filetype-based autodetection
                Log.d(TAG,"no mime type");
            }else{
                req.setMimeType(mimeType);
            }
            // Cookies that WebView holds for this URL are added as a header, since DownloadManager
            // does not read that cookie store.
            String cookie = CookieManager.getInstance().getCookie(srcUri.toString());
            if (!TextUtils.isEmpty(cookie)) {
                Log.d(TAG,"Download cookie is set");
                req.addRequestHeader("Cookie", cookie);
            }
            return mDownloadManager.enqueue(req);
        }

        /**
         * Start downloading Dash, first downloading MPD
         */
        private void startDownloadDashManifest(final String srcUrl) {
            // Downloads the MPD to videoId/movie.mpd_tmp under the save path, creating the video
            // directory first. The row records the relative path without the suffix. No RetryData
            // or status checker is set up for the manifest request.
            Log.enter(TAG, "startDashDownload", "srcUrl=" + srcUrl);
            if (!Util.isDash(Uri.parse(srcUrl).getPath())) {
                Log.e(TAG, "startDashDownload: srcUrl might not be MPD. setStatus DOWNLOAD_STATUS_FAILED");
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                );
                return;
            }

            String destRelativePath = mVideoId + "/movie.mpd";
            String destRelativeTemporaryPath = changeTemporaryPath( destRelativePath);
            Uri destPathUri = Uri.withAppendedPath(DownloadService.this.savePathUri, destRelativeTemporaryPath);
            File destDir = new File(destPathUri.getPath()).getParentFile();
            destDir.mkdirs();

            long downloadId = enqueueDownloadRequest(Uri.parse(srcUrl), destPathUri, null,
                    mAllowedNetworkTypesFlags, "Movie");

            DownloadReceiver receiver = new DownloadReceiver(mRowId,srcUrl,destPathUri.getPath()) {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveDownloadMpd(context, intent,this.srcUrl,this.destUrl);
                }
            };
            mDownloadReceiverMap.put(Long.valueOf(downloadId), receiver);

            ContentValues v = new ContentValues();
            v.put(PlayerContract.Movie.KEY_MOVIE_DOWNLOAD_ID,
                    Long.valueOf(downloadId));
            v.put(PlayerContract.Movie.KEY_MOVIE_SRC_URL, srcUrl);
            v.put(PlayerContract.Movie.KEY_MOVIE_FILE_NAME, destRelativePath);
            Log.v(TAG, "start download : " + destPathUri.getPath());
            mContentResolver.update(mPlayerUri, v, null, null);
        }

        /**
         * Read MPD and starting download DashManifest
         */
        private void onReceiveDownloadMpd(Context context, final Intent intent, final String srcUrl,final String destUrl) {
            // Renames the manifest to its final name, removes its DownloadManager record and
            // parses it with ExoPlayer's DashManifestParser. A manifest with more than one period
            // fails. Otherwise the duration goes to the row, and each representation of the first
            // period becomes a track URL. Sizing the tracks needs blocking HEAD requests, so that
            // runs on a new thread.
            Log.enter(TAG, "onReceiveDownloadMpd", "destUrl=" + destUrl);

            File file = new File(destUrl);
            file = renameFile(file, destUrl);
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Done after the rename: DownloadManager.remove deletes the file at its recorded path,
            // and the rename has already moved it.
            mDownloadManager.remove(downloadId);

            FileInputStream fis = null;
            DashManifestParser parser = new DashManifestParser();
            DashManifest mpd;
            try {
                fis = new FileInputStream(file);
                mpd = parser.parse(Uri.parse(srcUrl), fis);
            } catch (IOException e) {
                Log.e(TAG, "onReceiveDownloadMpd: Unable to parse MPD. setStatus DOWNLOAD_STATUS_FAILED", e);
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                );
                return;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        /* unused */
                    }
                }
            }

            if (mpd.getPeriodCount() > 1) {
                Log.e(TAG, "onReceiveDownloadMpd: more than one Period in manifest, aborting download. setStatus DOWNLOAD_STATUS_FAILED");
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                );
                return;
            }

            ContentValues v = new ContentValues();
            // mpd.duration is in milliseconds, so dividing by 1000 gives seconds: 93,500 ms is
            // stored as 93.
            v.put(PlayerContract.Movie.KEY_DURATION, mpd.duration / 1000);
            v.put(PlayerContract.Movie.KEY_MOVIE_DURATION_UNIT, DURATION_UNIT_SECOND);
            mContentResolver.update(mPlayerUri, v, null, null);

            Log.d(TAG, "[DASH]duration= " + mpd.duration);

            final List<String> trackList = new ArrayList<String>();

            for (final AdaptationSet adaptationSet : mpd.getPeriod(0).adaptationSets) {
                for (Representation representation : adaptationSet.representations) {
                    // The representation's index URI is resolved against its base URL. Each
                    // resulting URL is later downloaded as one whole file.
                    String contentUriString = representation.getIndexUri().resolveUriString(representation.baseUrl);
                    Log.d(TAG, "onReceiveDownloadMpd: Adding track: " + contentUriString);
                    trackList.add(contentUriString);
                }
            }

            new Thread(new Runnable() {

                @Override
                public void run() {
                    checkTrackTotalBytesAndStartDownload(trackList);
                }
            }).start();
        }

        /**
         * Runs on a worker thread. It sums the track sizes, stores the total, then posts the first
         * track to mHandler, so enqueuing and map changes happen on the handler's thread. A zero
         * total ends the chain; the row is marked failed only when calcContentLength found a
         * missing length after a positive sum.
         */
        private void checkTrackTotalBytesAndStartDownload(final List<String> trackList) {
            Log.enter(TAG, "checkTrackTotalBytesAndStartDownload", "");

            long totalBytes = calcContentLength(trackList);
            if (totalBytes == 0) {
                return;
            }

            Log.d(TAG, "checkTrackTotalBytesAndStartDownload: totalBytes=" + totalBytes);

            ContentValues v = new ContentValues();
            v.put(
                    PlayerContract.Movie.KEY_MOVIE_BYTE_TOTAL,
                    Long.valueOf(totalBytes)
            );
            getContentResolver().update(mPlayerUri, v, null, null);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    startDownloadDashTrack(trackList);
                }
            });
        }

        /**
         * Adds up Content-Length from synchronous HEAD requests. A non-positive length fails the
         * row and returns 0, but only once the running total is positive. Example: lengths [0,
         * 500] give 500, while [500, 0] fail the row.
         */
        private long calcContentLength(List<String> trackList) {
            long totalBytes = 0;
            for (String trackUrl : trackList) {
                HttpTraffic traffic = new HttpTraffic();
                traffic.method = "HEAD";
                traffic.url = trackUrl;
                traffic.sendRequestSync();

                int contentLength = traffic.responseContentLength;
                if (totalBytes > 0 && contentLength <= 0) {
                    Log.e(TAG
                            , "checkTrackTotalBytesAndStartDownload: Unable to check length: trackUrl="
                                    + trackUrl + " setStatus DOWNLOAD_STATUS_FAILED");
                    updateDatabaseWithStatus(
                            getContentResolver(),
                            mPlayerUri,
                            PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                    );

                    return 0;
                }

                totalBytes += contentLength;
            }
            return totalBytes;
        }

        /**
         * Starting download track of DashManifest sequentially.
         */
        private void startDownloadDashTrack(final List<String> trackList) {
            // Takes the head of trackList, enqueues it and maps a receiver holding a copy of the
            // rest. Each completion calls this again with that copy, so tracks download one at a
            // time in manifest order. An empty list marks the row complete.
            Log.enter(TAG, "startDownloadDashTrack", "");

            if (trackList == null) {
                Log.e(TAG, "trackList should not be null. setStatus DOWNLOAD_STATUS_FAILED");
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                );
                return;
            }

            if (trackList.isEmpty()) {
                Log.d(TAG, "trackList is empty, completed download");
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_COMPLETE
                );
                return;
            }

            // Removal changes the caller's list. RetryTrackData below keeps this same list, and
            // retryDownload puts the current track back at its head.
            Uri trackUri = Uri.parse(trackList.remove(0));
            String trackFileName = trackUri.getLastPathSegment();
            // Only the last path segment names the file: a track URL ending in /audio.mp4?sig=1
            // gives abc/audio.mp4_tmp for videoid abc.
            Uri destPathUri = Uri.withAppendedPath(savePathUri,
                    changeTemporaryPath(mVideoId + "/" + trackFileName));

            long downloadId = enqueueDownloadRequest(trackUri, destPathUri, null,
                    mAllowedNetworkTypesFlags, "Movie");

            // The receiver copies trackList, so later changes to the list kept by RetryTrackData
            // do not alter what this receiver continues with.
            final DashTrackDownloadReceiver receiver = new DashTrackDownloadReceiver(
                    mRowId,trackUri.toString(),destPathUri.getPath(),trackList
            ) {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveDownloadDashTrack(context, intent, this.srcUrl , destUrl,remainingTrackList);
                }
            };
            mDownloadReceiverMap.put(downloadId, receiver);

            if(mRetryData != null){
                mRetryData = new RetryTrackData(trackList,trackUri.toString(),downloadId);
            }

            startDownloadManagerStatusChecker();

            ContentValues v = new ContentValues();
            v.put(
                    PlayerContract.Movie.KEY_MOVIE_DOWNLOAD_ID,
                    Long.valueOf(downloadId)
            );
            Log.v(TAG, "start download : " + destPathUri.getPath()+"downloadId:"+downloadId);
            // Only the download id changes per track; the row's source URL and file name stay
            // those of the manifest.
            mContentResolver.update(mPlayerUri, v, null, null);
        }

        /**
         * Same id filtering and running re-check as onReceiveDownloadMovie. On success it resets
         * the request retry count, stores the bytes downloaded so far, starts the next track at
         * once and schedules this track's rename.
         */
        private void onReceiveDownloadDashTrack(final Context context, final Intent intent, final String srcUrl, final String destUrl,final List<String> remainingTrackList) {
            Log.enter(TAG, "onReceiveDownloadDashTrack", "srcUrl=" + srcUrl + ", destUrl=" + destUrl);
            final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if(mRetryData != null) {
                if (mRetryData.isRetrying()) {
                    return;
                } else if (mRetryData.getLastDownloadId() != downloadId) {
                    Log.d(TAG, "Receive downloadid:" + downloadId +
                            " is not equal retryData downloadid:" + mRetryData.getLastDownloadId());
                    return;
                } else {
                    mRetryData.setLastDownloadId(-1);
                    mRetryData.setDownloaded(true);
                }
            }

            stopDownloadManagerStatusChecker();
            mTrackRequestRetryCount = 0;

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = mDownloadManager.query(query);
            String localPath = null;
            // Read before startDownloadDashTrack removes the next track from this same list. A
            // value of 0 therefore marks the last track, which makes renameTrack delete leftover
            // temporary files.
            final int trackSize = remainingTrackList.size();

            try {
                if (cursor == null || !cursor.moveToFirst()) {
                    Log.e(TAG, "Unable to find record: downloadId=" + downloadId + " setStatus DOWNLOAD_STATUS_FAILED");
                    updateDatabaseWithStatus(
                            getContentResolver(),
                            mPlayerUri,
                            PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                    );
                    return;
                }

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if(status == DownloadManager.STATUS_RUNNING){
                    Log.d(TAG,"DownloadManager (id:"+ downloadId +  ") status is RUNNING. onReceive Retry");
                    mRetryData.setLastDownloadId(downloadId);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onReceiveDownloadDashTrack(context, intent, srcUrl, destUrl, remainingTrackList);
                        }
                    },RUNNING_RETRY_DERAY);

                    return;
                }else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    Log.d(TAG, "Download was successful");
                    isLastStatusPendingOrPaused = false;
                    localPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    localPath = localPath.substring("file://".length(), localPath.length());
                    File file = new File(destUrl);
                    if (file != null) {
                        // Counts renamed files and those still carrying the suffix, since earlier
                        // renames are scheduled with a delay and may not have run yet.
                        final long trackTotalBytes = Util.getTotalBytesUnderDir(file.getParentFile(), DASH_TRACK_EXTENSION)
                                + Util.getTotalBytesUnderDir(file.getParentFile(), DASH_TRACK_EXTENSION + TEMPORARY_FILE_PATH);
                        Log.d(TAG, "File existing, total bytes=" + trackTotalBytes);
                        if (trackTotalBytes > 0) {
                            ContentValues v = new ContentValues();
                            v.put(PlayerContract.Movie.KEY_MOVIE_BYTE_DOWNLOADED, Long.valueOf(trackTotalBytes));
                            mContentResolver.update(mPlayerUri, v, null, null);
                            Log.d(TAG, "Updating downloaded totalBytes=" + trackTotalBytes);
                        }
                        startDownloadDashTrack(remainingTrackList);
                    }
                } else if (status == DownloadManager.STATUS_FAILED) {
                    Log.e(TAG, "Download was failed. setStatus DOWNLOAD_STATUS_FAILED");
                    updateDatabaseWithStatus(
                            getContentResolver(),
                            mPlayerUri,
                            PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                    );
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if(localPath != null&&destUrl != null) {
                    final String path = localPath;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            renameTrack(downloadId, path, destUrl, trackSize, DASH_TRACK_EXTENSION);
                        }
                    }, TRACK_RENAME_RETRY_DERAY);
                }
            }
        }

        /**
         * Fetches the media playlist with AsyncDownloadPlaylist on the AsyncTask thread pool,
         * writing to videoId/media.m3u8_tmp. The listener's single-URL callback continues with
         * onReceiveDownloadM3u8. The row records the source URL and the relative path without the
         * suffix.
         */
        private void startDownloadHlsPlaylist(final String srcUrl) {
            Log.enter(TAG, "startHlsDownload", "srcUrl=" + srcUrl);
            if (!Util.isHls(Uri.parse(srcUrl).getLastPathSegment())) {
                Log.e(TAG, "startHlsDownload: srcUrl might not be m3u8. setStatus DOWNLOAD_STATUS_FAILED");
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                );
                return;
            }

            String destRelativePath = mVideoId + "/media.m3u8";
            final Uri destPathUri = Uri.withAppendedPath(savePathUri,
                    changeTemporaryPath(destRelativePath));
            File destDir = new File(destPathUri.getPath()).getParentFile();
            destDir.mkdirs();

            IDownloadListener downloadListener= new IDownloadListener() {
                @Override
                public void onDone(boolean downloadStatus, List<String> destUrls) {
                    Log.enter(TAG, "onDone", "");
                }

                @Override
                public void onDone(boolean downloadStatus, String url) {
                    // The URL passed back is what onReceiveDownloadM3u8 uses as the base URI when
                    // parsing.
                    onReceiveDownloadM3u8(downloadStatus, url, destPathUri.getPath());
                }
            };
            AsyncDownloadPlaylist downloadPlaylist
                    = new AsyncDownloadPlaylist(srcUrl, destPathUri.getPath(), downloadListener);
            downloadPlaylist.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            ContentValues v = new ContentValues();
            v.put(PlayerContract.Movie.KEY_MOVIE_SRC_URL, srcUrl);
            v.put(PlayerContract.Movie.KEY_MOVIE_FILE_NAME, destRelativePath);
            Log.v(TAG, "start download : " + destPathUri.getPath());
            mContentResolver.update(mPlayerUri, v, null, null);
        }

        /**
         * Parses the downloaded playlist; master playlists fail. Key URIs are made absolute in the
         * text, and the text is parsed again. A 360 playlist is written when meta has panorama
         * parameters. Key URIs are then replaced by hashes, and the result is saved under the
         * final name while the temporary file is deleted. The duration goes to the row before the
         * keys are downloaded.
         */
        private void onReceiveDownloadM3u8(boolean downloadStatus, String srcUrl, String destUrlString) {
            Log.enter(TAG, "onReceiveDownload m3u8", "destUrlString=" + destUrlString);

            if (!downloadStatus) {
                Log.e(TAG, "onReceiveDownload m3u8: download failed. setStatus DOWNLOAD_STATUS_FAILED");
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                );
                return;
            }
            File downloadedPlaylistFile = new File(destUrlString);

            FileInputStream fis = null;
            HlsPlaylistParser parser = new HlsPlaylistParser();
            HlsPlaylist playlist;
            try {
                fis = new FileInputStream(downloadedPlaylistFile);
                playlist = parser.parse(Uri.parse(srcUrl), fis);
            } catch (IOException e) {
                Log.e(TAG, "onReceiveDownload m3u8: Unable to parse m3u8. setStatus DOWNLOAD_STATUS_FAILED", e);
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                );
                return;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        /* unuesd */
                    }
                }
            }

            if (playlist instanceof HlsMasterPlaylist) {
                Log.d(TAG, "onReceiveDownload m3u8: playlist type is not media.");
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                );
                return;
            }

            HlsMediaPlaylist mediaPlaylist = (HlsMediaPlaylist) playlist;
            // Works on the raw file text rather than the parsed model, so lines other than key
            // URIs are kept as they are.
            String resolvedKeyUrlInPlaylistStr = resolveKeyUrlInPlaylist(mediaPlaylist, downloadedPlaylistFile, srcUrl);
            if(TextUtils.isEmpty(resolvedKeyUrlInPlaylistStr)){
                Log.d(TAG, "onReceiveDownload m3u8: Unable to parse m3u8. setStatus DOWNLOAD_STATUS_FAILED");
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                );
                return;
            }
            InputStream bais = null;
            try {
                HlsMediaPlaylist mediaPlaylist1;
                bais = new ByteArrayInputStream(resolvedKeyUrlInPlaylistStr.getBytes("utf-8"));
                // Re-parsing the rewritten text gives segments whose encryptionKeyUri values are
                // the resolved ones. The hashing and the key download below use those values.
                mediaPlaylist1 = (HlsMediaPlaylist) parser.parse(Uri.parse(srcUrl), bais);
                ContentValues v = new ContentValues();

            // The 360 playlist is built before hashing, so it refers to local key file paths,
            // while media.m3u8 gets hashed key names.
            if (meta != null && meta.getPanoramaParams() != null) {
                String panoramaPlaylistString = generate360PlaylistStr(mediaPlaylist1, resolvedKeyUrlInPlaylistStr);
                if (TextUtils.isEmpty(panoramaPlaylistString)) {
                    // An empty result returns without changing the row's status.
                    return;
                }
                File saveFile = new File(downloadedPlaylistFile.getParent(), HLS_360_PLAYLIST_FILENAME);
                Util.saveFile(saveFile, panoramaPlaylistString);

                String destRelativePath = mVideoId + "/" + HLS_360_PLAYLIST_FILENAME;
                // For panorama content the row's file name points at the 360 playlist instead of
                // media.m3u8.
                v.put(PlayerContract.Movie.KEY_MOVIE_FILE_NAME, destRelativePath);//for panorama movie
            }
                String playlistStrMaskedKeyUrl = replaceKeyUrlToHashString(resolvedKeyUrlInPlaylistStr, mediaPlaylist1);
                String destUrlString2;
                // Drops "_tmp" from the path: .../abc/media.m3u8_tmp becomes .../abc/media.m3u8.
                destUrlString2 = destUrlString.substring(0, destUrlString.length() - TEMPORARY_FILE_PATH.length());

                Util.saveFile(new File(destUrlString2), playlistStrMaskedKeyUrl);
                if (downloadedPlaylistFile.exists()) {
                    downloadedPlaylistFile.delete();
                }

                // durationUs is in microseconds; two divisions by 1000 give seconds.
                Log.d(TAG, "[HLS]duration= " + mediaPlaylist1.durationUs / 1000 / 1000);
                v.put(PlayerContract.Movie.KEY_DURATION, mediaPlaylist1.durationUs / 1000 / 1000);
                v.put(PlayerContract.Movie.KEY_MOVIE_DURATION_UNIT, DURATION_UNIT_SECOND);
                // The row is written before the key download. The key step parses the saved final
                // playlist, not the deleted temporary one.
                mContentResolver.update(mPlayerUri, v, null, null);

                // download AES keys
                downloadAESKey(mediaPlaylist1, srcUrl, destUrlString2);
            }catch( IOException  e){
                Log.e(TAG, "onReceiveDownload m3u8: Unable to parse m3u8. setStatus DOWNLOAD_STATUS_FAILED", e);
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                );
            } finally {
                if (bais != null) {
                    try {
                        bais.close();
                    } catch (IOException e) {
			/* unuesd */
                    }
                }
            }
        }

        /**
         * Runs when the key downloads report back. It parses the final playlist saved earlier,
         * resolves relative segment URLs against the playlist's base URI, and hands the list to a
         * new thread that stores the count and starts the segments one at a time.
         */
        private void onReceiveDownloadAESKey(boolean downloadStatus, final String srcUrl, final String destUrl, final List<String> destKeyUrls) {
            Log.enter(TAG, "onReceiveDownloadAESKey", "destUrl=" + destUrl);

            if (!downloadStatus) {
                Log.e(TAG, "onReceiveDownload m3u8: download failed. setStatus DOWNLOAD_STATUS_FAILED");
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                );
                return;
            }
            File file = new File(destUrl);

            FileInputStream fis = null;
            HlsPlaylistParser parser = new HlsPlaylistParser();
            HlsPlaylist playlist;
            try {
                fis = new FileInputStream(file);
                playlist = parser.parse(Uri.parse(srcUrl), fis);
            } catch (IOException e) {
                Log.e(TAG, "onReceiveDownloadAESKey: Unable to parse m3u8. setStatus DOWNLOAD_STATUS_FAILED", e);
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                );
                return;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        /* unuesd */
                    }
                }
            }

            if (playlist instanceof HlsMasterPlaylist) {
                Log.d(TAG, "onReceiveDownloadAESKey m3u8: playlist type is not media.");
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                );
                return;
            }

            HlsMediaPlaylist mediaPlaylist = (HlsMediaPlaylist) playlist;
            final List<String> trackList = new ArrayList<String>();

            for (HlsMediaPlaylist.Segment segment : mediaPlaylist.segments) {
                String contentUriString = segment.url;
                // Absolute segment URLs are kept; a relative one such as seg1.ts is resolved
                // against the base URI, which is the source URL given to the parser.
                if (Uri.parse(segment.url).isRelative()) {
                    contentUriString = UriUtil.resolve(playlist.baseUri, segment.url);
                }
                Log.d(TAG, "onReceiveDownload m3u8: Adding track: " + contentUriString);
                trackList.add(contentUriString);
            }


            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkTrackTotalFilesAndStartDownload(trackList);
                }
            }).start();
        }

        /**
         * HLS progress is counted in files rather than bytes: the segment count goes to
         * KEY_MOVIE_FILE_TOTAL here, and each completion updates KEY_MOVIE_FILE_DOWNLOADED. The
         * first segment is posted to mHandler.
         */
        private void checkTrackTotalFilesAndStartDownload(final List<String> trackList) {
            Log.enter(TAG, "checkTrackTotalBytesAndStartDownload", "");

            long totalFiles = trackList.size();
            Log.d(TAG, "checkTrackTotalBytesAndStartDownload: totalFiles=" + totalFiles);

            ContentValues v = new ContentValues();
            v.put(
                    PlayerContract.Movie.KEY_MOVIE_FILE_TOTAL,
                    Long.valueOf(totalFiles)
            );
            getContentResolver().update(mPlayerUri, v, null, null);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    startDownloadHlsTrack(trackList);
                }
            });
        }

        /**
         * Same one-at-a-time chaining as startDownloadDashTrack, with HlsTrackDownloadReceiver.
         * When the list is empty, the size of the .ts files in the video directory becomes the
         * total and the row is marked complete.
         */
        private void startDownloadHlsTrack(final List<String> trackList) {
            Log.enter(TAG, "startDownloadHlsTrack", "");

            if (trackList == null) {
                Log.e(TAG, "trackList should not be null. setStatus DOWNLOAD_STATUS_FAILED");
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                );
                return;
            }

            if (trackList.isEmpty()) {
                Log.d(TAG, "trackList is empty, completed download");

                // Completion is written while the last segment's rename is still scheduled on
                // mHandler, since its handler calls this before the finally block posts the
                // rename.
                Uri filePath = Uri.withAppendedPath(savePathUri, mVideoId );
                File file = new File(filePath.getPath());

                final long trackTotalBytes = Util.getTotalBytesUnderDir(file, HLS_TRACK_EXTENSION);
                Log.d(TAG, "File existing, total files=" + trackTotalBytes);
                if (trackTotalBytes > 0) {
                    ContentValues v = new ContentValues();
                    v.put(PlayerContract.Movie.KEY_MOVIE_BYTE_TOTAL,
                            Long.valueOf(trackTotalBytes));
                    mContentResolver.update(mPlayerUri, v, null, null);
                    Log.d(TAG, "Updating downloaded totalBytes=" + trackTotalBytes);
                }
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_COMPLETE
                );
                return;
            }

            Uri trackUri = Uri.parse(trackList.remove(0));
            String trackFileName = trackUri.getLastPathSegment();
            Uri destPathUri = Uri.withAppendedPath(savePathUri,
                    changeTemporaryPath(mVideoId + "/" + trackFileName));

            long downloadId = enqueueDownloadRequest(trackUri, destPathUri, null,
                    mAllowedNetworkTypesFlags, "Movie");

            final HlsTrackDownloadReceiver receiver = new HlsTrackDownloadReceiver(
                    mRowId,trackUri.toString(),destPathUri.getPath(),trackList
            ) {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveDownloadHlsTrack(context, intent, this.srcUrl, destUrl,remainingTrackList);
                }
            };
            mDownloadReceiverMap.put(downloadId, receiver);

            if( mRetryData != null){
                mRetryData = new RetryTrackData(trackList,trackUri.toString(),downloadId);
            }

            startDownloadManagerStatusChecker();

            ContentValues v = new ContentValues();
            v.put(PlayerContract.Movie.KEY_MOVIE_DOWNLOAD_ID,
                    Long.valueOf(downloadId));
            Log.v(TAG, "start download : " + destPathUri.getPath());
            mContentResolver.update(mPlayerUri, v, null, null);
        }

        /**
         * Same id filtering and running re-check as the other handlers. On success this segment's
         * map entry is removed here, because the root receiver leaves HLS entries in place. The
         * number of .ts files becomes the downloaded count, and the next segment is started.
         */
        private void onReceiveDownloadHlsTrack(final Context context, final Intent intent, final String srcUrl, final String destUrl,final List<String> remainingTrackList) {
            Log.enter(TAG, "onReceiveDownloadHlsTrack", "srcUrl=" + srcUrl + ", destUrl=" + destUrl);
            final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (mRetryData != null) {
                if (mRetryData.isRetrying()) {
                    return;
                } else if (mRetryData.getLastDownloadId() != downloadId) {
                    Log.d(TAG, "Receive downloadid:" + downloadId +
                            " is not equal retryData downloadid:" + mRetryData.getLastDownloadId());
                    return;
                } else {
                    mRetryData.setLastDownloadId(-1);
                    mRetryData.setDownloaded(true);
                }
            }

            stopDownloadManagerStatusChecker();
            mTrackRequestRetryCount = 0;

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = mDownloadManager.query(query);
            String localPath = null;
            final int trackSize = remainingTrackList.size();

            try {
                if (cursor == null || !cursor.moveToFirst()) {
                    Log.e(TAG, "Unable to find record: downloadId=" + downloadId + " setStatus DOWNLOAD_STATUS_FAILED");
                    updateDatabaseWithStatus(
                            getContentResolver(),
                            mPlayerUri,
                            PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                    );
                    return;
                }

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_RUNNING) {
                    Log.d(TAG, "DownloadManager (id:" + downloadId + ") status is RUNNING. onReceive Retry");
                    mRetryData.setLastDownloadId(downloadId);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onReceiveDownloadHlsTrack(context, intent, srcUrl, destUrl, remainingTrackList);
                        }
                    }, RUNNING_RETRY_DERAY);

                    return;
                } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    Log.d(TAG, "Download was successful");
                    isLastStatusPendingOrPaused = false;
                    localPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    localPath = localPath.substring("file://".length(), localPath.length());
                    // Unlike the DASH handler, the path is percent-decoded here: seg%201.ts_tmp
                    // becomes seg 1.ts_tmp.
                    localPath = Uri.decode(localPath);

                    File file = new File(localPath);
                    if (file != null) {
                        // This segment's final, unsuffixed path. If a file already exists there,
                        // the next segment is not started from this call.
                        File segmentFile = new File(destUrl.substring(0, destUrl.length() - TEMPORARY_FILE_PATH.length()));
                        boolean isStartedNextDownload = false;
                        if(segmentFile.exists()){
                            isStartedNextDownload = true;
                        }
                        // download complete each segment ts file
                        mDownloadReceiverMap.remove(Long.valueOf(downloadId));

                        final long trackTotalFiles = Util.getTotalFilesUnderDir(file.getParentFile(), HLS_TRACK_EXTENSION);
                        Log.d(TAG, "File existing, total bytes=" + trackTotalFiles);
                        if (trackTotalFiles > 0) {
                            ContentValues v = new ContentValues();
                            v.put(PlayerContract.Movie.KEY_MOVIE_FILE_DOWNLOADED, Long.valueOf(trackTotalFiles));
                            mContentResolver.update(mPlayerUri, v, null, null);
                            Log.d(TAG, "Updating downloaded totalBytes=" + trackTotalFiles);
                        }
                        if(isStartedNextDownload == false) {
                            startDownloadHlsTrack(remainingTrackList);
                        }
                    }
                } else if (status == DownloadManager.STATUS_FAILED) {
                    Log.e(TAG, "Download was failed. setStatus DOWNLOAD_STATUS_FAILED");
                    updateDatabaseWithStatus(
                            getContentResolver(),
                            mPlayerUri,
                            PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                    );
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                if(localPath != null&&destUrl != null) {
                    final String path = localPath;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            renameTrack(downloadId, path, destUrl, trackSize, HLS_TRACK_EXTENSION);
                        }
                    }, TRACK_RENAME_RETRY_DERAY);
                }
            }
        }

        /**
         * Moves a finished download from its temporary name to the final one. It retries every
         * TRACK_RENAME_RETRY_DERAY while the file is missing or nothing was renamed, and marks the
         * row failed after TRACK_RENAME_RETRY_COUNT_MAX tries. It scans the file's directory for
         * names starting with the final base name and ending in extension + "_tmp", so numbered
         * copies such as seg1-1.ts_tmp also match.
         */
        private void renameTrack(final long downloadId, final String localFilePath, final String destFilePath, final int trackSize, final String extension) {
            Log.enter(TAG, "renameTrack: downloadId:" + downloadId + " localFilePath:" + localFilePath +
                    " destFilePath:" + destFilePath + " trackSize:" + trackSize + " extension:" + extension);
            final File destFile  = new File(destFilePath.substring(0,destFilePath.length()-TEMPORARY_FILE_PATH.length()));
            if(mTrackRenameRetryCount >= TRACK_RENAME_RETRY_COUNT_MAX){
                Log.e(TAG, "over retry count max:"+TRACK_RENAME_RETRY_COUNT_MAX
                        +" count:"+mTrackRenameRetryCount+"setStatus DOWNLOAD_STATUS_FAILED");
                updateDatabaseWithStatus(getContentResolver(), mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                return;
            }

            if(!isExistDownloadedFile(localFilePath)){
                Log.e(TAG,"not found local path:"+localFilePath);

                mRetryData.setLastDownloadId(downloadId);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTrackRenameRetryCount++;
                        renameTrack(downloadId, localFilePath, destFilePath,trackSize,extension);
                    }
                }, TRACK_RENAME_RETRY_DERAY);
                return;
            }

            int renamedFileCount = 0;
            String localFileDir;
            String destFileName;

            try {
                String decodedLocalFilePath = Uri.decode(localFilePath);
                localFileDir = decodedLocalFilePath.substring(0, decodedLocalFilePath.lastIndexOf("/"));
                // Example: destFilePath .../abc/seg1.ts_tmp with extension .ts gives destFileName
                // seg1. A path without the extension makes lastIndexOf return -1 and substring
                // throw, which the catch turns into a failed row.
                destFileName = destFilePath.substring(destFilePath.lastIndexOf("/") + 1, destFilePath.lastIndexOf(extension));
            }catch( StringIndexOutOfBoundsException e){
                Log.e(TAG,"localFilePath invalid. setStatus DOWNLOAD_STATUS_FAILED");
                updateDatabaseWithStatus(getContentResolver(), mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                return;
            }

            File localDir = new File(localFileDir);
            if(localDir != null && localDir.exists() && localDir.isDirectory()&& localDir.listFiles() != null) {
                for (File file : localDir.listFiles()) {
                    String localFileName = file.getName();
                    boolean isStartMatch = localFileName.startsWith(destFileName);
                    boolean isEndtMatch =  localFileName.endsWith(extension + TEMPORARY_FILE_PATH);
                    if(isStartMatch && isEndtMatch) {
                        // The numbering is whatever lies between base name and extension:
                        // seg1-1.ts_tmp yields "-1" and seg1.ts_tmp yields "".
                        String numbering = localFileName.substring(destFileName.length(), localFileName.length() - extension.length()-TEMPORARY_FILE_PATH.length());
                        if(numbering.isEmpty() == true || numbering.startsWith("-")){//Hls movies has Numbering rule.
                            Log.d(TAG, "rename localFileName=" + localFileName + " size=" + file.length());
                            if (file.length() > 0) {
                                if(destFile.exists() == true){
                                    destFile.delete();
                                }
                                renamedFileCount++;
                                renameFile(file, destFilePath);
                            }
                        }else{
                            Log.d(TAG, "not numbering file");
                            // A matching file with any other numbering ends the scan at once, with
                            // no retry and no status change.
                            return;
                        }
                    }
                }
            }else{
                Log.e(TAG,"local Directory not exist. setStatus DOWNLOAD_STATUS_FAILED");
                updateDatabaseWithStatus(getContentResolver(), mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                return;
            }
            Log.d(TAG, "renamedFileCount:"+renamedFileCount);
            if (renamedFileCount > 0) {
                mTrackRenameRetryCount = 0;
                // A trackSize of 0 means no track follows, so temporary files left in the
                // directory with this extension are deleted.
                if (trackSize <= 0) {
                    removeDownloadTrackTmpFile(localFileDir,extension);
                }
            } else {
                mRetryData.setLastDownloadId(downloadId);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTrackRenameRetryCount++;
                        renameTrack(downloadId ,localFilePath, destFilePath,trackSize,extension);
                    }
                }, TRACK_RENAME_RETRY_DERAY);
            }

        }

        /**
         * Tries the percent-decoded path first, then the path as given, so either form of the
         * local path is accepted. Empty input gives false.
         */
        private boolean isExistDownloadedFile(String localFilePath){
            Log.enter(TAG,"isExistDownloadedFile");
            boolean isExistLocalFile = false;
            if(!TextUtils.isEmpty(localFilePath)) {
                String decodedLocalFilePath = Uri.decode(localFilePath);
                File decodedLocalFile = new File(decodedLocalFilePath);
                if (decodedLocalFile.exists()) {
                    isExistLocalFile = true;
                } else {
                    File localFile = new File(localFilePath);
                    if (localFile.exists()) {
                        isExistLocalFile = true;
                    }
                }
            }
            return isExistLocalFile;
        }

        /**
         * Deletes every file in dirPath whose path ends in extension + "_tmp"; with .ts this
         * removes leftovers such as seg3-1.ts_tmp.
         */
        private void removeDownloadTrackTmpFile(String dirPath,String extension) {
            Log.d(TAG, "removeDownloadTrackTmpFile");
            File dir  = new File(dirPath);
            if(dir != null) {
                for (File f : dir.listFiles() ) {
                    if ( f != null && f.exists() && f.getAbsolutePath().endsWith(extension+ TEMPORARY_FILE_PATH)) {
                        Log.d(TAG, "remove tmp file:" + f.getAbsolutePath());
                        f.delete();
                    }
                }
            }
        }

        /**
         * Appends "_tmp", keeping only the path part when a query is present. Example:
         * abc/seg.ts?k=1 gives abc/seg.ts_tmp, and abc/media.m3u8 gives abc/media.m3u8_tmp.
         */
        private String changeTemporaryPath(String path) {
            Uri u = Uri.parse(path);
            if(u.getQuery() != null && !u.getQuery().isEmpty()) {//need remove query data.
                return u.getPath() + TEMPORARY_FILE_PATH;
            } else {
                return path + TEMPORARY_FILE_PATH;
            }
        }

        /**
         * Renames to filePath minus its four-character "_tmp" suffix. It returns the new File
         * whether or not renameTo succeeded, so callers such as onReceiveDownloadMpd then open the
         * final path.
         */
        private File renameFile(File file, String filePath){
            File newFile = new File(filePath.substring(0, filePath.length()-TEMPORARY_FILE_PATH.length()));
            file.renameTo(newFile);
            Log.d(TAG, "renameFile :" + file.getAbsolutePath() + " to " + newFile.getAbsolutePath());
            return newFile;
        }

        /**
         * Removes its own pending posts before checking, so at most one check is queued.
         * checkDownloadManagerStatus posts it again as long as the request is not retried.
         */
        private class DownloadManagerStatusChecker implements Runnable {
            @Override
            public void run() {
                mHandler.removeCallbacks(mDownloadManagerStatusChecker);
                checkDownloadManagerStatus();
            }
        }

        /**
         * Restarts the countdown: any pending check is dropped, and one is posted PENDING_TIMEOUT
         * (5000 ms) from now.
         */
        private void startDownloadManagerStatusChecker(){
            if(mDownloadManagerStatusChecker != null) {
                mHandler.removeCallbacks(mDownloadManagerStatusChecker);
                mHandler.postDelayed(mDownloadManagerStatusChecker, PENDING_TIMEOUT);
            }
        }

        private void stopDownloadManagerStatusChecker(){
            if(mDownloadManagerStatusChecker != null){
                mHandler.removeCallbacks(mDownloadManagerStatusChecker);
            }
        }

        /**
         * Examines the request in mRetryData. Pending or paused calls retryDownload, which removes
         * the request and enqueues it again. Any other status posts the next check. A running
         * status right after pending or paused counts toward CONTENTS_REQUEST_RETRY_COUNT_MAX
         * (10), and reaching it fails the row and stops polling. A missing record also stops
         * polling.
         */
        private void checkDownloadManagerStatus(){
            Log.d(TAG,"checkDownloadManagerStatus");
            DownloadManager.Query query = new DownloadManager.Query();
            // No check once a completion was accepted (downloaded flag set) or when no request id
            // is set (-1).
            if(mRetryData == null || mRetryData.isDownloaded() || mRetryData.getLastDownloadId() < 0){
                return;
            }
            long downloadId = mRetryData.getLastDownloadId();
            query.setFilterById(downloadId);
            Cursor dmCur = null;

            boolean retry = false;
            try {
                dmCur = mDownloadManager.query(query);
                if (dmCur != null && dmCur.moveToFirst()) {
                    int dlMngStatus = dmCur.getInt(dmCur.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String status = toStatusString(dlMngStatus);
                    String url;
                    if(mRetryData instanceof RetrySingleData){
                        url = ((RetrySingleData) mRetryData).getSrcUrl();
                    }else{
                        // Anything other than RetrySingleData is taken as track data; the initial
                        // base RetryData never gets here because its id is -1.
                        url = ((RetryTrackData) mRetryData).getLastTrack();
                    }
                    Log.d(TAG, "url:"+url+" id:"+downloadId+" status:"+status);
                    if(dlMngStatus == DownloadManager.STATUS_PENDING || dlMngStatus == DownloadManager.STATUS_PAUSED) {
                        isLastStatusPendingOrPaused = true;
                        // retryDownload runs from the finally block after the cursor is closed.
                        // The check is not posted again here, because re-enqueuing starts a new
                        // countdown.
                        retry = true;
                        return;
                    }
                    if (isLastStatusPendingOrPaused && dlMngStatus == DownloadManager.STATUS_RUNNING){
                        mContentsRequestRetryCount++;
                        Log.d(TAG, "contents retry count:"+mContentsRequestRetryCount);
                    }
                    isLastStatusPendingOrPaused = false;
                    if(mContentsRequestRetryCount < CONTENTS_REQUEST_RETRY_COUNT_MAX){
                        mHandler.postDelayed(mDownloadManagerStatusChecker,PENDING_TIMEOUT);
                    }else{
                        Log.e(TAG, "over retry count max:"+CONTENTS_REQUEST_RETRY_COUNT_MAX
                                +" count:"+mContentsRequestRetryCount+" setStatus DOWNLOAD_STATUS_FAILED");
                        updateDatabaseWithStatus(getContentResolver(), mPlayerUri,
                                PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                        mContentsRequestRetryCount = 0;
                    }
                }
            } finally{
                if(dmCur != null){
                    dmCur.close();
                }
                if(retry){
                    retryDownload();
                }
            }
        }

        /**
         * Counts a request retry and fails the row when the count reaches
         * TRACK_REQUEST_RETRY_COUNT_MAX, resetting it. Otherwise it removes the old request and
         * starts the same track or file again, which builds fresh RetryData.
         */
        private void retryDownload(){
            Log.d(TAG,"retryDownload");
            if(mTrackRequestRetryCount >= TRACK_REQUEST_RETRY_COUNT_MAX) {
                Log.e(TAG, "over retry count max:"+TRACK_REQUEST_RETRY_COUNT_MAX
                        +" count:"+mTrackRequestRetryCount+" setStatus DOWNLOAD_STATUS_FAILED");
                updateDatabaseWithStatus(getContentResolver(), mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED);
                mTrackRequestRetryCount = 0;
                return;
            }else {
                mTrackRequestRetryCount++;
            }

            if(mRetryData != null&& !mRetryData.isDownloaded() && mRetryData.getLastDownloadId() >= 0 ) {
                // Set before the removal, so completion handlers drop any broadcast that reaches
                // this RetryData. The RetryData built by the new enqueue starts with the flag
                // cleared.
                mRetryData.setRetrying(true);
                mDownloadManager.remove(mRetryData.getLastDownloadId());
                if(mRetryData instanceof RetryTrackData){
                    RetryTrackData data = (RetryTrackData)mRetryData;
                    Log.d(TAG, "retryUrl:" +data.getLastTrack() +" TrackRetryCount:"+mTrackRequestRetryCount+" ContentsRetryCount:"+mContentsRequestRetryCount);
                    List<String> trackList = data.getLastTrackList();
                    if(trackList != null){
                        if(data.getLastTrack() != null){
                            // The track being retried goes back to the head, so a queue [b, c]
                            // with last track a becomes [a, b, c]. The HLS or DASH path is chosen
                            // from that track's URL. A track is re-enqueued here even when it was
                            // the last one queued.
                            trackList.add(0, data.getLastTrack());
                        }
                        if( Util.isHlsTrack(data.getLastTrack())){
                            startDownloadHlsTrack(trackList);
                        }else if(Util.isDashTrack(data.getLastTrack())){
                            startDownloadDashTrack(trackList);
                        }
                    }
                }else if(mRetryData instanceof RetrySingleData){
                    RetrySingleData data = (RetrySingleData)mRetryData;
                    Log.d(TAG, "retryUrl:" + data.getSrcUrl() +" TrackRetryCount:"+mTrackRequestRetryCount+" ContentsRetryCount:"+mContentsRequestRetryCount);
                    startDownloadSingleMovie(data.getSrcUrl());
                }
            }
        }

        /**
         * Label for the status log line; unknown codes give null.
         */
        private String toStatusString(int i){
            String s;
            switch(i){
                case DownloadManager.STATUS_FAILED:
                    s = "FAILED";
                    break;
                case DownloadManager.STATUS_PAUSED:
                    s = "PAUSED";
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    s = "SUCCESSFUL";
                    break;
                case DownloadManager.STATUS_RUNNING:
                    s = "RUNNING";
                    break;
                case DownloadManager.STATUS_PENDING:
                    s = "PENDING";
                    break;
                default:
                    s = null;
                    break;
            }
            return s;
        }

        /**
         * Tracks the request the status checker watches: lastDownloadId (-1 when none), whether
         * its completion was accepted, and whether it is being replaced by a retry. Completion
         * handlers read it to drop stale broadcasts.
         */
        private class RetryData {
            protected long lastDownloadId = -1L;
            protected boolean isDownloaded = false;
            protected boolean isRetrying = false;

            public RetryData(){

            }

            public long getLastDownloadId() {
                return lastDownloadId;
            }

            public void setLastDownloadId(long downloadId){
                lastDownloadId = downloadId;
            }

            public boolean isDownloaded() {
                return isDownloaded;
            }

            public void setDownloaded(boolean downloaded) {
                isDownloaded = downloaded;
            }

            public boolean isRetrying() {
                return isRetrying;
            }

            public void setRetrying(boolean retrying) {
                isRetrying = retrying;
            }
        }

        /**
         * Keeps the very list the track chain removed the current track from, so retryDownload can
         * put that track back at index 0 and continue from it.
         */
        private class RetryTrackData extends RetryData{
            private List<String> lastTrackList = new ArrayList<String>();
            private String lastTrack;

            public RetryTrackData(List<String> lastTrackList, String lastTrack, long lastDownloadId){
                this.lastTrackList = lastTrackList;
                this.lastTrack = lastTrack;
                this.lastDownloadId = lastDownloadId;
                this.isDownloaded = false;
                this.isRetrying = false;
            }

            public List<String> getLastTrackList() {
                return lastTrackList;
            }

            public String getLastTrack() {
                return lastTrack;
            }
        }

        /**
         * Keeps the source URL so a stuck single-file request can be enqueued again.
         */
        private class RetrySingleData extends RetryData{
            private String srcUrl;

            public RetrySingleData(String srcUrl, long lastDownloadId){
                this.srcUrl = srcUrl;
                this.lastDownloadId = lastDownloadId;
                this.isDownloaded = false;
                this.isRetrying = false;
            }

            public String getSrcUrl() {
                return srcUrl;
            }

        }

        /**
         * Collects the key URIs of encrypted segments and hands them, with a stored AES key and
         * IV, to AsyncDownloadAESKey on the thread pool. A relative key URI fails the row; at this
         * point resolveKeyUrlInPlaylist has already rewritten the URIs in the text. Its list
         * callback continues with onReceiveDownloadAESKey.
         */
        private void downloadAESKey(HlsMediaPlaylist mediaPlaylist, final String srcUrl, final String destUrl) {
            final List<String> urls = new ArrayList<String>();
            String url = "";
            if (mediaPlaylist.segments == null) {
                updateDatabaseWithStatus(
                        getContentResolver(),
                        mPlayerUri,
                        PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                );
                return;
            }
            for (HlsMediaPlaylist.Segment segment : mediaPlaylist.segments) {
                // A key is added only when it differs from the previous encrypted segment's key:
                // keys [k1, k1, k2, k1] give the list [k1, k2, k1].
                if (segment.isEncrypted && !segment.encryptionKeyUri.equals(url)) {
                    Log.d(TAG, "downloadAESKey : Adding track: " + segment.encryptionKeyUri);
                    if (Uri.parse(segment.encryptionKeyUri).isRelative()) {
                        Log.d(TAG, "downloadAESKey  : Key url is an unexpected format");
                        updateDatabaseWithStatus(
                                getContentResolver(),
                                mPlayerUri,
                                PlayerContract.Movie.DOWNLOAD_STATUS_FAILED
                        );
                        return;
                    }
                    urls.add(segment.encryptionKeyUri);
                    url = segment.encryptionKeyUri;
                }
            }
            IDownloadListener downloadListener = new IDownloadListener() {
                @Override
                public void onDone(boolean downloadStatus, String sourceUrl) {
                }

                @Override
                public void onDone(boolean downloadStatus, List<String> destKeyUrls) {
                    Log.d(TAG, "download key ");
                    onReceiveDownloadAESKey(downloadStatus, srcUrl, destUrl, destKeyUrls);
                }
            };


            // get encryption key, iv from SharedPreferences
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String prefEncryptionKey = getString(R.string.pref_key_hls_Key_Encryption_Key);
            String prefEncryptionIv = getString(R.string.pref_key_hls_Key_Encryption_IV);
            // If either preference is missing, both key and IV are generated anew, and the new
            // values are kept in default SharedPreferences as Base64.
            if (sp.getString(prefEncryptionKey, null) == null || sp.getString(prefEncryptionIv, null) == null) {
                Log.d(TAG, "Encrypt key,iv are null. Generate EncryptKey");
                byte[] generateKey = EncryptionUtil.generateKey();
                byte[] generateIv = EncryptionUtil.generateIv();
                // apply writes to disk asynchronously but updates the in-memory preferences at
                // once, so the reads just below see the new values.
                sp.edit().putString(prefEncryptionKey, Base64.encodeToString(generateKey, Base64.DEFAULT)).apply();
                sp.edit().putString(prefEncryptionIv, Base64.encodeToString(generateIv, Base64.DEFAULT)).apply();
            }
            byte[] key = Base64.decode(sp.getString(prefEncryptionKey, null), Base64.DEFAULT);
            byte[] iv = Base64.decode(sp.getString(prefEncryptionIv, null), Base64.DEFAULT);

            // start download AES Key
            AsyncDownloadAESKey downloadAESKey = new AsyncDownloadAESKey(urls, destUrl, key, iv, downloadListener);
            downloadAESKey.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Base for per-request completion handlers kept in mDownloadReceiverMap. Only mRootReceiver
     * calls them; none is registered with the system. rowId lets remove requests find a receiver,
     * and srcUrl and destUrl (the temporary path) are fixed at enqueue time.
     */
    abstract class DownloadReceiver extends BroadcastReceiver {
        final long rowId;
        final String srcUrl;
        final String destUrl;

        public DownloadReceiver(long rowId){
            this(rowId,null,null);
        }

        public DownloadReceiver(long rowId,String srcUrl,String destUrl){
            this.rowId = rowId;
            this.srcUrl = srcUrl;
            this.destUrl = destUrl;
        }
    }

    /**
     * Copies the remaining track list at construction, so each receiver owns the queue it
     * continues with.
     */
    abstract class DashTrackDownloadReceiver extends DownloadReceiver{
        //Need to concurLinkedList
        final List<String> remainingTrackList;

        public  DashTrackDownloadReceiver(long rowId, List<String> trackList){
            this(rowId, null,null,trackList);
        }

        public DashTrackDownloadReceiver(long rowId, String srcUrl, String destUrl, List<String> trackList){
            super(rowId,srcUrl,destUrl);
            this.remainingTrackList = new ArrayList<>(trackList);
        }
    }

    /**
     * Same as the DASH variant. Its distinct type is what mRootReceiver checks to leave the map
     * entry in place.
     */
    abstract class HlsTrackDownloadReceiver extends DownloadReceiver{
        //Need to concurLinkedList
        final List<String> remainingTrackList;

        public HlsTrackDownloadReceiver(long rowId, List<String> trackList){
            this(rowId, null,null,trackList);
        }

        public HlsTrackDownloadReceiver(long rowId, String srcUrl, String destUrl, List<String> trackList){
            super(rowId,srcUrl,destUrl);
            this.remainingTrackList = new ArrayList<>(trackList);
        }
    }

    /**
     * Characters that a videoid must not contain; a match fails the row in onStartCommand.
     */
    private static final String[] UNSUPPORT_VIDEO_ID_CHARACTERS = { ":" };

    /**
     * Canonicalizes both paths, resolving ".." and symbolic links, and requires the target to lie
     * strictly below the base. With base /save, "abc" passes while "../x" fails, and "" fails too
     * because it resolves to the base itself. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(String baseDir, String name) {
        try {
            File base = new File(baseDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Rewrites the playlist text so each segment URL becomes its file name and each key URI
     * becomes a file path in the private key directory. For example, a segment URL ending in
     * /v/seg1.ts becomes seg1.ts. String.replace changes every occurrence. The loop stops at the
     * first segment without a URL or last path segment and keeps the rewrites done so far.
     */
    private String generate360PlaylistStr(HlsMediaPlaylist playlist, String playlistString) {
        if(null == playlist || null == playlistString || playlistString.isEmpty()){
            return null;
        }

        List<HlsMediaPlaylist.Segment> segments = playlist.segments;

        if (segments.isEmpty()) {
            return null;
        }

        String encryptionKeyUriString = "";
        Log.d(TAG, "playlistString:\n" + playlistString);
        for (HlsMediaPlaylist.Segment segment : segments) {
            String segmentUrl = segment.url;
            String replaceString = Uri.parse(segmentUrl).getLastPathSegment();
            Log.d(TAG, "segmentUrl : " + segmentUrl + "replaceString : " + replaceString);
            // replace segment url list to segment url file name
            //segmentList will be replaced "filename.ts"
            if( segment.url == null || replaceString == null )
            {
                break;
            }
            if (!segment.url.equals(replaceString)) {
                playlistString = playlistString.replace(segment.url, replaceString);
            }


                // A key is rewritten only when it differs from the previous segment's key, since a
                // repeat is already covered by the earlier replace.
                if (segment.encryptionKeyUri != null && !segment.encryptionKeyUri.isEmpty()) {
                    if (!segment.encryptionKeyUri.equals(encryptionKeyUriString)) {
                        // replace key URL to key URL file in private directory
                        String replaceKeyUriString = changeLocalKeyFilePath(segment.encryptionKeyUri);
                        Log.d(TAG, "encryptionKeyUriString:" + segment.encryptionKeyUri + "replaceKeyUriString:" + replaceKeyUriString);
                        playlistString = playlistString.replace(segment.encryptionKeyUri, replaceKeyUriString);
                    }

                    encryptionKeyUriString = segment.encryptionKeyUri;
                }

        }

        // update play list
        Log.d(TAG, "playlistString:¥n" + playlistString);
        return playlistString;
    }
    /**
     * Replaces each key URI in the text with Util.generateHashString of that URI, so the saved
     * media playlist names keys by hash. A null playlist, no segments, or null or empty text gives
     * null.
     */
    private String replaceKeyUrlToHashString(String playlistString, HlsMediaPlaylist playlist) {
        String replaceKeyUriString ;
        if (playlist == null) {
            return null;
        }

        List<HlsMediaPlaylist.Segment> segments = playlist.segments;

        if (segments.isEmpty()) {
            return null;
        }
        if(playlistString == null || playlistString.isEmpty()) {
            Log.e(TAG,"load playlist Error. ");
            return null;
        }

        String encryptionKeyUriString = "";
        Log.d(TAG, "playlistString:\n" + playlistString);
        for (HlsMediaPlaylist.Segment segment : segments) {
            if(segment.encryptionKeyUri != null && !segment.encryptionKeyUri.isEmpty()){
                if(!segment.encryptionKeyUri.equals(encryptionKeyUriString) ){
                    replaceKeyUriString = Util.generateHashString(segment.encryptionKeyUri);
                    Log.d(TAG, "encryptionKeyUriString= " +segment.encryptionKeyUri + "replaceKeyUriString= " + replaceKeyUriString);
                    if(!segment.encryptionKeyUri.equals(replaceKeyUriString)){
                        playlistString = playlistString.replace(segment.encryptionKeyUri, replaceKeyUriString);
                    }
                }
                encryptionKeyUriString = segment.encryptionKeyUri;
            }
        }

        // update play list
        Log.d(TAG,"playlistString:¥n" + playlistString);

        return playlistString;
    }

    /**
     * Loads the raw playlist file and makes key URIs absolute by resolving each against srcUrl. It
     * returns null for no segments, an unreadable file or a runtime error. For each new key only
     * the first occurrence is replaced: URI="key1" with a source ending in /v/media.m3u8 becomes
     * the same directory's /v/key1.
     */
    private String resolveKeyUrlInPlaylist(HlsMediaPlaylist playlist, File downloadedFile, final String srcUrl) {
        Log.d(TAG, "resolveKeyUrlInPlaylist");
        String playlistString;
        if (playlist == null) {
            return null;
        }

        List<HlsMediaPlaylist.Segment> segments = playlist.segments;

        if (segments.isEmpty()) {
            return null;
        }

        playlistString = Util.loadFileToString(downloadedFile);

        if(playlistString == null || playlistString.isEmpty()) {
            Log.e(TAG,"load playlist Error");
            return null;
        }
        try {
            String replaceKeyUriString ;
            String encryptionKeyUriString = "";
            for (HlsMediaPlaylist.Segment segment : segments) {
                if (segment.encryptionKeyUri != null && (!encryptionKeyUriString.equals(segment.encryptionKeyUri))) {
                    replaceKeyUriString = UriUtil.resolve(srcUrl, segment.encryptionKeyUri);
                    Log.d(TAG, "key url : " + segment.encryptionKeyUri + " replace to : " + replaceKeyUriString);
                    // Pattern.quote makes the key URI match literally, so characters such as '?'
                    // or '.' in it are not read as regex syntax.
                    playlistString = playlistString.replaceFirst(Pattern.quote(segment.encryptionKeyUri), replaceKeyUriString);
                    encryptionKeyUriString = segment.encryptionKeyUri;
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "resolveKeyUrlInPlaylist error", e);
            return null;
        }
        Log.d(TAG,"replaced play list String:\n" + playlistString);

        return playlistString;
    }

    /**
     * Hashes the URL twice with Util.generateHashString and places the result in the key
     * subdirectory under the private save path. The single hash is what replaceKeyUrlToHashString
     * writes into media.m3u8.
     */
    private String changeLocalKeyFilePath(String url) {
        String replaceKeyUrlString = Util.generateHashString(url);
        String fileNameHashedKeyUrl = Util.generateHashString(replaceKeyUrlString);

        String privateSavePath = AppSettings.getPrivateSavePath();
        String privateLocalKeyPath = privateSavePath + PRIVATE_DIRACTRY_HLS_KEY_FOR_360 + File.separator + fileNameHashedKeyUrl;
        Log.d(TAG, "privateLocalKeyPath=" + privateLocalKeyPath);
        return privateLocalKeyPath;
    }

}
