/*
 * Holds one process-wide byte counter in an eagerly created instance. init or setSizeByte set it,
 * and addSizeByte adds to it: 4096 then 8192 gives 12288.
 */
package jp.co.calnera.discpluslib.helper;

public class DownloadFileProgressBytes {
    private static DownloadFileProgressBytes ourInstance = new DownloadFileProgressBytes();
    private long sizeByte = 0;
    public static DownloadFileProgressBytes getInstance() {
        return ourInstance;
    }

    public void init(){
        sizeByte = 0;
    }

    public void setSizeByte(long sizeByte) {
        this.sizeByte = sizeByte;
    }

    public void addSizeByte(long sizeByte) {
        this.sizeByte += sizeByte;
    }

    public long getSizeByte() {
        return sizeByte;
    }
}
