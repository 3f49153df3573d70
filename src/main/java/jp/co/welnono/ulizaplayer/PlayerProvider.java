/*
 * Runs a content provider over a single SQLite table, "movie", which holds downloaded videos. It
 * accepts two URI shapes: the whole collection ("movie") and one row by numeric id ("movie/#").
 * onCreate registers those patterns from the authority that PlayerContract supplies, and the
 * database helper is built lazily on first use under AppSettings' save path. Insert, update and
 * delete each notify observers, and query attaches the cursor to the same notification URI.
 * Deleting rows first reads their file columns, then removes thumbnails, JSON files, movie files
 * or folders and DownloadManager entries, and only then deletes the rows.
 */
package jp.co.welnono.ulizaplayer;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.welnono.ulizaplayer.mediadrm.DashDrmLicenseLoader;
import jp.co.welnono.ulizaplayer.utility.Log;

public class PlayerProvider extends ContentProvider {

    private static final String            TAG              = PlayerProvider.class.getSimpleName();

    /**
     * Shared by every instance and filled only in onCreate. Until then every match is NO_MATCH, so
     * each CRUD method throws IllegalArgumentException.
     */
    private static final UriMatcher        URI_MATCHER      = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int               MATCH_MOVIE      = 1;
    private static final int               MATCH_MOVIE_ID   = 2;

    /**
     * Base URI for building the URI of each inserted row. It stays null if onCreate could not read
     * it.
     */
    private Uri                            contentUri       = null;
    private PlayerOpenHelper               openHelper;

    @Override
    public boolean onCreate() {
        // Returning false leaves no patterns registered, so every later request is rejected as an
        // unknown URL.
        boolean status = false;
        String authority = PlayerContract.getAuthority(getContext());
        if (TextUtils.isEmpty(authority)) {
            Log.e(TAG, "Could not initialize PlayerProvider because authority is empty");
        } else {
            contentUri = PlayerContract.getContentUri(getContext());
            if (contentUri == null) {
                Log.e(TAG, "Could not initialize PlayerProvider because contentUri is empty");
            } else {
                URI_MATCHER.addURI(authority, "movie", MATCH_MOVIE);
                URI_MATCHER.addURI(authority, "movie/#", MATCH_MOVIE_ID);
                status = true;
            }
        }
        return status;
    }

