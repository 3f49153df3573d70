/*
 * Fetches the notice list asynchronously through APIHelper.get and hands InformationListCallbacks
 * either the parsed APIInformationListEntity or a UI code with a detail code. Transport failures
 * use detail 760, non-200 statuses the code from errorCodeMessage, a failing checkOk 761 and an
 * unreadable body 762.
 */
package jp.co.calnera.discpluslib.helper.api;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.util.Map;

import jp.co.calnera.discpluslib.entity.api.APIInformationListEntity;
import jp.co.calnera.discpluslib.helper.api.callbacks.InformationListCallbacks;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * お知らせリストに関するAPIの処理
 *
 */
public class InformationListHelper extends APIBaseHelper {

    /**
     * リクエストを送信
     *
     * @param param
     * @param callback
     */
    public static void informationList(Map<String, String> param, final InformationListCallbacks callback) {
        APIHelper.get(APIConstants.API_INFORMATIONLIST, param, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 655 or 656 become UI code 901, and any other failure becomes 999.
                String message = errorOnFailureCode(e);
                message = getApiErrorMessageCode(message);
                callback.informationListFailed(message, "760");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() != APIConstants.STATUS_SACCESS) {
                    String errorCode = errorCodeMessage(response.code());
                    String message = getApiErrorMessageCode(errorCode);
                    // The body is closed before the callback runs, so it is released even if the
                    // callback throws.
                    response.body().close();
                    callback.informationListFailed(message, errorCode);
                    return;
                }

                try {
                    String resString = response.body().string();
                    APIInformationListEntity entity = LoganSquare.parse(resString, APIInformationListEntity.class);
                    if (entity.checkOk() == false) {
                        // 653 maps to UI code 850.
                        String message = getApiErrorMessageCode("653");
                        callback.informationListFailed(message, "761");
                    } else {
                        callback.informationListCompleted(entity);
                    }
                } catch (IOException e) {
                    String message = getApiErrorMessageCode("654");
                    callback.informationListFailed(message, "762");
                }
            }
        });
    }

}
