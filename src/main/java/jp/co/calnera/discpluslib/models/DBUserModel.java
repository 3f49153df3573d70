/*
 * Holds one stored user row: the login id, password and user number as text, plus the numeric
 * appUserId. Values pass through the getters and setters unchanged.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * One row of the `user` table. id is the login address; appUserId is the local key.
 */
public class DBUserModel extends BaseModel {

    private int appUserId;

    /**
     * A String, unlike appUserId: getId returns this login text, not the numeric key that the
     * other tables store in their appUserId columns.
     */
    private String id;

    private String password;

    private String userNo;

    public int getAppUserId() {
        return appUserId;
    }

    public void setAppUserId(int appUserId) {
        this.appUserId = appUserId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserNo() {
        return userNo;
    }

    public void setUserNo(String userNo) {
        this.userNo = userNo;
    }

    public DBUserModel() {}
}
