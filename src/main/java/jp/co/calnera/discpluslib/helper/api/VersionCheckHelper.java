/*
 * Calls the app version endpoint with the caller's parameters and reports either
 * versionCheckCompleted or versionCheckFailed with a single code. Unlike the other helpers, it
 * never maps that code through getApiErrorMessageCode. The code is the one derived from the
 * exception or the status, or the literal "654" or "653".
 */
package jp.co.calnera.discpluslib.helper.api;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.util.Map;

import jp.co.calnera.discpluslib.entity.api.APIVersionCheckEntity;
import jp.co.calnera.discpluslib.helper.api.callbacks.VersionCheckCallbacks;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * バージョンチェックAPIヘルパー
 */
public class VersionCheckHelper extends APIBaseHelper {

    /**
     * バージョンチェックAPI
     *
     * @param params リクエストパラメータ
     * @param callback コールバック
     */
    public static void versionCheck(Map<String, String> params, final VersionCheckCallbacks callback) {
        APIHelper.get("/api/appver", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.versionCheckFailed(errorOnFailureCode(e));

            }

            @Override
            public void onResponse(Call call, Response response) {
                // Success needs both a 200 status and a body whose checkOk is true. A 200 with an
                // unreadable body reports "654", and a rejected body reports "653".
                if (response.code() == 200) {
                    APIVersionCheckEntity model;

                    try {
                        String result = response.body().string();
                        model = LoganSquare.parse(result, APIVersionCheckEntity.class);

                    } catch (IOException e) {
                        callback.versionCheckFailed("654");
                        return;
                    }

                    if (model.checkOk()) {
                        callback.versionCheckCompleted();
                    } else {
                        callback.versionCheckFailed("653");
                    }
                } else {
                    // For a non-200 status the body is closed first; then, for example, a 404
                    // reports errorCodeMessage(404).
                    response.body().close();
                    callback.versionCheckFailed(APIBaseHelper.errorCodeMessage(response.code()));
                }
            }
        });
    }
}
