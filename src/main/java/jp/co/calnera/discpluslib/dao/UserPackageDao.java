/*
 * Reads and writes user-package links (DBUserPackageModel), which record that an app user holds a
 * package. findOne checks a single link, and insert and update save one through its adapter.
 * findAllUserPackageDetail turns a user's links into the matching DBPackageModel rows, with paging
 * and a caller-chosen column and direction.
 */
package jp.co.calnera.discpluslib.dao;

import com.raizlabs.android.dbflow.sql.language.From;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.List;

import jp.co.calnera.discpluslib.helper.enumerate.PackageAPIListOrder;
import jp.co.calnera.discpluslib.helper.enumerate.PackageDBListSort;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBPackageModel;
import jp.co.calnera.discpluslib.models.DBPackageModel_Table;
import jp.co.calnera.discpluslib.models.DBUserPackageModel;
import jp.co.calnera.discpluslib.models.DBUserPackageModel_Table;

public class UserPackageDao {

    /*
     * パッケージをユーザが保有しているかを確認
     * SQL:
     * Query Condition 1:
     *  & app_user_id === param.getAppUserId()
     *  & package_id === param.getPackageId()
     */
    public DBUserPackageModel findOne(DBUserPackageModel info) {
        // Null from querySingle means the user doesn't hold that package.
        return SQLite.select()
            .from(DBUserPackageModel.class)
            .where(DBUserPackageModel_Table.app_user_id.is(info.getAppUserId()))
            .and(DBUserPackageModel_Table.package_id.is(info.getPackageId()))
            .querySingle();
    }

    /**
     * ユーザパッケージ情報を追加
     */
    public DBUserPackageModel insert(DBUserPackageModel info) throws DPException {
        ModelAdapter<DBUserPackageModel> modelAdapter = info.getModelAdapter();
        boolean saveResult = modelAdapter.getModelSaver().save(info);
        // A failed save is "500" for insert, and update uses "501".
        if(!saveResult) throw new DPException("500");
        return info;
    }

    /**
     * 更新
     */
    public void update(DBUserPackageModel info) throws DPException {
        ModelAdapter<DBUserPackageModel> modelAdapter = info.getModelAdapter();
        boolean saveResult = modelAdapter.getModelSaver().save(info);
        if(!saveResult) throw new DPException("501");
    }

    /**
     * ユーザパッケージ情報一覧取得
     * 	ユーザが保持するパッケージの一覧をDBから取得
     * select * from t_package
     * where id in (select package_id from t_user_package
     * 				where app_user_id = ?
     * 				)
     * order by sort asc/desc
     * limit / offset は0以外のとき指定
     * @param sort 並べ替えに使う列名
     * @param order ASC または DESC
     */
    public List<DBPackageModel> findAllUserPackageDetail(DBUserPackageModel info, int limit, int offset, PackageDBListSort sort, PackageAPIListOrder order) {
        From<DBPackageModel> from = SQLite.select().from(DBPackageModel.class);
        // A subquery takes package ids from the user's link rows, and a package is kept only when
        // its id is in that set, so a package linked more than once still appears once.
        Where<DBPackageModel> where = from.where(DBPackageModel_Table.id.in(SQLite.select(DBUserPackageModel_Table.package_id).from(DBUserPackageModel.class).where(DBUserPackageModel_Table.app_user_id.is(info.getAppUserId()))));
        // A limit or offset of 0 is treated as not given, so limit 0 returns all rows rather than
        // none; limit 10 with offset 0 gives the first 10.
        if (limit != 0) {
            where.limit(limit);
        }
        if (offset != 0) {
            where.offset(offset);
        }
        // Only the exact string "ASC" from order.toString() sorts ascending, and any other value
        // sorts descending. The sort value's toString is used directly as the column name, so it
        // has to match a DBPackageModel column.
        if (order.toString().equals("ASC"))
            where.orderBy(NameAlias.builder(sort.toString()).build(), true);
        else where.orderBy(NameAlias.builder(sort.toString()).build(), false);
        return where.queryList();
    }
}
