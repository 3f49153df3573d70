/*
 * Makes an HTTPS exchange retry over a fallback URL after a failure, while keeping the first URL
 * in originalUrl.
 */
package jp.co.welnono.ulizaplayer.net;

import java.net.SocketTimeoutException;

import jp.co.welnono.ulizaplayer.utility.Log;

public class HttpTrafficFallback extends HttpTraffic {
    private static String TAG = HttpTrafficFallback.class.getSimpleName();
    public boolean isFallbacked = false;

    public HttpTrafficFallback() {
        super();

        retryMax = 0;
    }

    @Override
    protected <T extends HttpTraffic> void handleResponse(HttpClient.Listener<T> listener) {
        boolean fallback = false;

        // Any exception except a socket timeout on an SSL URL triggers the fallback. The exchange
        // then runs again through clientExec, and the cookie, analysis and listener steps wait for
        // a result that triggers no fallback.
        if(UriUtils.isUrlOverSsl(url) && e != null && !(e instanceof SocketTimeoutException)) {
            fallback = true;
        }

        if(fallback) {
            Log.w(TAG, "Try fallback");
            if (originalUrl == null) {
                originalUrl = url;
            }
            url = UriUtils.fallbackURL(url);
            isFallbacked = true;

            clientExec(listener);
        } else {
            super.handleResponse(listener);
        }
    }

    @Override
    protected <T extends HttpTraffic>  T getMe() {
        return (T)this;
    }
}
