/*
 * Receives web page results from WebPageHelper.webPage: the parsed page, or message and error
 * codes.
 */
package jp.co.calnera.discpluslib.helper.api.callbacks;

import jp.co.calnera.discpluslib.entity.api.APIWebPageEntity;

public interface WebPageCallbacks {

    void webPageCompleted(APIWebPageEntity entity);
    void webPageFailed(String msgCd, String errCd);

}
