/*
 * Maps DBPackageModel objects to and from rows of the SQLite table `package` for the DBFlow
 * library, which calls this ModelAdapter subclass to create the table, save rows, load them and
 * check whether they exist. Writing goes one of two ways: bindToInsertValues fills ContentValues
 * keyed by column name, while bindToInsertStatement binds the same 35 values by position into the
 * statement text from getInsertStatementQuery. Reading goes through loadFromCursor, which finds
 * each column by name and fills the model through its setters, falling back to 0 or null. The
 * column `id` is the sole primary key, and getPrimaryConditionClause turns it into the WHERE
 * clause that exists runs. The column order in the insert query, the creation query and the
 * positional binding must stay in step.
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
 * Final adapter for the `package` table; the column keys and properties it uses come from
 * DBPackageModel_Table, so a column added there must also be added to every binding, query and
 * cursor-reading method here.
 */
public final class DBPackageModel_Adapter extends ModelAdapter<DBPackageModel> {
  /**
   * Only the database definition reaches the ModelAdapter superclass; the holder argument is
   * accepted to fit the constructor shape the library calls with.
   */
  public DBPackageModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  /**
   * Tells DBFlow which model type this adapter reads and writes, so it can find this adapter for
   * DBPackageModel instances.
   */
  @Override
  public final Class<DBPackageModel> getModelClass() {
    return DBPackageModel.class;
  }

  /**
   * The name is wrapped in backticks so it can be dropped straight into SQL text; the same quoted
   * name appears in the insert and creation queries below.
   */
  @Override
  public final String getTableName() {
    return "`package`";
  }

  /**
   * Delegates to DBPackageModel_Table, which holds the property objects for all columns of this
   * table.
   */
  @Override
  public final IProperty[] getAllColumnProperties() {
    return DBPackageModel_Table.getAllColumnProperties();
  }

