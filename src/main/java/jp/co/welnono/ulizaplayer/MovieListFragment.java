/*
 * Shows the app's downloaded movies in a list, plays a completed item on tap, lets the user check
 * items for deletion, and keeps the download progress of the visible rows up to date. A
 * CursorLoader reads the player content provider newest first and feeds MovieListCursorAdapter.
 * While any row is still running, a Handler re-posts ProgressUpdateTask every second, which copies
 * DownloadManager byte counts into the provider. Tapping a completed row reads a per-video JSON
 * side file for expiry, playback rates and panorama settings, builds a playback Uri with the
 * launch scheme and sends it with ACTION_VIEW. Edit mode is state shared by the menu, the list's
 * choice mode, the adapter and the back handler. Before 360 HLS playback, the encrypted key files
 * are decrypted into a private directory, and onStart deletes them again.
 */
package jp.co.welnono.ulizaplayer;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.PanoramaParam;
import jp.co.welnono.ulizaplayer.media.PlaybackRate;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.Meta;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.utility.AlertDialogFragment;
import jp.co.welnono.ulizaplayer.utility.ColorUtil;
import jp.co.welnono.ulizaplayer.utility.EncryptionUtil;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

/**
 * Serves as the loader callbacks for its own list and as the back handler the host queries through
 * canBack/doBack. It is also the click listener of the edit action button and the listener for
 * both of its dialogs, which it tells apart by tag.
 */
public class MovieListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, BackActionInterface, View.OnClickListener,AlertDialogFragment.Listener {
    private static final String TAG = MovieListFragment.class.getSimpleName();

    /**
     * Passed to AlertDialogFragment.show and switched on in onPositiveClick/onNegativeClick, so
     * the tag must be the same string in both places.
     */
    public static final String EXPIRATION_DIALOG_TAG = "expiration";
    public static final String RESUME_DIALOG_TAG = "resume";

    // Id to identify the movie list loader
    public static final int LOADER_ID = 1;
    /**
     * Bundle key under which mIsEditMode survives recreation; onCreate restores it and
     * onActivityCreated applies it to the list.
     */
    private static final String SIS_IS_EDIT_MODE = "mIsEditMode";
    /**
     * Delay in milliseconds between two progress polls.
     */
    private static final int DOWNLOAD_PROGRESS_UPDATE_PERIOD = 1000;


    private ContentResolver mContentResolver;
    /**
     * When true the list is in CHOICE_MODE_MULTIPLE, the adapter is clickable and the edit menu is
     * inflated; disableEditMode and onClick keep these in step.
     */
    private boolean mIsEditMode = false;
    /**
     * Provider Uri of the movie table; single rows are addressed by appending the _id to it.
     */
    private Uri playerProviderContentUri;
    private MovieListCursorAdapter mAdapter;
    /**
     * One Runnable instance is reused so that removeCallbacks can cancel whatever poll is still
     * pending.
     */
    private ProgressUpdateTask mProgressUpdateTask;
    private DownloadManager mDownloadManager;
    private Handler mHandler;

    /**
     * Subdirectory of the private save path that holds decrypted HLS keys for 360 playback.
     */
    private final String PRIVATE_DIRECTORY_HLS_KEY_FOR_360 = "/Uliza360Keys";
    /**
     * Expiration value in the metadata that means the content never expires.
     */
    private final long INVALID_EXPIRATION_TIME = -1;
    private final int DELETE_BUTTON_PRESSED_ALPHA = 127;//Color.alpha

