/*
 * Binds rows of the movie table cursor to list item views. Each row shows a thumbnail, a title and
 * a block of progress, details and expiration that depends on the download status. Column indexes
 * are looked up once per cursor in fetchCursorIndex and reused by bindView, so the constructor,
 * changeCursor and swapCursor each refresh them before that cursor is bound. Thumbnails come from
 * one in-memory bitmap cache keyed by file path, and cache misses go to ThumbnailDecodeTask
 * together with the cache. newView stores a ViewHolder as the view tag, and bindView reads it back
 * to fill the row.
 */
package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;

import jp.co.welnono.ulizaplayer.net.Meta;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.MemoryBitmapCache;

public class MovieListCursorAdapter extends CursorAdapter {
	private static final String TAG = MovieListCursorAdapter.class
			.getSimpleName();

	private final LayoutInflater mLayoutInflater;
	/**
	 * Placeholder bitmap shown while a thumbnail decodes; its width and height are passed to
	 * ThumbnailDecodeTask along with it.
	 */
	private final Bitmap mLoadingBitmap;
	/**
	 * Shown when a row has no thumbnail file name, and also handed to the decode task.
	 */
	private final Bitmap mNothingBitmap;

	//message params
	private final String mTimeUnitMin;

	//cursor index cache
	private int mIndexOfThumbnailFileName;
	private int mIndexOfTitle;
	private int mIndexOfDescription;
	private int mIndexOfDuration;
	/**
	 * Index of the unit column; bindView reads a null or empty value there as minutes.
	 */
	private int mIndexOfDurationUnit;
	private int mIndexOfSize;
	/**
	 * Index of the status column, whose value picks the branch bindView takes.
	 */
	private int mIndexOfDlStatus;
	private int mIndexOfMovieByteTotal;
	private int mIndexOfMovieByteDownloaded;
	private int mIndexOfMovieFileTotal;
	private int mIndexOfMovieFileDownloaded;
	private int mIndexOfContentId;

	/**
	 * Shared by all rows and kept until clearThumbnailCache; its size is set in the constructor.
	 */
	private final MemoryBitmapCache mThumbnailCache;

	/**
	 * When true, bindView shows each row's check box, otherwise it sets it to GONE.
	 */
	private boolean mClickable;

	/**
	 * Sentinel compared with Meta.getExpirationTime(); a match hides the expiration text.
	 */
	private long INVALID_EXPIRATIONTIME  = -1;
	/**
	 * The only unit read as seconds, compared case-sensitively with equals; any other non-empty
	 * unit falls back to minutes.
	 */
	private String DURATION_UNIT_SECOND  = "second";

	/**
	 * View に対応する部品をもつクラスです。
	 */
	private class ViewHolder {
		CheckBox check;
		public ImageView thumbnail;
		public TextView title;
		TextView description;
		ProgressBar dlProgress;
		TextView details;
		TextView expiration;
	}

	/**
	 * コンストラクタ。
	 *
	 * @param context
	 *            Context
	 * @param c
	 *            Cursor
	 */
	public MovieListCursorAdapter(Context context, Cursor c) {
		// Flags of 0 ask the base class for no content observer registration on the cursor.
		super(context, c, 0);

		final Resources res = context.getResources();

		// strings
		mTimeUnitMin = context.getString(R.string.time_unit_minute);

		mLayoutInflater = LayoutInflater.from(context);

		// set default thumbnail
		mLoadingBitmap = BitmapFactory
				.decodeResource(res, R.drawable.uliza_ic_thumbnail_loading);

		Log.d(TAG, "mLoadingBitmap: " + mLoadingBitmap.getWidth() + mLoadingBitmap.getHeight());

		mNothingBitmap = BitmapFactory.decodeResource(res,
				R.drawable.uliza_ic_thumbnail_nothing);

		// cache size: a tenth of the heap, at most 10MB
		long maxSize = Runtime.getRuntime().maxMemory() / 10L;
		// Example: a 256MB heap gives 25.6MB, which is clamped to 10485760; a 64MB heap gives
		// about 6.7MB, which is kept as it is.
		if(maxSize > 1024 * 1024 * 10){
			maxSize = 1024 * 1024 * 10;
		}

		Log.d(TAG, "mNothingBitmap: " + mNothingBitmap.getWidth() + mNothingBitmap.getHeight());
		// The int cast cannot overflow because the value is capped at 10MB just above.
		mThumbnailCache = new MemoryBitmapCache((int) maxSize);

		Log.d(TAG, "thumbnailCache size = " + maxSize);

		// Indexes must be set before the first bindView; a null cursor leaves them all at 0.
		fetchCursorIndex(c);
	}

