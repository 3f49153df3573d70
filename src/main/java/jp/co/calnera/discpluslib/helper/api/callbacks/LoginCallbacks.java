/*
 * Receives login results from UserStatusHelper.login: the parsed login entity, or message and
 * error codes.
 */
package jp.co.calnera.discpluslib.helper.api.callbacks;

import jp.co.calnera.discpluslib.entity.api.APILoginEntity;

public interface LoginCallbacks {

    void loginCompleted(APILoginEntity entity);
    void loginFailed(String msgCd, String errCd);

}