  /**
   * Fills ContentValues for an insert, keyed by each column's cursor key; every one of the 35
   * columns gets a key, so the result always describes a full row, never a partial one.
   */
  @Override
  public final void bindToInsertValues(ContentValues contentValues, DBPackageModel model) {
    // The id getter feeds put with no null check, as do the other numeric columns below, so these
    // always carry a number and never SQL NULL.
    contentValues.put(DBPackageModel_Table.id.getCursorKey(), model.getId());

    // Each nullable text column gets an explicit putNull rather than being left out, so the key is
    // still present and the stored value becomes NULL instead of keeping an older value or a
    // column default.
    if (model.getNo() != null) {
      contentValues.put(DBPackageModel_Table.no.getCursorKey(), model.getNo());
    } else {
      contentValues.putNull(DBPackageModel_Table.no.getCursorKey());
    }

    if (model.getType() != null) {
      contentValues.put(DBPackageModel_Table.type.getCursorKey(), model.getType());
    } else {
      contentValues.putNull(DBPackageModel_Table.type.getCursorKey());
    }

    if (model.getTitle() != null) {
      contentValues.put(DBPackageModel_Table.title.getCursorKey(), model.getTitle());
    } else {
      contentValues.putNull(DBPackageModel_Table.title.getCursorKey());
    }

    if (model.getTitleKana() != null) {
      contentValues.put(DBPackageModel_Table.title_kana.getCursorKey(), model.getTitleKana());
    } else {
      contentValues.putNull(DBPackageModel_Table.title_kana.getCursorKey());
    }

    if (model.getArtist() != null) {
      contentValues.put(DBPackageModel_Table.artist.getCursorKey(), model.getArtist());
    } else {
      contentValues.putNull(DBPackageModel_Table.artist.getCursorKey());
    }

    if (model.getArtistKana() != null) {
      contentValues.put(DBPackageModel_Table.artist_kana.getCursorKey(), model.getArtistKana());
    } else {
      contentValues.putNull(DBPackageModel_Table.artist_kana.getCursorKey());
    }

    if (model.getCategory() != null) {
      contentValues.put(DBPackageModel_Table.category.getCursorKey(), model.getCategory());
    } else {
      contentValues.putNull(DBPackageModel_Table.category.getCursorKey());
    }

    if (model.getGenre() != null) {
      contentValues.put(DBPackageModel_Table.genre.getCursorKey(), model.getGenre());
    } else {
      contentValues.putNull(DBPackageModel_Table.genre.getCursorKey());
    }

    if (model.getGenreSub() != null) {
      contentValues.put(DBPackageModel_Table.genre_sub.getCursorKey(), model.getGenreSub());
    } else {
      contentValues.putNull(DBPackageModel_Table.genre_sub.getCursorKey());
    }

    // The music count is written without a null branch; a model that never had it set is stored
    // with whatever the getter returns, for example 0.
    contentValues.put(DBPackageModel_Table.music_count.getCursorKey(), model.getMusicCount());

    if (model.getDescription() != null) {
      contentValues.put(DBPackageModel_Table.description.getCursorKey(), model.getDescription());
    } else {
      contentValues.putNull(DBPackageModel_Table.description.getCursorKey());
    }

    if (model.getReleaseDate() != null) {
      contentValues.put(DBPackageModel_Table.release_date.getCursorKey(), model.getReleaseDate());
    } else {
      contentValues.putNull(DBPackageModel_Table.release_date.getCursorKey());
    }

    if (model.getNewDeadlineDate() != null) {
      contentValues.put(DBPackageModel_Table.new_deadline_date.getCursorKey(), model.getNewDeadlineDate());
    } else {
      contentValues.putNull(DBPackageModel_Table.new_deadline_date.getCursorKey());
    }

    if (model.getDuration() != null) {
      contentValues.put(DBPackageModel_Table.duration.getCursorKey(), model.getDuration());
    } else {
      contentValues.putNull(DBPackageModel_Table.duration.getCursorKey());
    }

    if (model.getStaff() != null) {
      contentValues.put(DBPackageModel_Table.staff.getCursorKey(), model.getStaff());
    } else {
      contentValues.putNull(DBPackageModel_Table.staff.getCursorKey());
    }

    if (model.getSpecification() != null) {
      contentValues.put(DBPackageModel_Table.specification.getCursorKey(), model.getSpecification());
    } else {
      contentValues.putNull(DBPackageModel_Table.specification.getCursorKey());
    }

    if (model.getMakerUrl() != null) {
      contentValues.put(DBPackageModel_Table.maker_url.getCursorKey(), model.getMakerUrl());
    } else {
      contentValues.putNull(DBPackageModel_Table.maker_url.getCursorKey());
    }

    // Availability is stored as a number with no null branch, the same way as music_count and
    // price.
    contentValues.put(DBPackageModel_Table.availability.getCursorKey(), model.getAvailability());

    if (model.getAvailableDate() != null) {
      contentValues.put(DBPackageModel_Table.available_date.getCursorKey(), model.getAvailableDate());
    } else {
      contentValues.putNull(DBPackageModel_Table.available_date.getCursorKey());
    }

    // Price and the six image id columns that follow are all written as plain numbers, one after
    // each text column they pair with.
    contentValues.put(DBPackageModel_Table.price.getCursorKey(), model.getPrice());
    contentValues.put(DBPackageModel_Table.image_banner_l_id.getCursorKey(), model.getImageBannerLId());

    // The value from getImageBannerLText goes into the column image_banner_l_ext; the M and S
    // banners and the three jacket images below follow the same id-then-ext pairing.
    if (model.getImageBannerLText() != null) {
      contentValues.put(DBPackageModel_Table.image_banner_l_ext.getCursorKey(), model.getImageBannerLText());
    } else {
      contentValues.putNull(DBPackageModel_Table.image_banner_l_ext.getCursorKey());
    }

    contentValues.put(DBPackageModel_Table.image_banner_m_id.getCursorKey(), model.getImageBannerMId());

    if (model.getImageBannerMText() != null) {
      contentValues.put(DBPackageModel_Table.image_banner_m_ext.getCursorKey(), model.getImageBannerMText());
    } else {
      contentValues.putNull(DBPackageModel_Table.image_banner_m_ext.getCursorKey());
    }

    contentValues.put(DBPackageModel_Table.image_banner_s_id.getCursorKey(), model.getImageBannerSId());

    if (model.getImageBannerSText() != null) {
      contentValues.put(DBPackageModel_Table.image_banner_s_ext.getCursorKey(), model.getImageBannerSText());
    } else {
      contentValues.putNull(DBPackageModel_Table.image_banner_s_ext.getCursorKey());
    }

    contentValues.put(DBPackageModel_Table.image_jacket_l_id.getCursorKey(), model.getImageJacketLId());

    if (model.getImageJacketLText() != null) {
      contentValues.put(DBPackageModel_Table.image_jacket_l_ext.getCursorKey(), model.getImageJacketLText());
    } else {
      contentValues.putNull(DBPackageModel_Table.image_jacket_l_ext.getCursorKey());
    }

    contentValues.put(DBPackageModel_Table.image_jacket_m_id.getCursorKey(), model.getImageJacketMId());

    if (model.getImageJacketMText() != null) {
      contentValues.put(DBPackageModel_Table.image_jacket_m_ext.getCursorKey(), model.getImageJacketMText());
    } else {
      contentValues.putNull(DBPackageModel_Table.image_jacket_m_ext.getCursorKey());
    }

    contentValues.put(DBPackageModel_Table.image_jacket_s_id.getCursorKey(), model.getImageJacketSId());

    if (model.getImageJacketSText() != null) {
      contentValues.put(DBPackageModel_Table.image_jacket_s_ext.getCursorKey(), model.getImageJacketSText());
    } else {
      contentValues.putNull(DBPackageModel_Table.image_jacket_s_ext.getCursorKey());
    }

    if (model.getCopyright() != null) {
      contentValues.put(DBPackageModel_Table.copyright.getCursorKey(), model.getCopyright());
    } else {
      contentValues.putNull(DBPackageModel_Table.copyright.getCursorKey());
    }

    if (model.getUpdateDateTime() != null) {
      contentValues.put(DBPackageModel_Table.update_date_time.getCursorKey(), model.getUpdateDateTime());
    } else {
      contentValues.putNull(DBPackageModel_Table.update_date_time.getCursorKey());
    }
  }

