/*
 * Maps DBDownloadModel objects to and from rows of the `download` SQLite table for DBFlow. The id
 * column is AUTOINCREMENT, so the insert binders write only the thirteen other columns.
 * bindToContentValues and bindToStatement add the id first and then delegate to those binders.
 * loadFromCursor rebuilds a model by column name, and getPrimaryConditionClause, which exists
 * reuses, identifies a row by id alone. Column keys and property lookups all come from
 * DBDownloadModel_Table.
 */
package jp.co.calnera.discpluslib.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public final class DBDownloadModel_Adapter extends ModelAdapter<DBDownloadModel> {

  public DBDownloadModel_Adapter(DatabaseHolder databaseHolder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<DBDownloadModel> getModelClass() { return DBDownloadModel.class; }

  @Override
  public final String getTableName() { return "`download`"; }

  @Override
  public final void updateAutoIncrement(DBDownloadModel model, Number id) {
    model.setId( id.intValue());
  }

  @Override
  public final Number getAutoIncrementingId(DBDownloadModel model) {
    return model.getId();
  }

  @Override
  public final String getAutoIncrementingColumnName() { return "id"; }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return DBDownloadModel_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, DBDownloadModel model) {
    values.put(DBDownloadModel_Table.app_user_id.getCursorKey(), model.getAppUserId());
    values.put(DBDownloadModel_Table.content_id.getCursorKey(), model.getContentId());
    if (model.getType() != null) {
      values.put(DBDownloadModel_Table.type.getCursorKey(), model.getType());
    } else {
      values.putNull(DBDownloadModel_Table.type.getCursorKey());
    }
    if (model.getTitle() != null) {
      values.put(DBDownloadModel_Table.title.getCursorKey(), model.getTitle());
    } else {
      values.putNull(DBDownloadModel_Table.title.getCursorKey());
    }
    if (model.getFilename() != null) {
      values.put(DBDownloadModel_Table.filename.getCursorKey(), model.getFilename());
    } else {
      values.putNull(DBDownloadModel_Table.filename.getCursorKey());
    }
    values.put(DBDownloadModel_Table.progress_rate.getCursorKey(), model.getProgressRate());
    values.put(DBDownloadModel_Table.tmp_file_size.getCursorKey(), model.getTmpFileSize());
    values.put(DBDownloadModel_Table.file_size.getCursorKey(), model.getFileSize());
    values.put(DBDownloadModel_Table.size.getCursorKey(), model.getSize());
    values.put(DBDownloadModel_Table.exec_status.getCursorKey(), model.getExecStatus());
    values.put(DBDownloadModel_Table.retry_status.getCursorKey(), model.getRetryStatus());
    if (model.getUrlPath() != null) {
      values.put(DBDownloadModel_Table.url_path.getCursorKey(), model.getUrlPath());
    } else {
      values.putNull(DBDownloadModel_Table.url_path.getCursorKey());
    }
    if (model.getUpdateTime() != null) {
      values.put(DBDownloadModel_Table.update_time.getCursorKey(), model.getUpdateTime());
    } else {
      values.putNull(DBDownloadModel_Table.update_time.getCursorKey());
    }
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues, DBDownloadModel model) {
    // The id is written ahead of the thirteen insert columns, so the result covers all fourteen
    // columns of the row.
    contentValues.put(DBDownloadModel_Table.id.getCursorKey(), model.getId());
    bindToInsertValues(contentValues, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DBDownloadModel model, int start) {
    statement.bindLong(start + 1, model.getAppUserId());
    statement.bindLong(start + 2, model.getContentId());
    if (model.getType() != null) {
      statement.bindString(start + 3, model.getType());
    } else {
      statement.bindNull(start + 3);
    }
    if (model.getTitle() != null) {
      statement.bindString(start + 4, model.getTitle());
    } else {
      statement.bindNull(start + 4);
    }
    if (model.getFilename() != null) {
      statement.bindString(start + 5, model.getFilename());
    } else {
      statement.bindNull(start + 5);
    }
    statement.bindLong(start + 6, model.getProgressRate());
    statement.bindLong(start + 7, model.getTmpFileSize());
    statement.bindLong(start + 8, model.getFileSize());
    statement.bindLong(start + 9, model.getSize());
    statement.bindLong(start + 10, model.getExecStatus());
    statement.bindLong(start + 11, model.getRetryStatus());
    if (model.getUrlPath() != null) {
      statement.bindString(start + 12, model.getUrlPath());
    } else {
      statement.bindNull(start + 12);
    }
    if (model.getUpdateTime() != null) {
      statement.bindString(start + 13, model.getUpdateTime());
    } else {
      statement.bindNull(start + 13);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, DBDownloadModel model) {
    // The id goes into placeholder 1 and the rest shift by one. For example, app_user_id lands at
    // 2 and update_time at 14, matching the fourteen placeholders of the compiled query.
    statement.bindLong(1, model.getId());
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final String getInsertStatementQuery() {
    // The thirteen placeholders exclude id, so SQLite assigns it.
    return "INSERT INTO `download`(`app_user_id`,`content_id`,`type`,`title`,`filename`,`progress_rate`,`tmp_file_size`,`file_size`,`size`,`exec_status`,`retry_status`,`url_path`,`update_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `download`(`id`,`app_user_id`,`content_id`,`type`,`title`,`filename`,`progress_rate`,`tmp_file_size`,`file_size`,`size`,`exec_status`,`retry_status`,`url_path`,`update_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS lets this run against an existing database without error. Only id carries a
    // constraint, and the index declared in DBDownloadModel_Table is not part of this statement.
    return "CREATE TABLE IF NOT EXISTS `download`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`app_user_id` INTEGER,`content_id` INTEGER,`type` TEXT,`title` TEXT,`filename` TEXT,`progress_rate` INTEGER,`tmp_file_size` INTEGER,`file_size` INTEGER,`size` INTEGER,`exec_status` INTEGER,`retry_status` INTEGER,`url_path` TEXT,`update_time` TEXT);";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, DBDownloadModel model) {
    // Each column is looked up by name, so the cursor may hold any subset of columns in any order.
    // getColumnIndex yields -1 for an absent column. Both an absent column and a NULL value reset
    // the field to 0, 0L or null, so a reused model keeps no stale value.
    int index_id = cursor.getColumnIndex("id");
    if (index_id != -1 && !cursor.isNull(index_id)) {
      model.setId(cursor.getInt(index_id));
    } else {
      model.setId(0);
    }
    int index_app_user_id = cursor.getColumnIndex("app_user_id");
    if (index_app_user_id != -1 && !cursor.isNull(index_app_user_id)) {
      model.setAppUserId(cursor.getInt(index_app_user_id));
    } else {
      model.setAppUserId(0);
    }
    int index_content_id = cursor.getColumnIndex("content_id");
    if (index_content_id != -1 && !cursor.isNull(index_content_id)) {
      model.setContentId(cursor.getInt(index_content_id));
    } else {
      model.setContentId(0);
    }
    int index_type = cursor.getColumnIndex("type");
    if (index_type != -1 && !cursor.isNull(index_type)) {
      model.setType(cursor.getString(index_type));
    } else {
      model.setType(null);
    }
    int index_title = cursor.getColumnIndex("title");
    if (index_title != -1 && !cursor.isNull(index_title)) {
      model.setTitle(cursor.getString(index_title));
    } else {
      model.setTitle(null);
    }
    int index_filename = cursor.getColumnIndex("filename");
    if (index_filename != -1 && !cursor.isNull(index_filename)) {
      model.setFilename(cursor.getString(index_filename));
    } else {
      model.setFilename(null);
    }
    int index_progress_rate = cursor.getColumnIndex("progress_rate");
    if (index_progress_rate != -1 && !cursor.isNull(index_progress_rate)) {
      model.setProgressRate(cursor.getInt(index_progress_rate));
    } else {
      model.setProgressRate(0);
    }
    int index_tmp_file_size = cursor.getColumnIndex("tmp_file_size");
    if (index_tmp_file_size != -1 && !cursor.isNull(index_tmp_file_size)) {
      // The three size columns are read with getLong, while the other numeric columns use getInt.
      model.setTmpFileSize(cursor.getLong(index_tmp_file_size));
    } else {
      model.setTmpFileSize(0L);
    }
    int index_file_size = cursor.getColumnIndex("file_size");
    if (index_file_size != -1 && !cursor.isNull(index_file_size)) {
      model.setFileSize(cursor.getLong(index_file_size));
    } else {
      model.setFileSize(0L);
    }
    int index_size = cursor.getColumnIndex("size");
    if (index_size != -1 && !cursor.isNull(index_size)) {
      model.setSize(cursor.getLong(index_size));
    } else {
      model.setSize(0L);
    }
    int index_exec_status = cursor.getColumnIndex("exec_status");
    if (index_exec_status != -1 && !cursor.isNull(index_exec_status)) {
      model.setExecStatus(cursor.getInt(index_exec_status));
    } else {
      model.setExecStatus(0);
    }
    int index_retry_status = cursor.getColumnIndex("retry_status");
    if (index_retry_status != -1 && !cursor.isNull(index_retry_status)) {
      model.setRetryStatus(cursor.getInt(index_retry_status));
    } else {
      model.setRetryStatus(0);
    }
    int index_url_path = cursor.getColumnIndex("url_path");
    if (index_url_path != -1 && !cursor.isNull(index_url_path)) {
      model.setUrlPath(cursor.getString(index_url_path));
    } else {
      model.setUrlPath(null);
    }
    int index_update_time = cursor.getColumnIndex("update_time");
    if (index_update_time != -1 && !cursor.isNull(index_update_time)) {
      model.setUpdateTime(cursor.getString(index_update_time));
    } else {
      model.setUpdateTime(null);
    }
  }

  @Override
  public final boolean exists(DBDownloadModel model, DatabaseWrapper wrapper) {
    // The && short-circuits: an id of 0 or below returns false without a query. For example, a
    // model never inserted keeps id 0. Otherwise it counts rows matching WHERE id = ? and reports
    // whether the count is positive.
    return model.getId() > 0 && new Select(Method.count()).from(DBDownloadModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(DBDownloadModel model) {
    // Row identity rests on id only; a change to the key must change this clause and the check in
    // exists together.
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(DBDownloadModel_Table.id.eq(model.getId()));
    return clause;
  }

  @Override
  public final BaseProperty getProperty(String name) {
    // Unknown names surface as the IllegalArgumentException thrown by
    // DBDownloadModel_Table.getProperty.
    return DBDownloadModel_Table.getProperty(name);
  }

  @Override
  public final DBDownloadModel newInstance() {
    return new DBDownloadModel();
  }
}
