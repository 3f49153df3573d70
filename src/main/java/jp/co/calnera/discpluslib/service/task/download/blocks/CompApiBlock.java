/*
 * Reports a completed download to the server through DownloadHelper.downloadEnd, passing the
 * content id as a string. before skips unless the SEND_COMP_API step is still pending, and after
 * records SEND_COMP_API as the retry status only once the report has succeeded.
 */
package jp.co.calnera.discpluslib.service.task.download.blocks;

import android.util.Log;

import jp.co.calnera.discpluslib.helper.api.DownloadHelper;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadRetryStatus;
import jp.co.calnera.discpluslib.helper.exception.DPException;

/**
 * API完了報告ブロック　実行結果
 */
public class CompApiBlock extends BaseBlock {

    /** ログ用 */
    private static final String TAG = "CompApiBlock";

    /** コンストラクタ */
    public CompApiBlock(int downloadId) {
        super(downloadId);
    }

    /** 事前処理 */
    public BlockResult before() {
        Log.d(TAG, "Start");
        BlockResult result = new BlockResult();

        // 実行の判断処理
        if(!isExecute(DownloadRetryStatus.SEND_COMP_API.toInt())) {
            Log.d(TAG, "Skipp");
            result.skipp();
        }
        else {
            result.ok();
        }
        return result;
    }

    /** 共通処理 */
    @Override
    public BlockResult run() {
        Log.d(TAG, "run Start");

        BlockResult result = new BlockResult();
        try {
            // 完了報告
            DownloadHelper.downloadEnd(String.valueOf(downloadModel.getContentId()));
        } catch (DPException e) {
            // API完了報告失敗
            Log.e(TAG, "ダウンロード完了が正しく行えない。");
            result.ng();
            result.setErrorCode(e.getErrorCode());
            return result;
        }

        result.ok();
        Log.d(TAG, "run End");
        return result;
    }

    /** 事後処理 */
    @Override
    public BlockResult after() {

        BlockResult result = new BlockResult();
        try {
            // 保存
            saveDownloadStatus(downloadId, DownloadRetryStatus.SEND_COMP_API);
        } catch (DPException e) {
            // 保存処理失敗
            Log.d(TAG, "ダウンロード情報のステータス更新に失敗しました。");
            result.ng();
            result.setErrorCode(e.getErrorCode());
            return result;
        }

        result.ok();
        Log.d(TAG, "End");
        return result;
    }
}