  /**
   * Update values are built exactly like insert values, so an update writes all 35 columns, the id
   * included, not only the changed ones.
   */
  @Override
  public final void bindToContentValues(ContentValues contentValues, DBPackageModel model) {
    bindToInsertValues(contentValues, model);
  }

  /**
   * Binds the 35 values by position for a prepared statement; start is an offset added to every
   * index, so with start 0 the id goes to parameter 1 and update_date_time to parameter 35,
   * matching the 35 question marks of the insert query.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement databaseStatement, DBPackageModel model,
      int start) {
    // Statement parameters are 1-based, hence start + 1 for the first column; binding in a
    // different order would put values into the wrong columns without any error.
    databaseStatement.bindLong(start + 1, model.getId());

    // A null text value is bound with bindNull at the same index, so the index count never shifts
    // when a field is missing.
    if (model.getNo() != null) {
      databaseStatement.bindString(start + 2, model.getNo());
    } else {
      databaseStatement.bindNull(start + 2);
    }

    if (model.getType() != null) {
      databaseStatement.bindString(start + 3, model.getType());
    } else {
      databaseStatement.bindNull(start + 3);
    }

    if (model.getTitle() != null) {
      databaseStatement.bindString(start + 4, model.getTitle());
    } else {
      databaseStatement.bindNull(start + 4);
    }

    if (model.getTitleKana() != null) {
      databaseStatement.bindString(start + 5, model.getTitleKana());
    } else {
      databaseStatement.bindNull(start + 5);
    }

    if (model.getArtist() != null) {
      databaseStatement.bindString(start + 6, model.getArtist());
    } else {
      databaseStatement.bindNull(start + 6);
    }

    if (model.getArtistKana() != null) {
      databaseStatement.bindString(start + 7, model.getArtistKana());
    } else {
      databaseStatement.bindNull(start + 7);
    }

    if (model.getCategory() != null) {
      databaseStatement.bindString(start + 8, model.getCategory());
    } else {
      databaseStatement.bindNull(start + 8);
    }

    if (model.getGenre() != null) {
      databaseStatement.bindString(start + 9, model.getGenre());
    } else {
      databaseStatement.bindNull(start + 9);
    }

    if (model.getGenreSub() != null) {
      databaseStatement.bindString(start + 10, model.getGenreSub());
    } else {
      databaseStatement.bindNull(start + 10);
    }

    // Parameter 11 is music_count, the eleventh column in the insert query, bound as a long.
    databaseStatement.bindLong(start + 11, model.getMusicCount());

    if (model.getDescription() != null) {
      databaseStatement.bindString(start + 12, model.getDescription());
    } else {
      databaseStatement.bindNull(start + 12);
    }

    if (model.getReleaseDate() != null) {
      databaseStatement.bindString(start + 13, model.getReleaseDate());
    } else {
      databaseStatement.bindNull(start + 13);
    }

    if (model.getNewDeadlineDate() != null) {
      databaseStatement.bindString(start + 14, model.getNewDeadlineDate());
    } else {
      databaseStatement.bindNull(start + 14);
    }

    if (model.getDuration() != null) {
      databaseStatement.bindString(start + 15, model.getDuration());
    } else {
      databaseStatement.bindNull(start + 15);
    }

    if (model.getStaff() != null) {
      databaseStatement.bindString(start + 16, model.getStaff());
    } else {
      databaseStatement.bindNull(start + 16);
    }

    if (model.getSpecification() != null) {
      databaseStatement.bindString(start + 17, model.getSpecification());
    } else {
      databaseStatement.bindNull(start + 17);
    }

    if (model.getMakerUrl() != null) {
      databaseStatement.bindString(start + 18, model.getMakerUrl());
    } else {
      databaseStatement.bindNull(start + 18);
    }

    // Parameter 19 is availability; with start 0 it lands on the nineteenth placeholder, after
    // maker_url at 18 and before available_date at 20.
    databaseStatement.bindLong(start + 19, model.getAvailability());

    if (model.getAvailableDate() != null) {
      databaseStatement.bindString(start + 20, model.getAvailableDate());
    } else {
      databaseStatement.bindNull(start + 20);
    }

    // Price at 21, then each image id at an even index from 22 to 32 and its text at the odd index
    // after it, for example the jacket S id at 32 and its text at 33.
    databaseStatement.bindLong(start + 21, model.getPrice());
    databaseStatement.bindLong(start + 22, model.getImageBannerLId());

    if (model.getImageBannerLText() != null) {
      databaseStatement.bindString(start + 23, model.getImageBannerLText());
    } else {
      databaseStatement.bindNull(start + 23);
    }

    databaseStatement.bindLong(start + 24, model.getImageBannerMId());

    if (model.getImageBannerMText() != null) {
      databaseStatement.bindString(start + 25, model.getImageBannerMText());
    } else {
      databaseStatement.bindNull(start + 25);
    }

    databaseStatement.bindLong(start + 26, model.getImageBannerSId());

    if (model.getImageBannerSText() != null) {
      databaseStatement.bindString(start + 27, model.getImageBannerSText());
    } else {
      databaseStatement.bindNull(start + 27);
    }

    databaseStatement.bindLong(start + 28, model.getImageJacketLId());

    if (model.getImageJacketLText() != null) {
      databaseStatement.bindString(start + 29, model.getImageJacketLText());
    } else {
      databaseStatement.bindNull(start + 29);
    }

    databaseStatement.bindLong(start + 30, model.getImageJacketMId());

    if (model.getImageJacketMText() != null) {
      databaseStatement.bindString(start + 31, model.getImageJacketMText());
    } else {
      databaseStatement.bindNull(start + 31);
    }

    databaseStatement.bindLong(start + 32, model.getImageJacketSId());

    if (model.getImageJacketSText() != null) {
      databaseStatement.bindString(start + 33, model.getImageJacketSText());
    } else {
      databaseStatement.bindNull(start + 33);
    }

    if (model.getCopyright() != null) {
      databaseStatement.bindString(start + 34, model.getCopyright());
    } else {
      databaseStatement.bindNull(start + 34);
    }

    if (model.getUpdateDateTime() != null) {
      databaseStatement.bindString(start + 35, model.getUpdateDateTime());
    } else {
      databaseStatement.bindNull(start + 35);
    }
  }

  /**
   * Binds a model for a single statement with no offset, so indexes run from 1 to 35.
   */
  @Override
  public final void bindToStatement(DatabaseStatement databaseStatement, DBPackageModel model) {
    bindToInsertStatement(databaseStatement, model, 0);
  }

