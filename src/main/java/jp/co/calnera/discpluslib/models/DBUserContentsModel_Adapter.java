/*
 * Maps DBUserContentsModel to the user_contents table for DBFlow. It supplies the table's SQL,
 * binds model fields to insert statements and ContentValues, reads rows back from a cursor and
 * tests whether a row exists. The primary key is the triple of content_id, app_user_id and
 * package_id, and no column auto-increments, so every column, keys included, is written on insert.
 * Column keys and properties come from DBUserContentsModel_Table, and the binding order here must
 * stay in step with the column order in the insert query text.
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

public final class DBUserContentsModel_Adapter extends ModelAdapter<DBUserContentsModel> {
  /**
   * The holder argument is not used; only the database definition goes to the superclass.
   */
  public DBUserContentsModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<DBUserContentsModel> getModelClass() {
    return DBUserContentsModel.class;
  }

  @Override
  public final String getTableName() {
    return "`user_contents`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return DBUserContentsModel_Table.getAllColumnProperties();
  }

  /**
   * Fills ContentValues with all six columns. downloadCount is the only field that can be null, so
   * it alone needs an explicit putNull. The model's isUnlimited field goes to the
   * download_unlimited column.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, DBUserContentsModel model) {
    values.put(DBUserContentsModel_Table.content_id.getCursorKey(), model.getContentId());
    values.put(DBUserContentsModel_Table.app_user_id.getCursorKey(), model.getAppUserId());
    values.put(DBUserContentsModel_Table.package_id.getCursorKey(), model.getPackageId());
    values.put(DBUserContentsModel_Table.downloaded.getCursorKey(), model.getDownloaded());
    if (model.getDownloadCount() != null) {
      values.put(DBUserContentsModel_Table.download_count.getCursorKey(), model.getDownloadCount());
    } else {
      values.putNull(DBUserContentsModel_Table.download_count.getCursorKey());
    }
    values.put(DBUserContentsModel_Table.download_unlimited.getCursorKey(), model.getIsUnlimited());
  }

  /**
   * Update values are the same as insert values because there is no auto-increment column to add.
   */
  @Override
  public final void bindToContentValues(ContentValues values, DBUserContentsModel model) {
    bindToInsertValues(values, model);
  }

  /**
   * Binds the six placeholders in query order, offset by start. With start 0 the parameters are 1
   * to 6, matching content_id through download_unlimited in the INSERT text.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DBUserContentsModel model,
      int start) {
    statement.bindLong(start + 1, model.getContentId());
    statement.bindLong(start + 2, model.getAppUserId());
    statement.bindLong(start + 3, model.getPackageId());
    statement.bindLong(start + 4, model.getDownloaded());
    if (model.getDownloadCount() != null) {
      statement.bindString(start + 5, model.getDownloadCount());
    } else {
      statement.bindNull(start + 5);
    }
    statement.bindLong(start + 6, model.getIsUnlimited());
  }

  /**
   * Uses offset 0 because the compiled query lists the same six columns as the insert query.
   */
  @Override
  public final void bindToStatement(DatabaseStatement statement, DBUserContentsModel model) {
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `user_contents`(`content_id`,`app_user_id`,`package_id`,`downloaded`,`download_count`,`download_unlimited`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `user_contents`(`content_id`,`app_user_id`,`package_id`,`downloaded`,`download_count`,`download_unlimited`) VALUES (?,?,?,?,?,?)";
  }

  /**
   * Declares the three-column composite primary key, so a second row with the same content, user
   * and package ids violates that key.
   */
  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `user_contents`(`content_id` INTEGER,`app_user_id` INTEGER,`package_id` INTEGER,`downloaded` INTEGER,`download_count` TEXT,`download_unlimited` INTEGER, PRIMARY KEY(`content_id`,`app_user_id`,`package_id`));";
  }

  /**
   * Looks up each column by name. A column missing from the cursor (index -1) or holding NULL sets
   * the field to 0, or to null for downloadCount, so a partial projection still yields a model
   * with every field set.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, DBUserContentsModel model) {
    final int indexcontent_id = cursor.getColumnIndex("content_id");
    if (indexcontent_id != -1 && !cursor.isNull(indexcontent_id)) {
      model.setContentId(cursor.getInt(indexcontent_id));
    } else {
      model.setContentId(0);
    }
    final int indexapp_user_id = cursor.getColumnIndex("app_user_id");
    if (indexapp_user_id != -1 && !cursor.isNull(indexapp_user_id)) {
      model.setAppUserId(cursor.getInt(indexapp_user_id));
    } else {
      model.setAppUserId(0);
    }
    final int indexpackage_id = cursor.getColumnIndex("package_id");
    if (indexpackage_id != -1 && !cursor.isNull(indexpackage_id)) {
      model.setPackageId(cursor.getInt(indexpackage_id));
    } else {
      model.setPackageId(0);
    }
    final int indexdownloaded = cursor.getColumnIndex("downloaded");
    if (indexdownloaded != -1 && !cursor.isNull(indexdownloaded)) {
      model.setDownloaded(cursor.getInt(indexdownloaded));
    } else {
      model.setDownloaded(0);
    }
    final int indexdownload_count = cursor.getColumnIndex("download_count");
    if (indexdownload_count != -1 && !cursor.isNull(indexdownload_count)) {
      model.setDownloadCount(cursor.getString(indexdownload_count));
    } else {
      model.setDownloadCount(null);
    }
    final int indexdownload_unlimited = cursor.getColumnIndex("download_unlimited");
    if (indexdownload_unlimited != -1 && !cursor.isNull(indexdownload_unlimited)) {
      model.setIsUnlimited(cursor.getInt(indexdownload_unlimited));
    } else {
      model.setIsUnlimited(0);
    }
  }

  /**
   * Counts the rows that match the full primary key. There is no early check on zero ids, so a
   * model whose ids are all 0 still runs the query.
   */
  @Override
  public final boolean exists(DBUserContentsModel model, DatabaseWrapper wrapper) {
    return new Select(Method.count()).from(DBUserContentsModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  /**
   * Joins the three key columns with AND, so a row matches only when its content, user and package
   * ids all equal the model's.
   */
  @Override
  public final ConditionGroup getPrimaryConditionClause(DBUserContentsModel model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(DBUserContentsModel_Table.content_id.eq(model.getContentId()));
    clause.and(DBUserContentsModel_Table.app_user_id.eq(model.getAppUserId()));
    clause.and(DBUserContentsModel_Table.package_id.eq(model.getPackageId()));
    return clause;
  }

  @Override
  public final DBUserContentsModel newInstance() {
    return new DBUserContentsModel();
  }

  /**
   * Delegates to the table class, which throws IllegalArgumentException for any name that is not a
   * user_contents column.
   */
  @Override
  public final BaseProperty getProperty(String name) {
    return DBUserContentsModel_Table.getProperty(name);
  }
}
