/*
 * Callback pair that reports whether a detail image load completed or failed.
 */
package jp.co.calnera.discpluslib.utilities;

public interface DetailImageLoadCallback {
    void detailImageLoadCompleted();
    void detailImageLoadFailed();
}
