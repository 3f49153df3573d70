/*
 * Receives single package results from UserPackageHelper.userPackage: the parsed item, or message
 * and error codes.
 */
package jp.co.calnera.discpluslib.helper.api.callbacks;

import jp.co.calnera.discpluslib.entity.api.APIPackageItemEntity;

public interface PackageCallbacks {

    void packageCompleted(APIPackageItemEntity entity);
    void packageFailed(String msgCd, String errCd);

}
