package jp.co.calnera.discpluslib.dao;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.List;

import jp.co.calnera.discpluslib.helper.enumerate.DownloadStatus;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.models.DBDownloadModel_Table;
import jp.co.calnera.discpluslib.models.MyDatabase;

/**
 * Access to the download table. A row whose update_time equals PAUSE_DATE counts as paused, and
 * most finders here skip those rows or return null for them.
 */
public class DownloadDao {

    /**
     * The pause date as a status in the table.
     *
     */
    public static final String PAUSE_DATE = "9999-01-01 00:00:00";

    /**
     * The update date-time format as records in the table.
     *
     */
    public static final String UPDATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * <p>jp.co.calnera.discpluslib.dao.DownloadDao default constructor</p>
     *
     */
    public DownloadDao() {
    }

    /**
     * Fine a record which is dedected by primary-id and application-user-id.
     *
     * @param downloadModel application-user-id and id of a record
     * @return a record as {@link DBDownloadModel} object
     */
    public DBDownloadModel findPrimaryOne(DBDownloadModel downloadModel) {
        // Both id and app user must match, so another user's id yields null.
        return SQLite.select()
                .from(DBDownloadModel.class)
                .where(
                        DBDownloadModel_Table.id.is(
								downloadModel.getId()
						)
				)
                .and(
                        DBDownloadModel_Table.app_user_id.is(
                                downloadModel.getAppUserId()
                        )
                )
				.querySingle();
    }

    /**
     * Check whether no record exists for the application user and content.
     *
     * Dedected by app_user_id and content_id, count records in download table.
     *
     * @param downloadModel dedection info
     * @return true if no such record exists, false otherwise
     */
    public Boolean findSame(DBDownloadModel downloadModel) throws DPException {
        // Inverted sense: true means there is no row for this user and content.
        long count = SQLite.select(Method.count())
                .from(DBDownloadModel.class)
                .where(
                        DBDownloadModel_Table.app_user_id.is(
                                downloadModel.getAppUserId()
                        )
                )
                .and(
                        DBDownloadModel_Table.content_id.is(
                                downloadModel.getContentId()
                        )
                )
                .count();
        return (count > 0) ?  false : true;
    }

    /**
     * Count the records owned by the user.
     *
     * @param user
     */
    public int findTotalCount(DBDownloadModel user) {
        // The count is a long narrowed to int.
        return (int)SQLite.select(Method.count())
                .from(DBDownloadModel.class)
                .where(DBDownloadModel_Table.app_user_id.is(user.getAppUserId()))
                .count();
    }

    /**
     * Get the one record with the condition that the owner is user.
     *
     * A record whose updateTime is the pause-date is treated as unavailable.
     *
     * @param user
     */
    public DBDownloadModel findOne(DBDownloadModel user) {
        DBDownloadModel downloadModel;
        // Newest update_time first. In UPDATE_FORMAT the pause date sorts after any real
        // timestamp, so paused rows are left out by the query itself.
        downloadModel = SQLite.select()
                .from(DBDownloadModel.class)
                .where(DBDownloadModel_Table.app_user_id.is(user.getAppUserId()))
                .and(DBDownloadModel_Table.update_time.notEq(DownloadDao.PAUSE_DATE))
                .orderBy(DBDownloadModel_Table.update_time, false)
                .querySingle();
        if (downloadModel != null) {
            if (DownloadDao.PAUSE_DATE.equals(downloadModel.getUpdateTime())) {
                downloadModel = null;
            }
        } else {
            downloadModel = null;
        }
        return downloadModel;
    }

