/*
 * Stores and reads app user rows (DBUserModel). findOne picks its filter from UserFindType and
 * returns null when no row matches. insert, update and deleteAll go through each model's adapter
 * and raise DPException codes when the saver reports false. deleteAll loads every user row and
 * removes them one at a time.
 */
package jp.co.calnera.discpluslib.dao;

import com.raizlabs.android.dbflow.sql.language.From;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.List;

import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBUserModel;
import jp.co.calnera.discpluslib.models.DBUserModel_Table;

public class UserDao {

    /**
     * Each value selects which columns findOne matches on.
     */
    public static enum UserFindType {
        ADDRESS_AND_PASS,
        ADDRESS,
        ID,
    };

    /*
     * アプリユーザーを追加
     */
    public DBUserModel insert(DBUserModel userModel) throws DPException {
        ModelAdapter<DBUserModel> modelAdapter = userModel.getModelAdapter();
        boolean saveResult = modelAdapter.getModelSaver().save(userModel);
        if(!saveResult) throw new DPException("420");
        return userModel;
    }

    /**
     * パラメータに応じて、アプリユーザーを取得
     */
    public DBUserModel findOne(DBUserModel userModel, UserFindType type) {
        From<DBUserModel> from = SQLite.select().from(DBUserModel.class);
        switch (type) {
            case ADDRESS_AND_PASS:
                // Both the id column and the password column must match as stored, so a row with
                // the right id but a different password gives null.
                return from.where(DBUserModel_Table.id.is(userModel.getId()))
                        .and(DBUserModel_Table.password.is(userModel.getPassword()))
                        .querySingle();

            case ADDRESS:
                return from
                        .where(DBUserModel_Table.id.is(userModel.getId()))
                        .querySingle();

            // Filters on app_user_id rather than id.
            case ID:
                return from
                        .where(DBUserModel_Table.app_user_id.is(userModel.getAppUserId()))
                        .querySingle();

            default:
                return null;
        }
    }

    /**
     *  アプリユーザーの一覧取得
     */
    public List<DBUserModel> findAll() {
        return SQLite.select().from(DBUserModel.class).queryList();
    }

    /**
     * アプリユーザーの更新
     */
    public void update(DBUserModel userModel) throws DPException {
        ModelAdapter<DBUserModel> modelAdapter = userModel.getModelAdapter();
        boolean saveResult = modelAdapter.getModelSaver().save(userModel);
        if(!saveResult) throw new DPException("421");
    }

    /**
     * アプリユーザーを削除
     * 全部削除（一度失敗した後は残りを削除しない）
     */
    public void deleteAll(DBUserModel model) throws DPException {
        // Every user row in the table is loaded and then deleted in list order.
        List<DBUserModel> models = SQLite.select().from(DBUserModel.class).queryList();
        boolean result = true;
        for(int i = 0; i < models.size(); i ++) {
            DBUserModel userModel = models.get(i);
            ModelAdapter<DBUserModel> modelAdapter = userModel.getModelAdapter();
            // Once a delete returns false, && short-circuits so delete is not called for the
            // remaining rows, and "422" is thrown after the loop. Rows deleted before the failure
            // stay deleted.
            result = result && modelAdapter.getModelSaver().delete(userModel);
        }
        if(!result) throw new DPException("422");
    }
}
