package jp.co.calnera.discpluslib.dao;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.List;

import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBDownloadHistoryModel;
import jp.co.calnera.discpluslib.models.DBDownloadHistoryModel_Table;

/**
 * Read and append access to the download history table; no update or delete is offered here.
 */
public class DownloadHistoryDao {

    /**
     * <p>jp.co.calnera.discpluslib.dao.DownloadHistoryDao default constructor</p>
     *
     */
    public DownloadHistoryDao() {
        // nothing to do.
    }
    /**
     * <p>ダウンロード履歴情報 取得DAOメソッド</p>
     *
     * @param downloadHistoryModel
     * @throws DPException
     */
    public List<DBDownloadHistoryModel> findAll(DBDownloadHistoryModel downloadHistoryModel) throws DPException {
        // Newest finish_time first. The list is empty when the user has no history.
        return SQLite.select()
                .from(DBDownloadHistoryModel.class)
                .where(DBDownloadHistoryModel_Table.app_user_id.is(downloadHistoryModel.getAppUserId()))
                .orderBy(DBDownloadHistoryModel_Table.finish_time,false)
                .queryList();
    }

    /**
     * <p>ダウンロード履歴情報 作成DAOメソッド</p>
     *
     * @param downloadHistoryModel downloadHistory model to wanted to insert.
     * @return the saved DownloadHistoryModel object
     * @throws DPException when saving fails, with error code 540.
     */
    public DBDownloadHistoryModel insert(DBDownloadHistoryModel downloadHistoryModel) throws DPException {
        ModelAdapter<DBDownloadHistoryModel> modelAdapter = downloadHistoryModel.getModelAdapter();
        // save() inserts, or updates if a row with the same key exists. A false result becomes
        // error code 540.
        if(!modelAdapter.getModelSaver().save(downloadHistoryModel)){
            throw new DPException("540");
        }
        return downloadHistoryModel;
    }
}
