/*
 * Reports download progress as a long value, then completion.
 */
package jp.co.calnera.discpluslib.service.callbacks;

public interface DownloadFileCallBacks {
    public void progress(long current);
    public void complete();

}
