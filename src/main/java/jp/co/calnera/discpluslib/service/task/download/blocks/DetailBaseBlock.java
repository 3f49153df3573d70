/*
 * Base for steps tracked per download detail row: the constructor loads the detail by detailId,
 * takes its parent downloadId and loads the parent t_download row. Progress is read from and
 * written to the detail row's retry status, while the parent's exec status must still be START for
 * a step to run.
 */
package jp.co.calnera.discpluslib.service.task.download.blocks;

import jp.co.calnera.discpluslib.dao.DownloadDetailsDao;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadRetryStatus;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadStatus;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBDownloadDetailsModel;

/**
 * ブロックベースクラス
 */
public abstract class DetailBaseBlock extends Block {

    /** ダウンロード詳細テーブル情報 */
    protected DBDownloadDetailsModel detailModel = null;
    /** ダウンロード詳細テーブルの主キー */
    protected int detailId;

    /** コンストラクタ */
    public DetailBaseBlock(int detailId) {
        this.detailId = detailId;
        // ダウンロード詳細テーブルのデータを取得
        detailModel = getDownloadDetailData();
        // When no detail row is found, downloadId stays 0, downloadModel stays null and isExecute
        // returns false.
        if (detailModel != null) {
            // ダウンロードテーブルの主キー
            this.downloadId = detailModel.getDownloadId();
            // ダウンロードテーブルのデータを取得
            downloadModel = getDownloadData();
        }
    }

    /** 実行内容判断 */
    public boolean isExecute(int status) {

        // status→次の処理
        return ( detailModel != null // ダウンロード詳細テーブルのデータが存在するか？
                // 次の処理のステータスが最終ステータスを更新したか？
                && (status > detailModel.getRetryStatus())
                && (downloadModel != null // ダウンロードテーブルのデータが存在するか？
                // ダウンロードステータスがstartか？
                && (DownloadStatus.START.toInt() == downloadModel.getExecStatus())));
    }

    /** ダウンロード詳細の情報を detailIdから取得する. */
    protected DBDownloadDetailsModel getDownloadDetailData() {
        DBDownloadDetailsModel model = new DBDownloadDetailsModel();
        model.setId(detailId);
        DownloadDetailsDao dao = new DownloadDetailsDao();
        return dao.findOnePrimary(model);
    }

    /**
     * ダウンロード詳細テーブルのステータスを更新する.
     * @param status 変更後のステータス.
     */
    protected boolean saveDownloadStatus(DownloadRetryStatus status) throws DPException {
        // Returns false without writing when the detail row no longer exists. It reads a fresh row
        // instead of using detailModel, and status must not be null because its toInt is called.
        boolean result = false;
        DownloadDetailsDao dao = new DownloadDetailsDao();
        DBDownloadDetailsModel model = getDownloadDetailData();
        if (model != null) {
            model.setRetryStatus(status.toInt());
            dao.updateStatus(model);
            result = true;
        }

        return result;
    }
}
