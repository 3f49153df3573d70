/*
 * Turns DownloadManager status and reason codes into readable strings. Three SparseArrays are
 * filled once in the static block and map codes to names. getReason picks the error table for
 * STATUS_FAILED and the paused table for STATUS_PAUSED. Each lookup falls back to a prefix plus
 * the raw number when a code has no entry.
 */
package jp.co.welnono.ulizaplayer;

import android.app.DownloadManager;
import android.util.SparseArray;

/**
 * DownloadManager の便利メソッドを提供します。
 */
public class DownloadManagerHelper {
    private static final SparseArray<String> STATUS_MAP = new SparseArray<String>();
    /**
     * Keys are DownloadManager ERROR_* codes; each value is the constant name followed by a short
     * description.
     */
    private static final SparseArray<String> ERROR_REASON_MAP;
    /**
     * Keys are PAUSED_* codes; values are the bare constant names.
     */
    private static final SparseArray<String> PAUSED_REASON_MAP;

    static {
        STATUS_MAP.put(DownloadManager.STATUS_FAILED, "STATUS_FAILED");
        STATUS_MAP.put(DownloadManager.STATUS_PAUSED, "STATUS_PAUSED");
        STATUS_MAP.put(DownloadManager.STATUS_PENDING, "STATUS_PENDING");
        STATUS_MAP.put(DownloadManager.STATUS_RUNNING, "STATUS_RUNNING");
        STATUS_MAP.put(DownloadManager.STATUS_SUCCESSFUL, "STATUS_SUCCESSFUL");

        ERROR_REASON_MAP = new SparseArray<String>();
        ERROR_REASON_MAP.put(
                DownloadManager.ERROR_CANNOT_RESUME,
                "ERROR_CANNOT_RESUME: ome possibly transient error occurred but we can't resume the download.");
        ERROR_REASON_MAP.put(
                DownloadManager.ERROR_DEVICE_NOT_FOUND,
                "ERROR_DEVICE_NOT_FOUND: no external storage device was found.");
        ERROR_REASON_MAP
                .put(DownloadManager.ERROR_FILE_ALREADY_EXISTS,
                        "ERROR_FILE_ALREADY_EXISTS: the requested destination file already exists (the download manager will not overwrite an existing file).");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_FILE_ERROR,
                "ERROR_FILE_ERROR: a storage issue arises which doesn't fit under any other error code.");
        ERROR_REASON_MAP
                .put(DownloadManager.ERROR_HTTP_DATA_ERROR,
                        "ERROR_HTTP_DATA_ERROR: an error receiving or processing data occurred at the HTTP level.");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_INSUFFICIENT_SPACE,
                "ERROR_INSUFFICIENT_SPACE: there was insufficient storage space.");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_TOO_MANY_REDIRECTS,
                "ERROR_TOO_MANY_REDIRECTS: there were too many redirects.");
        ERROR_REASON_MAP
                .put(DownloadManager.ERROR_UNHANDLED_HTTP_CODE,
                        "ERROR_UNHANDLED_HTTP_CODE: an HTTP code was received that download manager can't handle.");
        ERROR_REASON_MAP
                .put(DownloadManager.ERROR_UNKNOWN,
                        "ERROR_UNKNOWN: the download has completed with an error that doesn't fit under any other error code.");

        PAUSED_REASON_MAP = new SparseArray<String>();
        PAUSED_REASON_MAP.put(DownloadManager.PAUSED_QUEUED_FOR_WIFI,
                "PAUSED_QUEUED_FOR_WIFI");
        PAUSED_REASON_MAP.put(DownloadManager.PAUSED_UNKNOWN,
                "PAUSED_UNKNOWN");
        PAUSED_REASON_MAP.put(DownloadManager.PAUSED_WAITING_FOR_NETWORK,
                "PAUSED_WAITING_FOR_NETWORK");
        PAUSED_REASON_MAP.put(DownloadManager.PAUSED_WAITING_TO_RETRY,
                "PAUSED_WAITING_TO_RETRY");
    }

    /**
     * ステータスから、対応する理由文字列を得ます。
     *
     * @param status STATUS_PAUSED or STATUS_FAILED
     *               以上以外の場合は、null
     * @param reason error or paused reason
     * @return 例： STATUS_FAILED で理由が未登録の '403' ならば、「ERROR_403」
     */
    public static String getReason(int status, int reason) {
        // Any other status, STATUS_SUCCESSFUL for example, leaves the result null and ignores
        // reason.
        String result = null;
        switch (status) {
            case DownloadManager.STATUS_FAILED:
                result = getErrorReason(reason);
                break;
            case DownloadManager.STATUS_PAUSED:
                result = getPauseReason(reason);
                break;
        }
        return result;
    }

    /**
     * エラー理由を得ます。
     *
     * @param reason error reason
     * @return 発見できなければ "ERROR_" + reason
     */
    public static String getErrorReason(int reason) {
        // A registered code returns its name and description; an unregistered 500 gives ERROR_500.
        String result = ERROR_REASON_MAP.get(reason);
        if (result == null) {
            result = "ERROR_" + reason;
        }
        return result;
    }

    /**
     * ポーズ理由を得ます。
     *
     * @param reason paused reason
     * @return 発見できなければ "PAUSED_" + reason
     */
    public static String getPauseReason(int reason) {
        // An unregistered 99 gives PAUSED_99; registered codes return the constant name.
        String result = PAUSED_REASON_MAP.get(reason);
        if (result == null) {
            result = "PAUSED_" + reason;
        }
        return result;
    }
}
