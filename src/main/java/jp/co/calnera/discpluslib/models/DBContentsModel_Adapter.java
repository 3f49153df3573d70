/*
 * Maps DBContentsModel objects to and from the `contents` table through DBFlow's ModelAdapter.
 * Writes take one of two parallel paths. bindToInsertValues fills ContentValues by column key, and
 * bindToInsertStatement binds the 21 columns by position to the `?` placeholders of
 * getInsertStatementQuery, so both must keep the column order used by the INSERT text and by
 * DBContentsModel_Table.getAllColumnProperties. Reads go through loadFromCursor, which finds each
 * column by name and fills a default when the column is absent or NULL. Row identity is the `id`
 * column alone, and column properties and name lookup come from DBContentsModel_Table.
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
 * Model adapter that binds {@link DBContentsModel} to the {@code contents} table and reads it back
 * from a cursor.
 */
public final class DBContentsModel_Adapter extends ModelAdapter<DBContentsModel> {
  /**
   * Creates an adapter for the table
   *
   * @param databaseHolder The holder
   * @param databaseDefinition The database it belongs to
   */
  public DBContentsModel_Adapter(DatabaseHolder databaseHolder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<DBContentsModel> getModelClass() {
    return DBContentsModel.class;
  }

  @Override
  public final String getTableName() {
    // The name is wrapped in backticks, the same quoting used for every identifier in the query
    // strings below.
    return "`contents`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return DBContentsModel_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, DBContentsModel model) {
    // The id and package_id values are put without a null check, unlike the text columns further
    // down.
    values.put(DBContentsModel_Table.id.getCursorKey(), model.getId());

    values.put(DBContentsModel_Table.package_id.getCursorKey(), model.getPackageId());

    // Each nullable text column gets either its value or an explicit NULL under its key, so all 21
    // keys are present after every call. A write built from these values therefore sets every
    // column, including ones whose field is now null.
    if (model.getType() != null) {
      values.put(DBContentsModel_Table.type.getCursorKey(), model.getType());
    } else {
      values.putNull(DBContentsModel_Table.type.getCursorKey());
    }

    if (model.getTitle() != null) {
      values.put(DBContentsModel_Table.title.getCursorKey(), model.getTitle());
    } else {
      values.putNull(DBContentsModel_Table.title.getCursorKey());
    }

    if (model.getDescription() != null) {
      values.put(DBContentsModel_Table.description.getCursorKey(), model.getDescription());
    } else {
      values.putNull(DBContentsModel_Table.description.getCursorKey());
    }

    if (model.getSpecification() != null) {
      values.put(DBContentsModel_Table.specification.getCursorKey(), model.getSpecification());
    } else {
      values.putNull(DBContentsModel_Table.specification.getCursorKey());
    }

    if (model.getContentsDuration() != null) {
      values.put(DBContentsModel_Table.contents_duration.getCursorKey(), model.getContentsDuration());
    } else {
      values.putNull(DBContentsModel_Table.contents_duration.getCursorKey());
    }

    // The size, page, jacket_id, thumbnail id and content_open values are put directly, with no
    // null branch, like id and package_id.
    values.put(DBContentsModel_Table.size.getCursorKey(), model.getSize());

    if (model.getHash() != null) {
      values.put(DBContentsModel_Table.hash.getCursorKey(), model.getHash());
    } else {
      values.putNull(DBContentsModel_Table.hash.getCursorKey());
    }

    values.put(DBContentsModel_Table.page.getCursorKey(), model.getPage());

    if (model.getDisplay() != null) {
      values.put(DBContentsModel_Table.display.getCursorKey(), model.getDisplay());
    } else {
      values.putNull(DBContentsModel_Table.display.getCursorKey());
    }

    values.put(DBContentsModel_Table.jacket_id.getCursorKey(), model.getJacketId());

    if (model.getDownloadEndDate() != null) {
      values.put(DBContentsModel_Table.download_enddate.getCursorKey(), model.getDownloadEndDate());
    } else {
      values.putNull(DBContentsModel_Table.download_enddate.getCursorKey());
    }

    values.put(DBContentsModel_Table.image_thumbnail_l_id.getCursorKey(), model.getImageThumbnailLId());

    if (model.getImageThumbnailLExt() != null) {
      values.put(DBContentsModel_Table.image_thumbnail_l_ext.getCursorKey(), model.getImageThumbnailLExt());
    } else {
      values.putNull(DBContentsModel_Table.image_thumbnail_l_ext.getCursorKey());
    }

    values.put(DBContentsModel_Table.image_thumbnail_m_id.getCursorKey(), model.getImageThumbnailMId());

    if (model.getImageThumbnailMExt() != null) {
      values.put(DBContentsModel_Table.image_thumbnail_m_ext.getCursorKey(), model.getImageThumbnailMExt());
    } else {
      values.putNull(DBContentsModel_Table.image_thumbnail_m_ext.getCursorKey());
    }

    values.put(DBContentsModel_Table.image_thumbnail_s_id.getCursorKey(), model.getImageThumbnailSId());

    if (model.getImageThumbnailSExt() != null) {
      values.put(DBContentsModel_Table.image_thumbnail_s_ext.getCursorKey(), model.getImageThumbnailSExt());
    } else {
      values.putNull(DBContentsModel_Table.image_thumbnail_s_ext.getCursorKey());
    }

    values.put(DBContentsModel_Table.content_open.getCursorKey(), model.getContentOpen());

    if (model.getUpdateDateTime() != null) {
      values.put(DBContentsModel_Table.update_date_time.getCursorKey(), model.getUpdateDateTime());
    } else {
      values.putNull(DBContentsModel_Table.update_date_time.getCursorKey());
    }

  }

  @Override
  public final void bindToContentValues(ContentValues values, DBContentsModel model) {
    // Delegates to bindToInsertValues, so this path writes the same full set of columns, primary
    // key id included.
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DBContentsModel model, int start) {
    // Bind positions run from start + 1 to start + 21 because statement parameters are 1-based,
    // and start shifts them when earlier parameters come first. With start 0, id goes to 1 and
    // update_date_time to 21. With start 5, they go to 6 and 26. The order must match the column
    // list in getInsertStatementQuery.
    statement.bindLong(start + 1, model.getId());

    statement.bindLong(start + 2, model.getPackageId());

    // A null text field is bound with bindNull at the same index, so each placeholder receives a
    // value on every call.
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

    if (model.getDescription() != null) {
      statement.bindString(start + 5, model.getDescription());
    } else {
      statement.bindNull(start + 5);
    }

    if (model.getSpecification() != null) {
      statement.bindString(start + 6, model.getSpecification());
    } else {
      statement.bindNull(start + 6);
    }

    if (model.getContentsDuration() != null) {
      statement.bindString(start + 7, model.getContentsDuration());
    } else {
      statement.bindNull(start + 7);
    }

    // The integer-valued fields are bound with bindLong to match the INTEGER columns in
    // getCreationQuery.
    statement.bindLong(start + 8, model.getSize());

    if (model.getHash() != null) {
      statement.bindString(start + 9, model.getHash());
    } else {
      statement.bindNull(start + 9);
    }

    statement.bindLong(start + 10, model.getPage());

    if (model.getDisplay() != null) {
      statement.bindString(start + 11, model.getDisplay());
    } else {
      statement.bindNull(start + 11);
    }

    statement.bindLong(start + 12, model.getJacketId());

    if (model.getDownloadEndDate() != null) {
      statement.bindString(start + 13, model.getDownloadEndDate());
    } else {
      statement.bindNull(start + 13);
    }

    statement.bindLong(start + 14, model.getImageThumbnailLId());

    if (model.getImageThumbnailLExt() != null) {
      statement.bindString(start + 15, model.getImageThumbnailLExt());
    } else {
      statement.bindNull(start + 15);
    }

    statement.bindLong(start + 16, model.getImageThumbnailMId());

    if (model.getImageThumbnailMExt() != null) {
      statement.bindString(start + 17, model.getImageThumbnailMExt());
    } else {
      statement.bindNull(start + 17);
    }

    statement.bindLong(start + 18, model.getImageThumbnailSId());

    if (model.getImageThumbnailSExt() != null) {
      statement.bindString(start + 19, model.getImageThumbnailSExt());
    } else {
      statement.bindNull(start + 19);
    }

    statement.bindLong(start + 20, model.getContentOpen());

    if (model.getUpdateDateTime() != null) {
      statement.bindString(start + 21, model.getUpdateDateTime());
    } else {
      statement.bindNull(start + 21);
    }

  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, DBContentsModel model) {
    // A start of 0 fills placeholders 1 through 21, which covers every `?` in the compiled insert
    // statement.
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    // The 21 columns listed here define the positions bindToInsertStatement binds to. Reordering
    // or adding a column means changing the bind indexes and the ContentValues keys together.
    return "INSERT INTO `contents`(`id`,`package_id`,`type`,`title`,`description`,`specification`,`contents_duration`,`size`,`hash`,`page`,`display`,`jacket_id`,`download_enddate`,`image_thumbnail_l_id`,`image_thumbnail_l_ext`,`image_thumbnail_m_id`,`image_thumbnail_m_ext`,`image_thumbnail_s_id`,`image_thumbnail_s_ext`,`content_open`,`update_date_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // This is the same text as getInsertStatementQuery, so the compiled statement uses the same
    // positional binding.
    return "INSERT INTO `contents`(`id`,`package_id`,`type`,`title`,`description`,`specification`,`contents_duration`,`size`,`hash`,`page`,`display`,`jacket_id`,`download_enddate`,`image_thumbnail_l_id`,`image_thumbnail_l_ext`,`image_thumbnail_m_id`,`image_thumbnail_m_ext`,`image_thumbnail_s_id`,`image_thumbnail_s_ext`,`content_open`,`update_date_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // `id` is the only key and no column has NOT NULL or a default. IF NOT EXISTS makes running
    // this on an existing table a no-op. The package_id index declared in DBContentsModel_Table is
    // not part of this statement.
    return "CREATE TABLE IF NOT EXISTS `contents`(`id` INTEGER,`package_id` INTEGER,`type` TEXT,`title` TEXT,`description` TEXT,`specification` TEXT,`contents_duration` TEXT,`size` INTEGER,`hash` TEXT,`page` INTEGER,`display` TEXT,`jacket_id` INTEGER,`download_enddate` TEXT,`image_thumbnail_l_id` INTEGER,`image_thumbnail_l_ext` TEXT,`image_thumbnail_m_id` INTEGER,`image_thumbnail_m_ext` TEXT,`image_thumbnail_s_id` INTEGER,`image_thumbnail_s_ext` TEXT,`content_open` INTEGER,`update_date_time` TEXT, PRIMARY KEY(`id`));";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, DBContentsModel model) {
    // getColumnIndex returns -1 when the cursor's projection lacks the column. Together with the
    // isNull check, a missing column and a NULL value load the same way: 0 for numeric fields and
    // null for text fields. For example, a query selecting only id and title leaves type null and
    // size 0. Every field is assigned on each call, so a reused model keeps nothing from a
    // previous row.
    int index_id = cursor.getColumnIndex("id");
    if (index_id != -1 && !cursor.isNull(index_id)) {
      model.setId(cursor.getInt(index_id));
    } else {
      model.setId(0);
    }

    int index_packageId = cursor.getColumnIndex("package_id");
    if (index_packageId != -1 && !cursor.isNull(index_packageId)) {
      model.setPackageId(cursor.getInt(index_packageId));
    } else {
      model.setPackageId(0);
    }

    int index_type = cursor.getColumnIndex("type");
    if (index_type != -1 && !cursor.isNull(index_type)) {
      // Text columns are read with getString, and the fallback branch sets null rather than an
      // empty string.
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

    int index_description = cursor.getColumnIndex("description");
    if (index_description != -1 && !cursor.isNull(index_description)) {
      model.setDescription(cursor.getString(index_description));
    } else {
      model.setDescription(null);
    }

    int index_specification = cursor.getColumnIndex("specification");
    if (index_specification != -1 && !cursor.isNull(index_specification)) {
      model.setSpecification(cursor.getString(index_specification));
    } else {
      model.setSpecification(null);
    }

    int index_contentsDuration = cursor.getColumnIndex("contents_duration");
    if (index_contentsDuration != -1 && !cursor.isNull(index_contentsDuration)) {
      model.setContentsDuration(cursor.getString(index_contentsDuration));
    } else {
      model.setContentsDuration(null);
    }

    int index_size = cursor.getColumnIndex("size");
    if (index_size != -1 && !cursor.isNull(index_size)) {
      // Numeric columns are read back with getInt, and the fallback for a missing or NULL value is
      // 0.
      model.setSize(cursor.getInt(index_size));
    } else {
      model.setSize(0);
    }

    int index_hash = cursor.getColumnIndex("hash");
    if (index_hash != -1 && !cursor.isNull(index_hash)) {
      model.setHash(cursor.getString(index_hash));
    } else {
      model.setHash(null);
    }

    int index_page = cursor.getColumnIndex("page");
    if (index_page != -1 && !cursor.isNull(index_page)) {
      model.setPage(cursor.getInt(index_page));
    } else {
      model.setPage(0);
    }

    int index_display = cursor.getColumnIndex("display");
    if (index_display != -1 && !cursor.isNull(index_display)) {
      model.setDisplay(cursor.getString(index_display));
    } else {
      model.setDisplay(null);
    }

    int index_jacketId = cursor.getColumnIndex("jacket_id");
    if (index_jacketId != -1 && !cursor.isNull(index_jacketId)) {
      model.setJacketId(cursor.getInt(index_jacketId));
    } else {
      model.setJacketId(0);
    }

    int index_downloadEndDate = cursor.getColumnIndex("download_enddate");
    if (index_downloadEndDate != -1 && !cursor.isNull(index_downloadEndDate)) {
      model.setDownloadEndDate(cursor.getString(index_downloadEndDate));
    } else {
      model.setDownloadEndDate(null);
    }

    int index_imageThumbnailLId = cursor.getColumnIndex("image_thumbnail_l_id");
    if (index_imageThumbnailLId != -1 && !cursor.isNull(index_imageThumbnailLId)) {
      model.setImageThumbnailLId(cursor.getInt(index_imageThumbnailLId));
    } else {
      model.setImageThumbnailLId(0);
    }

    int index_imageThumbnailLExt = cursor.getColumnIndex("image_thumbnail_l_ext");
    if (index_imageThumbnailLExt != -1 && !cursor.isNull(index_imageThumbnailLExt)) {
      model.setImageThumbnailLExt(cursor.getString(index_imageThumbnailLExt));
    } else {
      model.setImageThumbnailLExt(null);
    }

    int index_imageThumbnailMId = cursor.getColumnIndex("image_thumbnail_m_id");
    if (index_imageThumbnailMId != -1 && !cursor.isNull(index_imageThumbnailMId)) {
      model.setImageThumbnailMId(cursor.getInt(index_imageThumbnailMId));
    } else {
      model.setImageThumbnailMId(0);
    }

    int index_imageThumbnailMExt = cursor.getColumnIndex("image_thumbnail_m_ext");
    if (index_imageThumbnailMExt != -1 && !cursor.isNull(index_imageThumbnailMExt)) {
      model.setImageThumbnailMExt(cursor.getString(index_imageThumbnailMExt));
    } else {
      model.setImageThumbnailMExt(null);
    }

    int index_imageThumbnailSId = cursor.getColumnIndex("image_thumbnail_s_id");
    if (index_imageThumbnailSId != -1 && !cursor.isNull(index_imageThumbnailSId)) {
      model.setImageThumbnailSId(cursor.getInt(index_imageThumbnailSId));
    } else {
      model.setImageThumbnailSId(0);
    }

    int index_imageThumbnailSExt = cursor.getColumnIndex("image_thumbnail_s_ext");
    if (index_imageThumbnailSExt != -1 && !cursor.isNull(index_imageThumbnailSExt)) {
      model.setImageThumbnailSExt(cursor.getString(index_imageThumbnailSExt));
    } else {
      model.setImageThumbnailSExt(null);
    }

    int index_contentOpen = cursor.getColumnIndex("content_open");
    if (index_contentOpen != -1 && !cursor.isNull(index_contentOpen)) {
      model.setContentOpen(cursor.getInt(index_contentOpen));
    } else {
      model.setContentOpen(0);
    }

    int index_updateDateTime = cursor.getColumnIndex("update_date_time");
    if (index_updateDateTime != -1 && !cursor.isNull(index_updateDateTime)) {
      model.setUpdateDateTime(cursor.getString(index_updateDateTime));
    } else {
      model.setUpdateDateTime(null);
    }

  }

  @Override
  public final boolean exists(DBContentsModel model, DatabaseWrapper wrapper) {
    // This counts the rows that match the id-only clause from getPrimaryConditionClause and
    // reports true when the count is at least one.
    return new Select(Method.count()).from(DBContentsModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(DBContentsModel model) {
    // The clause holds a single equality on id. A model with id 42 yields WHERE `id`=42, and any
    // two models sharing an id refer to the same row.
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(DBContentsModel_Table.id.eq(model.getId()));
    return clause;
  }

  @Override
  public final DBContentsModel newInstance() {
    // Creates an empty model that loadFromCursor then fills field by field.
    return new DBContentsModel();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    // Delegates to DBContentsModel_Table.getProperty, so an unknown column name throws
    // IllegalArgumentException instead of returning null.
    return DBContentsModel_Table.getProperty(name);
  }
}
