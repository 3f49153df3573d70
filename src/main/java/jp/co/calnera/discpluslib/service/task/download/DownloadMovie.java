/*
 * Downloads a movie made of one parent file plus detail files. The parent goes through download,
 * hash check and move, then DetailRegBlock registers the details. The details are read back, their
 * temp sizes are summed onto the parent record, and each detail is downloaded, hash checked and
 * moved in list order after a free-space check. A DPException with "652" counts as a pause: the
 * parent status is set to WAIT and null is returned. Other DPExceptions return their own code, and
 * any other exception returns "322".
 */
package jp.co.calnera.discpluslib.service.task.download;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.dao.DownloadDetailsDao;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.api.DownloadHelper;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadStatus;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBDownloadDetailsModel;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.service.task.download.blocks.BlockResult;
import jp.co.calnera.discpluslib.service.task.download.blocks.CheckHashBlock;
import jp.co.calnera.discpluslib.service.task.download.blocks.DetailCheckHashBlock;
import jp.co.calnera.discpluslib.service.task.download.blocks.DetailMoveFileBlock;
import jp.co.calnera.discpluslib.service.task.download.blocks.DetailRegBlock;
import jp.co.calnera.discpluslib.service.task.download.blocks.DownloadDetailFileBlock;
import jp.co.calnera.discpluslib.service.task.download.blocks.DownloadFileBlock;
import jp.co.calnera.discpluslib.service.task.download.blocks.MoveFileBlock;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;

public class DownloadMovie extends DownloadContentBase {
	private static final String TAG = "DownloadMovie";

	public String processing(int downloadId) {
		String errorCode = null;
		DBDownloadModel model;
		// ダウンロード情報取得
		DownloadDao dao = new DownloadDao();
		model = new DBDownloadModel();
		model.setId(downloadId);
		model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());		
		// The model variable is reassigned several times below; a null here skips everything and
		// the method returns null.
		model = dao.findOneWithId(model);
		