    /**
     * <p>ダウンロード再開処理 取得</p>
     *
     * @param downloadExecuteOne
     */
    public DBDownloadModel findExecuteOne(DBDownloadModel downloadExecuteOne) {
            // Only WAIT or START rows that are not paused. Lowest exec_status value comes first,
            // then oldest update_time. Returns null if there is none.
            return SQLite.select()
                    .from(DBDownloadModel.class)
                    .where(DBDownloadModel_Table.app_user_id.is(downloadExecuteOne.getAppUserId()))
                    .and(DBDownloadModel_Table.exec_status.in(
                            DownloadStatus.WAIT.toInt(),
                            DownloadStatus.START.toInt()
                            ))
                    .and(DBDownloadModel_Table.update_time.notEq(DownloadDao.PAUSE_DATE))
                    .orderBy(DBDownloadModel_Table.exec_status, true)
                    .orderBy(DBDownloadModel_Table.update_time, true)
                    .querySingle();
    }

    /**
     * <p>コンテンツIDに関連する情報をダウンロード中テーブルより取得</p>
     *
     * @param downloadContentIdOne
     * @return {@link DBDownloadModel}
     * @throws DPException
     */
    public DBDownloadModel findOneWithContentId(DBDownloadModel downloadContentIdOne) throws DPException {

        // Paused rows are returned here, unlike findOneWithId. Returns null when no row matches.
        DBDownloadModel downloadModel = SQLite.select()
                .from(DBDownloadModel.class)
                .where(DBDownloadModel_Table.app_user_id.is(downloadContentIdOne.getAppUserId()))
                .and(DBDownloadModel_Table.content_id.is(downloadContentIdOne.getContentId()))
                .querySingle();

        if (downloadModel == null) {
            downloadModel = null;
        }

        return downloadModel;
    }

    public DBDownloadModel findOneWithId(DBDownloadModel downloadOneWithId) {
        // Returns null both when no row matches and when the row is paused.
        DBDownloadModel downloadModel = SQLite.select()
                .from(DBDownloadModel.class)
                .where(DBDownloadModel_Table.app_user_id.is(downloadOneWithId.getAppUserId()))
                .and(DBDownloadModel_Table.id.is(downloadOneWithId.getId()))
                .querySingle();

        if (downloadModel != null) {
            if (DownloadDao.PAUSE_DATE.equals(downloadModel.getUpdateTime())) {
                downloadModel = null;
            }
        } else {
            downloadModel = null;
        }
        return downloadModel;
    }

    /**
     * Unlike findAll, paused rows are kept. Ordered by exec_status, then oldest update_time.
     */
    public List<DBDownloadModel> findDispAll(DBDownloadModel downloadunderAll) throws DPException {
        List<DBDownloadModel> downloadModels;
        downloadModels = SQLite.select()
                .from(DBDownloadModel.class)
                .where(DBDownloadModel_Table.app_user_id.is(downloadunderAll.getAppUserId()))
                .orderBy(DBDownloadModel_Table.exec_status, true)
                .orderBy(DBDownloadModel_Table.update_time, true)
                .queryList();
        return downloadModels;
    }

    /**
     * Get all of the available records of the user ordered by update-time descending.
     *
     * Records whose update-time is the pause-date are excluded.
     *
     * @param user the user information wanting to get
     * @return List of collected {@link DBDownloadModel} objects, pause-date is the status of unavailable.
     */
    public List<DBDownloadModel> findAll(DBDownloadModel user) throws DPException {
        List<DBDownloadModel> downloadModels;
        downloadModels = SQLite.select()
                .from(DBDownloadModel.class)
                .where(DBDownloadModel_Table.app_user_id.is(user.getAppUserId()))
                .orderBy(DBDownloadModel_Table.update_time, false)
                .queryList();
        // After a removal, index steps back so the element shifted into this slot is checked too.
        for(int index = 0; index < downloadModels.size(); index++) {
            if (DownloadDao.PAUSE_DATE.equals(downloadModels.get(index).getUpdateTime())) {
                downloadModels.remove(index);
                index--;
            }
        }
        return downloadModels;
    }

