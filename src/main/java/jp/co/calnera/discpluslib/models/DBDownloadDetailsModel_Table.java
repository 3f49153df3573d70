/*
 * Holds the typed column descriptors for the `download_details` table, used by the adapter and by
 * queries to name columns. getProperty turns a column name, quoted or bare, into its descriptor.
 * PROPERTY_CONVERTER exposes that same lookup to content-provider code. getAllColumnProperties
 * lists the ten columns in table order.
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

public final class DBDownloadDetailsModel_Table {
  /**
   * Delegates to getProperty, so an unknown name throws IllegalArgumentException here as well.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String name) {
      return DBDownloadDetailsModel_Table.getProperty(name);
    }
  };

  public static final IntProperty id = new IntProperty(DBDownloadDetailsModel.class, "id");

  public static final IntProperty download_id = new IntProperty(DBDownloadDetailsModel.class, "download_id");

  public static final IntProperty content_id = new IntProperty(DBDownloadDetailsModel.class, "content_id");

  public static final Property<String> type = new Property<String>(DBDownloadDetailsModel.class, "type");

  public static final Property<String> url_path = new Property<String>(DBDownloadDetailsModel.class, "url_path");

  public static final Property<String> filename = new Property<String>(DBDownloadDetailsModel.class, "filename");

  public static final Property<String> hash = new Property<String>(DBDownloadDetailsModel.class, "hash");

  /**
   * size and tmp_file_size are LongProperty, matching the long values the adapter binds and reads;
   * the remaining numeric columns are IntProperty.
   */
  public static final LongProperty size = new LongProperty(DBDownloadDetailsModel.class, "size");

  public static final LongProperty tmp_file_size = new LongProperty(DBDownloadDetailsModel.class, "tmp_file_size");

  public static final IntProperty retry_status = new IntProperty(DBDownloadDetailsModel.class, "retry_status");

  /**
   * Declares a non-unique index, index_download_details_download_id_id, covering only the `id`
   * column.
   */
  public static final IndexProperty<DBDownloadDetailsModel> index_index_download_details_download_id_id = new IndexProperty<DBDownloadDetailsModel>("index_download_details_download_id_id", false, DBDownloadDetailsModel.class, id);

  public static final IProperty[] getAllColumnProperties() {
    // A fresh array is built on each call, in the same column order as getCompiledStatementQuery.
    return new IProperty[]{id,download_id,content_id,type,url_path,filename,hash,size,tmp_file_size,retry_status};
  }

  public static BaseProperty getProperty(String columnName) {
    // quoteIfNeeded wraps a bare name in backticks, so both hash and `hash` reach the `hash` case.
    // Any other string, including a column of another table, falls to default and throws.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`download_id`": {
        return download_id;
      }
      case "`content_id`": {
        return content_id;
      }
      case "`type`": {
        return type;
      }
      case "`url_path`": {
        return url_path;
      }
      case "`filename`": {
        return filename;
      }
      case "`hash`": {
        return hash;
      }
      case "`size`": {
        return size;
      }
      case "`tmp_file_size`": {
        return tmp_file_size;
      }
      case "`retry_status`": {
        return retry_status;
      }
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }
}