    /**
     * Synchronized so that concurrent provider threads create and share one helper. The database
     * sits at the save path plus "/player.db", for example "/s/player.db", and missing parent
     * folders are created first so that opening that file path can succeed.
     */
    protected synchronized SQLiteOpenHelper getOpenHelper() {
        if (openHelper != null) {
            return openHelper;
        }
        AppSettings.createInstance(getContext(), false);
        String filePath = AppSettings.getSavePath() + "/player.db";
        File dir = (new File(filePath)).getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        openHelper = new PlayerOpenHelper(getContext(), filePath);
        return openHelper;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        Log.enter(TAG, "insert", "url=" + url);
        String table;
        // This local copy hides the field of the same name; both hold the same base URI.
        Uri contentUri = this.contentUri;
        // Only the collection URI accepts inserts; "movie/5" falls to default and throws.
        switch (URI_MATCHER.match(url)) {
        case MATCH_MOVIE:
            table = "movie";
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        ContentValues values;
        // Copies the values so the caller's object is never changed.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        SQLiteOpenHelper helper = getOpenHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        String nullColumnHack = "NULL";
        // insertOrThrow raises SQLException instead of returning -1, for example when a second row
        // repeats a videoid, which the schema declares UNIQUE.
        long rowId = db.insertOrThrow(table, nullColumnHack, values);
        // For example, rowId 7 yields the base URI plus "/7", and observers of that URI are
        // notified.
        Uri newUrl = ContentUris.withAppendedId(contentUri, rowId);
        getContext().getContentResolver().notifyChange(newUrl, null);
        return newUrl;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        Log.enter(TAG, "update", "url=" + url);
        String table;
        switch (URI_MATCHER.match(url)) {
        case MATCH_MOVIE:
            table = "movie";
            break;
        case MATCH_MOVIE_ID:
            table = "movie";
            // The "#" pattern lets only digits reach here, so "movie/12" gives "12" and the clause
            // becomes "_id=12 AND (caller where)". The parentheses stop an OR inside the caller's
            // clause from escaping the id limit.
            String rowId = url.getPathSegments().get(1);
            where = "_id=" + rowId + (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")");
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        SQLiteOpenHelper helper = getOpenHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        int updated = db.update(table, values, where, whereArgs);
        // Notifies even when zero rows changed.
        getContext().getContentResolver().notifyChange(url, null);
        return updated;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        Log.enter(TAG, "delete", "url=" + url);
        int deleted;
        switch (URI_MATCHER.match(url)) {
        case MATCH_MOVIE:
            // Both branches go through deleteMovies so the stored files are removed together with
            // the rows.
            deleted = deleteMovies(where, whereArgs);
            break;
        case MATCH_MOVIE_ID:
            String rowId = url.getPathSegments().get(1);
            where = "_id=" + rowId + (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")");
            deleted = deleteMovies(where, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        getContext().getContentResolver().notifyChange(url, null);
        return deleted;
    }

    /**
     * Snapshot of one row's file-related columns, taken before the row is deleted. A download id
     * of 0 means there is nothing to remove from DownloadManager.
     */
    private class DeleteMovieItem {
        public String videoid = null;
        public long    thumbnaiDownloadlId = 0l;
        public String  thumbnaiFileName;
        public long    movieDownloadId = 0l;
        public String  movieFileName;
        public String  jsonfilename;
    }

    private int deleteMovies(String where, String[] whereArgs) {
        Log.enter(TAG, "deleteMovies", "");

        String table = "movie";
        SQLiteOpenHelper helper = getOpenHelper();
        SQLiteDatabase db = helper.getWritableDatabase();

        // 削除するアイテムのファイル情報を取得
        String[] projection = {
                PlayerContract.Movie.KEY_VIDEO_ID,
                PlayerContract.Movie.KEY_THUMBNAIL_DOWNLOAD_ID,
                PlayerContract.Movie.KEY_THUMBNAIL_FILE_NAME,
                PlayerContract.Movie.KEY_MOVIE_DOWNLOAD_ID,
                PlayerContract.Movie.KEY_MOVIE_FILE_NAME
        };
        // Uses the same where and whereArgs as the later delete, so the files collected match
        // exactly the rows removed. It has to run first because the file names are gone once the
        // rows are deleted.
        Cursor cursor = db.query(table, projection, where, whereArgs, null, null, null);
        ArrayList<DeleteMovieItem> deleteMovieList = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                DeleteMovieItem item = new DeleteMovieItem();
                item.videoid = cursor.getString(cursor.getColumnIndex(PlayerContract.Movie.KEY_VIDEO_ID));
                item.thumbnaiDownloadlId = cursor.getLong(cursor.getColumnIndex(PlayerContract.Movie.KEY_THUMBNAIL_DOWNLOAD_ID));
                item.thumbnaiFileName = cursor.getString(cursor.getColumnIndex(PlayerContract.Movie.KEY_THUMBNAIL_FILE_NAME));
                item.movieDownloadId = cursor.getLong(cursor.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_DOWNLOAD_ID));
                item.movieFileName = cursor.getString(cursor.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_FILE_NAME));
                // The JSON name is the video id plus ".j"; video id "abc" gives "abc.j" in the
                // private save folder.
                item.jsonfilename = cursor.getString(cursor.getColumnIndex(PlayerContract.Movie.KEY_VIDEO_ID)) + ".j";
                deleteMovieList.add(item);
            } while (cursor.moveToNext());
        }
        // The cursor is closed before cleanup and deletion run.
        cursor.close();

        // ムービーファイルとサムネイルを削除
        deleteMovieItems(deleteMovieList);

        // The count comes only from the database; failed file removals do not lower it.
        int deleted = db.delete(table, where, whereArgs);

        return deleted;
    }

