/*
 * Maps DBNotificationModel objects to and from the `notification` table for DBFlow. There is no
 * autoincrement column: the caller supplies the composite key (app_user_id, id). As a result, the
 * insert and full-row binders write the same six columns, and both query strings are identical.
 * Rows are read back by column name. exists and getPrimaryConditionClause match on both key
 * columns.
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

public final class DBNotificationModel_Adapter extends ModelAdapter<DBNotificationModel> {

  public DBNotificationModel_Adapter(DatabaseHolder databaseHolder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<DBNotificationModel> getModelClass() { return DBNotificationModel.class; }

  @Override
  public final String getTableName() { return "`notification`"; }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return DBNotificationModel_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, DBNotificationModel model) {
    values.put(DBNotificationModel_Table.app_user_id.getCursorKey(), model.getAppUserId());
    // The id is bound as an ordinary value because nothing in this table generates it; the model
    // must carry it before saving.
    values.put(DBNotificationModel_Table.id.getCursorKey(), model.getId());
    if (model.getReleaseDate() != null) {
      values.put(DBNotificationModel_Table.release_date.getCursorKey(), model.getReleaseDate());
    } else {
      values.putNull(DBNotificationModel_Table.release_date.getCursorKey());
    }
    if (model.getTitle() != null) {
      values.put(DBNotificationModel_Table.title.getCursorKey(), model.getTitle());
    } else {
      values.putNull(DBNotificationModel_Table.title.getCursorKey());
    }
    values.put(DBNotificationModel_Table.read.getCursorKey(), model.getRead());
    if (model.getUrl() != null) {
      values.put(DBNotificationModel_Table.url.getCursorKey(), model.getUrl());
    } else {
      values.putNull(DBNotificationModel_Table.url.getCursorKey());
    }
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues, DBNotificationModel model) {
    // The key columns are already among the insert values, so nothing is added here.
    bindToInsertValues(contentValues, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DBNotificationModel model, int start) {
    statement.bindLong(start + 1, model.getAppUserId());
    statement.bindLong(start + 2, model.getId());
    if (model.getReleaseDate() != null) {
      statement.bindString(start + 3, model.getReleaseDate());
    } else {
      statement.bindNull(start + 3);
    }
    if (model.getTitle() != null) {
      statement.bindString(start + 4, model.getTitle());
    } else {
      statement.bindNull(start + 4);
    }
    statement.bindLong(start + 5, model.getRead());
    if (model.getUrl() != null) {
      statement.bindString(start + 6, model.getUrl());
    } else {
      statement.bindNull(start + 6);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, DBNotificationModel model) {
    // With start 0, app_user_id fills placeholder 1 and url fills placeholder 6.
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `notification`(`app_user_id`,`id`,`release_date`,`title`,`read`,`url`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // This is identical to getInsertStatementQuery because no column is left to SQLite.
    return "INSERT INTO `notification`(`app_user_id`,`id`,`release_date`,`title`,`read`,`url`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // Under the composite key, the same notification id may appear once for each app_user_id.
    return "CREATE TABLE IF NOT EXISTS `notification`(`app_user_id` INTEGER,`id` INTEGER,`release_date` TEXT,`title` TEXT,`read` INTEGER,`url` TEXT, PRIMARY KEY(`app_user_id`,`id`));";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, DBNotificationModel model) {
    int index_app_user_id = cursor.getColumnIndex("app_user_id");
    if (index_app_user_id != -1 && !cursor.isNull(index_app_user_id)) {
      model.setAppUserId(cursor.getInt(index_app_user_id));
    } else {
      model.setAppUserId(0);
    }
    int index_id = cursor.getColumnIndex("id");
    if (index_id != -1 && !cursor.isNull(index_id)) {
      model.setId(cursor.getInt(index_id));
    } else {
      model.setId(0);
    }
    int index_release_date = cursor.getColumnIndex("release_date");
    if (index_release_date != -1 && !cursor.isNull(index_release_date)) {
      model.setReleaseDate(cursor.getString(index_release_date));
    } else {
      model.setReleaseDate(null);
    }
    int index_title = cursor.getColumnIndex("title");
    if (index_title != -1 && !cursor.isNull(index_title)) {
      model.setTitle(cursor.getString(index_title));
    } else {
      model.setTitle(null);
    }
    int index_read = cursor.getColumnIndex("read");
    if (index_read != -1 && !cursor.isNull(index_read)) {
      model.setRead(cursor.getInt(index_read));
    } else {
      model.setRead(0);
    }
    int index_url = cursor.getColumnIndex("url");
    if (index_url != -1 && !cursor.isNull(index_url)) {
      model.setUrl(cursor.getString(index_url));
    } else {
      model.setUrl(null);
    }
  }

  @Override
  public final boolean exists(DBNotificationModel model, DatabaseWrapper wrapper) {
    // No guard precedes the count, so even a model with both key values at 0 triggers the query.
    return new Select(Method.count()).from(DBNotificationModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(DBNotificationModel model) {
    // Both key columns are ANDed. For example, app_user_id 5 with id 12 matches only the row where
    // app_user_id = 5 AND id = 12.
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(DBNotificationModel_Table.app_user_id.eq(model.getAppUserId()));
    clause.and(DBNotificationModel_Table.id.eq(model.getId()));
    return clause;
  }

  @Override
  public final BaseProperty getProperty(String name) {
    return DBNotificationModel_Table.getProperty(name);
  }

  @Override
  public final DBNotificationModel newInstance() {
    return new DBNotificationModel();
  }
}
