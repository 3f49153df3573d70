/*
 * Template for one download step: execute runs before, run and after in that order, moving on only
 * while the previous phase reports SUCCESS, and returns the last result produced. A SKIPP or
 * FAILRUE from before ends the step without calling run or after.
 */
package jp.co.calnera.discpluslib.service.task.download.blocks;

import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.models.DBDownloadModel;

/**
 * ブロックベースクラス
 */
public abstract class Block {

    /** t_downloadの主キー */
    protected int downloadId;
    /** ダウンロードテーブル情報 */
    protected DBDownloadModel downloadModel = null;

    /** ブロック実行 */
    public BlockResult execute()
    {
        BlockResult result = new BlockResult();

        result = before();  // 事前処理

        // 事前処理実行結果
        if (result.isNext())
        {
            result = run(); // 共通処理

            // 共通処理結果
            if (result.isNext())
            {
                result = after();   // 事後処理
            }
        }
        return result;
    }

    /** 事前処理 */
    public abstract BlockResult before();

    /** 共通処理 */
    public abstract BlockResult run();

    /** 事後処理 */
    public abstract BlockResult after();

    /** ダウンロードの情報を id から取得する. */
    protected DBDownloadModel getDownloadData() {
        // Looks up by downloadId and the current app user, returning whatever findPrimaryOne
        // yields; BaseBlock treats a null result as no row.
        DBDownloadModel model = new DBDownloadModel();
        model.setId(downloadId);
        model.setAppUserId(CurrentUserHelper.getInstance().getAppUserId());

        DownloadDao dao = new DownloadDao();
        return dao.findPrimaryOne(model);
    }
}
