package jp.co.welnono.ulizaplayer.ads;

/**
 * Reports an ad error for a URL.
 */
public interface AdErrorHandler {

    void sendError(String url, int code);
}
