/*
 * Finishes a download inside one database transaction: marks the user's content as downloaded,
 * uses up one download when the content is not unlimited, adds a history row, removes movie detail
 * rows and the t_download row, and resets the shared progress byte counter. before skips unless
 * the COMP step is still pending; after then records MOVE as the retry status. Any exception in
 * run rolls the database changes back and returns ng.
 */
package jp.co.calnera.discpluslib.service.task.download.blocks;

import android.util.Log;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.dao.DownloadDetailsDao;
import jp.co.calnera.discpluslib.dao.DownloadHistoryDao;
import jp.co.calnera.discpluslib.dao.UserContentsDao;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DownloadFileProgressBytes;
import jp.co.calnera.discpluslib.helper.enumerate.ContentType;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadRetryStatus;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBDownloadDetailsModel;
import jp.co.calnera.discpluslib.models.DBDownloadHistoryModel;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.models.DBUserContentsModel;

/**
 * 完了処理ブロック
 */
public class CompBlock extends BaseBlock {

    /** ログ用 */
    private static final String TAG = "CompBlock";

    /** コンストラクタ */
    public CompBlock(int downloadId) {
        super(downloadId);
    }

    /** 事前処理 */
    public BlockResult before() {
        Log.d(TAG, "Start");
        BlockResult result = new BlockResult();

        // 実行の判断処理
        if(!isExecute(DownloadRetryStatus.COMP.toInt())) {
            Log.d(TAG, "Skipp");
            result.skipp();
        }
        else {
            result.ok();
        }
        return result;
    }

    /** 共通処理 */
    public BlockResult run() {
        Log.d(TAG, "run Start");

        BlockResult result = new BlockResult();

        int appUserId = CurrentUserHelper.getInstance().getAppUserId();

        // パーソナルデータベースの取得
        DatabaseWrapper wrapper = FlowManager.getDatabase("discplus").getWritableDatabase();
        try {
            // トランザクション開始
            wrapper.beginTransaction();

            // コンテンツ情報の取得
            UserContentsDao contentDao = new UserContentsDao();
            DBUserContentsModel contentParam = new DBUserContentsModel();
            contentParam.setAppUserId(appUserId);
            contentParam.setContentId(downloadModel.getContentId());
            DBUserContentsModel contentModel = contentDao.findOneWhereContentId(contentParam);

            // コンテンツーザリストの更新
            contentModel.setDownloaded(1);
            // unlimitedでない場合は残数を減らす.
            if (!contentModel.isUnlimited()) {
                // A count that is null or the literal text "null" is left untouched; otherwise it
                // is decremented, for example "3" becomes "2". A non-numeric count makes parseInt
                // throw, which the generic catch turns into error code "316".
                if (contentModel.getDownloadCount() != null
                        && !"null".equals(contentModel.getDownloadCount())) {
                    int dlCount = Integer.parseInt(contentModel.getDownloadCount());
                    dlCount--;
                    contentModel.setDownloadCount(String.valueOf(dlCount));
                }
            }
            contentDao.update(contentModel);

            // ダウンロードテーブルの取得
            DownloadDao downloadDao = new DownloadDao();
            DBDownloadModel downloadParam = new DBDownloadModel();
            downloadParam.setAppUserId(appUserId);
            downloadParam.setId(downloadId);
            // Re-read rather than reusing the downloadModel field; this local variable shadows it
            // for the rest of the try.
            DBDownloadModel downloadModel = downloadDao.findOneWithId(downloadParam);

            // ダウンロード履歴の追加
            DownloadHistoryDao historyDao = new DownloadHistoryDao();
            DBDownloadHistoryModel historyModel = new DBDownloadHistoryModel();
            historyModel.setAppUserId(appUserId);
            historyModel.setContentId(downloadModel.getContentId());
            historyModel.setDownloadId(downloadModel.getId());
            // Finish time is the current local time in the form year-month-day hour:minute:second,
            // on a 24-hour clock.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
            Date date = new Date(System.currentTimeMillis());
            historyModel.setFinishTime(sdf.format(date));
            historyModel.setTitle(downloadModel.getTitle());
            historyModel.setType(downloadModel.getType());
            historyDao.insert(historyModel);

            // ダウンロードの詳細が存在する場合には削除.
            if(ContentType.MOVIE.equals(downloadModel.getType())) {
                DownloadDetailsDao detDao = new DownloadDetailsDao();
                DBDownloadDetailsModel detParam = new DBDownloadDetailsModel();
                detParam.setDownloadId(downloadId);
                detDao.delete(detParam);
            }

            // t_downloadの情報を削除
            downloadDao.delete(downloadModel);

            // DownloadFileProgressBytesを初期化.
            DownloadFileProgressBytes.getInstance().setSizeByte(0L);

            // トランザクション正常終了
            wrapper.setTransactionSuccessful();
        } catch (DPException e) {
            Log.d(TAG, "ダウンロード情報の変更に失敗しました。");
            result.ng();
            result.setErrorCode(e.getErrorCode());
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "ダウンロード情報の変更でシステムエラーが発生しました。");
            result.ng();
            result.setErrorCode("316");
            return result;
        } finally {
            // トランザクション終了
            wrapper.endTransaction();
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
            // run has already deleted the t_download row, so findOneWithId in saveDownloadStatus
            // may find nothing, in which case no update is made and ok is still returned.
            saveDownloadStatus(downloadId, DownloadRetryStatus.MOVE);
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
