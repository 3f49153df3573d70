/*
 * Manages per-user content rows (DBUserContentsModel), each tied to an app user id, a package id
 * and a content id. Query methods take a model that only carries the values to match. findOne
 * answers a missing row with null, while findOneWhereContentId throws DPException "521", so
 * callers choose by how they want absence handled. Saves and deletes go through the model's
 * adapter and raise a DPException code when they report false, and getDownloadedCount runs two
 * queries over the same user and package and packs both results into an android.graphics.Point.
 */
package jp.co.calnera.discpluslib.dao;

import android.graphics.Point;

import com.raizlabs.android.dbflow.sql.language.From;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.List;

import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBUserContentsModel;
import jp.co.calnera.discpluslib.models.DBUserContentsModel_Table;

public class UserContentsDao {

    /*
     * コンテンツ情報を追加
     */
    public DBUserContentsModel insert(DBUserContentsModel model) throws DPException {
        ModelAdapter<DBUserContentsModel> modelAdapter = model.getModelAdapter();
        boolean saveResult = modelAdapter.getModelSaver().save(model);
        if(!saveResult) throw new DPException("520");
        return model;
    }

    /**
     * アプリユーザIdとパッケージID指定でユーザコンテンツを取得
     */
    public List<DBUserContentsModel> findByUserIdAndPackageIdList(DBUserContentsModel userContentsModel) {
        // Filters on user and package, the same rows that findAsList returns.
        From<DBUserContentsModel> from = SQLite.select().from(DBUserContentsModel.class);
        Where<DBUserContentsModel> where = from.where(DBUserContentsModel_Table.app_user_id.is(userContentsModel.getAppUserId()))
                .and(DBUserContentsModel_Table.package_id.is(userContentsModel.getPackageId()));
        List<DBUserContentsModel> models = where.queryList();
        return models;
    }

    /**
     * コンテンツ情報を取得
     * 該当なしの場合はnullを返す
     */
    public DBUserContentsModel findOne(DBUserContentsModel model) {
        // All three ids must match, and the null that querySingle gives when none do is passed on
        // unchanged.
        DBUserContentsModel dbUserContentsModel =  SQLite
                .select()
                .from(DBUserContentsModel.class)
                .where(DBUserContentsModel_Table.app_user_id.is(model.getAppUserId()))
                .and(DBUserContentsModel_Table.package_id.is(model.getPackageId()))
                .and(DBUserContentsModel_Table.content_id.is(model.getContentId()))
                .querySingle();
        
        if(dbUserContentsModel == null){
            return null;
        }
        return dbUserContentsModel;
    }

    /**
     * コンテンツ情報を取得
     * 該当なしの場合は例外
     */
    public DBUserContentsModel findOneWhereContentId(DBUserContentsModel model) throws DPException {
        // Without the package id, a content id the user holds under more than one package matches
        // several rows, and querySingle returns only one of them.
        DBUserContentsModel dbUserContentsModel =  SQLite
                .select()
                .from(DBUserContentsModel.class)
                .where(DBUserContentsModel_Table.app_user_id.is(model.getAppUserId()))
                .and(DBUserContentsModel_Table.content_id.is(model.getContentId()))
                .querySingle();
        if(dbUserContentsModel == null){
            throw new DPException("521");
        }
        return dbUserContentsModel;
    }

    /**
     * アプリユーザIDとパッケージIDの指定
     */
    public List<DBUserContentsModel> findAsList(DBUserContentsModel model) {
        From<DBUserContentsModel> from = SQLite.select().from(DBUserContentsModel.class);
        // Same app user and package filter as findByUserIdAndPackageIdList, built in two steps.
        Where<DBUserContentsModel> where = from.where(DBUserContentsModel_Table.app_user_id.is(model.getAppUserId()));
        return where.and(DBUserContentsModel_Table.package_id.is(model.getPackageId())).queryList();
    }

    /**
     * コンテンツ情報を更新
     */
    public void update(DBUserContentsModel model) throws DPException {
        ModelAdapter<DBUserContentsModel> modelAdapter = model.getModelAdapter();
        boolean saveRecult = modelAdapter.getModelSaver().save(model);
        if(!saveRecult) throw new DPException("522");
    }

    /**
     * コンテンツ情報を削除
     * 	物理削除　　DBFlow_Delete
     */
    public void delete(DBUserContentsModel model) throws DPException {
        ModelAdapter<DBUserContentsModel> modelAdapter = model.getModelAdapter();
        // A false result from the saver's delete becomes DPException "404".
        boolean result = modelAdapter.getModelSaver().delete(model);
        if(!result) throw new DPException("404");
    }

    /**
     *  ダウンロードした曲数を取得
     *  x: ダウンロード済み件数, y: 全件数
     */
    public Point getDownloadedCount(DBUserContentsModel model) {
        List<DBUserContentsModel> models = SQLite.select().from(DBUserContentsModel.class)
                .where(DBUserContentsModel_Table.package_id.is(model.getPackageId()))
                .and(DBUserContentsModel_Table.app_user_id.is(model.getAppUserId()))
                .queryList();
        // The total counts every row for this package and user, whatever its download state.
        int numTotal = models.size();

        // The second query repeats the filter and adds downloaded = 1, so rows with any other
        // downloaded value count only toward the total.
        models = SQLite.select().from(DBUserContentsModel.class)
                .where(DBUserContentsModel_Table.package_id.is(model.getPackageId()))
                .and(DBUserContentsModel_Table.app_user_id.is(model.getAppUserId()))
                .and(DBUserContentsModel_Table.downloaded.is(1))
                .queryList();

        int numDownloaded = models.size();

        // With 12 rows of which 5 have downloaded = 1 the result is Point(5, 12), and a package
        // with no rows gives Point(0, 0).
        return new Point(numDownloaded, numTotal);
    }
}
