/*
 * Process-wide singleton that drives one content download. init stores the download id, and
 * execute loads the record, dispatches by content type to the music, booklet or movie downloader,
 * then notifies the completion API and runs the completion block. A nonzero id marks a download in
 * progress until finish resets it to zero, so callers call init before execute and finish
 * afterwards. Cancel and delete state is held by DownloadFileManager and only relayed here.
 */
package jp.co.calnera.discpluslib.service.task.download;

import android.util.Log;

import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.DownloadFileManager;
import jp.co.calnera.discpluslib.helper.enumerate.ContentType;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.service.task.download.blocks.BlockResult;
import jp.co.calnera.discpluslib.service.task.download.blocks.CompApiBlock;
import jp.co.calnera.discpluslib.service.task.download.blocks.CompBlock;

/**
 * コンテンツをダウンロード
 *
 */
public class DownloadFile {
	private static final String TAG = "DownloadFile";
	/**
	 * Created lazily inside getInstance under mLock, so concurrent first calls share one instance.
	 */
	private static DownloadFile mInstance;
	private static final Object mLock = new Object();

	/**
	 * Zero means idle; isDownloading and finish both rely on that value.
	 */
	private int downloadId;



	private  DownloadFile() {
	}

	public static DownloadFile getInstance() {
		synchronized (mLock) {
			if(mInstance == null) {
				mInstance = new DownloadFile();
			}
			return mInstance;
		}
	}

	/**
	 * execute and getDBDownloadModel read this field instead of taking a parameter, so it must be
	 * set first.
	 */
	public void init(int downloadId) {
		this.downloadId = downloadId;
	}


	public boolean isDownloading() {
		if(downloadId == 0) {
			return false;
		} else {
			return true;
		}
	}



	/**
	 * コンテンツダウンロードを実行
	 * @return エラーコード
	 */
	public String execute() {

		String errorCode = null;

		// コンテンツ情報取得
		DBDownloadModel model = this.getDBDownloadModel();
		// "320" is returned when no record exists for the id; this lookup sets no user id, unlike
		// the per-type downloaders.
		if(model == null) {
			errorCode = "320";
			return errorCode;
		}


		// コンテンツ形式別に
		if(ContentType.MUSIC.equals(model.getType())) {
			Log.d(TAG, "Start Music Download");
			DownloadMusic downloader = new DownloadMusic();
			errorCode = downloader.processing(downloadId);
			Log.d(TAG, "End Music Download");
		} else if(ContentType.BOOKLET.equals(model.getType())) {
			Log.d(TAG, "Start Booklet Download");
			DownloadBooklet downloader = new DownloadBooklet();
			errorCode = downloader.processing(downloadId);
			Log.d(TAG, "End Booklet Download");
		} else if(ContentType.MOVIE.equals(model.getType())) {
			Log.d(TAG, "Start Movie Download");
			DownloadMovie downloader = new DownloadMovie();
			errorCode = downloader.processing(downloadId);
			Log.d(TAG, "End Movie Download");
		} else {
			Log.d(TAG, "Unknown download type");
			// An unknown type returns "319" before any API or completion step runs.
			errorCode = "319";
			return errorCode; 
		}

		// A null code from a downloader lets completion proceed, and any non-null code skips both
		// completion blocks.
		if(errorCode != null) {
			// エラー
			return errorCode;
		}

		// ダウンロードの完了をAPIに通知
		CompApiBlock compApiBlock = new CompApiBlock(downloadId);

		BlockResult compBlockResult = compApiBlock.execute();
		// Success is tested with isResult here rather than isError; a false result returns the
		// block's code and CompBlock never runs.
		if(!compBlockResult.isResult()) {
			errorCode = compBlockResult.getErrorCode();
			return errorCode;
		}


		// 完了処理
		CompBlock compBlock = new CompBlock(downloadId);
		BlockResult blockResult = compBlock.execute();
		if(!blockResult.isResult()) {
			errorCode = blockResult.getErrorCode();
			return errorCode;
		}

		// 同一コンテンツの途中ダウンロードが無いかチェック
		boolean isConflict = false;
		DownloadDao dao = new DownloadDao();
		DBDownloadModel conflictChack = new DBDownloadModel();
		conflictChack.setAppUserId(CurrentUserHelper.getInstance().getAppUserId()); // ユーザー識別子
		conflictChack.setId(this.downloadId); // ダウンロード中
		// isConflict is true when a record with this id still exists for the current user.
		DBDownloadModel resultModel = dao.findPrimaryOne(conflictChack);
		isConflict = resultModel != null;
		// 削除指示があった場合に一時ファイルの削除を行う
		if(!isConflict && DownloadFileManager.getInstance().isDeleted()) {
			String userNo = CurrentUserHelper.getInstance().getUserNo();
			int contentId = model.getContentId();
			String type = model.getType();
			DirectoryManager.getInstance().deleteDownloadTmp(userNo, contentId, type);
		}


		return errorCode;
	}



	public void finish() {
		// Resets to the idle value so isDownloading returns false.
		downloadId = 0;
	}

	public void cancel() {
		DownloadFileManager.getInstance().cancel();
	}

	public boolean isCancel() {
		return DownloadFileManager.getInstance().isCancel();
	}
	public void delete() {
		DownloadFileManager.getInstance().delete();
	}
	public boolean isDeleted() {
		return DownloadFileManager.getInstance().isDeleted();
	}


	public int getDownloadId() {
		return this.downloadId;
	}

	private DBDownloadModel getDBDownloadModel() {
		DBDownloadModel model = new DBDownloadModel();
		model.setId(downloadId);
		DownloadDao dao = new DownloadDao();
		// Uses selectOneWithId with no user id set, unlike the findOneWithId lookups in the
		// downloaders.
		return dao.selectOneWithId(model);
	}
}
