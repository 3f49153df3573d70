/*
 * Holds one row linking a content item, a package and an app user, along with download state, and
 * saves it through DBFlow's BaseModel.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

import jp.co.calnera.discpluslib.helper.CurrentUserHelper;

public class DBUserContentsModel extends BaseModel {

    private int contentId;

    private int appUserId;

    private int packageId;

    private int downloaded;

    /**
     * Kept as a String, unlike the integer fields, and may be null; the adapter writes null as SQL
     * NULL.
     */
    private String downloadCount;

    private int isUnlimited;

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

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

    public int getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }

    public String getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(String downloadCount) {
        this.downloadCount = downloadCount;
    }

    public int getIsUnlimited() {
        return isUnlimited;
    }

    /**
     * True only when the stored flag is exactly 1; 0, 2 or any other value reads as not unlimited.
     */
    public boolean isUnlimited() {
        return isUnlimited == 1;
    }

    public void setIsUnlimited(int isUnlimited) {
        this.isUnlimited = isUnlimited;
    }

    /**
     * The user id is read from the CurrentUserHelper instance at construction, so the row is tied
     * to whichever user that reports at that moment. downloaded, downloadCount and isUnlimited
     * keep their defaults of 0, null and 0.
     */
    public DBUserContentsModel(int packageId, int contentId) {
        this.appUserId = CurrentUserHelper.getInstance().getAppUserId();
        this.contentId = contentId;
        this.packageId = packageId;
    }

    /**
     * Empty constructor used by the adapter's newInstance before loadFromCursor fills the fields.
     */
    public DBUserContentsModel () {}
}
