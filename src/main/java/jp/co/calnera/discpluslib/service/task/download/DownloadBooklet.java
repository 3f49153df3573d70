/*
 * Runs the booklet download for one download record. It looks up the record for the current app
 * user, then runs the download, hash check, unzip, decrypt and move blocks in that order, all
 * keyed by the same download id. It stops at the first block that reports an error and returns
 * that block's code. It returns null on success or when no record matches, and "323" when an
 * exception escapes any block.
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

public class DownloadBooklet extends DownloadContentBase {
	private static final String TAG = "DownloadBooklet";

	public String processing(int downloadId) {

		String errorCode = null;

		// ダウンロード情報取得
		DownloadDao dao = new DownloadDao();
		DBDownloadModel model = new DBDownloadModel();
		model.setId(downloadId);
		model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
		// The lookup is scoped to the current app user; a null result skips every block and the
		// method returns null, the same value as success.
		DBDownloadModel result = dao.findOneWithId(model);

		if(result != null) {
			try {
				// ファイルダウンロード
				DownloadFileBlock downloadFileBlock = new DownloadFileBlock(downloadId);
				// Each block loads its own state by download id, and the nested else branches mean
				// a later block runs only when every earlier block reported no error.
				BlockResult blockResult = downloadFileBlock.execute();
				if(blockResult.isError()) {
					return blockResult.getErrorCode();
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

								// ファイル移動・DB更新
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
				Log.d(TAG, "ブックレットダウンロードでエラーが発生しました。" + Arrays.toString(e.getStackTrace())); 
				// Exceptions from any block map to "323", while errors a block reports itself
				// return that block's own code.
				errorCode = "323";
			}
		}
		// Null here means either that all blocks succeeded or that no record was found; the return
		// value alone does not tell them apart.
		return errorCode;
	}

}