    /**
     * Each item is handled inside its own try, so an exception stops the rest of that item but not
     * the later items. Every path built from a stored name is checked with isInside first, so a
     * name such as "../x", which resolves outside its base folder, is skipped.
     */
    private void deleteMovieItems(ArrayList<DeleteMovieItem> itemList) {
        Log.enter(TAG, "deleteMovieItems", "");

        File saveDir = new File(AppSettings.getSavePath());
        File privateSaveDir = new File(AppSettings.getPrivateSavePath());
        DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        ArrayList<String> videoIdList = new ArrayList<>(itemList.size());
        for (DeleteMovieItem item : itemList) {
            try {
                if (!TextUtils.isEmpty(item.videoid)) {
                    videoIdList.add(item.videoid);
                }
                if (!TextUtils.isEmpty(item.thumbnaiFileName)) {
                    File f = new File(saveDir, item.thumbnaiFileName);
                    if (isInside(saveDir, f) && !f.delete()) {
                        // If deleting now fails, the file is marked for deletion when the VM
                        // exits.
                        f.deleteOnExit();
                    }
                }
                if (!TextUtils.isEmpty(item.jsonfilename)) {
                    File f = new File(privateSaveDir, item.jsonfilename);
                    if (isInside(privateSaveDir, f) && !f.delete()) {
                        f.deleteOnExit();
                    }
                }
                if (item.thumbnaiDownloadlId > 0) {
                    // DownloadManager.remove cancels the download and deletes any file it wrote.
                    downloadManager.remove(item.thumbnaiDownloadlId);
                }
                if (!TextUtils.isEmpty(item.movieFileName)
                        && isInside(saveDir, new File(saveDir, item.movieFileName))) {
                    File f = new File(saveDir, item.movieFileName);
                    Log.d(TAG, "Removing " + item.movieFileName);
                    // For a DASH manifest the whole parent folder is removed: "v1/index.mpd"
                    // removes saveDir/v1. A bare "index.mpd" has saveDir itself as its parent, and
                    // isInside(saveDir, saveDir) is false, so the save folder is kept.
                    if (item.movieFileName.toLowerCase().endsWith(".mpd")) {
                        // delete key
                        if (AppOption.isDashPlaybackSupported()) {
                            // The license key is looked up by the manifest's absolute path, so it
                            // must be removed while that path is still known.
                            DashDrmLicenseLoader.removeKeyForContent(f.getAbsolutePath());
                        }
                        File dir = f.getParentFile();
                        Log.d(TAG, "Removing " + dir.getAbsolutePath());
                        if (isInside(saveDir, dir)) {
                            deleteRecursive(dir);
                        }
                    } else if (item.movieFileName.toLowerCase().endsWith(".m3u8")) {
                        File dir = f.getParentFile();
                        Log.d(TAG, "Removing " + dir.getAbsolutePath());
                        if (isInside(saveDir, dir)) {
                            deleteRecursive(dir);
                        }
                    } else {
                        if (!f.delete()) {
                            f.deleteOnExit();
                        }
                    }

                    // Sent once per removed movie of any type, carrying the absolute path of the
                    // movie file or manifest.
                    Intent intent = new Intent("jp.co.welnono.ulizaplayer.action.DOWNLOAD_CONTENT_REMOVED");
                    intent.putExtra("_file_path", f.getAbsolutePath());
                    getContext().sendBroadcast(intent);
                }
                if (!TextUtils.isEmpty(item.videoid)) {
                    // A folder named after the video id, for example saveDir/abc/, is removed too
                    // if it exists.
                    String path = saveDir + "/" + item.videoid + "/";
                    File dir = new File(path);
                    if (dir != null && dir.exists() && isInside(saveDir, dir)) {
                        deleteRecursive(dir);
                    }
                }
                if (item.movieDownloadId > 0) {
                    // The movie download is removed last, after its files and folders.
                    downloadManager.remove(item.movieDownloadId);
                }
            } catch (Exception e) {
                // ファイルの削除失敗は無視
                Log.e(TAG, "cant\' delete: videoid=" + item.videoid + ", json=" + item.jsonfilename + ", thumbnail=" + item.thumbnaiFileName + ", movie=" + item.movieFileName);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
     * separator keeps "/data/save2" from counting as inside "/data/save", and a folder never
     * counts as inside itself. The IOException is left to the caller's catch.
     */
    private static boolean isInside(File baseDir, File file) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Depth-first: children are deleted before their parent because File.delete cannot remove a
     * non-empty folder. The results of delete are ignored.
     */
    private static void deleteRecursive(File fileOrDir) {
        if (fileOrDir.isDirectory())
            for (File child : fileOrDir.listFiles())
                deleteRecursive(child);
        fileOrDir.delete();
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs,
            String sortOrder) {
        Log.enter(TAG, "query", "");
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(url)) {
        case MATCH_MOVIE:
            qb.setTables("movie");
            break;
        case MATCH_MOVIE_ID:
            qb.setTables("movie");
            // For a single-row URI, the builder combines this id restriction with the caller's
            // selection using AND.
            qb.appendWhere("_id=" + url.getPathSegments().get(1));
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        if (TextUtils.isEmpty(sortOrder)) {
            // By default rows come newest first, since AUTOINCREMENT ids grow with each insert.
            sortOrder = "_id DESC";
        }
        SQLiteOpenHelper helper = getOpenHelper();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor ret = qb.query(db, projectionIn, selection, selectionArgs, null, null, sortOrder);
        // Lets the cursor see the notifyChange calls above; a cursor on the collection URI also
        // hears about its row URIs, such as ".../movie/7".
        ret.setNotificationUri(getContext().getContentResolver(), url);
        return ret;
    }

    @Override
    public String getType(Uri url) {
        Log.enter(TAG, "getType", "");
        String ret;
        // Collection URIs map to a dir MIME type and single-row URIs to an item type.
        switch (URI_MATCHER.match(url)) {
        case MATCH_MOVIE:
            ret = "vnd.android.cursor.dir/vnd.uliza.wvplayer.movie";
            break;
        case MATCH_MOVIE_ID:
            ret = "vnd.android.cursor.item/vnd.uliza.wvplayer.movie";
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        return ret;
    }

    /**
     * Schema version 2. onCreate builds the full current table, so new installs never run
     * onUpgrade.
     */
    private class PlayerOpenHelper extends SQLiteOpenHelper {

        /**
         * Given a bare name, the database goes in the app's default database folder; getOpenHelper
         * uses the other constructor with a full path instead.
         */
        public PlayerOpenHelper(Context context) {
            super(context, "player.db", null, 2);
        }

        public PlayerOpenHelper(Context context, String dbfile) {
            super(context, dbfile, null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.enter(TAG, "onCreate", "");
            db.execSQL("CREATE TABLE movie("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "register_date INTEGER DEFAULT 0,"
                    + "videoid TEXT UNIQUE NOT NULL,"
                    + "title TEXT,"
                    + "description TEXT,"
                    + "duration INTEGER DEFAULT 0,"
                    + "size INTEGER DEFAULT 0,"
                    + "thumbnail_download_id INTEGER DEFAULT 0,"
                    + "thumbnail_src_url TEXT,"
                    + "thumbnail_file_name TEXT,"
                    + "movie_download_id INTEGER DEFAULT 0,"
                    + "movie_src_url TEXT,"
                    + "movie_file_name TEXT,"
                    + "movie_byte_total INTEGER DEFAULT 0,"
                    + "movie_byte_downloaded INTEGER DEFAULT 0,"
                    + "movie_file_total INTEGER DEFAULT 0,"
                    + "movie_file_downloaded INTEGER DEFAULT 0,"
                    + "movie_duration_unit TEXT,"
                    + "download_status INTEGER DEFAULT 0"
                    + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.enter(TAG, "onUpgrade", "");
            // Adds the three columns with no check on oldVersion, so it fits only an older table
            // that lacks all three; if one already exists, execSQL fails on the duplicate column.
            db.execSQL("ALTER TABLE movie ADD COLUMN "
                    + "movie_file_downloaded INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE movie ADD COLUMN "
                    + "movie_file_total INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE movie ADD COLUMN "
                    + "movie_duration_unit TEXT");
        }
    }
}
