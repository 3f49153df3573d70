/*
 * Queries and saves package rows (DBPackageModel) with DBFlow. Single lookups return null when no
 * row matches. findOneWithLoggedIn also joins the user-package table, so a package comes back only
 * when the given app user holds it. findAll builds one limited, offset query and then picks its
 * ordering from PackageSortType, while insert and update share the same adapter save and differ
 * only in the DPException code they raise when the save reports false.
 */
package jp.co.calnera.discpluslib.dao;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.List;

import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBPackageModel;
import jp.co.calnera.discpluslib.models.DBPackageModel_Table;
import jp.co.calnera.discpluslib.models.DBUserPackageModel;
import jp.co.calnera.discpluslib.models.DBUserPackageModel_Table;

public class PackageDao {

    // パッケージ一覧取得時のソートタイプ
    public enum PackageSortType {
        RELEASE_DATE_ARC,
        RELEASE_DATE_DESC,
        TITLE_KANA_ARC,
        TITLE_KANA_DESC
    };

    /**
     * パッケージのIDで１つ取得
     */
    public DBPackageModel findOne(DBPackageModel model) {
        return SQLite.select().from(DBPackageModel.class)
                    .where(DBPackageModel_Table.id.is(model.getId()))
                    .querySingle();
    }

    /**
     * パッケージのIDとアプリユーザーのIDを指定して１つ取得
     * ユーザーに該当しないパッケージは引かない為、ログインユーザーに該当するか判断
     */
    public DBPackageModel findOneWithLoggedIn(DBUserPackageModel userPackageModel) {
        // The inner join keeps a package only if a user-package row links to its id, and the
        // app_user_id condition narrows that link to the given user. withTable qualifies each
        // column with its table name because both tables are in the query.
        DBPackageModel packageModel = SQLite.select()
                .from(DBPackageModel.class)
                            .innerJoin(DBUserPackageModel.class)
                            .on(DBUserPackageModel_Table.package_id.withTable()
                                    .is(DBPackageModel_Table.id.withTable()))
                            .where(DBPackageModel_Table.id.withTable()
                                    .is(userPackageModel.getPackageId()))
                            .and(DBUserPackageModel_Table.app_user_id.withTable()
                                    .is(userPackageModel.getAppUserId()))
                            .querySingle();
            return packageModel;
    }

    /**
     * パッケージの一覧取得
     * sortTypeに応じて発売日またはタイトルカナで並べ替える
     */
    public List<DBPackageModel> findAll(int limit, int offset, PackageSortType sortType) {

        // Limit and offset are set once on the shared query, and each case below only adds its
        // ordering before running it. For example, limit 20 with offset 40 returns rows 41 to 60
        // of the chosen order.
        Where<DBPackageModel> where = SQLite.select()
                .from(DBPackageModel.class)
                .limit(limit).offset(offset);

        // This stays null unless one of the four cases runs.
        List<DBPackageModel> packageModelList = null;
        switch (sortType) {
            case RELEASE_DATE_ARC:
                packageModelList = where.orderBy(DBPackageModel_Table.release_date, true).queryList();
                break;
            case RELEASE_DATE_DESC:
                packageModelList = where.orderBy(DBPackageModel_Table.release_date, false).queryList();
                break;
            case TITLE_KANA_ARC:
                packageModelList = where.orderBy(DBPackageModel_Table.title_kana, true).queryList();
                break;
            case TITLE_KANA_DESC:
                packageModelList = where.orderBy(DBPackageModel_Table.title_kana, false).queryList();
                break;
        }

        return packageModelList;
    }
    /*
     * パッケージの追加
     */
    public DBPackageModel insert(DBPackageModel model) throws DPException {
        ModelAdapter<DBPackageModel> modelAdapter = model.getModelAdapter();
        // Throws DPException "440" when the save reports false; otherwise the instance passed in
        // is returned.
        boolean saveResult = modelAdapter.getModelSaver().save(model);
        if(!saveResult) throw new DPException("440");
        return model;
    }
    /*
     * パッケージの更新
     */
    public void update(DBPackageModel model) throws DPException {
        ModelAdapter<DBPackageModel> modelAdapter = model.getModelAdapter();
        boolean saveResult = modelAdapter.getModelSaver().save(model);
        if(!saveResult) throw new DPException("441");
    }
}
