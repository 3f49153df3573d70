/*
 * Declares one typed query property per column of the `contents` table, plus a non-unique index
 * over package_id. Integer columns use IntProperty and text columns use Property<String>.
 * getAllColumnProperties returns the columns in the order the adapter binds them. getProperty maps
 * a column name, quoted if needed, back to its property, and PROPERTY_CONVERTER exposes that same
 * lookup to content-provider code.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IndexProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * Column {@link Property} definitions of the {@code contents} table, for use in queries.
 */
public final class DBContentsModel_Table {
  /**
   * Forwards every name to getProperty, so an unknown name here raises the same
   * IllegalArgumentException.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String name) {
      return getProperty(name);
    }
  };

  /**
   * `id` is the table's primary key, and the adapter builds its primary condition and existence
   * check from this property.
   */
  public static final IntProperty id = new IntProperty(DBContentsModel.class, "id");

  public static final IntProperty package_id = new IntProperty(DBContentsModel.class, "package_id");

  public static final Property<String> type = new Property<String>(DBContentsModel.class, "type");

  public static final Property<String> title = new Property<String>(DBContentsModel.class, "title");

  public static final Property<String> description = new Property<String>(DBContentsModel.class, "description");

  public static final Property<String> specification = new Property<String>(DBContentsModel.class, "specification");

  public static final Property<String> contents_duration = new Property<String>(DBContentsModel.class, "contents_duration");

  public static final IntProperty size = new IntProperty(DBContentsModel.class, "size");

  public static final Property<String> hash = new Property<String>(DBContentsModel.class, "hash");

  public static final IntProperty page = new IntProperty(DBContentsModel.class, "page");

  public static final Property<String> display = new Property<String>(DBContentsModel.class, "display");

  public static final IntProperty jacket_id = new IntProperty(DBContentsModel.class, "jacket_id");

  public static final Property<String> download_enddate = new Property<String>(DBContentsModel.class, "download_enddate");

  public static final IntProperty image_thumbnail_l_id = new IntProperty(DBContentsModel.class, "image_thumbnail_l_id");

  public static final Property<String> image_thumbnail_l_ext = new Property<String>(DBContentsModel.class, "image_thumbnail_l_ext");

  public static final IntProperty image_thumbnail_m_id = new IntProperty(DBContentsModel.class, "image_thumbnail_m_id");

  public static final Property<String> image_thumbnail_m_ext = new Property<String>(DBContentsModel.class, "image_thumbnail_m_ext");

  public static final IntProperty image_thumbnail_s_id = new IntProperty(DBContentsModel.class, "image_thumbnail_s_id");

  public static final Property<String> image_thumbnail_s_ext = new Property<String>(DBContentsModel.class, "image_thumbnail_s_ext");

  public static final IntProperty content_open = new IntProperty(DBContentsModel.class, "content_open");

  public static final Property<String> update_date_time = new Property<String>(DBContentsModel.class, "update_date_time");

  /**
   * The false argument marks the index named index_contents_package_id as non-unique, so many rows
   * may share one package_id. The index covers only that column.
   */
  public static final IndexProperty<DBContentsModel> index_index_contents_package_id = new IndexProperty<DBContentsModel>("index_contents_package_id", false, DBContentsModel.class,
  package_id);

  /**
   * A new array is built on each call, so a caller that changes it does not affect other callers.
   * Its 21 entries follow the column order of the adapter's INSERT query, and the index property
   * is not among them.
   */
  public static final IProperty[] getAllColumnProperties() {
    return new IProperty[]{id, package_id, type, title, description, specification, contents_duration, size, hash, page, display, jacket_id, download_enddate, image_thumbnail_l_id, image_thumbnail_l_ext, image_thumbnail_m_id, image_thumbnail_m_ext, image_thumbnail_s_id, image_thumbnail_s_ext, content_open, update_date_time};
  }

  public final static BaseProperty getProperty(String columnName) {
    // quoteIfNeeded adds backticks when they are absent, so "title" and "`title`" both become
    // "`title`" and return the title property. The match is otherwise exact, including case.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`package_id`": {
        return package_id;
      }
      case "`type`": {
        return type;
      }
      case "`title`": {
        return title;
      }
      case "`description`": {
        return description;
      }
      case "`specification`": {
        return specification;
      }
      case "`contents_duration`": {
        return contents_duration;
      }
      case "`size`": {
        return size;
      }
      case "`hash`": {
        return hash;
      }
      case "`page`": {
        return page;
      }
      case "`display`": {
        return display;
      }
      case "`jacket_id`": {
        return jacket_id;
      }
      case "`download_enddate`": {
        return download_enddate;
      }
      case "`image_thumbnail_l_id`": {
        return image_thumbnail_l_id;
      }
      case "`image_thumbnail_l_ext`": {
        return image_thumbnail_l_ext;
      }
      case "`image_thumbnail_m_id`": {
        return image_thumbnail_m_id;
      }
      case "`image_thumbnail_m_ext`": {
        return image_thumbnail_m_ext;
      }
      case "`image_thumbnail_s_id`": {
        return image_thumbnail_s_id;
      }
      case "`image_thumbnail_s_ext`": {
        return image_thumbnail_s_ext;
      }
      case "`content_open`": {
        return content_open;
      }
      case "`update_date_time`": {
        return update_date_time;
      }
      default: {
        // Any name outside the 21 columns, such as a column of another table, ends here.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