  /**
   * The column order here is the order bindToInsertStatement binds in; a plain INSERT fails the
   * primary key constraint when a row with the same id is already stored, which exists can check
   * beforehand.
   */
  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `package`(`id`,`no`,`type`,`title`,`title_kana`,`artist`,`artist_kana`,`category`,`genre`,`genre_sub`,`music_count`,`description`,`release_date`,`new_deadline_date`,`duration`,`staff`,`specification`,`maker_url`,`availability`,`available_date`,`price`,`image_banner_l_id`,`image_banner_l_ext`,`image_banner_m_id`,`image_banner_m_ext`,`image_banner_s_id`,`image_banner_s_ext`,`image_jacket_l_id`,`image_jacket_l_ext`,`image_jacket_m_id`,`image_jacket_m_ext`,`image_jacket_s_id`,`image_jacket_s_ext`,`copyright`,`update_date_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  /**
   * Returns the same text as getInsertStatementQuery, so a statement compiled from it takes the
   * same 35 positional bindings.
   */
  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `package`(`id`,`no`,`type`,`title`,`title_kana`,`artist`,`artist_kana`,`category`,`genre`,`genre_sub`,`music_count`,`description`,`release_date`,`new_deadline_date`,`duration`,`staff`,`specification`,`maker_url`,`availability`,`available_date`,`price`,`image_banner_l_id`,`image_banner_l_ext`,`image_banner_m_id`,`image_banner_m_ext`,`image_banner_s_id`,`image_banner_s_ext`,`image_jacket_l_id`,`image_jacket_l_ext`,`image_jacket_m_id`,`image_jacket_m_ext`,`image_jacket_s_id`,`image_jacket_s_ext`,`copyright`,`update_date_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  /**
   * IF NOT EXISTS makes a repeated call do nothing once the table is there; numeric fields are
   * INTEGER and all others TEXT, with the dates and the duration kept as text, and `id` as the
   * table's primary key.
   */
  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `package`(`id` INTEGER,`no` TEXT,`type` TEXT,`title` TEXT,`title_kana` TEXT,`artist` TEXT,`artist_kana` TEXT,`category` TEXT,`genre` TEXT,`genre_sub` TEXT,`music_count` INTEGER,`description` TEXT,`release_date` TEXT,`new_deadline_date` TEXT,`duration` TEXT,`staff` TEXT,`specification` TEXT,`maker_url` TEXT,`availability` INTEGER,`available_date` TEXT,`price` INTEGER,`image_banner_l_id` INTEGER,`image_banner_l_ext` TEXT,`image_banner_m_id` INTEGER,`image_banner_m_ext` TEXT,`image_banner_s_id` INTEGER,`image_banner_s_ext` TEXT,`image_jacket_l_id` INTEGER,`image_jacket_l_ext` TEXT,`image_jacket_m_id` INTEGER,`image_jacket_m_ext` TEXT,`image_jacket_s_id` INTEGER,`image_jacket_s_ext` TEXT,`copyright` TEXT,`update_date_time` TEXT, PRIMARY KEY(`id`));";
  }

