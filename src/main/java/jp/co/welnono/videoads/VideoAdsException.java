/*
 * Checked exception that carries an integer reason code along with its message and cause. Every
 * constructor funnels into the three-argument one, which keeps any reason other than
 * REASON_UNDEFINED and otherwise derives one from the type of the cause.
 */
package jp.co.welnono.videoads;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 基本は1000: REASON_UNDEFINED (reasonに渡さずに)throwされる。
 * すでに利用側のコードで理由が明確な場合のみ、reasonにcodeを指定して生成して下さい。
 */
public class VideoAdsException extends Exception {
    private static final long serialVersionUID = 8389003549808144304L;

    public static final int REASON_UNDEFINED = 1000;
    public static final int REASON_XML_SYNTAX_ERROR = 1001;
    public static final int REASON_XML_SCHEMA_ERROR = 1002;
    public static final int REASON_UNKNOWN_IO_EXCEPTION = 1003;

    private final int mReason;

    public VideoAdsException() {
        this(null, null);
    }

    public VideoAdsException(String detailMessage, Throwable throwable) {
        this(detailMessage, throwable, REASON_UNDEFINED);
    }

    public VideoAdsException(String detailMessage) {
        this(detailMessage, null);
    }

    public VideoAdsException(Throwable throwable) {
        this(null, throwable);
    }

    public VideoAdsException(String detailMessage, int reason) {
        this(detailMessage, null, reason);
    }

    public VideoAdsException(Throwable throwable, int reason) {
        this(null, throwable, reason);
    }

    /**
     * Example: REASON_UNDEFINED with an XmlPullParserException cause gives 1001, and with an
     * IOException cause gives 1003; no cause or any other cause stays at 1000, and an explicit
     * 1002 wins over any cause.
     */
    public VideoAdsException(String detailMessage, Throwable throwable, int reason) {
        super(detailMessage, throwable);
        if (reason != REASON_UNDEFINED) {
            mReason = reason;
        } else if (throwable == null) {
            mReason = REASON_UNDEFINED;
        } else if (throwable instanceof XmlPullParserException) {
            mReason = REASON_XML_SYNTAX_ERROR;
        } else if (throwable instanceof IOException) {
            mReason = REASON_UNKNOWN_IO_EXCEPTION;
        } else {
            mReason = REASON_UNDEFINED;
        }
    }

    public int getReason() {
        return mReason;
    }
}
