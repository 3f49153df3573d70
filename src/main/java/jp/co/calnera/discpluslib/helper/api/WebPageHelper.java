/*
 * Requests a web page record from the server and passes either the parsed APIWebPageEntity or a
 * message code and an error code to a WebPageCallbacks object. WebPageType supplies lowercase
 * names for three page kinds. The request flow matches the other API helpers. Its fixed error
 * codes are "740" for a transport failure, "742" for a read or parse failure and "741" when
 * checkOk is false; a non-200 status gives a code derived from the status.
 */
package jp.co.calnera.discpluslib.helper.api;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.util.Map;

import jp.co.calnera.discpluslib.entity.api.APIWebPageEntity;
import jp.co.calnera.discpluslib.helper.api.callbacks.WebPageCallbacks;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Web ページ取得 API ヘルパー
 */
public class WebPageHelper extends APIBaseHelper {

    /**
     * Web ページタイプ
     */
    public static enum WebPageType {
        HELP,
        RULE,
        PRIVACY;

        /**
         * Returns the lowercase name, for example "privacy" for PRIVACY. The default branch would
         * return the constant name, but it is never reached because all three constants have a
         * case.
         */
        @Override
        public String toString() {
            String result;
            switch (this) {
                case HELP:
                    result = "help";
                    break;
                case RULE:
                    result = "rule";
                    break;
                case PRIVACY:
                    result = "privacy";
                    break;
                default:
                    result = super.toString();
                    break;
            }
            return result;
        }
    }

    /**
     * Web ページ取得 API
     *
     * @param params リクエストパラメータ
     * @param callback コールバック
     */
    public static void webPage(Map<String, String> params, final WebPageCallbacks callback) {
        APIHelper.get("/api/webpage", params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The code derived from the exception is used only to choose the message code.
                final String errCd = errorOnFailureCode(e);
                final String messageCd = getApiErrorMessageCode(errCd);

                callback.webPageFailed(messageCd, "740");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() != 200) {
                    final String errCd = errorCodeMessage(response.code());
                    final String msgCd = getApiErrorMessageCode(errCd);

                    // Only the body is closed on this path, before the callback runs.
                    response.body().close();
                    callback.webPageFailed(msgCd, errCd);

                    return;
                }

                APIWebPageEntity model;

                try {
                    String result = response.body().string();
                    model = LoganSquare.parse(result, APIWebPageEntity.class);
                } catch (IOException e) {
                    final String msgCd = getApiErrorMessageCode("654");

                    callback.webPageFailed(msgCd, "742");

                    return;
                }

                if (model.checkOk()) {
                    callback.webPageCompleted(model);

                } else {
                    final String msgCd = getApiErrorMessageCode("653");
                    callback.webPageFailed(msgCd, "741");
                }
            }
        });
    }
}