    /**
     * Append a downloadModel item into the table.
     *
     * @param downloadModel downloadModel item info which wants to append
     * @return a DownloadModel as the actual item which has been appended
     * @throws DPException Invalid of to save information
     */
	public DBDownloadModel insert(DBDownloadModel downloadModel) throws DPException {
		ModelAdapter<DBDownloadModel> modelAdapter = downloadModel.getModelAdapter();
		if(!modelAdapter.getModelSaver().save(downloadModel)){
			throw new DPException("400");
		}
		return downloadModel;
	}

	/**
	 *
	 * @param downloadModel
	 * @throws DPException
	 */
	public void update(DBDownloadModel downloadModel) throws DPException {
		ModelAdapter<DBDownloadModel> modelAdapter = downloadModel.getModelAdapter();
		if(!modelAdapter.getModelSaver().save(downloadModel)){
			throw new DPException("401");
		}
	}

	/**
	 * ダウンロード進捗（tmp_file_size）のみ加算して更新する。
     *
     * @param downloadModel 加算するサイズとIDを持つ downloadModel
     */
	public void updateProgress(DBDownloadModel downloadModel) throws DPException {

		// SQLite does the addition, so tmpFileSize here is the amount to add, not the new total; a
		// stored 1000 plus 500 gives 1500. This bypasses the model saver, so no DPException is
		// thrown.
		String updateProgressBySQL = String.format("UPDATE download SET tmp_file_size = tmp_file_size + %1s WHERE id = %1s ;", downloadModel.getTmpFileSize(), downloadModel.getId());

        FlowManager.getWritableDatabase(MyDatabase.class).execSQL(updateProgressBySQL);

	}

    public void update(DBDownloadModel downloadModel, String unSuccessCode) throws DPException {
        ModelAdapter<DBDownloadModel> modelAdapter = downloadModel.getModelAdapter();
        if(!modelAdapter.getModelSaver().save(downloadModel)){
            // Lets callers choose the error code. save() inserts if the row is missing.
            throw new DPException(unSuccessCode);
        }
    }

	/**
	 * ダウンロード進捗ステータスのみ更新の場合
	 * @param downloadModel
	 * @throws DPException
	 */
	public void updateStatus(DBDownloadModel downloadModel) throws DPException {
        // Status and time updates both save the whole model; only the error code differs (402 or
        // 403).
        update(downloadModel, "402");
	}

	/**
	 * ダウンロード開始時刻のみ更新の場合
	 * @param downloadModel
	 * @throws DPException
	 */
	public void updateTime(DBDownloadModel downloadModel) throws DPException {
        update(downloadModel, "403");
	}

    public void delete(DBDownloadModel downloadModel) throws DPException {
        ModelAdapter<DBDownloadModel> modelAdapter = downloadModel.getModelAdapter();
        if(!modelAdapter.getModelSaver().delete(downloadModel)){
            throw new DPException("404");
        }
    }

    /**
     * 指定されたIDのダウンロード情報を取得（更新日時が一時停止日時のものは除く）
     *
     * @param downloadModel
     */
    public DBDownloadModel selectOneWithId(DBDownloadModel downloadModel) {
        // No app user filter, so any user's row with this id matches unless it is paused.
        return SQLite.select()
                .from(DBDownloadModel.class)
                .where(DBDownloadModel_Table.id.is(downloadModel.getId()))
                .and(DBDownloadModel_Table.update_time.notEq(DownloadDao.PAUSE_DATE))
                .querySingle();
    }

    /**
     * 指定されたappUserIdと実行ステータスのダウンロード情報を取得
     *
     * @param downloadModel
     */
    public DBDownloadModel selectOneDownloading(DBDownloadModel downloadModel) {
        // If several rows share the status, which one comes back is not defined without an order.
        return SQLite.select()
                .from(DBDownloadModel.class)
                .where(DBDownloadModel_Table.app_user_id.is(downloadModel.getAppUserId()))
                .and(DBDownloadModel_Table.exec_status.is(downloadModel.getExecStatus()))
                .querySingle();
    }

}
