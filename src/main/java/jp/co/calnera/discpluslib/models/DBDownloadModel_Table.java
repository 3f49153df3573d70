/*
 * Declares typed DBFlow property constants for each column of the `download` table, plus a
 * non-unique index over id and app_user_id. The adapter uses these constants for ContentValues
 * keys and WHERE conditions. getProperty turns a column name into its constant after quoting it,
 * and PROPERTY_CONVERTER exposes that same lookup to content-provider code.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IndexProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class DBDownloadModel_Table {

  /**
   * This delegates straight to getProperty, so it accepts the same names and throws the same
   * exception for unknown ones.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String columnName) {
      return DBDownloadModel_Table.getProperty(columnName);
    }
  };

  /**
   * The property type fixes the value type used in conditions such as id.eq(int) in the adapter's
   * primary clause.
   */
  public static final IntProperty id = new IntProperty(DBDownloadModel.class, "id");

  public static final IntProperty app_user_id = new IntProperty(DBDownloadModel.class, "app_user_id");

  public static final IntProperty content_id = new IntProperty(DBDownloadModel.class, "content_id");

  public static final Property<String> type = new Property<>(DBDownloadModel.class, "type");

  public static final Property<String> title = new Property<>(DBDownloadModel.class, "title");

  public static final Property<String> filename = new Property<>(DBDownloadModel.class, "filename");

  public static final IntProperty progress_rate = new IntProperty(DBDownloadModel.class, "progress_rate");

  /**
   * tmp_file_size, file_size and size are LongProperty to match the getLong reads in the adapter.
   * The other numeric columns are IntProperty.
   */
  public static final LongProperty tmp_file_size = new LongProperty(DBDownloadModel.class, "tmp_file_size");

  public static final LongProperty file_size = new LongProperty(DBDownloadModel.class, "file_size");

  public static final LongProperty size = new LongProperty(DBDownloadModel.class, "size");

  public static final IntProperty exec_status = new IntProperty(DBDownloadModel.class, "exec_status");

  public static final IntProperty retry_status = new IntProperty(DBDownloadModel.class, "retry_status");

  public static final Property<String> url_path = new Property<>(DBDownloadModel.class, "url_path");

  public static final Property<String> update_time = new Property<>(DBDownloadModel.class, "update_time");

  /**
   * This is a non-unique index (the false flag) named index_download_app_user_id_id, with id first
   * and app_user_id second. The adapter's CREATE TABLE does not build it, so it exists only where
   * code uses this property.
   */
  public static final IndexProperty<DBDownloadModel> index_index_download_app_user_id_id = new IndexProperty<>("index_download_app_user_id_id", false, DBDownloadModel.class, id, app_user_id);

  public static final IProperty[] getAllColumnProperties() {
    // The array order equals the column order of the adapter's compiled insert query. A new array
    // is built on each call, so callers cannot alter a shared one.
    return new IProperty[]{id,app_user_id,content_id,type,title,filename,progress_rate,tmp_file_size,file_size,size,exec_status,retry_status,url_path,update_time};
  }

  public static BaseProperty getProperty(String name) {
    // quoteIfNeeded wraps a bare name in backticks and leaves a quoted one alone, so both "id" and
    // "`id`" reach case "`id`". Matching is case-sensitive: "ID" falls through to default.
    switch (QueryBuilder.quoteIfNeeded(name)) {
      case "`id`": {
        return id;
      }
      case "`app_user_id`": {
        return app_user_id;
      }
      case "`content_id`": {
        return content_id;
      }
      case "`type`": {
        return type;
      }
      case "`title`": {
        return title;
      }
      case "`filename`": {
        return filename;
      }
      case "`progress_rate`": {
        return progress_rate;
      }
      case "`tmp_file_size`": {
        return tmp_file_size;
      }
      case "`file_size`": {
        return file_size;
      }
      case "`size`": {
        return size;
      }
      case "`exec_status`": {
        return exec_status;
      }
      case "`retry_status`": {
        return retry_status;
      }
      case "`url_path`": {
        return url_path;
      }
      case "`update_time`": {
        return update_time;
      }
      default:
        // An unknown name throws rather than returning null, so a wrong-table column fails at the
        // lookup.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }
}
