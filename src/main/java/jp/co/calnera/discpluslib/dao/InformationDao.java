/*
 * Reads and writes notice rows (DBNotificationModel) through DBFlow queries, each scoped by an app
 * user id. Lookups return the null that querySingle gives when nothing matches. Writes go through
 * the model's adapter saver and turn a false save result into a DPException carrying a code
 * string. updateRead chains the two: it loads the row with findByAppUserId, sets its read flag to
 * 1 and saves it, so the unread count in getNewCount relies on read being stored as 0 or 1.
 */
package jp.co.calnera.discpluslib.dao;

import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.List;

import jp.co.calnera.discpluslib.entity.NoticeEntity;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBNotificationModel;
import jp.co.calnera.discpluslib.models.DBNotificationModel_Table;

/**
 * お知らせ情報Dao
 */
public class InformationDao {
    /**
     * アプリユーザIDとお知らせIDの組み合わせでのお知らせ情報を取得
     * （お知らせIDの直指定もあるのでapp_user_idも指定して安全策を取る）
     */
    public DBNotificationModel findByAppUserId(int noticeId, int appUserId) {
        // Both conditions must match, so a notice id that belongs to another user yields null
        // rather than that user's row.
        return SQLite.select()
                     .from(DBNotificationModel.class)
                     .where(DBNotificationModel_Table.id.is(noticeId))
                     .and(DBNotificationModel_Table.app_user_id.is(appUserId))
                     .querySingle();
    }

    /**
     * 引数でのお知らせ情報を取得
     * Argument param: 含まれた結果の一番最初を取得
     */
    public DBNotificationModel findLatestOne(DBNotificationModel info) {
        // Sorting by id descending and taking the first row gives the user's highest id: with ids
        // 3, 7 and 5 the row with id 7 comes back, and null comes back when the user has no rows.
        // Only the app user id of the argument is read.
        return SQLite
                .select()
                .from(DBNotificationModel.class)
                .where(DBNotificationModel_Table.app_user_id.is(info.getAppUserId()))
                .orderBy(DBNotificationModel_Table.id, false)
                .querySingle();
    }

    /**
     * お知らせ情報を取得（検査箇所なし：引数で　アプリユーザーIDを渡し取得）
     * SQL:
     * Query Condition 1:
     *  & app_user_id = param.getAppUserId()
     */
    public List<DBNotificationModel> getAllInformation(DBNotificationModel info) {
        // Newest release date comes first, and rows that share a release date fall back to the
        // higher id first.
        return SQLite.select()
                .from(DBNotificationModel.class)
                .where(DBNotificationModel_Table.app_user_id.is(info.getAppUserId()))
                .orderBy(DBNotificationModel_Table.release_date, false)
                .orderBy(DBNotificationModel_Table.id, false)
                .queryList();
    }

    /**
     * 未読のお知らせ件数を取得
     *  アプリユーザIDを指定し取得
     */
    public int getNewCount(int appUserId) {
        // Only rows whose read column is 0 are counted, so a notice saved with read = 1, by
        // updateRead or from an entity with read true, drops out of the count.
        return (int)SQLite.select(Method.count())
                .from(DBNotificationModel.class)
                .where(DBNotificationModel_Table.app_user_id.is(appUserId))
                .and(DBNotificationModel_Table.read.is(0))
                .count();
    }

    /**
     * 更新する
     */
    public DBNotificationModel update(DBNotificationModel info) throws DPException {
        ModelAdapter<DBNotificationModel> modelAdapter = info.getModelAdapter();
        // A false save result becomes DPException "600"; otherwise the same instance is returned.
        boolean saveResult = modelAdapter.getModelSaver().save(info);
        if(!saveResult) {
            throw new DPException("600");
        }
        return info;
    }

    /**
     * 更新する
     */
    public DBNotificationModel update(NoticeEntity entity, int appUserId) throws DPException {
        DBNotificationModel model = new DBNotificationModel();
        model.setId(entity.id);
        model.setTitle(entity.title);
        model.setReleaseDate(entity.releaseDate);
        model.setUrl(entity.url);
        // The entity's boolean is stored as 1 or 0, the form that getNewCount filters on.
        model.setRead(entity.read ? 1 : 0);
        model.setAppUserId(appUserId);
        return this.update(model);
    }

    /**
     * お知らせ（個別）を既読にする
     */
    public DBNotificationModel updateRead(int noticeId, int appUserId) throws DPException {
        // Null means no row exists for this notice and user pair, and it is reported as "602"
        // before anything is written.
        DBNotificationModel model = findByAppUserId(noticeId, appUserId);
        if(model == null) {
            throw new DPException("602");
        }
        model.setRead(1);
        ModelAdapter<DBNotificationModel> modelAdapter = model.getModelAdapter();
        boolean saveResult = modelAdapter.getModelSaver().save(model);
        if(!saveResult) {
            throw new DPException("601");
        }
        return model;
    }
}
