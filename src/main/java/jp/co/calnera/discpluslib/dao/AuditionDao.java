/*
 * Reads, saves and deletes audition-history rows (DBAuditionModel) through DBFlow. Both queries
 * select by the package ID carried in the model passed in. A false result from the adapter's saver
 * becomes a DPException: 581 for a failed save, 580 for a failed delete.
 */
package jp.co.calnera.discpluslib.dao;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.List;

import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBAuditionModel;
import jp.co.calnera.discpluslib.models.DBAuditionModel_Table;

public class AuditionDao {
    /**
     * <p>AuditionDaoクラスのコンストラクタ</p>
     *
     */
    public AuditionDao() {

    }
    /**
     * 指定されたパッケージIDの試聴履歴情報を取得
     *
     * @param dbAuditionModel
     */
    public List<DBAuditionModel> findByPackageId(final DBAuditionModel dbAuditionModel){

        return SQLite.select()
                .from(DBAuditionModel.class)
                .where(DBAuditionModel_Table.package_id.is(dbAuditionModel.getPackageId()))
                .queryList();
    }
    /**
     * 試聴履歴情報を作成
     *
     * @param dbAuditionModel
     * @throws DPException
     */
    public DBAuditionModel insert(DBAuditionModel dbAuditionModel) throws DPException{

        ModelAdapter<DBAuditionModel> modelAdapter = dbAuditionModel.getModelAdapter();
        // save may insert or update, depending on whether the row exists. On success the same
        // model object is returned.
        if(!modelAdapter.getModelSaver().save(dbAuditionModel)){
            throw new DPException("581");
        }
        return dbAuditionModel;
    }

    /**
     * 指定されたパッケージIDの試聴履歴情報を全て削除
     *
     * @param dbAuditionModel
     */
    public void deleteAll(DBAuditionModel dbAuditionModel) throws DPException{

        List<DBAuditionModel> dbAuditionModelList = SQLite.select()
                .from(DBAuditionModel.class)
                .where(DBAuditionModel_Table.package_id.is(dbAuditionModel.getPackageId()))
                .queryList();

        boolean result = true;
        for (int i = 0; i < dbAuditionModelList.size(); i++) {
            DBAuditionModel userModel = dbAuditionModelList.get(i);

            ModelAdapter<DBAuditionModel> modelAdapter = userModel.getModelAdapter();
            // After one delete fails, && short-circuits, so the remaining rows are skipped. For
            // example, with three rows where the second fails, the third row is kept.
            result = result && modelAdapter.getModelSaver().delete(userModel);
        }
        // An empty match list leaves result true, so nothing is thrown.
        if(!result){
            throw new DPException("580");
        }
    }
}
