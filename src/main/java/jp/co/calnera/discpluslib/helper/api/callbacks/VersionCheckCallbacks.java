/*
 * Receives version check results; failure gets one unmapped code from VersionCheckHelper.
 */
package jp.co.calnera.discpluslib.helper.api.callbacks;

public interface VersionCheckCallbacks {

    void versionCheckCompleted();
    void versionCheckFailed(String msgCd);

}
