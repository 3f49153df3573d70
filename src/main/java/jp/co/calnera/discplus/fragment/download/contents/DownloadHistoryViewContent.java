/*
 * Holds the values for one download-history row. They are set once by the constructor and read
 * back through getters. The class has no setters, although the Date is returned as stored.
 */
package jp.co.calnera.discplus.fragment.download.contents;

import java.util.Date;

import jp.co.calnera.discpluslib.helper.enumerate.ContentType;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadViewState;

/**
 * ダウンロード履歴用
 */
public class DownloadHistoryViewContent {

    private String title;
    private ContentType type;
    private String dLCount;
    private double dataCapacity;

    private DownloadViewState status;
    private Date downloadDate;

    private int packageId;
    private String packageTitle;

    /**
     * The cellType argument is stored as status.
     */
    public DownloadHistoryViewContent(String title, ContentType type, String dLCount, double dataCapacity, DownloadViewState cellType, Date downloadDate, int packageId , String packageTitle) {
        this.title = title;
        this.type = type;
        this.dLCount = dLCount;
        this.dataCapacity = dataCapacity;
        this.status = cellType;
        this.downloadDate = downloadDate;
        this.packageId = packageId;
        this.packageTitle = packageTitle;
    }

    public String getPackageTitle() {
        return packageTitle;
    }

    public String getTitle() {
        return title;
    }

    public ContentType getType() {
        return type;
    }

    public String getDLCount(){
        return dLCount;
    }

    public double getDataCapacity(){
        return dataCapacity;
    }

    public DownloadViewState getStatus(){
        return status;
    }

    public Date getDownloadDate() {
        return downloadDate;
    }

    /**
     * Returns the same field as getDLCount.
     */
    public String getdLCount() {
        return dLCount;
    }

    public int getPackageId() {
        return packageId;
    }
}