    public MovieListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "" + savedInstanceState);

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Only the edit flag is restored here; the list view does not exist yet, so its choice
            // mode is set in onActivityCreated.
            mIsEditMode = savedInstanceState.getBoolean(SIS_IS_EDIT_MODE, false);
        }
        // DownloadManager is queried on every poll for the live byte counts of running downloads.
        mDownloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        mContentResolver = getActivity().getContentResolver();
        mHandler = new Handler();
        mProgressUpdateTask = new ProgressUpdateTask();
        playerProviderContentUri = PlayerContract.getContentUri(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.enter(TAG, "onCreateView", "" + savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_movie_list, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.enter(TAG, "onActivityCreated", "" + savedInstanceState);
        super.onActivityCreated(savedInstanceState);

        // Choice mode must match the restored flag, or checked positions would be lost or ignored
        // after rotation.
        getListView().setChoiceMode(mIsEditMode ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE);
        // The adapter starts without a cursor; onLoadFinished swaps one in.
        mAdapter = new MovieListCursorAdapter(getActivity(), null);
        mAdapter.setClickable(mIsEditMode);
        setListAdapter(mAdapter);
        getLoaderManager().initLoader(LOADER_ID, null, this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.enter(TAG, "onCreateOptionsMenu", "");
        super.onCreateOptionsMenu(menu, inflater);
        // リソースからメニューを読み込む
        if (mIsEditMode) {
            // Which menu is inflated depends on the edit flag, so every switch of the flag is
            // followed by invalidateOptionsMenu.
            inflater.inflate(R.menu.movie_list_edit, menu);
        } else {
            inflater.inflate(R.menu.movie_list, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.enter(TAG, "onPrepareOptionsMenu", "");
        super.onPrepareOptionsMenu(menu);
        if (mIsEditMode) {
            MenuItem item = menu.findItem(R.id.action_delete);
            if(item!=null){
                // Delete is enabled only while at least one row is checked; onListItemClick
                // invalidates the menu on each toggle so this is re-evaluated.
                item.setEnabled(getListView().getCheckedItemCount() > 0);
            }
            applyApplicationColorForIcon(item);
        } else {
            MenuItem item = menu.findItem(R.id.action_edit);
            // The edit item shows a text button instead of its icon; it is rebuilt on every
            // invalidate, so its enabled state follows the current row count.
            item.setActionView(createDeleteButton());
        }
    }

    // Button shown as the action view of the edit item; tapping it enters edit mode
    private Button createDeleteButton() {
        Log.enter(TAG, "createDeleteButton");
        final int APPLICATION_DEFAULT_THEME_COLOR = ColorUtil.getApplicationTextThemeColor(getActivity());
        Button deleteButton = new Button(getContext());
        // An empty list gives a disabled button, and onClick checks the count again as well.
        deleteButton.setEnabled(getListView().getCount() > 0);
        deleteButton.setTextColor(APPLICATION_DEFAULT_THEME_COLOR);
        deleteButton.setBackgroundColor(Color.TRANSPARENT);
        deleteButton.setText(getString(R.string.action_delete));
        deleteButton.setClickable(true);
        deleteButton.setOnClickListener(this);

        return deleteButton;
    }

    @Override
    public void onResume() {
        Log.enter(TAG, "onResume", "");

        super.onResume();
        StorageCapacityView scv = (StorageCapacityView) getView().findViewById(R.id.storage_capacity);
        // The capacity view watches the same save path that the movie file names are resolved
        // against.
        scv.setStoragePath(AppSettings.getSavePath());
        scv.startWatching();
        // Restarting rather than only initialising forces a fresh query on each resume, so rows
        // changed while paused show up.
        getLoaderManager().restartLoader(LOADER_ID, null, this);

    }

    @Override
    public void onPause() {
        Log.enter(TAG, "onPause", "");

        super.onPause();
        StorageCapacityView scv = (StorageCapacityView) getView().findViewById(R.id.storage_capacity);
        scv.stopWatching();

        // Stops polling while not visible; onProgressUpdate also returns early when the fragment
        // is not resumed.
        stopProgressUpdateTimer();
        // Leaving the screen always drops edit mode and clears every checked row.
        disableEditMode();
    }

    @Override
    public void onStart() {
        Log.enter(TAG, "onStart", "");

        super.onStart();

        // Key files written before a previous playback are removed each time the fragment starts,
        // so decrypted keys only last until the user returns to the list.
        deleteKeyFileInPrivateStorage();
    }

    @Override
    public void onStop() {
        Log.enter(TAG, "onStop", "");
        super.onStop();
    }
    @Override
    public void onDestroyView() {
        Log.enter(TAG, "onDestroyView", "");
        super.onDestroyView();
        // The loader is tied to the view's lifetime, and the adapter's thumbnail cache is freed
        // with it.
        getLoaderManager().destroyLoader(LOADER_ID);
        if(mAdapter!=null){
            mAdapter.clearThumbnailCache();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.enter(TAG, "onSaveInstanceState", "");
        super.onSaveInstanceState(outState);

        outState.putBoolean(SIS_IS_EDIT_MODE, mIsEditMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.enter(TAG, "onOptionsItemSelected", "");

        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.action_delete) {
            // Invalidating afterwards lets onPrepareOptionsMenu disable delete once nothing is
            // checked any more.
            deleteSelectedItems();
            getActivity().invalidateOptionsMenu();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        Log.enter(TAG, "onClick");

        // Entering edit mode needs at least one row; the flag is set before invalidateOptionsMenu
        // so the rebuilt menu is the edit menu.
        if (!mIsEditMode && getListView().getCount() > 0) {
            mIsEditMode = true;
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            getActivity().invalidateOptionsMenu();
            mAdapter.setClickable(true);
            mAdapter.notifyDataSetChanged();

        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.enter(TAG, "onListItemClick", "");
        if (mIsEditMode) {
            // In edit mode a tap only toggles the check, so the menu is refreshed to update the
            // delete item's enabled state.
            getActivity().invalidateOptionsMenu();
        } else {
            Cursor cursor = (Cursor) getListView().getItemAtPosition(position);
            // Rows that are not finished downloading are ignored apart from a log line.
            int status = cursor.getInt(cursor.getColumnIndex(PlayerContract.Movie.KEY_DOWNLOAD_STATUS));
            // 3: download completed
            if (status != PlayerContract.Movie.DOWNLOAD_STATUS_COMPLETE) {
                Log.d(TAG, "Downloading selected content is not completed: status=" + status);
            } else {
                String videoId = cursor.getString(cursor.getColumnIndex(PlayerContract.Movie.KEY_VIDEO_ID));
                // An expired item is not played; the dialog offers to delete it instead.
                if(isExpiredContents(videoId)){
                    showExpirationDialog(position, id);
                }else{
                    // Stored file names are relative to the save path, so the full path is rebuilt
                    // here and again in startDownloadPlayback.
                    String filePath = AppSettings.getSavePath() +"/"+ cursor.getString(cursor.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_FILE_NAME));
                    MediaType.MediaContentType contentType = MediaType.judgeMediaContentTypeFromUri(filePath);
                    // A resume position of 0 means there is nothing to resume.
                    int resumePos = LocalPlaybackInfoFile.getResumePositionFromContentFilePath(filePath, contentType);

                    //show resume dialog
                    if (resumePos == 0 || !RemoteEnv.enableLocalPlayResumePayback()) {
                        // With resumePos 0, or with resume disabled remotely, playback starts from
                        // the beginning; with resume enabled but no dialog, it resumes directly at
                        // resumePos; otherwise the user chooses in a dialog.
                        startDownloadPlayback(position);
                    } else if (!RemoteEnv.isShowLocalPlayResumePlaybackDialog()) {
                        startDownloadPlayback(position, resumePos);
                    }else{
                        showResumeDialog(position, id, resumePos);
                    }
                }
            }
        }
    }


    /**
     * Returns null when filePath is empty or is neither an absolute path nor contains "://";
     * otherwise it keeps the path, replaces the scheme with the launch scheme and appends query
     * parameters in a fixed order.
     */
    private Uri createUri(String filePath, String videoId,String title, int startPos, List<Float> playbackRates, PanoramaParam panoramaParam) {
        Uri playbackUri = null;

        // The do/while(false) lets each failed check break out with playbackUri still null.
        do{
            // check URI
            if(TextUtils.isEmpty(filePath)) {
                Log.e(TAG, "AssetPath is empty");
                break;
            } else if(!(filePath.startsWith("/") || filePath.indexOf("://")!=-1)) {
                Log.e(TAG, "AssetPath is neither Local Path or URL");
                break;
            }

            Uri.Builder builder = Uri.parse(filePath).buildUpon();

            builder.scheme(AppSettings.getLaunchPlayerScheme());
            // wvstreamid is always present, as an empty string when there is no video id; the
            // other parameters are added only when they have a value.
            builder.appendQueryParameter("wvstreamid", TextUtils.isEmpty(videoId) ? "" : videoId);

            if (!TextUtils.isEmpty(title)) {
                builder.appendQueryParameter("title", title);
            }

            // start position
            if (startPos > 0) {
                // A start of 0 or less is left out, which the receiver sees as playing from the
                // beginning.
                builder.appendQueryParameter("start", String.valueOf(startPos));
            }

            // 再生スピード(json形式での設定が仕様のため、先にJsonに変換)
            if(playbackRates != null && !playbackRates.isEmpty()){
                builder.appendQueryParameter("playbackrates", PlaybackRate.parseToJsonFormatFromPlaybackRates(playbackRates));
            }

            // 360りくえすと
            if ( panoramaParam != null ) {
                builder.appendQueryParameter("panorama", parseToJsonFormatFromPanoramaParam(panoramaParam));
            }

            playbackUri = builder.build();
        }while(false);

        return playbackUri;

    }


    /**
     * Builds the JSON by concatenation; input type "a" and video type "b" give
     * {"inputType":"a","videoType":"b"}.
     */
    private String parseToJsonFormatFromPanoramaParam(PanoramaParam panoramaParam){
        String receiveFormatFromInputType = "\"" + panoramaParam.getInputType() + "\"";
        String receiveFormatFromVideoType = "\"" + panoramaParam.getVideoType() + "\"";

        String jsonFormat ="{\"inputType\":"+ receiveFormatFromInputType
                +",\"videoType\":"
                + receiveFormatFromVideoType +
                "}";

        return jsonFormat;
    }



    private void deleteSelectedItems() {

        // The array can also hold positions that were unchecked again with a false value, hence
        // the check on each entry.
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            int position = checked.keyAt(i);
            if (checked.get(position)) {
                long id = mAdapter.getItemId(position);
                deleteItem(position, id);
            }
        }
    }
    /**
     * Deletes the provider row by _id, removes the matching download through DownloadService, then
     * tells the server about the deletion by video id.
     */
    private void deleteItem(int position, long id){
        Log.enter(TAG, "notifyDelete", "position=" + position + " id=" + id);
        // The video id is read from the cursor before the row is deleted, because it is needed for
        // the server call.
        Cursor cursor = (Cursor) getListView().getItemAtPosition(position);
        String videoId = cursor.getString(cursor.getColumnIndex(PlayerContract.Movie.KEY_VIDEO_ID));

        String selection = "_id=" + String.valueOf(id);

        ContentResolver cr = getActivity().getContentResolver();
        cr.delete(playerProviderContentUri, selection, null);

        DownloadService.removeDownload(getActivity(), id);
        notifyDelete(videoId);
    }

    /**
     * Sends the delete notice asynchronously to the remote delete API with the video id and, when
     * the WebView holds a session cookie, that cookie under the configured session name.
     */
    private void notifyDelete(String videoId) {
        Log.enter(TAG, "notifyDelete", "videoid=" + videoId );

        Uri LocalPlayerApi = Uri.parse(RemoteEnv.getDeleteApi());
        Uri.Builder builder = LocalPlayerApi.buildUpon();
        builder.appendQueryParameter("videoid", videoId);

        String sid = WebApiHelper.getCookiesFromWebkit(getContext());
        if (!TextUtils.isEmpty(sid)) {
            builder.appendQueryParameter(RemoteEnv.getSessionName(), sid);
        }

        HttpTraffic request = new HttpTraffic();
        request.url = builder.toString();
        request.sendRequest(new HttpClient.Listener<HttpTraffic>() {
            @Override
            public void onResponse(HttpTraffic response, int statusCode, Exception error) {
                Log.enter(TAG, "onResponse");
                // A 401 from the server starts the private renew-session action; other status
                // codes and errors are ignored.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // センターから401が帰ってきたのでセッション再疎通を試みる
                    String action = ResourceUtils.getString(MovieListFragment.this.getContext(), "ulizaplayer.intent.ACTION_ATTEMPT_RENEW_SESSION");
                    MainActivity2.startActivityWithPrivateAction(MovieListFragment.this.getContext(), action, null);
                }
            }
        });

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.enter(TAG, "onCreateLoader", "");

        // Newest registrations come first; positions used elsewhere in this class refer to this
        // order.
        String sortOrder = "register_date DESC";

        return new CursorLoader(
                getActivity(),
                playerProviderContentUri,
                null,
                null,
                null,
                sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.enter(TAG, "onLoadFinished", "");

        // Swapping after each reload keeps adapter positions in line with the newest query.
        mAdapter.swapCursor(data);

        // An empty or missing result forces the fragment out of edit mode, because there is
        // nothing left to select.
        if (data == null || data.getCount() == 0) {
            mIsEditMode = false;
            mAdapter.setClickable(false);
        } else {
            data.moveToFirst();
            // One running row is enough to start polling; onProgressUpdate decides afterwards
            // whether polling continues.
            while (!data.isAfterLast()) {
                if (data.getInt(data.getColumnIndex(PlayerContract.Movie.KEY_DOWNLOAD_STATUS)) == PlayerContract.Movie.DOWNLOAD_STATUS_RUNNING) {
                    startProgressUpdateTimer();
                    break;
                }
                data.moveToNext();
            }
        }

        // The delete button's enabled state depends on the row count, so the menu is rebuilt after
        // each load.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.enter(TAG, "onLoaderReset", "");

        // The old cursor is dropped before the loader closes it.
        mAdapter.swapCursor(null);
    }

    private void startProgressUpdateTimer() {
        Log.enter(TAG, "startProgressUpdateTimer");

        if (mProgressUpdateTask != null) {
            // Removing first keeps at most one poll pending, however often this is called.
            mHandler.removeCallbacks(mProgressUpdateTask);
            mHandler.postDelayed(mProgressUpdateTask, DOWNLOAD_PROGRESS_UPDATE_PERIOD);
        }
    }

    private void stopProgressUpdateTimer() {
        if (mProgressUpdateTask != null) {
            mHandler.removeCallbacks(mProgressUpdateTask);
        }
    }

    //[start] override methods of BackActionInterface
    @Override
    public boolean canBack() {
        // The host asks this before handling back; while editing, back is consumed and doBack
        // leaves edit mode.
        Log.enter(TAG, "canBack", "");
        return mIsEditMode;
    }

    @Override
    public void doBack() {
        Log.enter(TAG, "doBack", "");
        disableEditMode();
    }
    //[end] override methods of BackActionInterface

    //[start] override methods of AlertDialogFragment.Listener
    @Override
    public void onPositiveClick(String tag, Bundle extParams) {
        Log.enter(TAG, "onPositiveClick");

        // extParams carries the list position and row id put there by showExpirationDialog or
        // showResumeDialog.
        if (tag != null) {
            switch (tag) {
                case EXPIRATION_DIALOG_TAG:
                    int position = extParams.getInt("position");
                    long id = extParams.getLong("id");
                    // Confirming the expiration dialog deletes the expired item the same way as a
                    // manual delete.
                    deleteItem(position, id);
                    break;
                case RESUME_DIALOG_TAG:
                    int position1 = extParams.getInt("position");
                    int resumePos = extParams.getInt("resumePos");
                    // Confirming the resume dialog plays from the saved position.
                    startDownloadPlayback(position1, resumePos);
                    break;
            }
        }
    }
    @Override
    public void onNegativeClick(String tag, Bundle extParams) {
        Log.enter(TAG, "onNegativeClick");
        if (tag != null) {
            switch (tag) {
                case EXPIRATION_DIALOG_TAG:
                    // Declining the expiration dialog does nothing; the item stays in the list and
                    // the dialog appears again on the next tap.
                    break;
                case RESUME_DIALOG_TAG:
                    int position = extParams.getInt("position");
                    // Declining resume starts playback from position 0.
                    startDownloadPlayback(position);
                    break;
            }
        }
    }

    @Override
    public void onCancel(String tag, Bundle extParams) {
        Log.enter(TAG, "onCancel");
    }
    //[end] override methods of AlertDialogFragment.Listener

    private void disableEditMode() {
        // getActivity can be null when this runs during teardown, so invalidation is guarded.
        mIsEditMode = false;

        Activity activity = getActivity();
        if(activity!=null){
            activity.invalidateOptionsMenu();
        }
        discardListSelectionMode();
    }

    private void discardListSelectionMode() {
        // Each row is unchecked before the choice mode changes, so no stale checked positions are
        // left over when edit mode is entered again.
        for (int i = 0, N = getListView().getCount(); i < N; i++) {
            getListView().setItemChecked(i, false);
        }
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        mAdapter.setClickable(false);
        mAdapter.notifyDataSetChanged();

    }


    /**
     * Runs on the main thread from the Handler. For each visible row with a DownloadManager id it
     * copies the downloaded byte count into the provider, then reschedules itself while any such
     * row is still neither complete nor failed.
     */
    private void onProgressUpdate () {
        Log.enter(TAG, "onProgressUpdate", "");

        // A poll that arrives after pausing stops here and does not reschedule; onResume reloads
        // the list, and onLoadFinished restarts polling.
        if (!isResumed()) {
            Log.enter(TAG, "MovieListFragment is not in resume state", "");
            return;
        }
        ListView lv = getListView();
        if (lv == null) return;

        int start = lv.getFirstVisiblePosition();
        int end = lv.getLastVisiblePosition();
        // start greater than end means no rows are laid out yet.
        if (start > end) return;

        DownloadManager.Query query = new DownloadManager.Query();

        ContentValues values = new ContentValues();
        // isContinue ends up true only when a visible row still needs polling; the one
        // ContentValues instance is cleared after each update.
        boolean isContinue = false;
        for (int i = start; i <= end; i++) {
            Cursor cursor = (Cursor) lv.getItemAtPosition(i);
            // Rows that never got a download id have nothing to poll.
            if (cursor.isNull(cursor.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_DOWNLOAD_ID))) {
                continue;
            }

            long id = cursor.getLong(cursor.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_DOWNLOAD_ID));
            query.setFilterById(id);
            Cursor dmCur = mDownloadManager.query(query);
            if (dmCur == null) {
                continue;
            }
            try {
                if (dmCur.moveToFirst()) {
                    long rowId = cursor.getLong(cursor.getColumnIndex(PlayerContract.Movie.KEY_ID));
                    Uri uri = Uri.withAppendedPath(playerProviderContentUri, Long.toString(rowId));

                    int status = cursor.getInt(cursor.getColumnIndex(PlayerContract.Movie.KEY_DOWNLOAD_STATUS));
                    // This continue still runs the finally block, so the DownloadManager cursor is
                    // closed on every path.
                    if (status == PlayerContract.Movie.DOWNLOAD_STATUS_COMPLETE || status == PlayerContract.Movie.DOWNLOAD_STATUS_FAILED) {
                        continue;
                    }

                    isContinue = true;
                    String filePath = AppSettings.getSavePath() +"/"+ cursor.getString(cursor.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_FILE_NAME));
                    // DASH content consists of several files in one directory, HLS progress is not
                    // written here, and every other file is a single download with its own total.
                    if (Util.isDash(filePath)) {
                        // Downloaded size: the file being downloaded plus the .mp4 files already in its directory
                        String downloadingFile = dmCur.getString(dmCur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        long bytesCurrentDownloading = dmCur.getLong(dmCur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        if (TextUtils.isEmpty(downloadingFile)) {
                            Log.d(TAG, "Downloading File is empty");
                            continue;
                        }
                        Log.d(TAG, "downloadingFile: " + downloadingFile);
                        Log.d(TAG, "bytesCurrentDownloading: " + bytesCurrentDownloading);

                        File f = new File(filePath);
                        File downloadingDirectory = f.getParentFile();
                        File downloadingFileIncludeInDirectory = new File(Uri.parse(downloadingFile).getPath());
                        // The directory and the file currently downloading are passed to
                        // Util.getTotalBytesUnderDir; the live byte count of that file comes from
                        // DownloadManager instead.
                        long totalMp4Bytes= Util.getTotalBytesUnderDir(downloadingDirectory, ".mp4", downloadingFileIncludeInDirectory);

                        Log.d(TAG, "Util.getTotalBytesUnderDir: " + totalMp4Bytes);

                        // For example 2,000,000 bytes of the current file plus 30,000,000 bytes in
                        // .mp4 files already present gives 32,000,000.
                        values.put(PlayerContract.Movie.KEY_MOVIE_BYTE_DOWNLOADED, bytesCurrentDownloading + totalMp4Bytes);

                    } else if (Util.isHls(filePath)) {
                        // Saved bytes are not updated here for HLS.
                        // Just to confirm downloading is in progress.
                        String downloadingFile = dmCur.getString(dmCur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        // HLS rows only keep polling alive and write nothing.
                        if (TextUtils.isEmpty(downloadingFile)) {
                            Log.d(TAG, "Downloading File is empty");
                            continue;
                        }

                    } else {
                        // save bytes downloaded so far and total size
                        long bytes = dmCur.getLong(dmCur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        values.put(PlayerContract.Movie.KEY_MOVIE_BYTE_DOWNLOADED, bytes);
                        long byte_total = dmCur.getLong(dmCur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // A total of 0 or less from DownloadManager means unknown, so the stored
                        // total is left as it is.
                        if (byte_total > 0) {
                            values.put(PlayerContract.Movie.KEY_MOVIE_BYTE_TOTAL, byte_total);
                        }

                        switch (dmCur.getInt(dmCur.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                            case DownloadManager.STATUS_RUNNING:
                                isContinue = true;
                                break;
                            default:
                                break;
                        }
                    }
                    // The provider is updated only when something was put, which skips HLS rows.
                    if (values.keySet().size() > 0) {
                        mContentResolver.update(uri, values, null, null);
                        values.clear();
                    }
                }
            } finally {
                if (dmCur != null) {
                    dmCur.close();
                }
            }
        }

        // When no visible row needs polling, any pending poll is cancelled; rows outside the
        // visible range never keep polling alive.
        if (isContinue) {
            startProgressUpdateTimer();
        } else if (mProgressUpdateTask != null) {
            mHandler.removeCallbacks(mProgressUpdateTask);
        }
    }



    private List<Float> getPlaybackRates(Meta meta){

        List<Float> rates;

        if( meta !=null && meta.getPlaybackrate() != null ){
            // Rates from the metadata file are validated first; without a file or without rates in
            // it, the remote defaults are used.
            rates = PlaybackRate.validationCheckForPlaybackrates(meta.getPlaybackrate());
        }else{
            // json情報に再生スピードが指定されていない場合、Applicationに保持した値を利用する
            rates = RemoteEnv.getPlaybackRates();
        }

        return rates;
    }

    /**
     * Reads "<path>/<videoId>.j" as UTF-8 JSON into a Meta; returns null for an empty argument, a
     * missing file or any read or parse error.
     */
    private Meta createMetadata(String path, String videoId) {

        Meta json = null;

        do {
            if(TextUtils.isEmpty(path) || TextUtils.isEmpty(videoId)){
                break;
            }

            // ファイルが存在しないときはnullを返す
            String jsonFilePath = path + "/" + videoId + ".j";
            File jsonFile = new File(jsonFilePath);
            if (jsonFile.exists() == false) {
                Log.d(TAG, "json is not exist");
                break;
            }

            InputStream in = null;
            try{
                in = new FileInputStream(jsonFile);
                InputStreamReader input = new InputStreamReader(in, "UTF-8");
                // Closing the reader also closes the stream; the finally block closes it again on
                // the error path.
                json = Meta.fromJson(input);
                input.close();
            }catch(Exception e){
                Log.e(TAG, "createMetadata Error. ERROR="+e.getMessage());
                break;
            }finally{
                if (in != null) {
                    try { in.close();
                    } catch (IOException ignore) {}
                }
            }

        } while (false);

        return json;
    }

    /**
     * Returns false when there is no metadata, so content without a side file never counts as
     * expired.
     */
    private boolean isExpiredContents(String videoId) {
        boolean ret = false;

        do {
            Meta json = createMetadata(AppSettings.getPrivateSavePath(), videoId);
            if (json == null) {
                break;
            }

            long ExpirationDate = json.getExpirationTime();
            // Expiration times are in Unix seconds, so the millisecond clock is divided by 1000
            // before comparing.
            long unixNowTime = System.currentTimeMillis() / 1000;

            Log.d(TAG, "ExpirationDate =" + ExpirationDate + " unixNowTime =" + unixNowTime);

            // For example an expiration of 1000 with now at 1500 is expired, 2000 is not, and -1
            // never is.
            if (ExpirationDate != INVALID_EXPIRATION_TIME && ExpirationDate < unixNowTime) {
                ret = true;
            }
        } while (false);

        return ret;
    }

    /**
     * Returns null when there is no metadata or no panorama settings, which makes createUri leave
     * out the panorama parameter.
     */
    private PanoramaParam getPanoramaParams(Meta meta){
        PanoramaParam param = null;

        if(meta != null && meta.getPanoramaParams() != null){
            param = meta.getPanoramaParams();
        }

        return param;
    }

    /**
     * Indirection so the Handler can post and cancel a fixed Runnable that calls back into the
     * fragment.
     */
    private class ProgressUpdateTask implements Runnable {

        @Override
        public void run() {
            MovieListFragment.this.onProgressUpdate();
        }
    }
    /**
     * Position and id travel in the dialog bundle so onPositiveClick can delete the right row
     * without extra fragment state.
     */
    private void showExpirationDialog(int position,long id){
        String message = getString(R.string.movie_delete_dialog_message);
        String positive = getString(R.string.movie_delete_dialog_button_positive);
        String negative = getString(R.string.movie_delete_dialog_button_negative);

        Bundle extParams = new Bundle();
        extParams.putInt("position",position);
        extParams.putLong("id",id);
        // Shown through the child fragment manager so the dialog calls back into this fragment.
        AlertDialogFragment.show(getChildFragmentManager(),EXPIRATION_DIALOG_TAG,"",message,positive,negative,extParams);

    }
    /**
     * Besides position and id, the bundle carries resumePos so the positive button can resume at
     * it.
     */
    private void showResumeDialog(int position,long id,int resumePos){
        String message = getString(R.string.movie_resume_playback_dialog_message);
        String positive = getString(R.string.movie_resume_playback_dialog_button_positive);
        String negative = getString(R.string.movie_resume_playback_dialog_button_negative);

        Bundle extParams = new Bundle();
        extParams.putInt("position",position);
        extParams.putLong("id",id);
        extParams.putInt("resumePos",resumePos);
        AlertDialogFragment.show(getChildFragmentManager(),RESUME_DIALOG_TAG,"",message,positive,negative,extParams);
    }

    private void startDownloadPlayback(int position){
        startDownloadPlayback(position,0);
    }

    /**
     * Reads the row at position, loads its metadata, writes decrypted keys first for 360 HLS
     * content, then launches the player with the built Uri, reordered to front if it is already
     * running.
     */
    private void startDownloadPlayback(int position,int resumePos){
        Cursor cursor2 = (Cursor) getListView().getItemAtPosition(position);
        String videoId = cursor2.getString(cursor2.getColumnIndex(PlayerContract.Movie.KEY_VIDEO_ID));
        String filePath = AppSettings.getSavePath() +"/"+ cursor2.getString(cursor2.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_FILE_NAME));

        //タイトルの取得
        String title = null;
        int index = cursor2.getColumnIndex(PlayerContract.Movie.KEY_TITLE);
        if(index > 0){
            title = cursor2.getString(index);
        }

        // Metadata comes from the private save path, while the movie file itself lives under the
        // public save path.
        Meta meta = createMetadata(AppSettings.getPrivateSavePath(), videoId);

        List<Float> rates = getPlaybackRates(meta);
        PanoramaParam panoramaParam = getPanoramaParams(meta);

        if (is360playbackOfHls(filePath, panoramaParam)) {
            // Keys must be in place before the player starts, since the launch is the next step.
            saveKeyToPrivateStorage(filePath);
        }

        Uri uri = createUri(filePath, videoId, title, resumePos, rates, panoramaParam);

        Log.d(TAG, "url =" + uri);
        // A null Uri from createUri still produces an intent, just without data.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getActivity().startActivity(intent);
    }

    /**
     * True only for a non-empty path to HLS content that has panorama settings.
     */
    private boolean is360playbackOfHls(String filePath, PanoramaParam panoramaParam) {
        boolean ret = true;

        do {
            if (TextUtils.isEmpty(filePath)) {
                ret = false;
                break;
            }

            if (panoramaParam == null || !Util.isHls(filePath)) {
                ret = false;
            }
        } while (false);

        return ret;
    }

    /**
     * Parses the local HLS playlist with the ExoPlayer parser and maps each encryption key URI to
     * a file of the same name next to the playlist; returns null when reading or parsing fails.
     */
    private List<String> getExternalKeyUrls(String contentUrl) {
        List<String> destUrls = new ArrayList<String>();

        HlsPlaylistParser parser = new HlsPlaylistParser();
        HlsMediaPlaylist playlist;

        // Key files are looked up in the playlist's own directory, not at the key URI's original
        // location.
        File destDir = new File(contentUrl).getParentFile();

        try {
            playlist = (HlsMediaPlaylist) parser.parse(Uri.parse(contentUrl), new FileInputStream(contentUrl));
        } catch (IOException e) {
            return null;
        }

        String lastKeyUriString = "";
        for (HlsMediaPlaylist.Segment segment : playlist.segments) {
            if (segment == null) break;

            // Only changes of key are recorded: segments with keys A, A, B, B give two entries,
            // the paths of A and of B in the playlist directory.
            if (segment.isEncrypted && !lastKeyUriString.equals(segment.encryptionKeyUri)) {
                lastKeyUriString = segment.encryptionKeyUri;
                String fileName = Uri.parse(segment.encryptionKeyUri).getLastPathSegment();
                File keyFile = new File(destDir, fileName);
                destUrls.add(keyFile.getPath());
            }
        }

        return destUrls;
    }

    /**
     * Decrypts each key file next to the playlist with the AES key and IV stored Base64-encoded in
     * the default SharedPreferences, and writes the result under the same file name into the
     * private key directory.
     */
    private void saveKeyToPrivateStorage(String assetPathString) {
        Log.enter(TAG, "saveKeyToPrivateStorage", "");

        do {
            if (assetPathString == null || assetPathString.isEmpty()) {
                break;
            }

            List<String> externalKeyUrls = getExternalKeyUrls(assetPathString);
            if (externalKeyUrls == null || externalKeyUrls.isEmpty()) {
                break;
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            byte[] key = Base64.decode(sp.getString(getActivity().getString(R.string.pref_key_hls_Key_Encryption_Key), null), Base64.DEFAULT);
            byte[] iv = Base64.decode(sp.getString(getActivity().getString(R.string.pref_key_hls_Key_Encryption_IV), null), Base64.DEFAULT);

            for (String externalKeyUrlString  : externalKeyUrls) {
                byte[] encryptedKeyData = loadExternalKeyData(externalKeyUrlString);
                if (encryptedKeyData == null) {
                    Log.d(TAG, "Encrypted Key load Error ");
                    // The first failure stops the loop, and keys already written stay in place
                    // until the next onStart.
                    break;
                }

                // A null result means decryption failed, and nothing is written for that key.
                byte[] keyData = EncryptionUtil.decryptAES(key, iv, encryptedKeyData);
                if (keyData == null) {
                    Log.d(TAG, "Encryption Key Error ");
                    break;
                }

                saveToPrivateStorage(keyData, externalKeyUrlString);
            }
        } while (false);
    }

    /**
     * Returns the whole file content, or null when the file is missing, is a directory, is empty
     * or cannot be read.
     */
    private byte[] loadExternalKeyData(String path) {

        byte[] buffer = null;

        do {
            File keyFile = new File(path);
            if (keyFile.exists() == false || keyFile.isDirectory() == true) {
                Log.d(TAG, "key file is not available");
                break;
            }

            // The length is cast to int and used both as the empty-file check and as the read
            // buffer size.
            int playlistFileSizeInt = (int) keyFile.length();
            if (playlistFileSizeInt == 0) {
                Log.e(TAG, "playlistFileSizeInt:" + playlistFileSizeInt);
                break;
            }

            byte[] data = new byte[playlistFileSizeInt];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int size;

            InputStream is = null;
            try {
                is = new FileInputStream(keyFile);
                // Reads in chunks until end of stream, so short reads are handled.
                while ((size = is.read(data)) != -1) {
                    out.write(data, 0, size);
                }
                buffer = out.toByteArray();
            }
            catch (Exception e) {
                Log.d(TAG, "key file is not available");
                buffer = null;
            }
            finally {
                if (is != null) {
                    try { is.close();
                    } catch (IOException ignore) {}
                }
            }
        } while (false);

        return buffer;
    }

    /**
     * Writes the decrypted key data to the private key directory, replacing any earlier file;
     * returns false for null data or on an I/O error.
     */
    private  boolean saveToPrivateStorage( byte[] data, String destUrl) {

        Log.enter(TAG, "saveToPrivateStorage", "");
        boolean ret = false;

        do {
            if (data == null) {
                break;
            }

            // Only the last path segment of destUrl is kept, so the private directory holds the
            // same file names as the playlist directory.
            String pathString = createKeySavePath(destUrl);
            File path = new File(pathString);
            Log.d(TAG, "path : " + path.getPath());

            FileOutputStream fos = null;
            try {
                // The false flag truncates any file of the same name from an earlier playback.
                fos = new FileOutputStream(path, false);
                fos.write(data, 0, data.length);
                fos.flush();
                Log.d(TAG, "saveKeyDataToLocal: save key to private storage properly");
                ret = true;
            } catch (IOException e) {
                Log.d(TAG, "saveKeyDataToLocal: failed to save key to private storage", e);
                ret = false;
            } finally {
                if(fos != null) {
                    try { fos.close();
                    } catch (IOException ignore) {}
                }
            }
        } while (false);

        return ret;
    }

    /**
     * Creates the private key directory on demand; for example ".../media/k1.key" maps to that
     * directory plus "/k1.key".
     */
    private String createKeySavePath(String url) {
        String fileName = Uri.parse(url).getLastPathSegment();
        File saveFile = new File(AppSettings.getPrivateSavePath() + PRIVATE_DIRECTORY_HLS_KEY_FOR_360 + "");

        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }

        return saveFile.getPath() + File.separator + fileName;
    }

    /**
     * Deletes every file directly inside the private key directory; a missing or empty directory
     * is a no-op, and failed deletes are ignored.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void deleteKeyFileInPrivateStorage() {
        Log.enter(TAG, "deleteKeyFileInPrivateStorage", "");

        File parentFile = new File(AppSettings.getPrivateSavePath() + PRIVATE_DIRECTORY_HLS_KEY_FOR_360);
        File[] files = parentFile.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        for(File file : files) {
            file.delete();
        }
    }
    private void applyApplicationColorForIcon(MenuItem item){
        if(item != null){
            final int APPLICATION_DEFAULT_THEME_COLOR = ColorUtil.getApplicationTextThemeColor(getActivity());
            Drawable deleteIcon = item.getIcon();
            // mutate gives this icon its own state, so the tint does not spread to other users of
            // the same drawable resource.
            deleteIcon.mutate().setColorFilter(APPLICATION_DEFAULT_THEME_COLOR, PorterDuff.Mode.SRC_IN);
        }
    }
}
