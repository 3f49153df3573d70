/*
 * Holds one download queue row. The five-argument constructor builds a new entry: it sets the
 * user, content, type, title and expected size, marks it as waiting, and stamps the current time
 * as text. Progress, file sizes, retry state, filename and URL path start at 0 or null, and
 * callers update them through the setters as the download runs.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadStatus;

/**
 * One row of the `download` table: a queued or running download of one content.
 */
public class DBDownloadModel extends BaseModel {

    private int id;

    private int appUserId;

    private int contentId;

    private String type;

    private String title;

    private String filename;

    /**
     * Starts at 0 for a new entry; nothing here keeps it in any range.
     */
    private int progressRate;

    /**
     * tmpFileSize and fileSize are long, so values above Integer.MAX_VALUE fit; the constructor
     * leaves both at 0 and sets only size.
     */
    private long tmpFileSize;

    private long fileSize;

    private long size;

    /**
     * Stored as the int from DownloadStatus.toInt(), not as the enum, so compare it against
     * toInt() values.
     */
    private int execStatus;

    private int retryStatus;

    private String urlPath;

    private String updateTime;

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

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getProgressRate() {
        return progressRate;
    }

    public void setProgressRate(int progressRate) {
        this.progressRate = progressRate;
    }

    public long getTmpFileSize() {
        return tmpFileSize;
    }

    public void setTmpFileSize(long tmpFileSize) {
        this.tmpFileSize = tmpFileSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getExecStatus() {
        return execStatus;
    }

    public void setExecStatus(int execStatus) {
        this.execStatus = execStatus;
    }

    public int getRetryStatus() {
        return retryStatus;
    }

    public void setRetryStatus(int retryStatus) {
        this.retryStatus = retryStatus;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * A new queue entry: it waits, stamped with the current time, so the queue picks it up in
     * order of registration.
     */
    public DBDownloadModel(int appUserId, int contentId, String type, String title, long size) {
        this.appUserId = appUserId;
        this.contentId = contentId;
        this.type = type;
        this.title = title;
        this.size = size;
        // A new entry starts as waiting, whatever status a reused id might have held.
        this.execStatus = DownloadStatus.WAIT.toInt();
        // Stored as formatted text, not a Date. Locale.JAPAN fixes the digits and any names in the
        // output whatever the device language is, but the time zone is still the device default. A
        // new SimpleDateFormat is made on each call.
        this.updateTime = new SimpleDateFormat(DownloadDao.UPDATE_FORMAT, Locale.JAPAN).format(new Date());
    }

    /**
     * Unlike the other constructor, this leaves execStatus at 0 and updateTime null, so only
     * DBFlow or callers that set every column should use it.
     */
    public DBDownloadModel() {}
}
