/*
 * Fetches the user's DISCPlus package list and a single user package from the server, and reports
 * each outcome to the supplied callback object. Both methods pass a path and the caller's
 * parameters to APIHelper.get and handle the result in its Callback. Four cases end in the failed
 * callback with a message code and an error code: a transport failure, a non-200 status, a body
 * that cannot be read or parsed, and a parsed body whose checkOk is false. A passing body goes to
 * the completed callback as the parsed entity.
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
 * Holds only static methods, which build every code with errorOnFailureCode, errorCodeMessage and
 * getApiErrorMessageCode from APIBaseHelper.
 */
public class UserPackageHelper extends APIBaseHelper {

    /**
     * ユーザ所持DISCPlusパッケージリスト取得
     *
     * @param params    リクエストパラメータ
     * @param callback  コールバック
     */
    public static void userPackageList(Map<String, String> params, final PackageListCallbacks callback) {
        APIHelper.get("/api/userpackagelist", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The code derived from the exception only selects the message code; the callback
                // gets the fixed error code "703" instead.
                final String errCd = errorOnFailureCode(e);
                final String messageCd = getApiErrorMessageCode(errCd);

                callback.packageListFailed(messageCd, "703");

            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any status other than 200 fails here. For example, a 500 passes
                // errorCodeMessage(500) as the error code along with its mapped message code. The
                // body is never read on this path, so the response is closed before returning.
                if (response.code() != 200) {
                    final String errCd = errorCodeMessage(response.code());
                    final String msgCd = getApiErrorMessageCode(errCd);

                    callback.packageListFailed(msgCd, errCd);

                    response.close();
                    return;
                }

                APIPackageListEntity model;

                try {
                    // string() reads the whole body into memory. The finally block closes the
                    // response on both the success and exception paths, including the early return
                    // in the catch.
                    String result = response.body().string();
                    model = LoganSquare.parse(result, APIPackageListEntity.class);

                } catch (IOException e) {
                    // A read or parse failure reports the message code mapped from "654" with
                    // error code "705".
                    final String msgCd = getApiErrorMessageCode("654");
                    callback.packageListFailed(msgCd, "705");
                    return;

                } finally {
                    response.close();
                }

                // A 200 status is not enough: the parsed body must also pass checkOk.
                if (model.checkOk()) {
                    callback.packageListCompleted(model);

                } else {
                    String errCd;
                    // Server message "13" gives error code "706" and any other message gives
                    // "704". Both use the message code mapped from "653".
                    if ("13".equals(model.getMessage())) {
                        errCd = "706";
                    } else {
                        errCd = "704";
                    }

                    final String msgCd = getApiErrorMessageCode("653");

                    callback.packageListFailed(msgCd, errCd);
                }
            }
        });
    }

    /**
     * ユーザ所持 DISCPlus パッケージ取得
     *
     * @param params リクエストパラメータ
     * @param callback コールバック
     */
    public static void userPackage(Map<String, String> params, final PackageCallbacks callback) {
        APIHelper.get("/api/userpackage", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Follows the same flow as userPackageList with its own fixed error codes: "700"
                // for a transport failure, "702" for a read or parse failure, and "707" or "701"
                // for a rejected body.
                final String errCd = errorOnFailureCode(e);
                final String messageCd = getApiErrorMessageCode(errCd);

                callback.packageFailed(messageCd, "700");

            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() != 200) {
                    final String errCd = errorCodeMessage(response.code());
                    final String msgCd = getApiErrorMessageCode(errCd);

                    callback.packageFailed(msgCd, errCd);

                    response.close();
                    return;
                }
                APIPackageItemEntity model;

                try {
                    String result = response.body().string();
                    model = LoganSquare.parse(result, APIPackageItemEntity.class);

                } catch (IOException e) {
                    final String msgCd = getApiErrorMessageCode("654");
                    callback.packageFailed(msgCd, "702");
                    return;

                } finally {
                    response.close();
                }
                if (model.checkOk()) {
                    callback.packageCompleted(model);

                } else {
                    String errCd;
                    // Here server message "14" selects "707", and any other message selects "701".
                    if ("14".equals(model.getMessage())) {
                        errCd = "707";
                    } else {
                        errCd = "701";
                    }

                    final String msgCd = getApiErrorMessageCode("653");
                    callback.packageFailed(msgCd, errCd);
                }
            }
        });
    }
}