		if(model != null) {
			try {
				// ファイルダウンロード
				BlockResult blockResult = new DownloadFileBlock(downloadId).execute();
				if(blockResult.isError()) {
					return blockResult.getErrorCode();
				}
				// ハッシュチェック
				blockResult = new CheckHashBlock(downloadId).execute();
				if(blockResult.isError()) {
					blockResult.getErrorCode();
					return blockResult.getErrorCode();
				}
				// ファイル移動・DB更新
				blockResult = new MoveFileBlock(downloadId).execute();
				if(blockResult.isError()) {
					blockResult.getErrorCode();
					return blockResult.getErrorCode();
				}
				
				// 詳細一括登録
				blockResult = new DetailRegBlock(downloadId).execute();
				if(blockResult.isError()) {
					blockResult.getErrorCode();
					return blockResult.getErrorCode();
				}
				DownloadDetailsDao downloadDetailsDao = new DownloadDetailsDao();
				DBDownloadDetailsModel downloadDetailModel = new DBDownloadDetailsModel();
				downloadDetailModel.setDownloadId(model.getId());
				List<DBDownloadDetailsModel> detailList = downloadDetailsDao.findAllWithId(downloadDetailModel);
				// The parent temp size is synced from the details before any detail is downloaded,
				// and the re-fetch that follows picks up the updated parent record.
				resetTempFileSize(model.getId(), model.getContentId(), detailList);
				// 再取得
				model = dao.findOneWithId(model);
				
				// 詳細ファイルダウンロード
				int detailId;
				// Details are handled one at a time and the loop stops at the first failing
				// detail, leaving earlier details already moved. Only the bytes not yet in a
				// detail's temp file are required: a 100 MB URL with 40 MB already saved needs 60
				// MB free.
				for(DBDownloadDetailsModel detailContetnt : detailList) {
					long sizeDifference = 0;
					DownloadHelper.downloadUrlSize(Collections.singletonList(model.getUrlPath()));
					List<String> urlPathList = Collections.singletonList(detailContetnt.getUrlPath());
					// 必要容量
					long urlPathSize = DownloadHelper.downloadUrlSize(urlPathList);
					// 差分の必要容量
					sizeDifference = urlPathSize - detailContetnt.getTmpFileSize();
					
					// 内部ストレージ空き容量チェック
					if (sizeDifference > DeviceUtil.getAvailableSpaceLong()) {
						// 容量が足りません
						Log.d(TAG, "容量が足りません");
						// ダウンロード情報(親)の実行状態を失敗に変更
						model = new DBDownloadModel();
						// ダウンロードID
						model.setId(downloadId);
						// ユーザー識別子
						model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
						// 取得
						model = dao.findOneWithId(model);
						// The parent is marked FAILURE only if it can be re-read for the current
						// user.
						if(model != null) {
							// 実行状態を失敗に変更
							model.setExecStatus(DownloadStatus.FAILURE.toInt());
							// 更新
							dao.update(model);
						}						
						
						// This is caught by the DPException handler below, which returns "324" as
						// the error code because it is not the pause code.
						throw new DPException("324");
					}
					
					// Detail blocks are keyed by the detail id, not by the download id.
					detailId = detailContetnt.getId();
					// ファイルダウンロード
					blockResult = new DownloadDetailFileBlock(detailId).execute();
					if(blockResult.isError()) {
						return blockResult.getErrorCode();
					}
					// ハッシュチェック
					blockResult = new DetailCheckHashBlock(detailId).execute();
					if(blockResult.isError()) {
						blockResult.getErrorCode();
						return blockResult.getErrorCode();
					}
					// ファイル移動・DB更新
					blockResult = new DetailMoveFileBlock(detailId).execute();
					if(blockResult.isError()) {
						blockResult.getErrorCode();
						return blockResult.getErrorCode();
					}
				}
			} catch(DPException e) {
				// 一時停止
				if("652".equals(e.errorCode)) {
					// ダウンロード情報(親)の実行状態をwaitに変更
					model = new DBDownloadModel();
					// ダウンロードID
					model.setId(downloadId);
					// ユーザー識別子
					model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
					// 取得
					model = dao.findPrimaryOne(model);
					// The pause path reads the parent with findPrimaryOne, and if no record is
					// found the status stays unchanged.
					if(model != null) {
						// 実行状態をwaitに変更
						model.setExecStatus(DownloadStatus.WAIT.toInt());
						// 更新
						try {
							// A failing update is ignored, so a pause still returns null.
							dao.update(model);
						} catch(DPException ie) {
						}
					}
				} else {
					e.printStackTrace();
					Log.d(TAG, "動画ダウンロードでエラーが発生しました。" + Arrays.toString(e.getStackTrace()));
					// Any DPException other than the pause code passes its own code to the caller.
					errorCode = e.getErrorCode();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "動画ダウンロードでエラーが発生しました。" + Arrays.toString(e.getStackTrace()));
				// Exceptions other than DPException map to "322".
				errorCode = "322";
			}
		}
		// Null means success, a pause, or that no record was found.
		return errorCode;
	}
	
	/**
	 * 一時ファイルサイズを合わせに行く
	 * @param downloadId ダウンロードID
	 * @param contentId コンテンツID
	 * @param detailList ダウンロード詳細情報リスト
	 * @throws DPException
	 */
	private void resetTempFileSize(int downloadId, int contentId, List<DBDownloadDetailsModel> detailList) throws DPException {
		// 子の一時ファイルサイズを足す
		long tmpFileSize = 0;
		// The temp sizes of all details are summed: details at 30 and 50 bytes give the parent 80,
		// and an empty list gives 0.
		for(DBDownloadDetailsModel detailContetnt : detailList) {
			tmpFileSize += detailContetnt.getTmpFileSize();
		}
		// 親のダウンロード情報取得
		DBDownloadModel model = new DBDownloadModel();
		// ダウンロードID
		model.setId(downloadId);
		// ユーザー識別子
		model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());		
		DownloadDao dao = new DownloadDao();
		// The lookup is scoped to the current user, and nothing is updated if it returns null. A
		// DPException from update propagates to processing, which returns its code.
		model = dao.findOneWithId(model);
		// modelが取得できたのであれば一時ファイルサイズをいれる
		if(model != null) {
			model.setTmpFileSize(tmpFileSize);
			dao.update(model);
		}
	}
}
