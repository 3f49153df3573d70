/*
 * Describes the columns of the track table as typed DBFlow properties bound to DBTrackModel, so
 * queries can name columns without raw strings. getAllColumnProperties lists all eighteen columns
 * in a fixed order. getProperty maps a column name back to its property, and PROPERTY_CONVERTER
 * exposes that same lookup to a content provider. The fields are static and final, so every caller
 * shares the same property objects.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class DBTrackModel_Table {
  /**
   * Integer columns use IntProperty and text columns use Property<String>. duration and
   * update_date_time are text properties here, so conditions built from them take String values.
   */
  public static final IntProperty id = new IntProperty(DBTrackModel.class, "id");

  public static final IntProperty content_id = new IntProperty(DBTrackModel.class, "content_id");

  public static final Property<java.lang.String> title = new Property<java.lang.String>(DBTrackModel.class, "title");

  public static final Property<java.lang.String> title_kana = new Property<java.lang.String>(DBTrackModel.class, "title_kana");

  public static final Property<java.lang.String> artist = new Property<java.lang.String>(DBTrackModel.class, "artist");

  public static final Property<java.lang.String> artist_kana = new Property<java.lang.String>(DBTrackModel.class, "artist_kana");

  public static final Property<java.lang.String> album = new Property<java.lang.String>(DBTrackModel.class, "album");

  public static final Property<java.lang.String> album_kana = new Property<java.lang.String>(DBTrackModel.class, "album_kana");

  public static final Property<java.lang.String> duration = new Property<java.lang.String>(DBTrackModel.class, "duration");

  public static final IntProperty size = new IntProperty(DBTrackModel.class, "size");

  public static final Property<java.lang.String> hash = new Property<java.lang.String>(DBTrackModel.class, "hash");

  /**
   * Each jacket image size (l, m, s) has an integer id column paired with a text ext column.
   */
  public static final IntProperty image_jacket_l_id = new IntProperty(DBTrackModel.class, "image_jacket_l_id");

  public static final Property<java.lang.String> image_jacket_l_ext = new Property<java.lang.String>(DBTrackModel.class, "image_jacket_l_ext");

  public static final IntProperty image_jacket_m_id = new IntProperty(DBTrackModel.class, "image_jacket_m_id");

  public static final Property<java.lang.String> image_jacket_m_ext = new Property<java.lang.String>(DBTrackModel.class, "image_jacket_m_ext");

  public static final IntProperty image_jacket_s_id = new IntProperty(DBTrackModel.class, "image_jacket_s_id");

  public static final Property<java.lang.String> image_jacket_s_ext = new Property<java.lang.String>(DBTrackModel.class, "image_jacket_s_ext");

  public static final Property<java.lang.String> update_date_time = new Property<java.lang.String>(DBTrackModel.class, "update_date_time");

  /**
   * Builds a new array on each call, so a caller may change it without affecting later calls. The
   * order follows the field declarations, and callers get the columns in that order.
   */
  public static final IProperty[] getAllColumnProperties() {
    return new IProperty[]{id,content_id,title,title_kana,artist,artist_kana,album,album_kana,duration,size,hash,image_jacket_l_id,image_jacket_l_ext,image_jacket_m_id,image_jacket_m_ext,image_jacket_s_id,image_jacket_s_ext,update_date_time};
  }

  /**
   * Lets a content provider turn a column name from a request into a property. It adds nothing
   * beyond getProperty, so an unknown name throws the same exception.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String name) {
      return getProperty(name);
    }
  };

  /**
   * The name is first put in its backtick-quoted form, so both title and `title` reach the same
   * case. For example, getProperty("album_kana") becomes `album_kana` and returns album_kana.
   * Matching is exact and case-sensitive, so Album, or a column of another table, falls to the
   * default and throws IllegalArgumentException rather than returning null.
   */
  public static BaseProperty getProperty(String columnName) {
    switch(QueryBuilder.quoteIfNeeded(columnName)){
      case "`id`": {
        return id;
      }
      case "`content_id`": {
        return content_id;
      }
      case "`title`": {
        return title;
      }
      case "`title_kana`": {
        return title_kana;
      }
      case "`artist`": {
        return artist;
      }
      case "`artist_kana`": {
        return artist_kana;
      }
      case "`album`": {
        return album;
      }
      case "`album_kana`": {
        return album_kana;
      }
      case "`duration`": {
        return duration;
      }
      case "`size`": {
        return size;
      }
      case "`hash`": {
        return hash;
      }
      case "`image_jacket_l_id`": {
        return image_jacket_l_id;
      }
      case "`image_jacket_l_ext`": {
        return image_jacket_l_ext;
      }
      case "`image_jacket_m_id`": {
        return image_jacket_m_id;
      }
      case "`image_jacket_m_ext`": {
        return image_jacket_m_ext;
      }
      case "`image_jacket_s_id`": {
        return image_jacket_s_id;
      }
      case "`image_jacket_s_ext`": {
        return image_jacket_s_ext;
      }
      case "`update_date_time`": {
        return update_date_time;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
