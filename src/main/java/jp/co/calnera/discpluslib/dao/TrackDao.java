/*
 * Stores and reads track rows (DBTrackModel) with DBFlow. Lookups take a model that only holds the
 * id or content id to match. Writes save through the model's adapter and turn a false save result
 * into a DPException with a code string. Tracks are grouped by content id, which both list queries
 * filter on.
 */
package jp.co.calnera.discpluslib.dao;

import com.raizlabs.android.dbflow.sql.language.From;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.List;

import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBTrackModel;
import jp.co.calnera.discpluslib.models.DBTrackModel_Table;

public class TrackDao {
    
    /*
     * トラック情報の追加
     */
    public DBTrackModel insert(DBTrackModel model) throws DPException{
        ModelAdapter<DBTrackModel> modelAdapter = model.getModelAdapter();
        // A failed save is reported as "480"; on success the same instance is returned.
        boolean saveResult = modelAdapter.getModelSaver().save(model);
        if(!saveResult){
            throw new DPException("480");
        }
        return model;
    }
    
    /*
     * IdからTrackModelを取得　直接指定
     */
    public DBTrackModel findOne(DBTrackModel model) {
        
        // Matches on id only, and querySingle gives null when no track has that id.
        return SQLite.select()
                .from(DBTrackModel.class)
                .where(DBTrackModel_Table.id.is(model.getId()))
                .querySingle();

    }
    
    /*
     * ContentIdからTrackModelList
     * 結果がnullだったらException
     * Query Condition 1:
     *  & content_id === param.getContentId()
     */
    public List<DBTrackModel> findListByContentId(DBTrackModel model) throws DPException {
        
        List<DBTrackModel> modelList = SQLite.select()
                    .from(DBTrackModel.class)
                    .where(DBTrackModel_Table.content_id.is(model.getContentId()))
                    .queryList();
        
        // Only a null list raises "481"; a content id with no tracks passes through as whatever
        // list queryList returns.
        if(modelList == null){
            throw new DPException("481");
        }
            
        return modelList;

    }
    
    
    /**
     * コンテンツに所属するトラック情報を取得
     */
    public List<DBTrackModel> findBelongsTo(DBTrackModel model){
        
        From<DBTrackModel> from = SQLite.select().from(DBTrackModel.class);
        
        // Same filter as findListByContentId but without the null check, so nothing is thrown
        // here.
        Where<DBTrackModel> where = from.where(DBTrackModel_Table.content_id.is(model.getContentId()));
        
        return where.orderBy(DBTrackModel_Table.content_id, true)
                   .queryList();
    }
    
    
    /*
     * トラック情報の更新
     */
    public void update(DBTrackModel model) throws DPException{
        ModelAdapter<DBTrackModel> modelAdapter = model.getModelAdapter();
        // "482" is thrown when the save reports false.
        boolean saveResult = modelAdapter.getModelSaver().save(model);
        if(!saveResult) throw new DPException("482");
    }
}
