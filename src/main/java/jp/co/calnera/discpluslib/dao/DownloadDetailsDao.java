/*
 * Reads and writes download_details rows (DBDownloadDetailsModel) that belong to one download,
 * keyed by download_id, plus lookups by primary id. Saves go through the model adapter and throw a
 * DPException with a per-operation code when save returns false. Progress is added instead with a
 * direct SQL UPDATE on the writable database. delete reuses findAllWithId to collect a download's
 * rows before removing them one by one.
 */
package jp.co.calnera.discpluslib.dao;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.List;

import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBDownloadDetailsModel;
import jp.co.calnera.discpluslib.models.DBDownloadDetailsModel_Table;
import jp.co.calnera.discpluslib.models.MyDatabase;

public class DownloadDetailsDao {
    /**
     * <p>jp.co.calnera.discpluslib.dao.DownloadDetailsDao default constructor</p>
     *
     */
    public DownloadDetailsDao() {
        // nothing to do.
    }

    /**
     * <p>ダウンロード詳細情報 作成DAOメソッド</p>
     *
     * @param insertOne {@link DBDownloadDetailsModel}
     * @return {@link DBDownloadDetailsModel}
     * @throws DPException
     */
    public DBDownloadDetailsModel insert(DBDownloadDetailsModel insertOne) throws DPException {

        ModelAdapter<DBDownloadDetailsModel> modelAdapter = insertOne.getModelAdapter();
        // A false save result becomes DPException 620. On success the passed object itself is
        // returned, now stored.
        if(!modelAdapter.getModelSaver().save(insertOne)){
            throw new DPException("620");
        }
        return insertOne;
    }

    public void updateProgress(DBDownloadDetailsModel model) throws DPException {
        // %1s is a plain string conversion of width one, not a positional index, so the two
        // arguments fill the placeholders in order: tmp file size, then id. The model's
        // tmpFileSize is the amount to add, not a total. The database adds it to the stored value,
        // so 4096 stored plus 1024 gives 5120, and no earlier read is needed.
        String updateProgressBySQL = String.format(
                "UPDATE download_details SET tmp_file_size = tmp_file_size + %1s WHERE id = %1s ;",
                model.getTmpFileSize(),
                model.getId()
                );

        FlowManager.getWritableDatabase(MyDatabase.class).execSQL(updateProgressBySQL);
    }

    /**
     * <p>ダウンロード詳細情報 取得DAOメソッド</p>
     *
     * @param selectOne {@link DBDownloadDetailsModel}
     * @return List of {@link DBDownloadDetailsModel}
     * @throws DPException
     */
    public List<DBDownloadDetailsModel> findAllWithId(DBDownloadDetailsModel selectOne) throws DPException {

        Where<DBDownloadDetailsModel> where = SQLite.select()
                .from(DBDownloadDetailsModel.class)
                .where(DBDownloadDetailsModel_Table.download_id.is(
                        selectOne.getDownloadId()
                ));
        return where.queryList();
    }

    /**
     * Returns the rows of one download whose retry_status differs from the status set on the
     * argument, so the caller chooses which status to leave out.
     */
    public List<DBDownloadDetailsModel> findUncompletedAllWithId(DBDownloadDetailsModel selectOne) throws DPException {

        Where<DBDownloadDetailsModel> where = SQLite.select()
                .from(DBDownloadDetailsModel.class)
                .where(DBDownloadDetailsModel_Table.download_id.is(
                        selectOne.getDownloadId()
                ))
                .and(DBDownloadDetailsModel_Table.retry_status.isNot(
                        selectOne.getRetryStatus()
                ));
        return where.queryList();
    }

    /**
     * <p>IDでダウンロード詳細情報を取得</p>
     *
     * @param downloadDetailOnePrimary
     */
    public DBDownloadDetailsModel findOnePrimary(DBDownloadDetailsModel downloadDetailOnePrimary) {
        Where<DBDownloadDetailsModel> where = SQLite.select()
                .from(DBDownloadDetailsModel.class)
                .where(DBDownloadDetailsModel_Table.id.is(
                        downloadDetailOnePrimary.getId()
                ));
        return where.querySingle();
    }

    /**
     * <p>ダウンロードIDでダウンロード詳細情報を1件取得</p>
     *
     * @param dmplDownloadDetailOne
     * @throws DPException
     */
    public DBDownloadDetailsModel findOne(DBDownloadDetailsModel dmplDownloadDetailOne) throws DPException {

        // Matches by download_id like findAllWithId, but returns only the first row DBFlow yields,
        // or null when there is none.
        Where<DBDownloadDetailsModel> where = SQLite.select()
                .from(DBDownloadDetailsModel.class)
                .where(DBDownloadDetailsModel_Table.download_id.is(
                        dmplDownloadDetailOne.getDownloadId()
                ));
        return where.querySingle();
    }

    public DBDownloadDetailsModel findOneWithIdAndExt(DBDownloadDetailsModel detailsModel) throws DPException {

        Where<DBDownloadDetailsModel> where = SQLite.select()
                .from(DBDownloadDetailsModel.class)
                .where(DBDownloadDetailsModel_Table.download_id.is(
                        detailsModel.getDownloadId()
                ))
                .and(DBDownloadDetailsModel_Table.retry_status.isNot(
                        detailsModel.getRetryStatus()
                ))
                .and(DBDownloadDetailsModel_Table.filename.like("%.mpd")
                );

        return where.querySingle();
    }

    /**
     * <p>ダウンロード詳細情報 更新DAOメソッド</p>
     *
     * @param upadte {@link DBDownloadDetailsModel}
     * @throws DPException
     */
    public void update(DBDownloadDetailsModel upadte) throws DPException {
        ModelAdapter<DBDownloadDetailsModel> modelAdapter = upadte.getModelAdapter();
        if(!modelAdapter.getModelSaver().save(upadte)){
            throw new DPException("621");
        }
    }

    /**
     * Shared by updateStatus (622). Each caller chooses the error code thrown when save returns
     * false.
     */
    public void update(DBDownloadDetailsModel update, String unSuccessCode) throws DPException {
        ModelAdapter<DBDownloadDetailsModel> modelAdapter = update.getModelAdapter();
        if(!modelAdapter.getModelSaver().save(update)){
            throw new DPException(unSuccessCode);
        }
    }

    public void updateStatus(DBDownloadDetailsModel updateStatus) throws DPException {
        update(updateStatus, "622");
    }

    /**
     * <p>ダウンロード詳細情報 削除DAOメソッド</p>
     *
     * 指定されたダウンロードIDのダウンロード詳細情報を全て削除する。
     *
     * @param deleteAllOne {@link DBDownloadDetailsModel}
     * @throws DPException
     */
    public void delete(DBDownloadDetailsModel deleteAllOne) throws DPException {

        List<DBDownloadDetailsModel> results;
        // Rows are loaded first and then deleted one at a time through their adapters. An empty
        // result deletes nothing and throws nothing.
        results = findAllWithId(deleteAllOne);

        for (int index=0; index < results.size(); index++){
            DBDownloadDetailsModel result = results.get(index);

            ModelAdapter<DBDownloadDetailsModel> modelAdapter = result.getModelAdapter();
            // The first failed delete throws 623 at once, leaving later rows in place while
            // earlier deletions stay done.
            if(!modelAdapter.getModelSaver().delete(result)){
                throw new DPException("623");
            }
        }
    }
}
