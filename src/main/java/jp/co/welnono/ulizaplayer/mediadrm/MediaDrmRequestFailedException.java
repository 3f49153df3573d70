package jp.co.welnono.ulizaplayer.mediadrm;

/**
 * Checked failure for provisioning, key and ticket requests; the cause holds the underlying error
 * when there is one.
 */
public class MediaDrmRequestFailedException extends Exception {

    /**
     * コンストラクタ
     *
     * @param message Detail message for this Exception
     */
    public MediaDrmRequestFailedException(String message) {
        super(message);
    }

    /**
     * コンストラクタ
     *
     * @param message Detail message for this Exception
     */
    public MediaDrmRequestFailedException(String message, Throwable error) {
        super(message, error);
    }
}
