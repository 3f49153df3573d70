package jp.co.welnono.ulizaplayer.net;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

/**
 * URLに関するutilityクラス
 */
public class UriUtils {

    /**
     * SSL接続であるかどうかチェック
     * 
     * @param uriString
     * @return <code>true</code> SSLの場合 <code>false</code> SSL以外の場合
     */
    public static boolean isUrlOverSsl(String uriString) {
        return isUrlOverSsl(Uri.parse(uriString));
    }

    /**
     * SSL接続であるかどうかチェック
     * 
     * @param uri
     *            the uri to be parsed
     * @return <code>true</code> SSLの場合 <code>false</code> SSL以外の場合
     */
    public static boolean isUrlOverSsl(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException();
        }

        boolean is_https = false;
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme) || !"https".equals(scheme)) {
            // Do nothing.
        } else {
            is_https = true;
        }
        return is_https;
    }

    /**
     * httpsのuriをhttpにフォールバックする
     * 
     * @param uri
     */
    public static String fallbackURL(String uri) {
        if (isUrlOverSsl(uri)) {
            uri = fallbackURL(Uri.parse(uri)).toString();
        }
        return uri;
    }

    /**
     * httpsのuriをhttpにフォールバックする
     * 
     * @param uri
     */
    public static Uri fallbackURL(Uri uri) {
        String scheme = uri.getScheme();
        if ("https".equals(scheme)) {
            uri = uri.buildUpon().scheme("http").build();
        }
        return uri;
    }

    /**
     * uriの後ろにquery stringを追加
     * 
     * @param base
     * @param key
     * @param value
     */
    public static String appendQueryString(String base, String key, String value) {
        Uri uri = Uri.parse(base);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter(key, value);
        uri = builder.build();
        return uri.toString();
    }

    /**
     * urlであるかを判断するメソッド
     * 
     * @param path
     * @return true:非url<br/>
     *         false:url
     */
    public static boolean isLocalPath(String path) {
        return !URLUtil.isHttpsUrl(path) && !URLUtil.isHttpUrl(path);
    }

}
