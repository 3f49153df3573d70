/*
 * Base for download steps keyed by one t_download row: the constructor loads that row once,
 * isExecute decides from it whether a step should run, and the saveDownloadStatus overloads write
 * a step's progress back. A step runs only while the download is in START state and its own retry
 * value is above the stored one, so recording a step's value after it finishes makes later runs
 * skip it.
 */
package jp.co.calnera.discpluslib.service.task.download.blocks;

import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadRetryStatus;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadStatus;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBDownloadModel;

/**
 * ブロックベースクラス
 */
abstract class BaseBlock extends Block {

    /** コンストラクタ t_downloadの主キー */
    public BaseBlock(int downloadId) {
        // downloadId must be set before getDownloadData runs, because that method builds its query
        // from this field.
        this.downloadId = downloadId;
        // ダウンロードテーブルのデータを取得
        downloadModel = getDownloadData();
    }

    /** 実行内容判断 */
    public boolean isExecute(int status) {
        // ダウンロードテーブルのデータが存在するか？
        return (downloadModel != null
                // 次の処理のステータスが最終ステータスを更新したか？
                && status > downloadModel.getRetryStatus()
                // ダウンロードステータスがstartか？
                && DownloadStatus.START.toInt() == downloadModel.getExecStatus());
    }

    /** 保存処理 */
    protected void saveDownloadStatus(int downloadId, DownloadRetryStatus status) throws DPException
    {
        this.saveDownloadStatus(downloadId, status, null);
    }

    /** 保存処理 */
    protected void saveDownloadStatus(int downloadId, DownloadStatus status) throws DPException
    {
        this.saveDownloadStatus(downloadId, null, status);
    }

    /** 保存処理 */
    protected void saveDownloadStatus(int downloadId, DownloadRetryStatus retryStatus, DownloadStatus status) throws DPException
    {
        // Re-reads the row for the current app user. A null argument leaves that column unchanged,
        // and if no row is found nothing is written and no error is raised.
        DownloadDao dao = new DownloadDao();
        
        DBDownloadModel param = new DBDownloadModel();
        param.setId(downloadId);
        param.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());
        DBDownloadModel model = dao.findOneWithId(param);
        if (model != null) {
            if (null != status) {
                model.setExecStatus(status.toInt());
            }
            if (null != retryStatus) {
                model.setRetryStatus(retryStatus.toInt());
            }
            dao.updateStatus(model);
        }
    }
}
