/*
 * Defines the integer result codes the loaders return, in separate ranges: common codes 0 to 2,
 * general application codes at 1000 to 1003, ad codes from 2000 and HTTP codes from 10000.
 * stringFromLoaderError turns a code back into its constant's name as text and holds no state.
 * Codes are plain ints, so callers compare them with == or switch on them.
 */
package jp.co.welnono.ulizaplayer.ads.loader;

/**
 * Error codes returned by the loaders
 */
public final class LoaderErrors {

    //
    // Common Loader error codes
    //

    public static final int NO_ERROR               = 0;
    /**
     * acquireData in HttpGetAsyncTaskLoader returns this before sending anything when the URL is
     * empty, the output buffer is null or its limit is zero.
     */
    public static final int ERROR_ILLEGAL_ARGUMENT = 1;
    public static final int ERROR_ALREADY_RUNNING  = 2; //Loader is running

    //
    // Application specific error codes
    //
    public static final int _ADS_ERROR_BASE       = 2000;
    /**
     * HTTP codes are offsets from this base; for example HTTP_CANCELLED is 10000 + 8 = 10008.
     */
    public static final int _HTTP_ERROR_BASE      = 10000;
    /**
     * These four are fixed literals rather than offsets of a named base, so they must stay below
     * 2000 or they collide with ADS_UNKNOWN_ERROR.
     */
    public static final int ERROR_UNKNOWN = 1000;
    public static final int ERROR_RESOURCE_NOT_FOUND = 1001;
    public static final int ERROR_AUTH_FAILED = 1002;
    public static final int ERROR_OUT_OF_MEMORY = 1003;


    //
    // AdsLoader specific error codes
    //
    public static final int ADS_UNKNOWN_ERROR           = _ADS_ERROR_BASE;      //(2000) Unknown
    /**
     * Ad codes run from 2000 to 2006; a new one added past 2006 also needs its own case in
     * stringFromLoaderError.
     */
    public static final int ADS_SYNTAX_ERROR            = _ADS_ERROR_BASE + 1;  //(2001) Syntax Error
    public static final int ADS_ILLEGAL_DATA            = _ADS_ERROR_BASE + 2;  //(2002) Illegal data
    public static final int ADS_UNSUPPORTED_ERROR       = _ADS_ERROR_BASE + 3;  //(2003) Unsupported data
    public static final int ADS_NO_AD                   = _ADS_ERROR_BASE + 4;  //(2004) No Ad obtained
    public static final int ADS_REACH_MAX_REDIRECT_COUNT= _ADS_ERROR_BASE + 5;  //(2005) Reached maximum redirection count
    public static final int ADS_CONSUMED_ALREADY        = _ADS_ERROR_BASE + 6;  //(2006) Already consumed the Ads

    /**
     * Equal to the base itself; acquireData returns it for an IOException that is neither a socket
     * timeout nor a connect failure.
     */
    public static final int HTTP_UNKNOWN_ERROR          = _HTTP_ERROR_BASE;     // 10000 (Unknown Error)
    public static final int HTTP_NO_RESPONSE            = _HTTP_ERROR_BASE + 1;         // 10001 (No HTTP response)
    public static final int HTTP_UNSUPPORTED_SCHEME     = _HTTP_ERROR_BASE + 2;
    public static final int HTTP_URL_MALFORMED          = _HTTP_ERROR_BASE + 3;
    /**
     * acquireData returns this for any status other than 200, 204, 400 or 404.
     */
    public static final int HTTP_RESPONSE_NOT_OK        = _HTTP_ERROR_BASE + 4;         // 10004 (HTTP Response not OK)
    public static final int HTTP_NOT_FOUND_RESOURCE     = _HTTP_ERROR_BASE + 5; //10005 (404 Resource Not Found)
    public static final int HTTP_RESPONSE_NO_DATA       = _HTTP_ERROR_BASE + 6;
    public static final int HTTP_NOT_FOUND_SERVER       = _HTTP_ERROR_BASE + 7;
    /**
     * acquireData returns this only when the cancel flag is set and the request finished without
     * an exception.
     */
    public static final int HTTP_CANCELLED              = _HTTP_ERROR_BASE + 8;           // cancelled
    public static final int HTTP_TIMEOUT                = _HTTP_ERROR_BASE + 9;           // Timeout
    /**
     * Returned when a 200 body is longer than the output buffer's remaining space; nothing is
     * written to the buffer in that case.
     */
    public static final int HTTP_RESPONSE_TOO_LONG      = _HTTP_ERROR_BASE + 10;          // Response too long
    public static final int HTTP_NO_CONTENT             = _HTTP_ERROR_BASE + 11;
    public static final int HTTP_UNAUTHORIZED           = _HTTP_ERROR_BASE + 12;
    public static final int HTTP_BAD_REQUEST            = _HTTP_ERROR_BASE + 13;
    /**
     * acquireData maps SocketTimeoutException here (10014), not to HTTP_TIMEOUT (10009).
     */
    public static final int HTTP_SOCKET_TIMEOUT         = _HTTP_ERROR_BASE + 14;
    /**
     * acquireData returns this (10015) when the request failed with a ConnectException.
     */
    public static final int HTTP_CANNOT_REMOTE_HOST_PORT = _HTTP_ERROR_BASE + 15;

