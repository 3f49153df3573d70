/*
 * Receives package count results; success comes in two forms, with or without a parsed count
 * entity.
 */
package jp.co.calnera.discpluslib.helper.api.callbacks;

import jp.co.calnera.discpluslib.entity.api.APIPackageCountEntity;

public interface PackageCountCallbacks {

    void packageCountCompleted();
    void packageCountCompleted(APIPackageCountEntity entity);
    void packageCountFailed(String msgCd, String errCd);

}