  /**
   * Reads the current cursor row into an existing model; each column is found by name, so the
   * cursor may list columns in any order or only some of them, and every field is overwritten
   * either way.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, DBPackageModel model) {
    // getColumnIndex gives -1 when the cursor lacks the column, for example after a select of only
    // some columns; that case and a NULL value both set the id to 0.
    int index_id = cursor.getColumnIndex("id");
    if (index_id != -1 && !cursor.isNull(index_id)) {
      model.setId(cursor.getInt(index_id));
    } else {
      // A stored id of 0 and a missing or NULL id leave the model in the same state, so 0 cannot
      // be told apart from "no id" after loading.
      model.setId(0);
    }

    int index_no = cursor.getColumnIndex("no");
    if (index_no != -1 && !cursor.isNull(index_no)) {
      model.setNo(cursor.getString(index_no));
    } else {
      // Text fields fall back to null, so a missing column clears whatever the model held before
      // this call.
      model.setNo(null);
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

    int index_title_kana = cursor.getColumnIndex("title_kana");
    if (index_title_kana != -1 && !cursor.isNull(index_title_kana)) {
      model.setTitleKana(cursor.getString(index_title_kana));
    } else {
      model.setTitleKana(null);
    }

    int index_artist = cursor.getColumnIndex("artist");
    if (index_artist != -1 && !cursor.isNull(index_artist)) {
      model.setArtist(cursor.getString(index_artist));
    } else {
      model.setArtist(null);
    }

    int index_artist_kana = cursor.getColumnIndex("artist_kana");
    if (index_artist_kana != -1 && !cursor.isNull(index_artist_kana)) {
      model.setArtistKana(cursor.getString(index_artist_kana));
    } else {
      model.setArtistKana(null);
    }

    int index_category = cursor.getColumnIndex("category");
    if (index_category != -1 && !cursor.isNull(index_category)) {
      model.setCategory(cursor.getString(index_category));
    } else {
      model.setCategory(null);
    }

    int index_genre = cursor.getColumnIndex("genre");
    if (index_genre != -1 && !cursor.isNull(index_genre)) {
      model.setGenre(cursor.getString(index_genre));
    } else {
      model.setGenre(null);
    }

    int index_genre_sub = cursor.getColumnIndex("genre_sub");
    if (index_genre_sub != -1 && !cursor.isNull(index_genre_sub)) {
      model.setGenreSub(cursor.getString(index_genre_sub));
    } else {
      model.setGenreSub(null);
    }

    // Numeric fields fall back to 0, so a NULL music count reads back as 0 even though
    // bindToInsertValues never writes NULL into it.
    int index_music_count = cursor.getColumnIndex("music_count");
    if (index_music_count != -1 && !cursor.isNull(index_music_count)) {
      model.setMusicCount(cursor.getInt(index_music_count));
    } else {
      model.setMusicCount(0);
    }

    int index_description = cursor.getColumnIndex("description");
    if (index_description != -1 && !cursor.isNull(index_description)) {
      model.setDescription(cursor.getString(index_description));
    } else {
      model.setDescription(null);
    }

    int index_release_date = cursor.getColumnIndex("release_date");
    if (index_release_date != -1 && !cursor.isNull(index_release_date)) {
      model.setReleaseDate(cursor.getString(index_release_date));
    } else {
      model.setReleaseDate(null);
    }

    int index_new_deadline_date = cursor.getColumnIndex("new_deadline_date");
    if (index_new_deadline_date != -1 && !cursor.isNull(index_new_deadline_date)) {
      model.setNewDeadlineDate(cursor.getString(index_new_deadline_date));
    } else {
      model.setNewDeadlineDate(null);
    }

    int index_duration = cursor.getColumnIndex("duration");
    if (index_duration != -1 && !cursor.isNull(index_duration)) {
      model.setDuration(cursor.getString(index_duration));
    } else {
      model.setDuration(null);
    }

    int index_staff = cursor.getColumnIndex("staff");
    if (index_staff != -1 && !cursor.isNull(index_staff)) {
      model.setStaff(cursor.getString(index_staff));
    } else {
      model.setStaff(null);
    }

    int index_specification = cursor.getColumnIndex("specification");
    if (index_specification != -1 && !cursor.isNull(index_specification)) {
      model.setSpecification(cursor.getString(index_specification));
    } else {
      model.setSpecification(null);
    }

    int index_maker_url = cursor.getColumnIndex("maker_url");
    if (index_maker_url != -1 && !cursor.isNull(index_maker_url)) {
      model.setMakerUrl(cursor.getString(index_maker_url));
    } else {
      model.setMakerUrl(null);
    }

    // Availability, price and the six image ids below use the same fallback to 0 when absent or
    // NULL.
    int index_availability = cursor.getColumnIndex("availability");
    if (index_availability != -1 && !cursor.isNull(index_availability)) {
      model.setAvailability(cursor.getInt(index_availability));
    } else {
      model.setAvailability(0);
    }

    int index_available_date = cursor.getColumnIndex("available_date");
    if (index_available_date != -1 && !cursor.isNull(index_available_date)) {
      model.setAvailableDate(cursor.getString(index_available_date));
    } else {
      model.setAvailableDate(null);
    }

    int index_price = cursor.getColumnIndex("price");
    if (index_price != -1 && !cursor.isNull(index_price)) {
      model.setPrice(cursor.getInt(index_price));
    } else {
      model.setPrice(0);
    }

    int index_image_banner_l_id = cursor.getColumnIndex("image_banner_l_id");
    if (index_image_banner_l_id != -1 && !cursor.isNull(index_image_banner_l_id)) {
      model.setImageBannerLId(cursor.getInt(index_image_banner_l_id));
    } else {
      model.setImageBannerLId(0);
    }

    // The column image_banner_l_ext is read into setImageBannerLText, the same pairing used when
    // writing, so a row round-trips through these methods unchanged.
    int index_image_banner_l_ext = cursor.getColumnIndex("image_banner_l_ext");
    if (index_image_banner_l_ext != -1 && !cursor.isNull(index_image_banner_l_ext)) {
      model.setImageBannerLText(cursor.getString(index_image_banner_l_ext));
    } else {
      model.setImageBannerLText(null);
    }

    int index_image_banner_m_id = cursor.getColumnIndex("image_banner_m_id");
    if (index_image_banner_m_id != -1 && !cursor.isNull(index_image_banner_m_id)) {
      model.setImageBannerMId(cursor.getInt(index_image_banner_m_id));
    } else {
      model.setImageBannerMId(0);
    }

    int index_image_banner_m_ext = cursor.getColumnIndex("image_banner_m_ext");
    if (index_image_banner_m_ext != -1 && !cursor.isNull(index_image_banner_m_ext)) {
      model.setImageBannerMText(cursor.getString(index_image_banner_m_ext));
    } else {
      model.setImageBannerMText(null);
    }

    int index_image_banner_s_id = cursor.getColumnIndex("image_banner_s_id");
    if (index_image_banner_s_id != -1 && !cursor.isNull(index_image_banner_s_id)) {
      model.setImageBannerSId(cursor.getInt(index_image_banner_s_id));
    } else {
      model.setImageBannerSId(0);
    }

    int index_image_banner_s_ext = cursor.getColumnIndex("image_banner_s_ext");
    if (index_image_banner_s_ext != -1 && !cursor.isNull(index_image_banner_s_ext)) {
      model.setImageBannerSText(cursor.getString(index_image_banner_s_ext));
    } else {
      model.setImageBannerSText(null);
    }

    int index_image_jacket_l_id = cursor.getColumnIndex("image_jacket_l_id");
    if (index_image_jacket_l_id != -1 && !cursor.isNull(index_image_jacket_l_id)) {
      model.setImageJacketLId(cursor.getInt(index_image_jacket_l_id));
    } else {
      model.setImageJacketLId(0);
    }

    int index_image_jacket_l_ext = cursor.getColumnIndex("image_jacket_l_ext");
    if (index_image_jacket_l_ext != -1 && !cursor.isNull(index_image_jacket_l_ext)) {
      model.setImageJacketLText(cursor.getString(index_image_jacket_l_ext));
    } else {
      model.setImageJacketLText(null);
    }

    int index_image_jacket_m_id = cursor.getColumnIndex("image_jacket_m_id");
    if (index_image_jacket_m_id != -1 && !cursor.isNull(index_image_jacket_m_id)) {
      model.setImageJacketMId(cursor.getInt(index_image_jacket_m_id));
    } else {
      model.setImageJacketMId(0);
    }

    int index_image_jacket_m_ext = cursor.getColumnIndex("image_jacket_m_ext");
    if (index_image_jacket_m_ext != -1 && !cursor.isNull(index_image_jacket_m_ext)) {
      model.setImageJacketMText(cursor.getString(index_image_jacket_m_ext));
    } else {
      model.setImageJacketMText(null);
    }

    int index_image_jacket_s_id = cursor.getColumnIndex("image_jacket_s_id");
    if (index_image_jacket_s_id != -1 && !cursor.isNull(index_image_jacket_s_id)) {
      model.setImageJacketSId(cursor.getInt(index_image_jacket_s_id));
    } else {
      model.setImageJacketSId(0);
    }

    int index_image_jacket_s_ext = cursor.getColumnIndex("image_jacket_s_ext");
    if (index_image_jacket_s_ext != -1 && !cursor.isNull(index_image_jacket_s_ext)) {
      model.setImageJacketSText(cursor.getString(index_image_jacket_s_ext));
    } else {
      model.setImageJacketSText(null);
    }

    int index_copyright = cursor.getColumnIndex("copyright");
    if (index_copyright != -1 && !cursor.isNull(index_copyright)) {
      model.setCopyright(cursor.getString(index_copyright));
    } else {
      model.setCopyright(null);
    }

    // The update time is the last column read; like the other text fields it is taken as the
    // stored string with no parsing.
    int index_update_date_time = cursor.getColumnIndex("update_date_time");
    if (index_update_date_time != -1 && !cursor.isNull(index_update_date_time)) {
      model.setUpdateDateTime(cursor.getString(index_update_date_time));
    } else {
      model.setUpdateDateTime(null);
    }
  }

  /**
   * Counts rows whose id equals the model's id and reports true when the count is above zero;
   * since id is the primary key the count is 0 or 1, so a model with id 0 is found only if a row
   * with id 0 was stored.
   */
  @Override
  public final boolean exists(DBPackageModel model, DatabaseWrapper wrapper) {
    return new Select(Method.count())
    .from(DBPackageModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0L;
  }

  /**
   * Builds the WHERE clause from the primary key alone, so lookups, updates and deletes through
   * this adapter match on id and ignore every other field.
   */
  @Override
  public final ConditionGroup getPrimaryConditionClause(DBPackageModel model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(DBPackageModel_Table.id.eq(model.getId()));
    return clause;
  }

  /**
   * Gives the library an empty model to fill, for example before loadFromCursor is called on it.
   */
  @Override
  public final DBPackageModel newInstance() {
    return new DBPackageModel();
  }

  /**
   * Looks up a column property by name through DBPackageModel_Table, which holds the
   * name-to-property mapping for this table.
   */
  @Override
  public final BaseProperty getProperty(String name) {
    return DBPackageModel_Table.getProperty(name);
  }
}
