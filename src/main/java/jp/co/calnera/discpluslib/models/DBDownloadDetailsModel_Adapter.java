/*
 * Maps DBDownloadDetailsModel objects to and from the `download_details` SQLite table through
 * DBFlow's ModelAdapter contract. Writes go through the bind methods. These fill either
 * ContentValues or statement placeholders in the same column order as the two INSERT strings.
 * Reads go through loadFromCursor, which copies one cursor row back onto a model. The `id` column
 * is auto-incremented: the insert paths leave it out, updateAutoIncrement stores the new key on
 * the model, and exists and getPrimaryConditionClause then use that key to find the row. Lookups
 * of column descriptors by name are delegated to DBDownloadDetailsModel_Table.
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

public final class DBDownloadDetailsModel_Adapter extends ModelAdapter<DBDownloadDetailsModel> {
  public DBDownloadDetailsModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<DBDownloadDetailsModel> getModelClass() {
    return DBDownloadDetailsModel.class;
  }

  @Override
  public final String getTableName() {
    return "`download_details`";
  }

  @Override
  public final void updateAutoIncrement(DBDownloadDetailsModel model, Number id) {
    // intValue keeps only the low 32 bits, so a key above Integer.MAX_VALUE would not come back
    // unchanged on the model.
    model.setId(id.intValue());
  }

  @Override
  public final Number getAutoIncrementingId(DBDownloadDetailsModel model) {
    return model.getId();
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return DBDownloadDetailsModel_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, DBDownloadDetailsModel model) {
    // Leaves out `id` so SQLite assigns it. The three numeric columns and the last three are
    // always written. A null text field is stored as an explicit SQL NULL rather than skipped, so
    // all nine keys are always present.
    values.put(DBDownloadDetailsModel_Table.download_id.getCursorKey(), model.getDownloadId());
    values.put(DBDownloadDetailsModel_Table.content_id.getCursorKey(), model.getContentId());
    if (model.getType() != null) {
      values.put(DBDownloadDetailsModel_Table.type.getCursorKey(), model.getType());
    } else {
      values.putNull(DBDownloadDetailsModel_Table.type.getCursorKey());
    }

    if (model.getUrlPath() != null) {
      values.put(DBDownloadDetailsModel_Table.url_path.getCursorKey(), model.getUrlPath());
    } else {
      values.putNull(DBDownloadDetailsModel_Table.url_path.getCursorKey());
    }

    if (model.getFilename() != null) {
      values.put(DBDownloadDetailsModel_Table.filename.getCursorKey(), model.getFilename());
    } else {
      values.putNull(DBDownloadDetailsModel_Table.filename.getCursorKey());
    }

    if (model.getHash() != null) {
      values.put(DBDownloadDetailsModel_Table.hash.getCursorKey(), model.getHash());
    } else {
      values.putNull(DBDownloadDetailsModel_Table.hash.getCursorKey());
    }

    values.put(DBDownloadDetailsModel_Table.size.getCursorKey(), model.getSize());
    values.put(DBDownloadDetailsModel_Table.tmp_file_size.getCursorKey(), model.getTmpFileSize());
    values.put(DBDownloadDetailsModel_Table.retry_status.getCursorKey(), model.getRetryStatus());
  }

  @Override
  public final void bindToContentValues(ContentValues values, DBDownloadDetailsModel model) {
    // Puts the primary key ahead of the other nine columns, so the values carry all ten keys, as a
    // write by key needs.
    values.put(DBDownloadDetailsModel_Table.id.getCursorKey(), model.getId());
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement,
      DBDownloadDetailsModel model, int start) {
    // Placeholders are 1-based and offset by start. With start 0, the nine values fill slots 1 to
    // 9 of getInsertStatementQuery. With start 1, as called from bindToStatement, type lands in
    // slot 4 and retry_status in slot 10. This order must stay in step with both INSERT strings.
    statement.bindLong(1 + start, model.getDownloadId());
    statement.bindLong(2 + start, model.getContentId());
    if (model.getType() != null) {
      statement.bindString(3 + start, model.getType());
    } else {
      statement.bindNull(3 + start);
    }

    if (model.getUrlPath() != null) {
      statement.bindString(4 + start, model.getUrlPath());
    } else {
      statement.bindNull(4 + start);
    }

    if (model.getFilename() != null) {
      statement.bindString(5 + start, model.getFilename());
    } else {
      statement.bindNull(5 + start);
    }

    if (model.getHash() != null) {
      statement.bindString(6 + start, model.getHash());
    } else {
      statement.bindNull(6 + start);
    }

    statement.bindLong(7 + start, model.getSize());
    statement.bindLong(8 + start, model.getTmpFileSize());
    statement.bindLong(9 + start, model.getRetryStatus());
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, DBDownloadDetailsModel model) {
    // Slot 1 takes `id`, the first column of getCompiledStatementQuery, which is why every other
    // field is shifted by a start of 1.
    statement.bindLong(1, model.getId());
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final String getInsertStatementQuery() {
    // Nine placeholders without `id`, filled by bindToInsertStatement with start 0 so the database
    // picks the key.
    return "INSERT INTO `download_details`(`download_id`,`content_id`,`type`,`url_path`,`filename`,`hash`,`size`,`tmp_file_size`,`retry_status`) VALUES (?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Ten placeholders with `id` first, filled by bindToStatement.
    return "INSERT INTO `download_details`(`id`,`download_id`,`content_id`,`type`,`url_path`,`filename`,`hash`,`size`,`tmp_file_size`,`retry_status`) VALUES (?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // Only `id` carries a constraint; every other column accepts NULL at the schema level.
    return "CREATE TABLE IF NOT EXISTS `download_details`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`download_id` INTEGER,`content_id` INTEGER,`type` TEXT,`url_path` TEXT,`filename` TEXT,`hash` TEXT,`size` INTEGER,`tmp_file_size` INTEGER,`retry_status` INTEGER);";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, DBDownloadDetailsModel model) {
    // Each column is looked up by name. A column absent from the cursor (index -1) or holding SQL
    // NULL resets the field to 0 for numbers or null for text. As a result, a narrow projection
    // never leaves values from an earlier load on a reused model.
    int indexid = cursor.getColumnIndex("id");
	if(indexid != -1 && !cursor.isNull(indexid)) {
		model.setId(cursor.getInt(indexid));
	} else {
		model.setId(0);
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

    int indexurl_path = cursor.getColumnIndex("url_path");
	if(indexurl_path != -1 && !cursor.isNull(indexurl_path)) {
		model.setUrlPath(cursor.getString(indexurl_path));
	} else {
		model.setUrlPath(null);
	}

    int indexfilename = cursor.getColumnIndex("filename");
	if(indexfilename != -1 && !cursor.isNull(indexfilename)) {
		model.setFilename(cursor.getString(indexfilename));
	} else {
		model.setFilename(null);
	}

    int indexhash = cursor.getColumnIndex("hash");
	if(indexhash != -1 && !cursor.isNull(indexhash)) {
		model.setHash(cursor.getString(indexhash));
	} else {
		model.setHash(null);
	}

    int indexsize = cursor.getColumnIndex("size");
	if(indexsize != -1 && !cursor.isNull(indexsize)) {
		// size and tmp_file_size are read with getLong, while the other numeric columns go through
		// getInt.
		model.setSize(cursor.getLong(indexsize));
	} else {
		model.setSize(0);
	}

    int indextmp_file_size = cursor.getColumnIndex("tmp_file_size");
	if(indextmp_file_size != -1 && !cursor.isNull(indextmp_file_size)) {
		model.setTmpFileSize(cursor.getLong(indextmp_file_size));
	} else {
		model.setTmpFileSize(0);
	}

    int indexretry_status = cursor.getColumnIndex("retry_status");
	if(indexretry_status != -1 && !cursor.isNull(indexretry_status)) {
		model.setRetryStatus(cursor.getInt(indexretry_status));
	} else {
		model.setRetryStatus(0);
	}

  }

  @Override
  public final boolean exists(DBDownloadDetailsModel model, DatabaseWrapper wrapper) {
    // An id of 0 or below, as on a model never inserted, short-circuits to false without touching
    // the database. Otherwise it counts rows whose `id` equals the model's and reports true for a
    // count of one or more.
    return model.getId() > 0 && new Select(Method.count())
    .from(DBDownloadDetailsModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(DBDownloadDetailsModel model) {
    ConditionGroup clause = ConditionGroup.clause();
    // The key alone identifies a row, so anything using this clause reaches at most the single row
    // with that `id`.
    clause.and(DBDownloadDetailsModel_Table.id.eq(model.getId()));
    return clause;
  }

  @Override
  public final DBDownloadDetailsModel newInstance() {
    return new DBDownloadDetailsModel();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    // A name that matches no column of this table makes the table class throw
    // IllegalArgumentException.
    return DBDownloadDetailsModel_Table.getProperty(name);
  }
}
