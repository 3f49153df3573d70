/*
 * Checked exception that carries up to four code strings, for message, control, operation and
 * error, beside the usual message and cause. Constructors differ in which codes they fill; codes
 * not passed stay null. Only the last three constructors hand a message or cause to Exception, so
 * the shorter forms leave getMessage null.
 */
package jp.co.calnera.discpluslib.helper.exception;

/**
 * 独自例外クラス
 */
public class DPException extends Exception {

    /**
     * Public and mutable: callers may read or overwrite any of these codes directly, not only the
     * error code through its accessors.
     */
    public String messageCode;
    public String ctrlCode;
    public String opeCode;
    public String errorCode;

    /**
     * デフォルトコンストラクタ
     */
    public DPException() {
        // Explicit nulls match the field defaults; getMessage and getCause also stay null here.
        this.messageCode = null;
        this.ctrlCode = null;
        this.opeCode = null;
        this.errorCode = null;
    }

    /**
     * コンストラクタ Dpにて生成された例外
     * @param errorCode
     */
    public DPException(final String errorCode) {
        // Only errorCode is set; the other three codes remain null.
        this.errorCode = errorCode;
    }

    /**
     * コンストラクタ　APIで生成された例外
     * @param opeCode
     * @param errorCode
     */
    public DPException(final String opeCode, final String errorCode) {
        // messageCode and ctrlCode stay null in this form.
        this.opeCode = opeCode;
        this.errorCode = errorCode;
    }

    /**
     * コンストラクタ
     * @param messageCode
     * @param ctrlCode
     * @param opeCode
     * @param errorCode
     */
    public DPException(final String messageCode,final String ctrlCode,final String opeCode,final String errorCode){
        this.messageCode = messageCode;
        this.ctrlCode = ctrlCode;
        this.opeCode = opeCode;
        this.errorCode = errorCode;
    }

    /**
     * コンストラクタ
     * @param messageCode
     * @param code
     * @param opeCode
     * @param errorCode
     * @param message
     */
    public DPException(final String messageCode, final String code, final String opeCode, final String errorCode, final String message) {
        super(message);
        this.messageCode = messageCode;
        this.ctrlCode = code;
        this.opeCode = opeCode;
        this.errorCode = errorCode;
    }

    /**
     * コンストラクタ
     * @param messageCode
     * @param code
     * @param opeCode
     * @param errorCode
     * @param message
     * @param cause
     */
    public DPException(final String messageCode, final String code, final String opeCode, final String errorCode, final String message, final Throwable cause) {
        super(message, cause);
        this.messageCode = messageCode;
        this.ctrlCode = code;
        this.opeCode = opeCode;
        this.errorCode = errorCode;
    }

    public DPException(final String messageCode, final String code, final String opeCode, final String errorCode, final Throwable cause) {
        // With only a cause, Exception takes its message from cause.toString(), so getMessage is
        // null only when cause is null.
        super(cause);
        this.messageCode = messageCode;
        this.ctrlCode = code;
        this.opeCode = opeCode;
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

}
