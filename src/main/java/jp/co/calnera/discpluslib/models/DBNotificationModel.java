/*
 * Holds one notice row per app user. The API constructor copies the notice's id, release date,
 * title and url and leaves read at 0, so a new notice starts unread. Read state is kept as an int
 * and is turned into a boolean only by isRead.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

import jp.co.calnera.discpluslib.entity.api.ApIInformationEntity;

/**
 * One row of the `notification` table: a notice kept per app user. read is 1 once it is read.
 */
public class DBNotificationModel extends BaseModel {

    private int appUserId;

    private int id;

    private String releaseDate;

    private String title;

    private int read;

    private String url;

    public int getAppUserId() {
        return appUserId;
    }

    public void setAppUserId(int appUserId) {
        this.appUserId = appUserId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the raw stored int; use isRead for the yes or no answer.
     */
    public int getRead() {
        return read;
    }

    /**
     * Only exactly 1 counts as read; 0, the default, and any other value count as unread.
     */
    public boolean isRead() {
        return read == 1;
    }

    /**
     * Takes the raw int; pass 1 to mark a notice read, since isRead checks for exactly 1.
     */
    public void setRead(int read) {
        this.read = read;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * A new, unread notice of the user from the API.
     */
    public DBNotificationModel(int appUserId, ApIInformationEntity entity) {
        // id comes from the API notice, not from a local counter; entity must not be null.
        this.appUserId = appUserId;
        this.id = entity.getId();
        this.releaseDate = entity.getReleaseDate();
        this.title = entity.getTitle();
        this.url = entity.getUrl();
    }

    public DBNotificationModel() {}
}
