/*
 * Wraps a mutable list of DownloadEntity rows, and add, get and clear act directly on the held
 * list. getDownloads hands out that live list, and setDownloads makes later calls work on the
 * caller's list.
 */
package jp.co.calnera.discpluslib.entity.views.download;

import java.util.ArrayList;
import java.util.List;

public class DownloadListEntity {
    private List<DownloadEntity> downloads = new ArrayList<>();

    public List<DownloadEntity> getDownloads() {
        return downloads;
    }

    public void setDownloads(List<DownloadEntity> downloads) {
        this.downloads = downloads;
    }

    public void add(DownloadEntity e) {
        this.downloads.add(e);
    }

    /**
     * An index outside 0..size-1 throws IndexOutOfBoundsException from List.get.
     */
    public DownloadEntity get(int num) {
        return this.downloads.get(num);
    }

    public void clear() {
        downloads.clear();
    }
}
