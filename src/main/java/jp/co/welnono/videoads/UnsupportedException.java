/*
 * Checked exception with the four usual Exception constructors, each passing its message and cause
 * straight to the superclass; it holds no extra state.
 */
package jp.co.welnono.videoads;

public class UnsupportedException extends Exception {
    public UnsupportedException() {
        super();
    }

    public UnsupportedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UnsupportedException(String detailMessage) {
        super(detailMessage);
    }

    public UnsupportedException(Throwable throwable) {
        super(throwable);
    }

}
