/*
 * Receives logout results from UserStatusHelper.logout; success carries no data.
 */
package jp.co.calnera.discpluslib.helper.api.callbacks;

public interface LogoutCallbacks {

    void logoutCompleted();
    void logoutFailed(String msgCd, String errCd);

}
