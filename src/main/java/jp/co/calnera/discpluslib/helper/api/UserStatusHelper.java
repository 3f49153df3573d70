/*
 * Calls the login and logout endpoints through APIHelper.get and reports each outcome to a
 * LoginCallbacks or LogoutCallbacks object. Both check the same cases in order: transport failure,
 * non-200 status, reading and parsing the body, then the entity's checkOk. Each failure case
 * passes a message code and an error code. Both calls also pass the response to
 * APIHelper.setCookie after reading the body, so either call can update cookie state held by
 * APIHelper.
 */
package jp.co.calnera.discpluslib.helper.api;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.calnera.discpluslib.entity.api.APILoginEntity;
import jp.co.calnera.discpluslib.helper.api.callbacks.LoginCallbacks;
import jp.co.calnera.discpluslib.helper.api.callbacks.LogoutCallbacks;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * ユーザステータスAPIヘルパー
 */
public class UserStatusHelper extends APIBaseHelper {
    /**
     * Request parameter key names exposed for callers building the params map; nothing in this
     * class reads them.
     */
    public static final String PARAM_APP_VERSION = "appversion";
    public static final String PARAM_ID = "id";
    public static final String PARAM_PW = "pw";
    public static final String PARAM_IDFA = "idfa";
    public static final String PARAM_DEVICE = "device";
    public static final String PARAM_OS = "os";
    public static final String PARAM_VERSION = "version";
    public static final String PARAM_LANGUAGE = "language";

    /**
     * ログイン API
     *
     * @param params リクエストパラメータ
     * @param callback コールバック
     */
    public static void login(Map<String, String> params, final LoginCallbacks callback) {
        APIHelper.get("/api/login", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The code derived from the exception only picks the message code; the error code
                // is fixed at "710".
                final String errCd = errorOnFailureCode(e);
                final String messageCd = getApiErrorMessageCode(errCd);

                callback.loginFailed(messageCd, "710");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() != 200) {
                    final String errCd = errorCodeMessage(response.code());
                    final String msgCd = getApiErrorMessageCode(errCd);

                    // The body is not read on this path, so the response is closed before the
                    // failure callback runs.
                    response.close();
                    callback.loginFailed(msgCd, errCd);
                    return;
                }

                APILoginEntity model;

                try {
                    String result = response.body().string();
                    // This runs after the body is read but before parsing. A cookie is therefore
                    // stored even when parsing then fails with "712", but not when reading the
                    // body throws.
                    APIHelper.setCookie(response); // Cookieを設定
                    model = LoganSquare.parse(result, APILoginEntity.class);
                } catch (IOException e) {
                    final String msgCd = getApiErrorMessageCode("654");
                    callback.loginFailed(msgCd, "712");
                    return;
                }

                if (model.checkOk()) {
                    callback.loginCompleted(model);

                } else {
                    // A rejected login always reports error code "711". The message code starts as
                    // the mapping of "653". Server message "5" replaces it with "864"; otherwise,
                    // a mapped value of "850" is replaced with "863".
                    String msgCd = APIBaseHelper.getApiErrorMessageCode("653");

                    if ("5".equals(model.getMessage())) {
                        msgCd = "864";
                    } else if ("850".equals(msgCd)) {
                        msgCd = "863";
                    }

                    callback.loginFailed(msgCd, "711");
                }
            }
        });
    }

    /**
     * ログアウト API
     *
     * @param callback コールバック
     */
    public static void logout(final LogoutCallbacks callback) {
        // Sends an empty parameter map and parses the body with the login entity class. Only
        // checkOk is used, so logoutCompleted carries no data. The error codes are "713" for a
        // transport failure, "715" for a read or parse failure and "714" for a rejected body.
        APIHelper.get("/api/logout", new HashMap(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final String errCd = errorOnFailureCode(e);
                final String messageCd = getApiErrorMessageCode(errCd);

                callback.logoutFailed(messageCd, "713");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() != 200) {
                    final String errCd = errorCodeMessage(response.code());
                    final String msgCd = getApiErrorMessageCode(errCd);

                    response.close();
                    callback.logoutFailed(msgCd, errCd);
                    return;
                }

                APILoginEntity model;

                try {
                    String result = response.body().string();
                    APIHelper.setCookie(response); // Cookieを設定
                    model = LoganSquare.parse(result, APILoginEntity.class);
                } catch (IOException e) {
                    final String msgCd = getApiErrorMessageCode("654");
                    callback.logoutFailed(msgCd, "715");
                    return;
                }

                if (model.checkOk()) {
                    callback.logoutCompleted();

                } else {
                    final String msgCd = getApiErrorMessageCode("653");
                    callback.logoutFailed(msgCd, "714");
                }
            }
        });
    }

}
