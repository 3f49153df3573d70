/*
 * Runs the music download for one record found for the current app user. The download, hash check,
 * unzip, decrypt and move blocks run in that order, all on the same download id, and no block runs
 * after one reports an error. An error from the download block is stored and returned at the end,
 * while errors from later blocks are returned immediately. Exceptions map to "321", and null means
 * success or no matching record.
 */
package jp.co.calnera.discpluslib.service.task.download;

import android.util.Log;

import java.util.Arrays;

import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.service.task.download.blocks.BlockResult;
import jp.co.calnera.discpluslib.service.task.download.blocks.CheckHashBlock;
import jp.co.calnera.discpluslib.service.task.download.blocks.DecryptBlock;
import jp.co.calnera.discpluslib.service.task.download.blocks.DownloadFileBlock;
import jp.co.calnera.discpluslib.service.task.download.blocks.MoveFileBlock;
import jp.co.calnera.discpluslib.service.task.download.blocks.UnzipBlock;

public class DownloadMusic extends DownloadContentBase {
	private static final String TAG = "DownloadMusic";

	public String processing(int downloadId) {
		String errorCode = null;

		// ダウンロード情報取得
		DownloadDao dao = new DownloadDao();
		DBDownloadModel model = new DBDownloadModel();
		model.setId(downloadId);
		model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
		// A null lookup skips every block and the method returns null.
		DBDownloadModel result = dao.findOneWithId(model);

		if(result != null) {
			try {
				// ファイルダウンロード
				DownloadFileBlock downloadFileBlock = new DownloadFileBlock(downloadId);
				BlockResult blockResult = downloadFileBlock.execute();
				if(blockResult.isError()) {
					// The code is kept rather than returned at once, but the remaining blocks sit
					// in else branches, so the result is the same.
					errorCode = blockResult.getErrorCode();
				} else {
					// ハッシュチェック
					CheckHashBlock hachCheckBlock = new CheckHashBlock(downloadId);
					blockResult = hachCheckBlock.execute();
					if(blockResult.isError()) {
						blockResult.getErrorCode();
						return blockResult.getErrorCode();
					} else {
						// 解凍
						UnzipBlock unzipBlock = new UnzipBlock(downloadId);
						blockResult = unzipBlock.execute();
						if(blockResult.isError()) {
							blockResult.getErrorCode();
							return blockResult.getErrorCode();
						} else {

							// 復号
							DecryptBlock decryptBlock = new DecryptBlock(downloadId);
							blockResult = decryptBlock.execute();
							if(blockResult.isError()) {
								blockResult.getErrorCode();
								return blockResult.getErrorCode();
							} else {

								// ファイル移動
								MoveFileBlock moveFileBlock = new MoveFileBlock(downloadId);
								blockResult = moveFileBlock.execute();
								if(blockResult.isError()) {
									blockResult.getErrorCode();
									return blockResult.getErrorCode();
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "音楽ダウンロードでエラーが発生しました。" + Arrays.toString(e.getStackTrace()));
				// Block-reported errors return their own code; only exceptions that escape a block
				// produce "321".
				errorCode = "321";
			}
		}
		return errorCode;
	}

}
