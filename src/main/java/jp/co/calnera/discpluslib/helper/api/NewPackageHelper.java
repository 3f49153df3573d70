/*
 * Requests the new-package list and a single new package asynchronously through APIHelper.get,
 * parses the JSON body with LoganSquare and reports to PackageListCallbacks or PackageCallbacks.
 * Both methods follow the same path: a transport failure, a non-200 status, a failing checkOk or
 * an unreadable body each produce a UI code from getApiErrorMessageCode plus a detail code, and
 * success passes on the parsed entity. onResponse closes the response on every path.
 */
package jp.co.calnera.discpluslib.helper.api;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.util.Map;

import jp.co.calnera.discpluslib.entity.api.APIPackageItemEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageListEntity;
import jp.co.calnera.discpluslib.helper.api.callbacks.PackageCallbacks;
import jp.co.calnera.discpluslib.helper.api.callbacks.PackageListCallbacks;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * New Packageに関するAPIの処理
 *
 */
public class NewPackageHelper extends APIBaseHelper {

    //<editor-fold desc="New Package List">

    /**
     * NewPackageList取得リクエストを取得
     *
     * @param param    Map
     * @param callback PackageListCallbacks
     */
    public static void newPackageList(Map<String, String> param, final PackageListCallbacks callback) {
        // APIHelper.getURLParam turns the param map into the query; a null map sends the bare
        // path.
        APIHelper.get(APIConstants.API_NEWPACKAGELIST, param, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Example: a ConnectException gives 655, then UI code 901, with detail code 693.
                String message = errorOnFailureCode(e);
                message = getApiErrorMessageCode(message);
                callback.packageListFailed(message, "693");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() != APIConstants.STATUS_SACCESS) {
                    // Example: a 404 gives detail code 659 and UI code 999.
                    String errorCode = errorCodeMessage(response.code());
                    String message = getApiErrorMessageCode(errorCode);
                    response.close();
                    callback.packageListFailed(message, errorCode);
                    return;
                }
                try {
                    String resString = response.body().string();
                    APIPackageListEntity entity = LoganSquare.parse(resString, APIPackageListEntity.class);
                    if (entity.checkOk() == false) {
                        // Message "15" selects detail 696, otherwise 694; the UI code comes from
                        // 654, which falls through to 999.
                        String errorCode = "694";
                        if ("15".equals(entity.getMessage())) {
                            errorCode = "696";
                        }
                        String message = getApiErrorMessageCode("654");
                        callback.packageListFailed(message, errorCode);
                    } else {
                        callback.packageListCompleted(entity);
                    }
                } catch (IOException e) {
                    String message = getApiErrorMessageCode("654");
                    callback.packageListFailed(message, "695");
                } finally {
                    response.close();
                }
            }
        });
    }

    //</editor-fold>


    //<editor-fold desc="New Package">

    /**
     * New Package取得リクエストを取得
     *
     * @param param    Map
     * @param callback PackageCallbacks
     */
    public static void newPackage(Map<String, String> param, final PackageCallbacks callback) {
        // Same flow as newPackageList with detail codes 690, 691 and 692, except that a failing
        // checkOk reports UI code 850 through 653 and ignores the message.
        APIHelper.get(APIConstants.API_NEWPACKAGE, param, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String message = errorOnFailureCode(e);
                message = getApiErrorMessageCode(message);
                callback.packageFailed(message, "690");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() != APIConstants.STATUS_SACCESS) {
                    String errorCode = errorCodeMessage(response.code());
                    String message = getApiErrorMessageCode(errorCode);
                    callback.packageFailed(message, errorCode);
                    response.close();
                    return;
                }
                try {
                    String resString = response.body().string();
                    APIPackageItemEntity entity = LoganSquare.parse(resString, APIPackageItemEntity.class);
                    if (entity.checkOk() == false) {
                        String message = getApiErrorMessageCode("653");
                        callback.packageFailed(message, "691");
                    } else {
                        callback.packageCompleted(entity);
                    }
                } catch (IOException e) {
                    String message = getApiErrorMessageCode("654");
                    callback.packageFailed(message, "692");
                } finally {
                    response.close();
                }
            }
        });
    }

    //</editor-fold>
}
