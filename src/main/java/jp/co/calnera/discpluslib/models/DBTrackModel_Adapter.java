/*
 * Maps DBTrackModel to the SQLite `track` table for DBFlow. Writes go either through ContentValues
 * keyed by column, or through a prepared statement whose 18 positional parameters must line up
 * with the column list in the insert query. Reads pull each column from a Cursor by name and fall
 * back to 0 or null. Rows are matched on the (id, content_id) pair, which is used both by exists
 * and by the primary-key condition.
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

public final class DBTrackModel_Adapter extends ModelAdapter<DBTrackModel> {

  public DBTrackModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  public final Class<DBTrackModel> getModelClass() {
    return DBTrackModel.class;
  }

  @Override
  public final String getTableName() {
    // The name is wrapped in backticks to match the quoting used in every query string below.
    return "`track`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return DBTrackModel_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues, DBTrackModel model) {
    contentValues.put(DBTrackModel_Table.id.getCursorKey(), model.getId());
    contentValues.put(DBTrackModel_Table.content_id.getCursorKey(), model.getContentId());
          if(model.getTitle() != null) {
            contentValues.put(DBTrackModel_Table.title.getCursorKey(), model.getTitle());
          } else  {
            contentValues.putNull(DBTrackModel_Table.title.getCursorKey());
          }
          if(model.getTitleKana() != null) {
            contentValues.put(DBTrackModel_Table.title_kana.getCursorKey(), model.getTitleKana());
          } else  {
            contentValues.putNull(DBTrackModel_Table.title_kana.getCursorKey());
          }
          if(model.getArtist() != null) {
            contentValues.put(DBTrackModel_Table.artist.getCursorKey(), model.getArtist());
          } else  {
            contentValues.putNull(DBTrackModel_Table.artist.getCursorKey());
          }
          if(model.getArtistKana() != null) {
            contentValues.put(DBTrackModel_Table.artist_kana.getCursorKey(), model.getArtistKana());
          } else  {
            contentValues.putNull(DBTrackModel_Table.artist_kana.getCursorKey());
          }
          if(model.getAlbum() != null) {
            contentValues.put(DBTrackModel_Table.album.getCursorKey(), model.getAlbum());
          } else  {
            contentValues.putNull(DBTrackModel_Table.album.getCursorKey());
          }
          if(model.getAlbumKana() != null) {
            contentValues.put(DBTrackModel_Table.album_kana.getCursorKey(), model.getAlbumKana());
          } else  {
            contentValues.putNull(DBTrackModel_Table.album_kana.getCursorKey());
          }
          if(model.getDuration() != null) {
            contentValues.put(DBTrackModel_Table.duration.getCursorKey(), model.getDuration());
          } else  {
            contentValues.putNull(DBTrackModel_Table.duration.getCursorKey());
          }
    contentValues.put(DBTrackModel_Table.size.getCursorKey(), model.getSize());
          if(model.getHash() != null) {
            contentValues.put(DBTrackModel_Table.hash.getCursorKey(), model.getHash());
          } else  {
            contentValues.putNull(DBTrackModel_Table.hash.getCursorKey());
          }
    // The jacket text fields are written to the `image_jacket_*_ext` columns; the getter names and
    // the column names differ, so the two must be kept paired by hand.
    contentValues.put(DBTrackModel_Table.image_jacket_l_id.getCursorKey(), model.getImageJacketLId());
          if(model.getImageJacketLText() != null) {
            contentValues.put(DBTrackModel_Table.image_jacket_l_ext.getCursorKey(), model.getImageJacketLText());
          } else  {
            contentValues.putNull(DBTrackModel_Table.image_jacket_l_ext.getCursorKey());
          }
    contentValues.put(DBTrackModel_Table.image_jacket_m_id.getCursorKey(), model.getImageJacketMId());
          if(model.getImageJacketMText() != null) {
            contentValues.put(DBTrackModel_Table.image_jacket_m_ext.getCursorKey(), model.getImageJacketMText());
          } else  {
            contentValues.putNull(DBTrackModel_Table.image_jacket_m_ext.getCursorKey());
          }
    contentValues.put(DBTrackModel_Table.image_jacket_s_id.getCursorKey(), model.getImageJacketSId());
          if(model.getImageJacketSText() != null) {
            contentValues.put(DBTrackModel_Table.image_jacket_s_ext.getCursorKey(), model.getImageJacketSText());
          } else  {
            contentValues.putNull(DBTrackModel_Table.image_jacket_s_ext.getCursorKey());
          }
          if(model.getUpdateDateTime() != null) {
            contentValues.put(DBTrackModel_Table.update_date_time.getCursorKey(), model.getUpdateDateTime());
          } else  {
            contentValues.putNull(DBTrackModel_Table.update_date_time.getCursorKey());
          }
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues, DBTrackModel model) {
    // Reuses the insert binding, so an update writes the same full set of columns as an insert,
    // including the two key columns.
    bindToInsertValues(contentValues, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DBTrackModel model, int start) {
    statement.bindLong(1 + start, model.getId());
    statement.bindLong(2 + start, model.getContentId());
          if(model.getTitle() != null) {
            statement.bindString(3 + start, model.getTitle());
          } else  {
            statement.bindNull(3 + start);
          }
          if(model.getTitleKana() != null) {
            statement.bindString(4 + start, model.getTitleKana());
          } else  {
            statement.bindNull(4 + start);
          }
          if(model.getArtist() != null) {
            statement.bindString(5 + start, model.getArtist());
          } else  {
            statement.bindNull(5 + start);
          }
          if(model.getArtistKana() != null) {
            statement.bindString(6 + start, model.getArtistKana());
          } else  {
            statement.bindNull(6 + start);
          }
          if(model.getAlbum() != null) {
            statement.bindString(7 + start, model.getAlbum());
          } else  {
            statement.bindNull(7 + start);
          }
          if(model.getAlbumKana() != null) {
            statement.bindString(8 + start, model.getAlbumKana());
          } else  {
            statement.bindNull(8 + start);
          }
          if(model.getDuration() != null) {
            statement.bindString(9 + start, model.getDuration());
          } else  {
            statement.bindNull(9 + start);
          }
    // Int fields go through bindLong, which matches the INTEGER column type in the creation query.
    statement.bindLong(10 + start, model.getSize());
          if(model.getHash() != null) {
            statement.bindString(11 + start, model.getHash());
          } else  {
            statement.bindNull(11 + start);
          }
    statement.bindLong(12 + start, model.getImageJacketLId());
          if(model.getImageJacketLText() != null) {
            statement.bindString(13 + start, model.getImageJacketLText());
          } else  {
            statement.bindNull(13 + start);
          }
    statement.bindLong(14 + start, model.getImageJacketMId());
          if(model.getImageJacketMText() != null) {
            statement.bindString(15 + start, model.getImageJacketMText());
          } else  {
            statement.bindNull(15 + start);
          }
    statement.bindLong(16 + start, model.getImageJacketSId());
          if(model.getImageJacketSText() != null) {
            statement.bindString(17 + start, model.getImageJacketSText());
          } else  {
            statement.bindNull(17 + start);
          }
          if(model.getUpdateDateTime() != null) {
            statement.bindString(18 + start, model.getUpdateDateTime());
          } else  {
            statement.bindNull(18 + start);
          }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, DBTrackModel model) {
    // Binds with no offset, so the parameter positions match the 18 placeholders of the insert
    // query exactly.
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    // It has 18 placeholders in the same column order as bindToInsertStatement; adding, removing
    // or reordering a column means changing both together, or values will land in the wrong
    // columns.
    return "INSERT INTO `track`(`id`,`content_id`,`title`,`title_kana`,`artist`,`artist_kana`,`album`,`album_kana`,`duration`,`size`,`hash`,`image_jacket_l_id`,`image_jacket_l_ext`,`image_jacket_m_id`,`image_jacket_m_ext`,`image_jacket_s_id`,`image_jacket_s_ext`,`update_date_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // This is the same text as the insert query, so compiled inserts and plain inserts bind the
    // same parameter layout.
    return "INSERT INTO `track`(`id`,`content_id`,`title`,`title_kana`,`artist`,`artist_kana`,`album`,`album_kana`,`duration`,`size`,`hash`,`image_jacket_l_id`,`image_jacket_l_ext`,`image_jacket_m_id`,`image_jacket_m_ext`,`image_jacket_s_id`,`image_jacket_s_ext`,`update_date_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS lets this run again without error on an existing table. The primary key spans
    // id and content_id with no autoincrement, so both values must be set on the model before
    // saving. duration is stored as TEXT, matching the String field.
    return "CREATE TABLE IF NOT EXISTS `track`(`id` INTEGER,`content_id` INTEGER,`title` TEXT,`title_kana` TEXT,`artist` TEXT,`artist_kana` TEXT,`album` TEXT,`album_kana` TEXT,`duration` TEXT,`size` INTEGER,`hash` TEXT,`image_jacket_l_id` INTEGER,`image_jacket_l_ext` TEXT,`image_jacket_m_id` INTEGER,`image_jacket_m_ext` TEXT,`image_jacket_s_id` INTEGER,`image_jacket_s_ext` TEXT,`update_date_time` TEXT, PRIMARY KEY(`id`,`content_id`));";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, DBTrackModel model) {
    int index_id = cursor.getColumnIndex("id");
        if (index_id != -1 && !cursor.isNull(index_id)) {
          model.setId(cursor.getInt(index_id));
        } else {
          model.setId(0);
        }
    int index_content_id = cursor.getColumnIndex("content_id");
        if (index_content_id != -1 && !cursor.isNull(index_content_id)) {
          model.setContentId(cursor.getInt(index_content_id));
        } else {
          model.setContentId(0);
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
    int index_album = cursor.getColumnIndex("album");
        if (index_album != -1 && !cursor.isNull(index_album)) {
          model.setAlbum(cursor.getString(index_album));
        } else {
          model.setAlbum(null);
        }
    int index_album_kana = cursor.getColumnIndex("album_kana");
        if (index_album_kana != -1 && !cursor.isNull(index_album_kana)) {
          model.setAlbumKana(cursor.getString(index_album_kana));
        } else {
          model.setAlbumKana(null);
        }
    int index_duration = cursor.getColumnIndex("duration");
        if (index_duration != -1 && !cursor.isNull(index_duration)) {
          model.setDuration(cursor.getString(index_duration));
        } else {
          model.setDuration(null);
        }
    int index_size = cursor.getColumnIndex("size");
        if (index_size != -1 && !cursor.isNull(index_size)) {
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
    // A missing or NULL jacket id reads back as 0, which getImgIds then treats as no image.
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
    // Unlike the API constructor, which sets an empty string, a NULL column here leaves
    // updateDateTime null.
    int index_update_date_time = cursor.getColumnIndex("update_date_time");
        if (index_update_date_time != -1 && !cursor.isNull(index_update_date_time)) {
          model.setUpdateDateTime(cursor.getString(index_update_date_time));
        } else {
          model.setUpdateDateTime(null);
        }
  }

  @Override
  public final boolean exists(DBTrackModel model, DatabaseWrapper wrapper) {
    // Counts the rows that match both key columns, and reports existence when the count is above
    // zero; this runs one query against the given wrapper on each call.
    return new Select(Method.count()).from(DBTrackModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(DBTrackModel model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(DBTrackModel_Table.id.eq(model.getId()));
    clause.and(DBTrackModel_Table.content_id.eq(model.getContentId()));
    return clause;
  }

  @Override
  public final DBTrackModel newInstance() {
    // Returns an empty model through the no-argument constructor, ready to be filled by
    // loadFromCursor.
    return new DBTrackModel();
  }

  @Override
  public final BaseProperty getProperty(String property) {
    // Delegates the lookup of a column property by name to DBTrackModel_Table.
    return DBTrackModel_Table.getProperty(property);
  }

}
