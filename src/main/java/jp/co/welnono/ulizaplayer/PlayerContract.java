/*
 * Defines the names and SQL of the movie download table and the content URI it is reached through.
 * getAuthority looks up the authority string at runtime by resource name through ResourceUtils,
 * and getContentUri yields null when that lookup comes back empty. Movie holds the column keys,
 * the download status codes the list adapter switches on, the create, alter and drop statements,
 * and the MIME types for whole-table and single-row results.
 */
package jp.co.welnono.ulizaplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

public class PlayerContract {

	/**
	 * Broadcast action string; EXTRA_KEY_FILE_PATH is the key for an accompanying file path extra.
	 */
	public static final String ACTION_DOWNLOAD_CONTENT_REMOVED = "jp.co.welnono.ulizaplayer.action.DOWNLOAD_CONTENT_REMOVED";
	public static final String EXTRA_KEY_FILE_PATH = "_file_path";


	public static final String DATABASE_NAME = "player.db";

	/**
	 * Schema version. SQL_TABLE_CREATE already includes every column the ALTER statements add, so
	 * a freshly created table needs none of them.
	 */
	public static final int DATABASE_VERSION = 2;

	public PlayerContract() {
		// empty.
	}

	public static String getAuthority(Context context) {
		return ResourceUtils.getString(context, "ulizaplayer.authority.PlayerProvider");
	}

	public static Uri getContentUri(Context context) {
		final String authority = getAuthority(context);
		return TextUtils.isEmpty(authority) ? null : Uri.parse("content://" + authority + "/movie");
	}

	public static final class Movie implements BaseColumns {

		public static final String TABLE_NAME = "movie";

		/**
		 * Same name as BaseColumns._ID, the _id column that CursorAdapter requires in its cursor.
		 */
		public static final String KEY_ID = "_id";

		public static final String KEY_REGISTER_DATE = "register_date";

		/**
		 * UNIQUE NOT NULL; the adapter also uses it to name the metadata file it reads.
		 */
		public static final String KEY_VIDEO_ID = "videoid";

		public static final String KEY_TITLE = "title";

		public static final String KEY_DESCRIPTION = "description";

		/**
		 * Read by the adapter as minutes unless the duration unit is second.
		 */
		public static final String KEY_DURATION = "duration";

		public static final String KEY_SIZE = "size";

		public static final String KEY_THUMBNAIL_DOWNLOAD_ID = "thumbnail_download_id";

		public static final String KEY_THUMBNAIL_SRC_URL = "thumbnail_src_url";

		public static final String KEY_THUMBNAIL_FILE_NAME = "thumbnail_file_name";

		public static final String KEY_MOVIE_DOWNLOAD_ID = "movie_download_id";

		public static final String KEY_MOVIE_SRC_URL = "movie_src_url";

		public static final String KEY_MOVIE_FILE_NAME = "movie_file_name";

		public static final String KEY_MOVIE_BYTE_TOTAL = "movie_byte_total";

		public static final String KEY_MOVIE_BYTE_DOWNLOADED = "movie_byte_downloaded";

		/**
		 * Counters for downloads measured in files rather than bytes; the adapter uses whichever
		 * total is non-zero.
		 */
		public static final String KEY_MOVIE_FILE_TOTAL = "movie_file_total";

		public static final String KEY_MOVIE_FILE_DOWNLOADED = "movie_file_downloaded";

		public static final String KEY_MOVIE_DURATION_UNIT = "movie_duration_unit";

		public static final String KEY_DOWNLOAD_STATUS = "download_status";

		/**
		 * The status column defaults to 0, so a row inserted without a status starts in
		 * preparation.
		 */
		public static final int DOWNLOAD_STATUS_PREPARATION = 0;

		public static final int DOWNLOAD_STATUS_RUNNING = 1;

		public static final int DOWNLOAD_STATUS_FAILED = 2;

		public static final int DOWNLOAD_STATUS_COMPLETE = 3;

		public static final String SQL_TABLE_CREATE = "CREATE TABLE " + TABLE_NAME
				+ "("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ KEY_REGISTER_DATE + " INTEGER DEFAULT 0,"
				+ KEY_VIDEO_ID + " TEXT UNIQUE NOT NULL,"
				+ KEY_TITLE + " TEXT,"
				+ KEY_DESCRIPTION + " TEXT,"
				+ KEY_DURATION + " INTEGER DEFAULT 0,"
				+ KEY_SIZE + " INTEGER DEFAULT 0,"
				+ KEY_THUMBNAIL_DOWNLOAD_ID + " INTEGER DEFAULT 0,"
				+ KEY_THUMBNAIL_SRC_URL + " TEXT,"
				+ KEY_THUMBNAIL_FILE_NAME + " TEXT,"
				+ KEY_MOVIE_DOWNLOAD_ID + " INTEGER DEFAULT 0,"
				+ KEY_MOVIE_SRC_URL + " TEXT,"
				+ KEY_MOVIE_FILE_NAME + " TEXT,"
				+ KEY_MOVIE_BYTE_TOTAL + " INTEGER DEFAULT 0,"
				+ KEY_MOVIE_BYTE_DOWNLOADED + " INTEGER DEFAULT 0,"
				+ KEY_MOVIE_FILE_TOTAL + " INTEGER DEFAULT 0,"
				+ KEY_MOVIE_FILE_DOWNLOADED + " INTEGER DEFAULT 0,"
				+ KEY_MOVIE_DURATION_UNIT + " TEXT,"
				+ KEY_DOWNLOAD_STATUS + " INTEGER DEFAULT 0)";

		/**
		 * SQLite ADD COLUMN with DEFAULT 0 gives existing rows 0, which the adapter's progress
		 * check reads as no file counter.
		 */
		public static final String SQL_TABLE_ALTER_ADD_FILE_TOTAL = "ALTER TABLE "
				+ TABLE_NAME + " ADD COLUMN "
				+ KEY_MOVIE_FILE_TOTAL + " INTEGER DEFAULT 0";

		public static final String SQL_TABLE_ALTER_ADD_FILE_DOWNLOADED = "ALTER TABLE "
				+ TABLE_NAME + " ADD COLUMN "
				+ KEY_MOVIE_FILE_DOWNLOADED + " INTEGER DEFAULT 0";

		/**
		 * No default, so existing rows get null, which the adapter reads as minutes.
		 */
		public static final String SQL_TABLE_ALTER_ADD_DURATION_UNIT = "ALTER TABLE "
				+ TABLE_NAME + " ADD COLUMN "
				+ KEY_MOVIE_DURATION_UNIT + " TEXT";

		/**
		 * IF EXISTS avoids an error when the table is absent.
		 */
		public static final String SQL_TABLE_DROP = "DROP TABLE IF EXISTS "
				+ TABLE_NAME;

		/**
		 * Expands to vnd.android.cursor.dir/vnd.uliza.wvplayer.movie for multi-row results;
		 * CONTENT_ITEM_TYPE is the single-row counterpart.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.uliza.wvplayer.movie";

		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.uliza.wvplayer.movie";

		/**
		 * コンストラクタ
		 */
		public Movie() {
			// empty
		}
	}
}
