/*
 * Holds the values for one in-progress download row. DownloadFragment creates these rows in
 * createDownloadData. Its updateProgress then changes them in place, but only through
 * setProgressBar and setProgressCapacity. All other fields stay as the constructor set them.
 */
package jp.co.calnera.discplus.fragment.download.contents;

import jp.co.calnera.discpluslib.helper.enumerate.ContentType;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadViewState;

/**
 * ダウンロード中用
 */
public class DownloadViewContent {

    private int downloadId;
    private String title;
    private ContentType type;
    private String dLCount;
    /**
     * In DownloadFragment, this is the entry's total size, which it treats as megabytes.
     */
    private double dataCapacity;

    private DownloadViewState status;
    /**
     * DownloadFragment sets this to dataCapacity multiplied by the loaded fraction, which it
     * clamps to 0..1.
     */
    private double progressCapacity;
    /**
     * The file's total size, used by DownloadFragment as the divisor for both the percent and the
     * fraction.
     */
    private long   progressTotalCapacity;
    /**
     * A truncated integer percent computed by DownloadFragment.progress.
     */
    private int progressBar;

    private int packageId;
    private String packageTitle;

    /**
     * The type argument comes before title, and cellType is stored as status.
     */
    public DownloadViewContent(int downloadId, ContentType type, String title, String dLCount, double dataCapacity, DownloadViewState cellType, double progressCapacity, long progressTotalCapacity, int progressBar, int packageId, String packageTitle) {
        this.downloadId = downloadId;
        this.title = title;
        this.type = type;
        this.dLCount = dLCount;
        this.dataCapacity = dataCapacity;
        this.status = cellType;
        this.progressCapacity = progressCapacity;
        this.progressTotalCapacity = progressTotalCapacity;
        this.progressBar = progressBar;
        this.packageId = packageId;
        this.packageTitle = packageTitle;
    }

    public int getDownloadId() {
        return downloadId;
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

    public double getProgressCapacity(){
        return progressCapacity;
    }

    public void setProgressCapacity(double progressCapacity) {
        this.progressCapacity = progressCapacity;
    }

    public long getProgressTotalCapacity(){ return progressTotalCapacity; }

    public int getProgressBar(){
        return progressBar;
    }

    public void setProgressBar(int progressBar) {
        this.progressBar = progressBar;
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

    public String getPackageTitle() {
        return packageTitle;
    }
}
