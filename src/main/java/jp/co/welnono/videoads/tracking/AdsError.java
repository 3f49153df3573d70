package jp.co.welnono.videoads.tracking;

/**
 * Error codes of ads, as the VAST [ERRORCODE] macro reports them.
 */
public class AdsError {

    /**
     * VAST error 900: undefined error.
     */
    public static final int UNDEFINED_ERROR = 900;
}
