/*
 * Reads and saves setting rows (DBSettingModel), keyed by app user id, category code and key. Each
 * lookup takes a model that only holds the values to match, so callers fill in the fields they
 * need and pass it in. Single lookups return null when nothing matches, while valueWithKey reads
 * the stored value as an int and falls back to 0. Both write methods save through the model's
 * adapter and throw DPException with their own code when the save reports false.
 */
package jp.co.calnera.discpluslib.dao;

import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.List;

import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBSettingModel;
import jp.co.calnera.discpluslib.models.DBSettingModel_Table;

public class SettingsDao {

    /**
     * 設定を１件取得
     * SQL:
     * Query Condition 1:
     * & app_user_id === param.getAppUserId()
     * & category_code === param.getCategoryCode()
     * & key === param.getKey()
     */
    public DBSettingModel findOne(DBSettingModel info) {
        // All three parts must match, so the same key under a different category or user is a
        // separate setting.
        Where<DBSettingModel> where = SQLite.select()
                .from(DBSettingModel.class)
                .where(DBSettingModel_Table.app_user_id.is(info.getAppUserId()))
                .and(DBSettingModel_Table.category_code.is(info.getCategoryCode()))
                .and(DBSettingModel_Table.key.is(info.getKey()));
        return where.querySingle();
    }

    /**
     * SQL:
     * Query Condition 1:
     * & app_user_id === param.getAppUserId()
     * & category_code === param.getCategoryCode()
     */
    public List<DBSettingModel> findBelongsTo(DBSettingModel info) {
        // There is no key condition here, so every setting the user has in that category is
        // returned.
        Where<DBSettingModel> where = SQLite.select()
                .from(DBSettingModel.class)
                .where(DBSettingModel_Table.app_user_id.is(info.getAppUserId()))
                .and(DBSettingModel_Table.category_code.is(info.getCategoryCode()));
        return where.queryList();
    }

    /**
     * 条件に一致する設定の件数を取得
     * SQL:
     * Query Condition 1:
     *  & app_user_id === param.getAppUserId()
     *  & category_code === param.getCategoryCode()
     *  & key === param.getKey()
     *  & value === param.getValue()
     */
    public int countWithKey(DBSettingModel info) {
        // Because value is part of the filter, the count tells whether a key already holds that
        // exact value, not just whether the key exists.
        Where<DBSettingModel> where = SQLite.select(Method.count())
                .from(DBSettingModel.class)
                .where(DBSettingModel_Table.app_user_id.is(info.getAppUserId()))
                .and(DBSettingModel_Table.category_code.is(info.getCategoryCode()))
                .and(DBSettingModel_Table.key.is(info.getKey()))
                .and(DBSettingModel_Table.value.is(info.getValue()));
        return (int)where.count();
    }

    /**
     * 一致する設定が１件のときその値を数値で返し、それ以外は0を返す
     * SQL:
     * Query Condition 1:
     *  & app_user_id === param.getAppUserId()
     *  & category_code === param.getCategoryCode()
     *  & key === param.getKey()
     */
    public int valueWithKey(DBSettingModel info) {
        Where<DBSettingModel> where = SQLite.select()
                .from(DBSettingModel.class)
                .where(DBSettingModel_Table.app_user_id.is(info.getAppUserId()))
                .and(DBSettingModel_Table.category_code.is(info.getCategoryCode()))
                .and(DBSettingModel_Table.key.is(info.getKey()));
        List<DBSettingModel> list = where.queryList();
        // Zero matches, more than one match and a stored value of "0" all give 0, so 0 alone can't
        // tell these cases apart. A single row with value "3" yields 3, and a value that isn't a
        // whole number makes Integer.parseInt throw NumberFormatException.
        if(list.size() == 1) {
            return Integer.parseInt(list.get(0).getValue());
        }
        return 0;
    }

    /**
     * キーのバリューを更新
     */
    public boolean updateKeyValue(DBSettingModel model) throws DPException {
        ModelAdapter<DBSettingModel> modelAdapter = model.getModelAdapter();
        // The method returns true whenever it returns at all; a failed save shows up only as
        // DPException "560".
        boolean saveResult = modelAdapter.getModelSaver().save(model);
        if(!saveResult) {
            throw new DPException("560");
        }
        return true;
    }

    /**
     * デフォルト值を設定
     */
    public DBSettingModel insertDefaultSetting(DBSettingModel model) throws DPException {
        ModelAdapter<DBSettingModel> modelAdapter = model.getModelAdapter();
        // Same save path as updateKeyValue, but a failure here is "561" and the saved model itself
        // is returned.
        boolean saveResult = modelAdapter.getModelSaver().save(model);
        if(!saveResult) {
            throw new DPException("561");
        }
        return model;
    }
}
