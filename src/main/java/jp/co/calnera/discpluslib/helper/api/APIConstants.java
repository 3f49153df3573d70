/*
 * Holds the shared constants for the API layer: the host URLs, the endpoint paths that APIHelper
 * appends to the host, the session cookie name and the HTTP status codes that responses are
 * compared against. Endpoints are grouped into those for which APIHelper.get may log in first and
 * those for which it does not.
 */
package jp.co.calnera.discpluslib.helper.api;

/**
 * API定数クラス
 *
 */
public class APIConstants {

    /**
     * The private constructor keeps this class a holder of static members only.
     */
    private APIConstants() {
    }

    // 本番
    public static final String BASE_RELEASE_URL = "https://app.service.example"; // 本番
    // デバッグ
    public static final String BASE_DEBUG_URL = "https://wwwtest.service.example"; // 開発

    /**
     * Non-final, so it can be reassigned at runtime, for example to BASE_DEBUG_URL;
     * APIHelper.getHost reads it on every request, so a change affects all later requests.
     */
    public static String BASE_URL = BASE_RELEASE_URL;

    // 認証不要API
    public static final String API_ERROR_DEFINE = "/api/errordefine"; // Error Define
    public static final String API_INFORMATIONLIST = "/api/getnotice"; // Information List
    public static final String API_NEWPACKAGELIST = "/api/newpackagelist"; // New Package List
    public static final String API_NEWPACKAGECOUNT = "/api/newpackagecount"; // New Package Count
    public static final String API_NEWPACKAGE = "/api/newpackage"; // New Package
    public static final String API_LOGIN = "/api/login"; // User Login
    public static final String API_LOGOUT = "/api/logout"; // User Logout
    public static final String API_DOWNLOADCOUNT = "/api/downloadcount";
    public static final String API_APPVER = "/api/appver";
    public static final String API_WEBPAGE = "/api/webpage";
    public static final String API_IMAGE = "/api/image";
    // 認証が必須のAPI
    public static final String API_USERPACKAGELIST = "/api/userpackagelist"; // User Package List
    public static final String API_USERPACKAGECOUNT = "/api/userpackagecount"; // User Package Count
    public static final String API_USERPACKAGE = "/api/userpackage"; // User Package
    public static final String API_DOWNLOADEND = "/api/downloadend"; // Download End
    public static final String API_DOWNLOAD = "/api/download"; // Download

    /**
     * Name of the session cookie that APIHelper saves to preferences from Set-Cookie headers and
     * sends back in a Cookie header.
     */
    public static final String SESSION_KEY = "PHPSESSID";

    // HTTP status
    public static final int STATUS_SACCESS = 200;

    public static final int STATUS_PARTIAL_CONTENT = 206;

    public static final int STATUS_INTERNAL_SERVER_ERROR = 500;

    public static final int STATUS_MOVED_TEMPORARILY = 302;

    public static final int STATUS_UNAUTHORIZED = 401;

    public static final int STATUS_NOTFOUND = 404;

}
