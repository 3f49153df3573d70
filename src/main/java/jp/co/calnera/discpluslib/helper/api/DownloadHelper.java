/*
 * Wraps the download endpoints: counting a download, reporting that it ended, summing remote file
 * sizes with HEAD requests and building download paths. The synchronous methods use APIHelper's
 * blocking calls, check for HTTP 200, parse the JSON body with LoganSquare and signal each failure
 * by throwing DPException with a code. The callback variant of downloadCount reports failures
 * through DownloadCountCallbacks with a UI code and a detail code instead.
 */
package jp.co.calnera.discpluslib.helper.api;

import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calnera.discpluslib.entity.api.APIDownloadCountEntity;
import jp.co.calnera.discpluslib.entity.api.APIDownloadEndEntity;
import jp.co.calnera.discpluslib.helper.api.callbacks.DownloadCountCallbacks;
import jp.co.calnera.discpluslib.helper.exception.DPException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Downloadに関するAPIの処理
 *
 */
public class DownloadHelper extends APIBaseHelper {

    private static final String TAG = "DownloadHelper";

    /**
     * ダウンロードカウントAPIの送信と判断
     *
     * @param contentId int
     * @return APIDownloadCountEntity
     */
    public static APIDownloadCountEntity downloadCount(int contentId) throws DPException {
        // The id is sent as the contentid query parameter, so 42 gives
        // "/api/downloadcount?contentid=42".
        Map<String, String> param = new HashMap<>();
        param.put("contentid", String.valueOf(contentId));

        Response res = APIHelper.get(APIConstants.API_DOWNLOADCOUNT, param);

        // The response is closed before throwing because the caller never receives it.
        if (res.code() != APIConstants.STATUS_SACCESS) {
            Log.e(TAG, "response error code:" + res.code());
            res.close();
            throw new DPException("686");
        }

        try {
            // string() reads the whole body and closes it, so the success path needs no separate
            // close.
            String resString = res.body().string();
            APIDownloadCountEntity entity = LoganSquare.parse(resString, APIDownloadCountEntity.class);

            if (entity.checkOk() == false) {
                Log.e(TAG, "response check ng code:" + entity.getResult());
                // A body that fails checkOk with message "24" is reported as 334, and any other
                // message as 687.
                if ("24".equals(entity.getMessage())) {
                    throw new DPException("334");
                } else {
                    throw new DPException("687");
                }
            }
            return entity;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "response error data:" + res.toString());
            throw new DPException("688");
        }
    }

    /**
     * ダウンロードカウントAPIを送信
     *
     * @param contentId int
     * @param callback  DownloadCountCallbacks
     */
    public static void downloadCount(int contentId, final DownloadCountCallbacks callback) {
        Map<String, String> param = new HashMap<>();
        param.put("contentid", String.valueOf(contentId));

        APIHelper.get(APIConstants.API_DOWNLOADCOUNT, param, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures map first to 655, 656 or 999 and then to a UI code; the
                // detail code is fixed at 703.
                String message = errorOnFailureCode(e);
                message = getApiErrorMessageCode(message);
                callback.downloadCountFailed(message, "703");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() != APIConstants.STATUS_SACCESS) {
                    // Example: a 401 gives 658 as the detail code and 999 as the UI code.
                    String errorCode = errorCodeMessage(response.code());
                    String message = getApiErrorMessageCode(errorCode);
                    callback.downloadCountFailed(message, errorCode);
                    response.close();
                    return;
                }
                try {
                    String resString = response.body().string();
                    APIDownloadCountEntity entity = LoganSquare.parse(resString, APIDownloadCountEntity.class);
                    if (entity.checkOk() == false) {
                        Log.e(TAG, "response check ng code:" + entity.getResult());
                        String message;
                        if ("24".equals(entity.getMessage())) {
                            message = "334";
                        } else {
                            message = "687";
                        }
                        // Here the UI code is fixed at 862 and the detail code carries 334 or 687,
                        // in the same argument order as the other failure calls.
                        callback.downloadCountFailed("862", message);
                    } else {
                        callback.downloadCountCompleted(entity);
                    }
                } catch (IOException e) {
                    String message = getApiErrorMessageCode("654");
                    callback.downloadCountFailed(message, "705");
                } finally {
                    // The finally block closes the response on every parsed outcome, including
                    // when a callback throws.
                    response.close();
                }
            }
        });
    }

    /**
     * ダウンロード完了APIを送信
     *
     * @param idstr String
     */
    public static void downloadEnd(String idstr) throws DPException {
        // Unlike downloadCount, the id arrives as a string and is sent unchanged. Success returns
        // nothing, while a non-200 status, a failing checkOk or an unreadable body throws 683, 684
        // or 685.
        Map<String, String> param = new HashMap<>();
        param.put("contentid", idstr);

        Response res = APIHelper.get(APIConstants.API_DOWNLOADEND, param);
        if (res.code() != APIConstants.STATUS_SACCESS) {
            Log.e(TAG, "response error code:" + res.code());
            res.close();
            throw new DPException("683");
        }
        try {
            String resString = res.body().string();
            APIDownloadEndEntity entity = LoganSquare.parse(resString, APIDownloadEndEntity.class);
            if (entity.checkOk() == false) {
                Log.e(TAG, "response check ng code:" + entity.getResult());
                throw new DPException("684");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "response error data:" + res.toString());
            throw new DPException("685");

        }
    }

    /**
     * ダウンロードコンテンツのサイズ取得
     *
     * @param pathList List
     * @return long
     */
    public static long downloadSize(List<String> pathList) throws DPException {
        long totalSize = 0;
        // Sizes are summed across all paths. The first path that is not 200, has no Content-Length
        // or has a non-numeric one stops the loop with 682, 681 or 680, so no partial total is
        // returned; an empty list returns 0.
        for (String path : pathList) {
            Response res = APIHelper.head(path);
            if (res.code() == APIConstants.STATUS_SACCESS) {
                String sizeStr = res.header("Content-Length");
                if (sizeStr == null) {
                    throw new DPException("681");
                }
                try {
                    totalSize += Long.parseLong(sizeStr);
                } catch (NumberFormatException e) {
                    throw new DPException("680");
                }
            } else {
                throw new DPException("682");
            }
        }
        return totalSize;
    }

    /**
     * Same summing as downloadSize, but each entry is a full URL sent through headUrl, so
     * connection failures surface as 652.
     */
    public static long downloadUrlSize(List<String> dataUrlList) throws DPException {
        long totalSize = 0;
        for (String dataUrl : dataUrlList) {
            Response res = APIHelper.headUrl(dataUrl);
            if (res.code() == APIConstants.STATUS_SACCESS) {
                String sizeStr = res.header("Content-Length");
                if (sizeStr == null) {
                    throw new DPException("681");
                }
                try {
                    totalSize += Long.parseLong(sizeStr);
                } catch (NumberFormatException e) {
                    throw new DPException("680");
                }
            } else {
                throw new DPException("682");
            }
        }
        return totalSize;
    }

    /**
     * ダウンロード終了時にアクセスするURLを取得
     *
     * @param param Map
     * @return String
     */
    public static String getDownloadEndPath(Map<String, String> param) {
        // Returns only the path and query without the host, so {contentid=7} gives
        // "/api/downloadend?contentid=7".
        return APIHelper.getURLParam(APIConstants.API_DOWNLOADEND, param);
    }

    /**
     * ダウンロード時にアクセスするURLを取得
     *
     * @param param Map
     * @return String
     */

    public static String getDownloadPath(Map<String, String> param) {
        return APIHelper.getURLParam(APIConstants.API_DOWNLOAD, param);
    }
}
