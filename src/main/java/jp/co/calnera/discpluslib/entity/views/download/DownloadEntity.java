/*
 * Holds the display data for one row in a download list: identifiers, content type, title, byte
 * counts, completion date, view state, remaining-count text, an unlimited flag and a progress
 * value. It is a plain mutable bean: callers fill it through setters and read it back, and nothing
 * here validates or derives values. For example, progressRate is not computed from loadSize and
 * totalSize. A fresh instance starts with state WAITING, every size and progress field at 0,
 * restCount null and unlimited false.
 */
package jp.co.calnera.discpluslib.entity.views.download;

import java.util.Date;

import jp.co.calnera.discpluslib.helper.enumerate.ContentType;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadViewState;

public class DownloadEntity {
    private int id;
    private int contentId;
    private int packageId;
    private ContentType type;
    private String title;
    /**
     * totalSize and fileTotalSize are separate fields that are never linked here; fileTotalSize
     * has no initializer but still defaults to 0 as a long field.
     */
    private long totalSize = 0;
    private long loadSize = 0;
    private long fileTotalSize;
    private Date completeDate;
    private DownloadViewState state = DownloadViewState.WAITING;
    /**
     * restCount is text rather than a number and stays null until set, so readers must allow for
     * null.
     */
    private String restCount = null;
    private boolean isUnlimited = false;
    private int progressRate = 0;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getLoadSize() {
        return loadSize;
    }

    public void setLoadSize(long loadSize) {
        this.loadSize = loadSize;
    }

    public long getFileTotalSize() {
        return fileTotalSize;
    }

    public void setFileTotalSize(long fileTotalSize) {
        this.fileTotalSize = fileTotalSize;
    }

    public Date getCompleteDate() {
        return completeDate;
    }

    public void setCompleteDate(Date completeDate) {
        this.completeDate = completeDate;
    }

    public DownloadViewState getState() {
        return state;
    }

    public void setState(DownloadViewState state) {
        this.state = state;
    }

    public String getRestCount() {
        return restCount;
    }

    public void setRestCount(String restCount) {
        this.restCount = restCount;
    }

    public boolean isUnlimited() {
        return isUnlimited;
    }

    /**
     * The getter isUnlimited and the setter setUnlimited both map to the field isUnlimited.
     */
    public void setUnlimited(boolean unlimited) {
        isUnlimited = unlimited;
    }

    public ContentType getType() {
        return type;
    }

    public void setType(ContentType type) {
        this.type = type;
    }


    public int getProgressRate() {
        return progressRate;
    }

    /**
     * The value is stored exactly as given, with no range check.
     */
    public void setProgressRate(int progressRate) {
        this.progressRate = progressRate;
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }
}