    /**
     * Returns the name of the given error code
     *
     * @param errorId error code
     * @return the constant name, or "Undefined" for an unknown code
     */
    public static String stringFromLoaderError(int errorId) {
        // Stays "Undefined" for any code with no case, such as a negative number or a gap like
        // 2007 or 10016.
        String error = "Undefined";
        // Every case label must be a distinct constant value, so two constants sharing a value
        // would fail to compile here.
        switch(errorId) {
            case NO_ERROR:
                error = "NO_ERROR";
                break;
            case ERROR_ILLEGAL_ARGUMENT:
                error = "ERROR_ILLEGAL_ARGUMENT";
                break;
            case ERROR_ALREADY_RUNNING:
                error = "ERROR_ALREADY_RUNNING";
                break;
            case ERROR_UNKNOWN:
                error = "ERROR_UNKNOWN";
                break;
            case ERROR_RESOURCE_NOT_FOUND:
                error = "ERROR_RESOURCE_NOT_FOUND";
                break;
            case ERROR_AUTH_FAILED:
                error = "ERROR_AUTH_FAILED";
                break;
            case ERROR_OUT_OF_MEMORY:
                error = "ERROR_OUT_OF_MEMORY";
                break;

            case ADS_UNKNOWN_ERROR:
                error = "ADS_UNKNOWN_ERROR";
                break;
            case ADS_SYNTAX_ERROR:
                error = "ADS_SYNTAX_ERROR";
                break;
            case ADS_ILLEGAL_DATA:
                error = "ADS_ILLEGAL_DATA";
                break;
            case ADS_UNSUPPORTED_ERROR:
                error = "ADS_UNSUPPORTED_ERROR";
                break;
            case ADS_NO_AD:
                error = "ADS_NO_AD";
                break;
            case ADS_REACH_MAX_REDIRECT_COUNT:
                error = "ADS_REACH_MAX_REDIRECT_COUNT";
                break;
            case ADS_CONSUMED_ALREADY:
                error = "ADS_CONSUMED_ALREADY";
                break;

            case HTTP_UNKNOWN_ERROR:
                error = "HTTP_UNKNOWN_ERROR";
                break;
            case HTTP_NO_RESPONSE:
                error = "HTTP_NO_RESPONSE";
                break;
            case HTTP_UNSUPPORTED_SCHEME:
                error = "HTTP_UNSUPPORTED_SCHEME";
                break;
            case HTTP_URL_MALFORMED:
                error = "HTTP_URL_MALFORMED";
                break;
            case HTTP_RESPONSE_NOT_OK:
                error = "HTTP_RESPONSE_NOT_OK";
                break;
            case HTTP_NOT_FOUND_RESOURCE:
                error = "HTTP_NOT_FOUND_RESOURCE";
                break;
            case HTTP_RESPONSE_NO_DATA:
                error = "HTTP_RESPONSE_NO_DATA";
                break;
            case HTTP_NOT_FOUND_SERVER:
                error = "HTTP_NOT_FOUND_SERVER";
                break;
            case HTTP_CANCELLED:
                error = "HTTP_CANCELLED";
                break;
            case HTTP_TIMEOUT:
                error = "HTTP_TIMEOUT";
                break;
            case HTTP_RESPONSE_TOO_LONG:
                error = "HTTP_RESPONSE_TOO_LONG";
                break;
            case HTTP_NO_CONTENT:
                error = "HTTP_NO_CONTENT";
                break;
            case HTTP_UNAUTHORIZED:
                error = "HTTP_UNAUTHORIZED";
                break;
            case HTTP_BAD_REQUEST:
                error = "HTTP_BAD_REQUEST";
                break;
            case HTTP_SOCKET_TIMEOUT:
                error = "HTTP_SOCKET_TIMEOUT";
                break;
            case HTTP_CANNOT_REMOTE_HOST_PORT:
                error = "HTTP_CANNOT_REMOTE_HOST_PORT";
                break;
        }
        // Never returns null; unknown codes give "Undefined".
        return error;
    }
}
