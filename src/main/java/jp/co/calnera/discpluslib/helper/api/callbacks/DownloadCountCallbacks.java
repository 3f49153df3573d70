/*
 * Receives a download count result: the parsed entity on success, or message and error codes on
 * failure.
 */
package jp.co.calnera.discpluslib.helper.api.callbacks;

import jp.co.calnera.discpluslib.entity.api.APIDownloadCountEntity;

public interface DownloadCountCallbacks {

    void downloadCountCompleted(APIDownloadCountEntity entity);
    void downloadCountFailed(String msgCd, String errCd);

}
