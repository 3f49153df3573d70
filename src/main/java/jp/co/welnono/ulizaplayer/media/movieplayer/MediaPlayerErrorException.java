/*
 * Exception that carries the what and extra codes of a MediaPlayer error, for code that needs only
 * those two ints. Every constructor that takes no codes fills both with Integer.MIN_VALUE through
 * WHAT_UNKNOWN and EXTRA_UNKNOWN, so callers should test against those constants rather than zero.
 */
package jp.co.welnono.ulizaplayer.media.movieplayer;

/**
 * MediaPlayer の setOnErrorListener() の int what, int extra だけを引いて取り出したい場合は、
 * 便利クラスです。
 */
public class MediaPlayerErrorException extends Exception {

  /**
   * Unspecified what value.
   */
  public static final int WHAT_UNKNOWN = Integer.MIN_VALUE;
  /**
   * Unspecified extra value.
   */
  public static final int EXTRA_UNKNOWN = Integer.MIN_VALUE;

  /**
   * Both fields are public and final, and whichever constructor ran sets them once.
   */
  public final int what;
  public final int extra;

  public MediaPlayerErrorException() {
    this(WHAT_UNKNOWN, EXTRA_UNKNOWN);
  }

  public MediaPlayerErrorException(int what, int extra) {
    this.what = what;
    this.extra = extra;
  }

  public MediaPlayerErrorException(String detailMessage) {
    super(detailMessage);
    this.what = WHAT_UNKNOWN;
    this.extra = EXTRA_UNKNOWN;
  }

  public MediaPlayerErrorException(int what, int extra, String detailMessage) {
    super(detailMessage);
    this.what = what;
    this.extra = extra;
  }

  public MediaPlayerErrorException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
    this.what = WHAT_UNKNOWN;
    this.extra = EXTRA_UNKNOWN;
  }

  public MediaPlayerErrorException(Throwable throwable) {
    super(throwable);
    this.what = WHAT_UNKNOWN;
    this.extra = EXTRA_UNKNOWN;
  }
}
