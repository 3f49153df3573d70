/*
 * Receives package list results from UserPackageHelper.userPackageList: the parsed list, or
 * message and error codes.
 */
package jp.co.calnera.discpluslib.helper.api.callbacks;

import jp.co.calnera.discpluslib.entity.api.APIPackageListEntity;

public interface PackageListCallbacks {

    void packageListCompleted(APIPackageListEntity entity);
    void packageListFailed(String msgCd, String errCd);

}
