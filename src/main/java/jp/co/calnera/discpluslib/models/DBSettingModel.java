/*
 * Holds one setting row, found by app user, category code and key together. Every value is kept as
 * a String, so numbers or flags have to be converted by the caller, and a new instance has null
 * text and appUserId 0.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * One row of the `settings` table: a value per app user, category and key.
 */
public class DBSettingModel extends BaseModel {

    private int appUserId;

    private String categoryCode;

    private String key;

    /**
     * Any non-text setting is stored as its string form and parsed back by the caller.
     */
    private String value;

    public int getAppUserId() {
        return appUserId;
    }

    public void setAppUserId(int appUserId) {
        this.appUserId = appUserId;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public DBSettingModel() {}
}
