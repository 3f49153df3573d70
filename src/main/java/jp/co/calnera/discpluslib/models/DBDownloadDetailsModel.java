/*
 * Plain holder of one file row of a movie download. Every column has a getter and a setter, and
 * nothing is derived or checked here, so callers must set each value themselves. A row made with
 * the constructor has every int and long at 0 and every String at null.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * One row of the `download_details` table: one file of a movie download.
 */
public class DBDownloadDetailsModel extends BaseModel {

    private int id;

    private int downloadId;

    private int contentId;

    private String type;

    private String urlPath;

    private String filename;

    private String hash;

    /**
     * size and tmpFileSize are long, so values above Integer.MAX_VALUE (2,147,483,647) fit without
     * overflow, unlike the int columns.
     */
    private long size;

    private long tmpFileSize;

    /**
     * An int that starts at 0; nothing here limits which values it may take.
     */
    private int retryStatus;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTmpFileSize() {
        return tmpFileSize;
    }

    public void setTmpFileSize(long tmpFileSize) {
        this.tmpFileSize = tmpFileSize;
    }

    public int getRetryStatus() {
        return retryStatus;
    }

    public void setRetryStatus(int retryStatus) {
        this.retryStatus = retryStatus;
    }

    /**
     * The only constructor, with nothing set, so every column must come from the setters or from
     * DBFlow when it reads a row.
     */
    public DBDownloadDetailsModel() {}
}
