/*
 * Receives an information list result: the parsed entity on success, or message and error codes on
 * failure.
 */
package jp.co.calnera.discpluslib.helper.api.callbacks;

import jp.co.calnera.discpluslib.entity.api.APIInformationListEntity;

public interface InformationListCallbacks {

    void informationListCompleted(APIInformationListEntity entity);
    void informationListFailed(String msgCd, String errCd);

}
