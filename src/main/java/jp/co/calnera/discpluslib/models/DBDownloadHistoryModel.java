/*
 * Plain holder of one finished-download row, keyed locally by id and tied to an app user through
 * appUserId. Values pass through the getters and setters unchanged, and a new instance has every
 * column at 0 or null.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * One row of the `download_history` table: a finished download.
 */
public class DBDownloadHistoryModel extends BaseModel {

    private int id;

    private int appUserId;

    private int downloadId;

    private int contentId;

    private String type;

    private String title;

    /**
     * Kept as text; nothing here parses it, so its format is whatever the writer supplies.
     */
    private String finishTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAppUserId() {
        return appUserId;
    }

    public void setAppUserId(int appUserId) {
        this.appUserId = appUserId;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    /**
     * Sets nothing, so callers or DBFlow fill every column.
     */
    public DBDownloadHistoryModel() {}
}
