/*
 * Holds a pairing of an app user id with a package id, saved through DBFlow's BaseModel.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

import jp.co.calnera.discpluslib.helper.CurrentUserHelper;

public class DBUserPackageModel extends BaseModel {

    private int appUserId;

    private int packageId;

    public int getAppUserId() {
        return appUserId;
    }

    public void setAppUserId(int appUserId) {
        this.appUserId = appUserId;
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    /**
     * Takes the user id from the CurrentUserHelper instance at construction, so it reflects
     * whichever user that reports at that moment.
     */
    public DBUserPackageModel(int packageId) {
        this.appUserId = CurrentUserHelper.getInstance().getAppUserId();
        this.packageId = packageId;
    }

    public DBUserPackageModel () {}
}
