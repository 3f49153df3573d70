/*
 * Maps DBDownloadHistoryModel objects to and from the `download_history` SQLite table through
 * DBFlow's ModelAdapter contract. The bind methods write fields into ContentValues or statement
 * placeholders in the column order of the two INSERT strings, and loadFromCursor reads one row
 * back onto a model. The auto-incremented `id` is left out of plain inserts, set on the model by
 * updateAutoIncrement, and then used by exists and getPrimaryConditionClause to find the row.
 * Lookups of column descriptors by name are delegated to DBDownloadHistoryModel_Table.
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

public final class DBDownloadHistoryModel_Adapter extends ModelAdapter<DBDownloadHistoryModel> {
  public DBDownloadHistoryModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<DBDownloadHistoryModel> getModelClass() {
    return DBDownloadHistoryModel.class;
  }

  @Override
  public final String getTableName() {
    return "`download_history`";
  }

  @Override
  public final void updateAutoIncrement(DBDownloadHistoryModel model, Number id) {
    // intValue keeps only the low 32 bits of the new key, so a key past Integer.MAX_VALUE would
    // not come back unchanged.
    model.setId(id.intValue());
  }

  @Override
  public final Number getAutoIncrementingId(DBDownloadHistoryModel model) {
    return model.getId();
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return DBDownloadHistoryModel_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, DBDownloadHistoryModel model) {
    // Writes six columns without `id`. The three numeric ones are always written. type, title and
    // finish_time become an explicit SQL NULL when null, so every key is present.
    values.put(DBDownloadHistoryModel_Table.app_user_id.getCursorKey(), model.getAppUserId());
    values.put(DBDownloadHistoryModel_Table.download_id.getCursorKey(), model.getDownloadId());
    values.put(DBDownloadHistoryModel_Table.content_id.getCursorKey(), model.getContentId());
    if (model.getType() != null) {
      values.put(DBDownloadHistoryModel_Table.type.getCursorKey(), model.getType());
    } else {
      values.putNull(DBDownloadHistoryModel_Table.type.getCursorKey());
    }

    if (model.getTitle() != null) {
      values.put(DBDownloadHistoryModel_Table.title.getCursorKey(), model.getTitle());
    } else {
      values.putNull(DBDownloadHistoryModel_Table.title.getCursorKey());
    }

    if (model.getFinishTime() != null) {
      // finish_time is kept as a string in a TEXT column, not as a number.
      values.put(DBDownloadHistoryModel_Table.finish_time.getCursorKey(), model.getFinishTime());
    } else {
      values.putNull(DBDownloadHistoryModel_Table.finish_time.getCursorKey());
    }

  }

  @Override
  public final void bindToContentValues(ContentValues values, DBDownloadHistoryModel model) {
    // Adds `id` before the six other columns, giving all seven keys.
    values.put(DBDownloadHistoryModel_Table.id.getCursorKey(), model.getId());
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement,
      DBDownloadHistoryModel model, int start) {
    // Slots are 1-based plus start. With start 0, the six values fill slots 1 to 6 of
    // getInsertStatementQuery. With start 1, app_user_id goes to slot 2 and finish_time to slot 7.
    // The order must match both INSERT strings.
    statement.bindLong(1 + start, model.getAppUserId());
    statement.bindLong(2 + start, model.getDownloadId());
    statement.bindLong(3 + start, model.getContentId());
    if (model.getType() != null) {
      statement.bindString(4 + start, model.getType());
    } else {
      statement.bindNull(4 + start);
    }

    if (model.getTitle() != null) {
      statement.bindString(5 + start, model.getTitle());
    } else {
      statement.bindNull(5 + start);
    }

    if (model.getFinishTime() != null) {
      statement.bindString(6 + start, model.getFinishTime());
    } else {
      statement.bindNull(6 + start);
    }

  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, DBDownloadHistoryModel model) {
    // `id` takes slot 1, the first column of getCompiledStatementQuery, so the other fields follow
    // from slot 2.
    statement.bindLong(1, model.getId());
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final String getInsertStatementQuery() {
    // Six placeholders, no `id`; paired with bindToInsertStatement at start 0.
    return "INSERT INTO `download_history`(`app_user_id`,`download_id`,`content_id`,`type`,`title`,`finish_time`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Seven placeholders with `id` first; paired with bindToStatement.
    return "INSERT INTO `download_history`(`id`,`app_user_id`,`download_id`,`content_id`,`type`,`title`,`finish_time`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // Only `id` is constrained; the other six columns accept NULL.
    return "CREATE TABLE IF NOT EXISTS `download_history`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`app_user_id` INTEGER,`download_id` INTEGER,`content_id` INTEGER,`type` TEXT,`title` TEXT,`finish_time` TEXT);";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, DBDownloadHistoryModel model) {
    // A column missing from the cursor (index -1) or holding SQL NULL resets the field to 0 or
    // null. As a result, a partial projection leaves nothing from an earlier load on a reused
    // model.
    int indexid = cursor.getColumnIndex("id");
	if(indexid != -1 && !cursor.isNull(indexid)) {
		model.setId(cursor.getInt(indexid));
	} else {
		model.setId(0);
	}

    int indexapp_user_id = cursor.getColumnIndex("app_user_id");
	if(indexapp_user_id != -1 && !cursor.isNull(indexapp_user_id)) {
		model.setAppUserId(cursor.getInt(indexapp_user_id));
	} else {
		model.setAppUserId(0);
	}

    int indexdownload_id = cursor.getColumnIndex("download_id");
	if(indexdownload_id != -1 && !cursor.isNull(indexdownload_id)) {
		model.setDownloadId(cursor.getInt(indexdownload_id));
	} else {
		model.setDownloadId(0);
	}

    int indexcontent_id = cursor.getColumnIndex("content_id");
	if(indexcontent_id != -1 && !cursor.isNull(indexcontent_id)) {
		model.setContentId(cursor.getInt(indexcontent_id));
	} else {
		model.setContentId(0);
	}

    int indextype = cursor.getColumnIndex("type");
	if(indextype != -1 && !cursor.isNull(indextype)) {
		model.setType(cursor.getString(indextype));
	} else {
		model.setType(null);
	}

    int indextitle = cursor.getColumnIndex("title");
	if(indextitle != -1 && !cursor.isNull(indextitle)) {
		model.setTitle(cursor.getString(indextitle));
	} else {
		model.setTitle(null);
	}

    int indexfinish_time = cursor.getColumnIndex("finish_time");
	if(indexfinish_time != -1 && !cursor.isNull(indexfinish_time)) {
		model.setFinishTime(cursor.getString(indexfinish_time));
	} else {
		model.setFinishTime(null);
	}

  }

  @Override
  public final boolean exists(DBDownloadHistoryModel model, DatabaseWrapper wrapper) {
    // Returns false for an id of 0 or below without a query. Otherwise it counts rows with the
    // model's `id` and answers true when the count is one or more.
    return model.getId() > 0 && new Select(Method.count())
    .from(DBDownloadHistoryModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(DBDownloadHistoryModel model) {
    ConditionGroup clause = ConditionGroup.clause();
    // Matching on `id` alone means this clause selects at most one row.
    clause.and(DBDownloadHistoryModel_Table.id.eq(model.getId()));
    return clause;
  }

  @Override
  public final DBDownloadHistoryModel newInstance() {
    return new DBDownloadHistoryModel();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    return DBDownloadHistoryModel_Table.getProperty(name);
  }
}
