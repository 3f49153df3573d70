/*
 * Describes the columns of DBPackageModel's table as typed DBFlow property objects, which queries
 * use to refer to columns by name. Each static field names one column in snake_case.
 * getAllColumnProperties lists them all in one fixed order, and getProperty maps a column name
 * back to its property object. PROPERTY_CONVERTER gives DBFlow's content-provider layer that same
 * lookup, so a provider resolving a column name and code calling getProperty directly get the same
 * object and the same error for unknown names.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class DBPackageModel_Table {
    /**
     * Every member is static, so an instance is never needed to use this class.
     */
    public DBPackageModel_Table () {
    }

    /**
     * Resolves a column name for BaseContentProvider by delegating to getProperty, so any name
     * getProperty rejects throws IllegalArgumentException here too.
     */
    public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
        @Override
        public IProperty fromName(String name) {
            return getProperty(name);
        }
    };

    /**
     * Integer columns use IntProperty, so conditions built on them take int values; text columns
     * use Property<String>.
     */
    public static final IntProperty id = new IntProperty(DBPackageModel.class, "id");
    public static final Property<String> no = new Property<String>(DBPackageModel.class, "no");
    public static final Property<String> type = new Property<String>(DBPackageModel.class, "type");
    public static final Property<String> title = new Property<String>(DBPackageModel.class, "title");
    public static final Property<String> title_kana = new Property<String>(DBPackageModel.class, "title_kana");
    public static final Property<String> artist = new Property<String>(DBPackageModel.class, "artist");
    public static final Property<String> artist_kana = new Property<String>(DBPackageModel.class, "artist_kana");
    public static final Property<String> category = new Property<String>(DBPackageModel.class, "category");
    public static final Property<String> genre = new Property<String>(DBPackageModel.class, "genre");
    public static final Property<String> genre_sub = new Property<String>(DBPackageModel.class, "genre_sub");
    public static final IntProperty music_count = new IntProperty(DBPackageModel.class, "music_count");
    public static final Property<String> description = new Property<String>(DBPackageModel.class, "description");
    public static final Property<String> release_date = new Property<String>(DBPackageModel.class, "release_date");
    public static final Property<String> new_deadline_date = new Property<String>(DBPackageModel.class, "new_deadline_date");
    public static final Property<String> duration = new Property<String>(DBPackageModel.class, "duration");
    public static final Property<String> staff = new Property<String>(DBPackageModel.class, "staff");
    public static final Property<String> specification = new Property<String>(DBPackageModel.class, "specification");
    public static final Property<String> maker_url = new Property<String>(DBPackageModel.class, "maker_url");
    public static final IntProperty availability = new IntProperty(DBPackageModel.class, "availability");
    public static final Property<String> available_date = new Property<String>(DBPackageModel.class, "available_date");
    public static final IntProperty price = new IntProperty(DBPackageModel.class, "price");
    /**
     * Each image slot has two columns, an _id integer and an _ext string. They cover banner and
     * jacket in large, medium and small sizes, twelve columns in all.
     */
    public static final IntProperty image_banner_l_id = new IntProperty(DBPackageModel.class, "image_banner_l_id");
    public static final Property<String> image_banner_l_ext = new Property<String>(DBPackageModel.class, "image_banner_l_ext");
    public static final IntProperty image_banner_m_id = new IntProperty(DBPackageModel.class, "image_banner_m_id");
    public static final Property<String> image_banner_m_ext = new Property<String>(DBPackageModel.class, "image_banner_m_ext");
    public static final IntProperty image_banner_s_id = new IntProperty(DBPackageModel.class, "image_banner_s_id");
    public static final Property<String> image_banner_s_ext = new Property<String>(DBPackageModel.class, "image_banner_s_ext");
    public static final IntProperty image_jacket_l_id = new IntProperty(DBPackageModel.class, "image_jacket_l_id");
    public static final Property<String> image_jacket_l_ext = new Property<String>(DBPackageModel.class, "image_jacket_l_ext");
    public static final IntProperty image_jacket_m_id = new IntProperty(DBPackageModel.class, "image_jacket_m_id");
    public static final Property<String> image_jacket_m_ext = new Property<String>(DBPackageModel.class, "image_jacket_m_ext");
    public static final IntProperty image_jacket_s_id = new IntProperty(DBPackageModel.class, "image_jacket_s_id");
    public static final Property<String> image_jacket_s_ext = new Property<String>(DBPackageModel.class, "image_jacket_s_ext");
    public static final Property<String> copyright = new Property<String>(DBPackageModel.class, "copyright");
    public static final Property<String> update_date_time = new Property<String>(DBPackageModel.class, "update_date_time");

    /**
     * Builds a new array on every call, so a caller can change it without affecting others. It
     * holds 35 columns in declaration order, from id first to update_date_time last. Adding a
     * column means updating both this array and the switch in getProperty.
     */
    public static final IProperty[] getAllColumnProperties() {
        return new IProperty[]{id,no,type,title,title_kana,artist,artist_kana,category,genre,genre_sub,music_count,description,release_date,new_deadline_date,duration,staff,specification,maker_url,availability,available_date,price,image_banner_l_id,image_banner_l_ext,image_banner_m_id,image_banner_m_ext,image_banner_s_id,image_banner_s_ext,image_jacket_l_id,image_jacket_l_ext,image_jacket_m_id,image_jacket_m_ext,image_jacket_s_id,image_jacket_s_ext,copyright,update_date_time};
    }

    /**
     * Normalises the name with quoteIfNeeded, which wraps an unquoted name in backticks, so both
     * title_kana and `title_kana` reach the same case. Matching after that is exact and
     * case-sensitive. A name in other case, or a Java field name such as titleKana, falls to the
     * default branch.
     */
    public static BaseProperty getProperty(String columnName) {

        columnName = QueryBuilder.quoteIfNeeded(columnName);
        switch (columnName){
            case "`id`":{
                return id;
            }
            case "`no`":{
                return no;
            }
            case "`type`":{
                return type;
            }
            case "`title`":{
                return title;
            }
            case "`title_kana`":{
                return title_kana;
            }
            case "`artist`":{
                return artist;
            }
            case "`artist_kana`":{
                return artist_kana;
            }
            case "`category`":{
                return category;
            }
            case "`genre`":{
                return genre;
            }
            case "`genre_sub`":{
                return genre_sub;
            }
            case "`music_count`":{
                return music_count;
            }
            case "`description`":{
                return description;
            }
            case "`release_date`":{
                return release_date;
            }
            case "`new_deadline_date`":{
                return new_deadline_date;
            }
            case "`duration`":{
                return duration;
            }
            case "`staff`":{
                return staff;
            }
            case "`specification`":{
                return specification;
            }
            case "`maker_url`":{
                return maker_url;
            }
            case "`availability`":{
                return availability;
            }
            case "`available_date`":{
                return available_date;
            }
            case "`price`":{
                return price;
            }
            case "`image_banner_l_id`":{
                return image_banner_l_id;
            }
            case "`image_banner_l_ext`":{
                return image_banner_l_ext;
            }
            case "`image_banner_m_id`":{
                return image_banner_m_id;
            }
            case "`image_banner_m_ext`":{
                return image_banner_m_ext;
            }
            case "`image_banner_s_id`":{
                return image_banner_s_id;
            }
            case "`image_banner_s_ext`":{
                return image_banner_s_ext;
            }
            case "`image_jacket_l_id`":{
                return image_jacket_l_id;
            }
            case "`image_jacket_l_ext`":{
                return image_jacket_l_ext;
            }
            case "`image_jacket_m_id`":{
                return image_jacket_m_id;
            }
            case "`image_jacket_m_ext`":{
                return image_jacket_m_ext;
            }
            case "`image_jacket_s_id`":{
                return image_jacket_s_id;
            }
            case "`image_jacket_s_ext`":{
                return image_jacket_s_ext;
            }
            case "`copyright`":{
                return copyright;
            }
            case "`update_date_time`":{
                return update_date_time;
            }
            default:{
                // Unknown names throw instead of returning null, so a wrong column name fails at
                // once rather than later in a query.
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
            }
        }
    }
}
