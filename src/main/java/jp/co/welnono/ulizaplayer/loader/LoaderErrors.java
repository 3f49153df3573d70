/*
 * Defines the integer result codes that loaders return instead of throwing. The codes are grouped
 * by value: general errors at 0–2 and 1000–1003, HTTP errors at 10000–10015, and ad errors at
 * 2000–2006. `stringFromLoaderError` maps a code back to its constant name for logging. Every
 * value is distinct, which the `switch` needs because Java rejects duplicate case labels.
 */
package jp.co.welnono.ulizaplayer.loader;

public final class LoaderErrors {
	// Loader Base Error
	public static final int NO_ERROR				= 0;
	public static final int ERROR_ILLEGAL_ARGUMENT	= 1;
	public static final int ERROR_ALREADY_RUNNING	= 2;
	public static final int ERROR_UNKNOWN			= 1000;
	public static final int ERROR_RESOURCE_NOT_FOUND		= 1001;
	public static final int ERROR_AUTH_FAILED		= 1002;
	public static final int ERROR_OUT_OF_MEMORY		= 1003;

	// HTTP Error code
	public static final int _HTTP_ERROR_BASE	= 10000;
	/**
	 * Equal to `_HTTP_ERROR_BASE`, so the base value is itself a real code and prints as
	 * "HTTP_UNKNOWN_ERROR".
	 */
	public static final int HTTP_UNKNOWN_ERROR	= 10000;
	public static final int HTTP_NO_RESPONSE	= 10001;
	public static final int HTTP_UNSUPPORTED_SCHEME	= 10002;
	public static final int HTTP_URL_MALFORMED	= 10003;
	public static final int HTTP_RESPONSE_NOT_OK	= 10004;
	public static final int HTTP_NOT_FOUND_RESOURCE	= 10005;
	public static final int HTTP_RESPONSE_NO_DATA	= 10006;
	public static final int HTTP_NOT_FOUND_SERVER	= 10007;
	public static final int HTTP_CANCELLED	= 10008;
	public static final int HTTP_TIMEOUT	= 10009;
	public static final int HTTP_RESPONSE_TOO_LONG	= 10010;
	public static final int HTTP_NO_CONTENT	= 10011;
	public static final int HTTP_UNAUTHORIZED	= 10012;
	public static final int HTTP_BAD_REQUEST	= 10013;
	public static final int HTTP_SOCKET_TIMEOUT	= 10014;
	public static final int HTTP_CANNOT_REMOTE_HOST_PORT	= 10015;
	
	// Ad Loader Error Code
	public static final int _ADS_ERROR_BASE	= 2000;
	/**
	 * Equal to `_ADS_ERROR_BASE`; like the HTTP group, the base doubles as the unknown-error code.
	 */
	public static final int ADS_UNKNOWN_ERROR	= 2000;
	public static final int ADS_SYNTAX_ERROR	= 2001;
	public static final int ADS_ILLEGAL_DATA	= 2002;
	public static final int ADS_UNSUPPORTED_ERROR	= 2003;
	public static final int ADS_NO_AD	= 2004;
	public static final int ADS_REACH_MAX_REDIRECT_COUNT	= 2005;
	public static final int ADS_CONSUMED_ALREADY			= 2006;

	/**
	 * Example: 10014 returns "HTTP_SOCKET_TIMEOUT". Any value without a case, such as -1, returns
	 * "Undefined".
	 */
	public static String stringFromLoaderError(int error) {
		String str;
		
		// Case labels must be compile-time constants, so a new code needs a literal `static final`
		// value and its own case here, or it will print as "Undefined".
		switch(error) {
			case NO_ERROR: 
				str = "NO_ERROR"; break;
			case ERROR_ILLEGAL_ARGUMENT:
				str = "ERROR_ILLEGAL_ARGUMENT"; break;
			case ERROR_ALREADY_RUNNING: 
				str = "ERROR_ALREADY_RUNNING"; break;
			case ERROR_UNKNOWN: 
				str = "ERROR_UNKNOWN"; break;
			case ERROR_RESOURCE_NOT_FOUND: 
				str = "ERROR_RESOURCE_NOT_FOUND"; break;
			case ERROR_AUTH_FAILED: 
				str = "ERROR_AUTH_FAILED"; break;	
			case ERROR_OUT_OF_MEMORY: 
				str = "ERROR_OUT_OF_MEMORY"; break;	
			case HTTP_UNSUPPORTED_SCHEME: 
				str = "HTTP_UNSUPPORTED_SCHEME"; break;
			case HTTP_URL_MALFORMED: 
				str = "HTTP_URL_MALFORMED"; break;
			case HTTP_NO_RESPONSE: 
				str = "HTTP_NO_RESPONSE"; break;	
			case HTTP_UNKNOWN_ERROR: 
				str = "HTTP_UNKNOWN_ERROR"; break;		
			case HTTP_RESPONSE_NOT_OK: 
				str = "HTTP_RESPONSE_NOT_OK"; break;	
			case HTTP_NOT_FOUND_RESOURCE: 
				str = "HTTP_NOT_FOUND_RESOURCE"; break;		
			case HTTP_RESPONSE_NO_DATA: 
				str = "HTTP_RESPONSE_NO_DATA"; break;		
			case HTTP_NOT_FOUND_SERVER: 
				str = "HTTP_NOT_FOUND_SERVER"; break;		
			case HTTP_CANCELLED: 
				str = "HTTP_CANCELLED"; break;		
			case HTTP_TIMEOUT: 
				str = "HTTP_TIMEOUT"; break;		
			case HTTP_RESPONSE_TOO_LONG: 
				str = "HTTP_RESPONSE_TOO_LONG"; break;		
			case HTTP_NO_CONTENT: 
				str = "HTTP_NO_CONTENT"; break;		
			case HTTP_UNAUTHORIZED: 
				str = "HTTP_UNAUTHORIZED"; break;		
			case HTTP_BAD_REQUEST:
				str = "HTTP_BAD_REQUEST"; break;		
			case HTTP_SOCKET_TIMEOUT:
				str = "HTTP_SOCKET_TIMEOUT"; break;		
			case HTTP_CANNOT_REMOTE_HOST_PORT:
				str = "HTTP_CANNOT_REMOTE_HOST_PORT"; break;		
			case ADS_UNKNOWN_ERROR: 
				str = "ADS_UNKNOWN_ERROR"; break;		
			case ADS_SYNTAX_ERROR: 
				str = "ADS_SYNTAX_ERROR"; break;		
			case ADS_ILLEGAL_DATA: 
				str = "ADS_ILLEGAL_DATA"; break;		
			case ADS_UNSUPPORTED_ERROR: 
				str = "ADS_UNSUPPORTED_ERROR"; break;		
			case ADS_NO_AD: 
				str = "ADS_NO_AD"; break;		
			case ADS_REACH_MAX_REDIRECT_COUNT: 
				str = "ADS_REACH_MAX_REDIRECT_COUNT"; break;		
			case ADS_CONSUMED_ALREADY: 
				str = "ADS_CONSUMED_ALREADY"; break;		
			default: str = "Undefined"; break;
		}
		return str;
	}
}
