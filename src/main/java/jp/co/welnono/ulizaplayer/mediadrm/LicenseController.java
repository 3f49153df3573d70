/*
 * Fetches a license ticket over HTTP. The constructor builds the request URL from the ticket API
 * plus sid and videoid query parameters, and the HttpTraffic base sends it. analyzeResponse then
 * stores the body as ticket on status 200, or records an HttpUnauthorizedException on 401. Callers
 * run sendRequestSync and then read ticket and e.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.net.HttpURLConnection;

import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.HttpUnauthorizedException;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * ライセンスチケット取得処理
 */
public class LicenseController extends HttpTraffic {
    private static final String TAG = LicenseController.class.getSimpleName();

    private Uri.Builder builder;

    /**
     * Stays null unless the response status was 200.
     */
    public String ticket;

    /**
     * @param context
     * @param ticketApi
     * @param videoId
     */
    public LicenseController(Context context, String ticketApi, String videoId) {
        Log.enter(TAG, "LicenseController");

        builder = Uri.parse(ticketApi).buildUpon();

        String sid = SessionIdManager.getSessionId(context);
        builder.appendQueryParameter("sid", sid);
        builder.appendQueryParameter("videoid", videoId);
    }

    @Override
    protected String getUrl() {
        return builder.toString();
    }

    @Override
    protected void analyzeResponse(@Nullable Context context) {
        Log.enter(TAG, "analyzeResponse");

        if (e != null) {
            // 何らかの理由で中断された
            return;
        }

        // Any other status leaves both ticket and e null, which the caller sees as an empty
        // ticket.
        if (statusCode == 401) {
            // 401エラー
            e = new HttpUnauthorizedException();
        } else if (statusCode == HttpURLConnection.HTTP_OK) {
            ticket = getStringFromResponse();
        }
    }
}