	/**
	 * Thumbnail キャッシュを消去します。
	 *
	 */
	public void clearThumbnailCache() {
		Log.enter(TAG, "clearThumbnailCache", "");
		mThumbnailCache.clear();
	}

	/**
	 * チェックボックス表示状態の取得
	 *
	 * @return チェックボックス表示状態
	 */
	public boolean isClickable() {
		return mClickable;
	}

	/**
	 * チェックボックス表示状態の設定
	 *
	 * @param clickable
	 */
	public void setClickable(boolean clickable) {
		// Takes effect on each row at its next bindView; this method does not refresh the list
		// itself.
		this.mClickable = clickable;
	}

	/**
	 * 新しく View を作成します。
	 *
	 * @param context
	 *            Context
	 * @param cursor
	 *            Cursor
	 * @param parent
	 *            ViewGroup
	 * @return View
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		Log.enter(TAG, "newView", "");

		final View v = mLayoutInflater.inflate(R.layout.movie_list_item, null);

		final ViewHolder vh = new ViewHolder();

		// get view
		vh.check = (CheckBox) v.findViewById(android.R.id.checkbox);
		vh.thumbnail = (ImageView) v.findViewById(R.id.thumbnail_image);
		vh.title = (TextView) v.findViewById(R.id.title);

		vh.description = (TextView) v.findViewById(R.id.description);
		vh.dlProgress = (ProgressBar) v.findViewById(R.id.dl_progress);
		vh.details = (TextView) v.findViewById(R.id.details);
		vh.expiration = (TextView) v.findViewById(R.id.expiration);

		// Keeping the holder as the tag lets bindView reuse the child views without calling
		// findViewById again.
		v.setTag(vh);

		return v;
	}

	/**
	 * View に Cursor のデータをアタッチします。
	 *
	 * @param view
	 *            View
	 * @param context
	 *            Context
	 * @param cursor
	 *            Cursor
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Log.enter(TAG, "bindView", "");

		final ViewHolder vh = (ViewHolder) view.getTag();

		// Set on every bind because recycled views keep the state of the row they showed before.
		vh.check.setVisibility(mClickable ? View.VISIBLE : View.GONE);

		// load thumbnail
		final String thumbnailFileName = cursor
				.getString(mIndexOfThumbnailFileName);
		// A null or empty file name shows the nothing icon without touching the file system.
		if (TextUtils.isEmpty(thumbnailFileName)) {
			// set no image icon
			vh.thumbnail.setImageBitmap(mNothingBitmap);
		} else {
			// The cache key is the full path, so the same file name under a different save path is
			// a separate entry.
			final String filePath = AppSettings.getSavePath() + "/" + thumbnailFileName;
			final Bitmap bitmap = mThumbnailCache.get(filePath);
			if (bitmap == null) {
				// async load bitmap
				Log.d(TAG, "thumbnail async load = " + thumbnailFileName);
				// On a cache miss the task gets the target ImageView, the placeholder and fallback
				// bitmaps, and the shared cache.
				ThumbnailDecodeTask.createAndExecute(context, filePath,
						vh.thumbnail, mLoadingBitmap.getWidth(),
						mLoadingBitmap.getHeight(), mLoadingBitmap,
						mNothingBitmap, mThumbnailCache);
			} else {
				// set cached bitmap
				vh.thumbnail.setImageBitmap(bitmap);
			}
		}

		// set title
		vh.title.setText(cursor.getString(mIndexOfTitle));

		// Values 0 to 3 come from PlayerContract.Movie. Any other value matches no case, so
		// progress, details and expiration keep the visibility and text of the recycled view.
		final int dlStatus = cursor.getInt(mIndexOfDlStatus);

		// Stays 0 unless the running branch computes it, so the preparation branch always shows
		// 0%.
		double progress = 0;
		long timeSec = 0;


		switch (dlStatus) {
			case PlayerContract.Movie.DOWNLOAD_STATUS_PREPARATION:
				vh.dlProgress.setVisibility(View.VISIBLE);
				vh.details.setVisibility(View.VISIBLE);
				vh.expiration.setVisibility(View.INVISIBLE);
				vh.description
						.setText(context
								.getString(R.string.download_status_running));

				vh.dlProgress.setMax(100);
				vh.dlProgress.setProgress((int) progress);

				vh.details.setText(String.valueOf((int) progress) + "%");

				break;

			case PlayerContract.Movie.DOWNLOAD_STATUS_RUNNING:
				vh.dlProgress.setVisibility(View.VISIBLE);
				vh.details.setVisibility(View.VISIBLE);
				vh.expiration.setVisibility(View.INVISIBLE);
				vh.description
						.setText(context
								.getString(R.string.download_status_running));

				long file_total = cursor.getLong(mIndexOfMovieFileTotal);
				long byte_total = cursor.getLong(mIndexOfMovieByteTotal);

				vh.dlProgress.setMax(100);

				// Only one kind of counter is used: file counts when the byte total is 0, byte
				// counts when the file total is 0. If both are positive or both are 0, progress
				// stays 0. Example: 3 of 12 files gives 25.0, shown as 25%.
				if (file_total > 0 && byte_total == 0) {
					long file_downloaded = cursor
							.getLong(mIndexOfMovieFileDownloaded);
					progress = ((double) file_downloaded / file_total) * 100;
				}
				else if (byte_total > 0 && file_total == 0) {
					long byte_downloaded = cursor
							.getLong(mIndexOfMovieByteDownloaded);
					progress = ((double) byte_downloaded / byte_total) * 100;
				}
				// The cast truncates, so 99.9 shows as 99.
				vh.dlProgress.setProgress((int) progress);
				vh.details.setText(String.valueOf((int) progress) + "%");

				break;
			case PlayerContract.Movie.DOWNLOAD_STATUS_FAILED:
				vh.dlProgress.setVisibility(View.GONE);
				vh.expiration.setVisibility(View.GONE);
				vh.details.setVisibility(View.GONE);
				vh.description.setText(context
						.getString(R.string.download_status_failed));
				break;
			case PlayerContract.Movie.DOWNLOAD_STATUS_COMPLETE:
				vh.dlProgress.setVisibility(View.GONE);
				vh.details.setVisibility(View.VISIBLE);
				vh.expiration.setVisibility(View.VISIBLE);
				vh.description.setText(cursor.getString(mIndexOfDescription));

				// duration is stored in minutes unless the unit says seconds
				String durationUnit = cursor.getString(mIndexOfDurationUnit);
				// Example: a duration of 5 with a null unit gives 300 seconds, which toDuration
				// shows as 05:00.
				if(durationUnit == null || durationUnit.isEmpty()) {
					timeSec = cursor.getLong(mIndexOfDuration) * 60;
				}
				else {
					if(durationUnit.equals(DURATION_UNIT_SECOND)) {
						Log.d(TAG, "durationUnit : " + durationUnit);
						timeSec = cursor.getLong(mIndexOfDuration);
					}
					else{
						timeSec = cursor.getLong(mIndexOfDuration) * 60;
					}
				}
				Log.d(TAG, "timeSec :" + timeSec);

				// Reuses byte_total, declared in the running case, because both cases share the
				// scope of the switch.
				byte_total = cursor.getLong(mIndexOfMovieByteTotal);
				String downloadedTotalSize;
				if (byte_total > 0) {
					// Decimal megabytes: 123456789 bytes shows as 123.5MB. The separator follows
					// the default locale.
					downloadedTotalSize = String.format("%.1fMB", (double) byte_total / 1000 / 1000);
				}
				else{
					long sizeByte = cursor.getLong(mIndexOfSize);
					// The size column is printed as it is, without division, so a value of 42
					// shows as 42.0MB.
					downloadedTotalSize = String.format("%.1fMB", (double) sizeByte);
				}
				vh.details.setText(
						context.getString(R.string.download_cell_duration) +
								toDuration(timeSec) + " " +
								context.getString(R.string.download_cell_size) + downloadedTotalSize);

				// The file read and JSON parse run inside bindView each time a completed row is
				// bound.
				Meta meta = createMetadata(AppSettings.getPrivateSavePath(), cursor.getString(mIndexOfContentId));
				if(meta != null) {
					if(meta.getExpirationTime() != INVALID_EXPIRATIONTIME) {
						long expirationTime = meta.getExpirationTime();
						Log.d(TAG, "expirationTime :" + meta.getExpirationTime());
						// The expiration value is taken as seconds and multiplied by 1000 to get
						// the milliseconds Date expects.
						Date date = new Date(expirationTime * 1000);
						String expirationDateString = DateFormat.format("yyyy/MM/dd kk:mm", date).toString();
						vh.expiration.setText(
								context.getString(
										R.string.download_cell_expirationTime) + expirationDateString);
					}
					else{
						// INVISIBLE, not GONE, so the view keeps its space in the row layout.
						vh.expiration.setVisibility(View.INVISIBLE);
					}
				}
				else{
					vh.expiration.setVisibility(View.INVISIBLE);
				}
				break;
		}
	}

	@Override
	public void changeCursor(Cursor cursor) {
		Log.enter(TAG, "changeCursor", "");
		// Indexes are refreshed before the base class switches cursors so that later binds match
		// the new columns; a null cursor keeps the old indexes.
		fetchCursorIndex(cursor);
		super.changeCursor(cursor);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		Log.enter(TAG, "swapCursor", "");
		fetchCursorIndex(newCursor);
		return super.swapCursor(newCursor);
	}

	/**
	 * Cursor に対するカラムインデックスを取得します。
	 *
	 * @param c
	 *            Cursor
	 */
	private void fetchCursorIndex(Cursor c) {
		// fetch index
		if (c != null) {
			// getColumnIndex gives -1 for a column missing from the cursor's projection.
			mIndexOfThumbnailFileName = c
					.getColumnIndex(PlayerContract.Movie.KEY_THUMBNAIL_FILE_NAME);
			mIndexOfTitle = c.getColumnIndex(PlayerContract.Movie.KEY_TITLE);
			mIndexOfDescription = c
					.getColumnIndex(PlayerContract.Movie.KEY_DESCRIPTION);
			mIndexOfDuration = c
					.getColumnIndex(PlayerContract.Movie.KEY_DURATION);
			mIndexOfSize = c.getColumnIndex(PlayerContract.Movie.KEY_SIZE);
			mIndexOfDlStatus = c
					.getColumnIndex(PlayerContract.Movie.KEY_DOWNLOAD_STATUS);
			mIndexOfMovieByteTotal = c.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_BYTE_TOTAL);
			mIndexOfMovieByteDownloaded = c.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_BYTE_DOWNLOADED);
			mIndexOfMovieFileTotal = c.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_FILE_TOTAL);
			mIndexOfMovieFileDownloaded = c.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_FILE_DOWNLOADED);
			mIndexOfDurationUnit = c.getColumnIndex(PlayerContract.Movie.KEY_MOVIE_DURATION_UNIT);
			mIndexOfContentId = c.getColumnIndex(PlayerContract.Movie.KEY_VIDEO_ID);
		}
	}

	/**
	 * Minutes wrap at 60 because hours are shown apart. Examples: 3725 gives 1:02:05, 36000 gives
	 * 10:00:00, and 125 gives 02:05.
	 */
	private String toDuration(long timeSec) {
		long seconds = timeSec % 60;
		long min = timeSec / 60;
		min = min % 60;
		long hour = timeSec / 3600;

		String time;
		if (hour > 0 && hour < 10) {
			time = String.format("%d:%02d:%02d", hour, min, seconds);
		} else if (hour >= 10) {
			time = String.format("%02d:%02d:%02d", hour, min, seconds);
		} else {
			time = String.format("%02d:%02d", min, seconds);
		}
		return time;
	}

	/**
	 * Uses binary units chosen by integer division. 1536 gives 1.50 KB, and values under 1024
	 * still use KB, so 512 gives 0.50 KB.
	 */
	private String toDataSize(long sizeByte) {

		String unit;
		long dev;

		//GB
		if (sizeByte / 1024 / 1024 / 1024 > 0) {
			unit = "GB";
			dev = 1024 * 1024 * 1024;
		}
		//MB
		else if (sizeByte / 1024 / 1024 > 0) {
			unit = "MB";
			dev = 1024 * 1024;
		}
		//KB
		else{
			unit = "KB";
			dev = 1024;
		}

		return String.format(Locale.getDefault(), "%.2f %s", (double)sizeByte / (double)dev, unit);
	}

	private Meta createMetadata(String savePath, String videoId) {
		// The metadata file is named by the video id plus .j under the given directory.
		String filePath = savePath + "/" + videoId + ".j";
		File file = new File(filePath);
		Meta resultMeta = null;

		// If metadata file doesn't exist, do nothing.
		if (!file.exists()) {
			Log.d(TAG, "json is not exist");
			// A missing file returns null, which bindView treats like having no expiration.
			return resultMeta;
		}

		InputStream is = null;
		try {
			// Open metadata file and parse it to json.
			is = new FileInputStream(file);
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");

			resultMeta = Meta.fromJson(reader);
			// Closing the reader also closes the stream; the finally block closes the stream when
			// an exception skips this line.
			reader.close();
		} catch (Exception e) {
			Log.e(TAG, "getPlaybackRates error");
			// Any failure while opening or parsing returns null.
			return resultMeta;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
		}
		return resultMeta;
	}
}
