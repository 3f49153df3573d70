/*
 * DBFlow adapter for the auditions table: it turns DBAuditionModel fields into statement bindings
 * and ContentValues on save, fills a model from a Cursor on load, and supplies the create and
 * insert SQL. Column positions are fixed as id, package_id, title, duration, tag, url. The insert
 * forms bind every column but id, and the full forms bind id first and then reuse the insert
 * binding shifted by one. Column lookups go to DBAuditionModel_Table, and the primary-key clause
 * uses only id.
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

/**
 * This is generated code. Please do not modify
 */
public final class DBAuditionModel_Adapter extends ModelAdapter<DBAuditionModel> {

  /**
   * Constructor that
   * assigns {@link ModelAdapter#databaseDefinition}
   * @param databaseDefinition
   */
  public DBAuditionModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super( databaseDefinition);
  }

  @Override
  public final Class<DBAuditionModel> getModelClass() {
    return DBAuditionModel.class;
  }

  @Override
  public final String getTableName() {
    return "`auditions`";
  }

  @Override
  public final void updateAutoIncrement(DBAuditionModel model, Number id) {
    // Stores the key generated on insert back on the model, narrowing the Number to int.
    model.setId(id.intValue());
  }

  @Override
  public final Number getAutoIncrementingId(DBAuditionModel model) {
    return model.getId();
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return DBAuditionModel_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, DBAuditionModel model) {
    // Leaves out id so AUTOINCREMENT assigns the key; packageId is a primitive int and is always
    // written, while each null string is written as SQL NULL rather than skipped.
    values.put(DBAuditionModel_Table.package_id.getCursorKey(), model.getPackageId());
    if (model.getTitle() != null) {
      values.put(DBAuditionModel_Table.title.getCursorKey(), model.getTitle());
    } else {
      values.putNull(DBAuditionModel_Table.title.getCursorKey());
    }
    if (model.getDuration() != null) {
      values.put(DBAuditionModel_Table.duration.getCursorKey(), model.getDuration());
    } else {
      values.putNull(DBAuditionModel_Table.duration.getCursorKey());
    }
    if (model.getTag() != null) {
      values.put(DBAuditionModel_Table.tag.getCursorKey(), model.getTag());
    } else {
      values.putNull(DBAuditionModel_Table.tag.getCursorKey());
    }
    if (model.getUrl() != null) {
      values.put(DBAuditionModel_Table.url.getCursorKey(), model.getUrl());
    } else {
      values.putNull(DBAuditionModel_Table.url.getCursorKey());
    }
  }

  @Override
  public final void bindToContentValues(ContentValues values, DBAuditionModel model) {
    // Puts id ahead of the other columns, for writes where the key is already known.
    values.put(DBAuditionModel_Table.id.getCursorKey(), model.getId());
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DBAuditionModel model,
      int start) {
    // Placeholders are 1-based: with start 0 the five values fill 1 to 5 of
    // getInsertStatementQuery, and with start 1 they fill 2 to 6 after id.
    statement.bindLong(1 + start, model.getPackageId());
    if (model.getTitle() != null) {
      statement.bindString(2 + start, model.getTitle());
    } else {
      statement.bindNull(2 + start);
    }
    if (model.getDuration() != null) {
      statement.bindString(3 + start, model.getDuration());
    } else {
      statement.bindNull(3 + start);
    }
    if (model.getTag() != null) {
      statement.bindString(4 + start, model.getTag());
    } else {
      statement.bindNull(4 + start);
    }
    if (model.getUrl() != null) {
      statement.bindString(5 + start, model.getUrl());
    } else {
      statement.bindNull(5 + start);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, DBAuditionModel model) {
    // id takes placeholder 1 of getCompiledStatementQuery, so the rest shift by one; e.g. url
    // lands at 5 + 1 = 6.
    statement.bindLong(1, model.getId());
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final String getInsertStatementQuery() {
    // Column order here must match the bind order in bindToInsertStatement, or values land in the
    // wrong columns.
    return "INSERT INTO `auditions`(`package_id`,`title`,`duration`,`tag`,`url`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `auditions`(`id`,`package_id`,`title`,`duration`,`tag`,`url`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery(){
    // IF NOT EXISTS makes running this again harmless; the statement creates no index.
    return  "CREATE TABLE IF NOT EXISTS `auditions`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`package_id` INTEGER,`title` TEXT,`duration` TEXT,`tag` TEXT,`url` TEXT);";
	}

  @Override
  public final void loadFromCursor(Cursor cursor, DBAuditionModel model) {
    // getColumnIndex returns -1 when the query did not select the column, so a partial projection
    // leaves ints at 0 and strings at null instead of throwing; SQL NULL gets the same defaults.
    final int indexid = cursor.getColumnIndex("id");
    if(indexid != -1 && !cursor.isNull(indexid)) {
      model.setId(cursor.getInt(indexid));
    } else {
      model.setId(0);
    }
    final int indexpackage_id = cursor.getColumnIndex("package_id");
    if(indexpackage_id != -1 && !cursor.isNull(indexpackage_id)) {
      model.setPackageId(cursor.getInt(indexpackage_id));
    } else {
      model.setPackageId(0);
    }
    final int indextitle = cursor.getColumnIndex("title");
    if(indextitle != -1 && !cursor.isNull(indextitle)) {
      model.setTitle(cursor.getString(indextitle));
    } else {
      model.setTitle(null);
    }
    final int indexduration = cursor.getColumnIndex("duration");
    if(indexduration != -1 && !cursor.isNull(indexduration)) {
      model.setDuration(cursor.getString(indexduration));
    } else {
      model.setDuration(null);
    }
    final int indextag = cursor.getColumnIndex("tag");
    if(indextag != -1 && !cursor.isNull(indextag)) {
      model.setTag(cursor.getString(indextag));
    } else {
      model.setTag(null);
    }
    final int indexurl = cursor.getColumnIndex("url");
    if(indexurl != -1 && !cursor.isNull(indexurl)) {
      model.setUrl(cursor.getString(indexurl));
    } else {
      model.setUrl(null);
    }
  }

  @Override
  public final boolean exists(DBAuditionModel model, DatabaseWrapper wrapper) {
    // Skips the query when id is 0 or negative, since such a model has no stored key; otherwise
    // counts rows matching the id clause, so a model with id 3 exists only while row 3 does.
    return model.getId() > 0 && new Select(Method.count()).from(DBAuditionModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(DBAuditionModel model) {
    // Matches on id alone, the only primary key column.
    final ConditionGroup clause = ConditionGroup.clause();
    clause.and(DBAuditionModel_Table.id.eq(model.getId()));
    return clause;
  }

  @Override
  public final DBAuditionModel newInstance() {
    return new DBAuditionModel();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    // Delegates, so an unknown name throws IllegalArgumentException from the table class.
    return DBAuditionModel_Table.getProperty(name);
  }
}
